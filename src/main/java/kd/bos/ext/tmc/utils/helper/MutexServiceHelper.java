/*
 * Releases data locks that were taken under request ids, one id at a time. A single lock never
 * makes the method throw, so a caller can run it after a partial failure without guarding each id.
 */
package kd.bos.ext.tmc.utils.helper;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;

/**
 * 数据锁工具类
 */
public class MutexServiceHelper {

    private static final Log logger = LogFactory.getLog(MutexServiceHelper.class);

    private MutexServiceHelper() {
    }

    /**
     * 按请求id批量释放数据锁
     * <br>Each request id is released on its own, so a failure on one id is logged and the
     * others are still released.
     *
     * @param requestIds   加锁时的请求id
     * @param entityKey    单据标识
     * @param operationKey 加锁时的操作标识
     */
    public static void batchRelease(List<String> requestIds, String entityKey, String operationKey) {
        // requestIds must not be null; an empty list does nothing.
        for (String requestId : requestIds) {
            try {
                boolean released = DataMutex.release(requestId, entityKey, operationKey);
                // A false return only means nothing was released for that id, so it is logged at
                // info level and not as an error.
                if (!released) {
                    logger.info("数据锁不存在或已释放，requestId：" + requestId);
                }
            } catch (Exception e) {
                logger.error("释放数据锁失败，requestId：" + requestId, e);
            }
        }
    }
}
