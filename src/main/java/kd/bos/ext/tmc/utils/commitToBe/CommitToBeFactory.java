/*
 * Supplies the step that runs after pay bills are committed to the bank-enterprise service.
 * getService wraps the committed (pay bill id, bank bill id) pairs, the bill entity and an
 * optional view. executeOperate then replaces the operation result's success ids and refreshes
 * that view. The service holds only these three final fields, so the same instance can be run on
 * more than one result.
 */
package kd.bos.ext.tmc.utils.commitToBe;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 提交银企后续处理服务工厂
 */
public class CommitToBeFactory {

	private CommitToBeFactory() {
	}

	/**
	 * 按提交成功的单据构建后续处理服务
	 *
	 * @param pairs 提交成功的（付款单id，银行单据id）
	 * @param entityId 单据标识
	 * @param view 当前视图，可为空
	 * @return 后续处理服务
	 */
	public static ICommitToBeService getService(List<Pair<Long, Long>> pairs, String entityId, IFormView view) {
		return new CommitToBeService(pairs, entityId, view);
	}

	/**
	 * The result gets the committed pay bill ids as its success ids (in place of the
	 * payBillId/bankBillId objects the server returned), then the view is refreshed so the bills
	 * show their new state: a list view through refresh(), any other view through its "refresh"
	 * operation.
	 */
	private static class CommitToBeService implements ICommitToBeService {
		private static final Log logger = LogFactory.getLog(CommitToBeService.class);

		private final List<Pair<Long, Long>> pairs;
		private final String entityId;
		private final IFormView view;

		CommitToBeService(List<Pair<Long, Long>> pairs, String entityId, IFormView view) {
			this.pairs = pairs;
			this.entityId = entityId;
			this.view = view;
		}

		@Override
		public void executeOperate(OperationResult operationResult) {
			// 成功id改为付款单id，重复或为空的跳过
			List<Object> payBillIds = new ArrayList<>(pairs.size());
			for (Pair<Long, Long> pair : pairs) {
				if (pair.getLeft() == null || payBillIds.contains(pair.getLeft())) {
					continue;
				}
				payBillIds.add(pair.getLeft());
			}
			// Replaces whatever success ids the result already held, so only pay bills listed in
			// pairs remain reported as successes.
			operationResult.setSuccessPkIds(payBillIds);
			logger.info("提交银企成功，单据：" + entityId + "，付款单：" + payBillIds);
			// 刷新界面
			if (view instanceof ListView) {
				((ListView) view).refresh();
			} else if (view != null) {
				view.invokeOperation("refresh");
			}
		}
	}
}
