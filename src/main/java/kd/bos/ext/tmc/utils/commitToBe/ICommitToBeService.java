package kd.bos.ext.tmc.utils.commitToBe;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 提交银企后续处理服务
 */
public interface ICommitToBeService {

	/**
	 * 提交银企成功后，完成操作的后续处理
	 *
	 * @param operationResult 提交银企的操作结果
	 */
	void executeOperate(OperationResult operationResult);
}
