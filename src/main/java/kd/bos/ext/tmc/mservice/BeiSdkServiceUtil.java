/*
 * Wraps two calls into the bei app of the tmc cloud through
 * DispatchServiceHelper.invokeBizService, passing the bill type and the id set as positional
 * arguments and casting the untyped reply. The two methods share no state and may be called in any
 * order.
 */
package kd.bos.ext.tmc.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * bei SDK接口工具类，用于跨bos之间的调用
 */
@SdkPublic
public class BeiSdkServiceUtil {
    
    /**
     * 根据业务订单ids获取电子回单id,<bizbillid,<ereceiptid>>
     * @param bizBillType 业务单据类型
     * @param bizBillIds 业务单据ids
     */
    public static Map<Long, Set<Long>> getReceiptIdByIds(String bizBillType, Set<Long> bizBillIds){
        // The cast is unchecked, so a reply of another shape surfaces only when the caller reads
        // the map's keys or values.
        return (Map<Long, Set<Long>>)DispatchServiceHelper.invokeBizService("tmc", "bei", "viewreceipt", "getElecReceiptIdByIds",
                new Object[] {bizBillType, bizBillIds});
    }
    
    /**
     * 根据业务单据获取电子回单信息
     * @param bizBillType 业务单据类型
     * @param bizBillIds 业务单据ids
     */
    public static List<JSONObject> getElecReceiptDataById(String bizBillType, Set<Long> bizBillIds) {
    	return (List<JSONObject>) DispatchServiceHelper.invokeBizService("tmc", "bei",
				"ElecBillArchive", "getBizBillTicketList", new Object[] { bizBillType, bizBillIds });
    }
}
