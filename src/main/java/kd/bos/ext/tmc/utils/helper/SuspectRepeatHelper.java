/*
 * Builds messages about suspected duplicate bills and removes stale duplicate records, all stored
 * in the fcs_suspectbill entity. The three message methods share one query helper, group its rows
 * by source bill id, and format each group's suspect bill numbers through one of two formatting
 * helpers. The query selects entry fields, so a source bill can come back as several rows; for
 * that reason each group reads the bill number and landing operations from its first row. The
 * cleanup method edits the loaded bills in place, saves them, deletes records left with no
 * entries, and then re-queries with the caller's filter.
 */
package kd.bos.ext.tmc.utils.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.tmc.utils.commitToBe.enums.TmcAppEnum;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.ext.tmc.utils.commitToBe.helper.ParameterHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description 疑似重复校验辅助类
 */
public class SuspectRepeatHelper {

    /**
     * Key looked up among the FCS application's custom parameters by suspectPayParamterISTure.
     */
    private static final String SUSPECT_PAY = "suspect_pay";

    /**
     * Returns null, not an empty string, when no unconfirmed rows match. Otherwise it emits one
     * sentence per source bill, each ended by a newline, in the iteration order of the grouping
     * HashMap, so the order of bills is not fixed.
     */
    public static String getMessageInfo(Set<Long> billid, List<String> ctrltypeList) {
        DynamicObjectCollection bills = getSuspectBill(billid, ctrltypeList, true);
        if (EmptyUtil.isNoEmpty(bills)) {
            StringBuilder sb = new StringBuilder();
            // Rows are keyed by the boxed Long billid, so all suspect entries of one source bill
            // fall into the same list.
            Map<Object, List<DynamicObject>> group = bills.stream().collect(Collectors.groupingBy(s -> s.getLong("billid"), Collectors.toList()));
            for (Map.Entry<Object, List<DynamicObject>> billGroup : group.entrySet()) {
                dealStringBuilderInfo(sb, billGroup.getValue());
                sb.append("\n");
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * 流程控制文案
     * @param idSet 单据主键
     * @return  map
     */
    public static Map<Object, Object> getControlMessageInfo(Set<Long> idSet) {
        Map<Object, Object> returnMap = new HashMap<>(16);
        // Passing false keeps already confirmed records as well, unlike the message and landing
        // variants, which read only unconfirmed ones.
        DynamicObjectCollection suspectBills = getSuspectBill(idSet, Collections.singletonList("control"), false);
        Map<Object, List<DynamicObject>> group = suspectBills.stream().collect(Collectors.groupingBy(s -> s.getLong("billid"), Collectors.toList()));
        // With no rows the map comes back empty. Grouping before this check does no harm, because
        // an empty stream yields an empty map.
        if (EmptyUtil.isNoEmpty(suspectBills)) {
                for (Map.Entry<Object, List<DynamicObject>> suspectBill : group.entrySet()) {
                    StringBuilder sb = new StringBuilder();
                    dealStringBuilderInfo(sb, suspectBill.getValue());
                    sb.append("\n");
                    returnMap.put(suspectBill.getKey(), sb.toString());
                    // The stored landing operations start with a comma, so dropping the first
                    // comma before splitting turns ",a,b" into the list [a, b].
                    List<String> landingOps = Arrays.stream(suspectBill.getValue().get(0).getString("suspectset.landingop").replaceFirst(",","").split(","))
                            .collect(Collectors.toList());
                    // The single operateKey entry sits beside the bill-id keys and is overwritten
                    // on each pass, so it ends up holding the list from the last group iterated.
                    returnMap.put("operateKey",landingOps);
                }


        }
        return returnMap;
    }

    /**
     * 落地文案提示
     * @param idSet 主键集合
     * @return  map
     */
    public static Map<Object,Object> getLandingMessageInfo(Set<Long> idSet){
        Map<Object, Object> returnMap = new HashMap<>();
        // Only unconfirmed records of control type landing are read.
        DynamicObjectCollection suspectBills = getSuspectBill(idSet, Collections.singletonList("landing"), true);
        Map<Object, List<DynamicObject>> group = suspectBills.stream().collect(Collectors.groupingBy(s -> s.getLong("billid"), Collectors.toList()));

        if(EmptyUtil.isNoEmpty(suspectBills)){
            for (Map.Entry<Object, List<DynamicObject>> suspectBill : group.entrySet()) {
                List<DynamicObject > value = suspectBill.getValue();
                String billEntityName = value.get(0).getString("billentity.name");
                String billno = value.get(0).getString("billno");
                // The placeholders are the plugin class name, the source entity name joined
                // directly to its bill number, and the suspect list built by getSuspectBillnoInfo.
                String message = ResManager.loadKDString("疑似重复检查不通过：1、当前页面未绑定表单插件（%1$s），需绑定后进行疑似重复人工确认；2、检查到%2$s与%3$s存在疑似重复且未人工确认。","FCS-E-004342",
                        "bos-ext-tmc","kd.bos.ext.tmc.plugin.SuspectRepeatCtrlPlugin",billEntityName+billno,getSuspectBillnoInfo(value));
                returnMap.put(suspectBill.getKey(), message);
                List<String> landingOps = Arrays.stream(suspectBill.getValue().get(0).getString("suspectset.landingop").replaceFirst(",","").split(","))
                        .collect(Collectors.toList());
                returnMap.put("operateKey",landingOps);
            }
        }
        return returnMap;
    }


    /**
     * 获取疑似重复单据
     * @param billid 原单id
     * @param ctrltypeList 流程控制
     * @param addConfirm 是否只获取未确认的疑似重复
     * @return dynamicObjectCollection
     */
    private static DynamicObjectCollection getSuspectBill(Set<Long> billid, List<String> ctrltypeList, Boolean addConfirm) {
        // Every call restricts by source bill id and by control type. The confirm flag decides
        // whether confirmed records are also returned.
        QFilter qFilter = new QFilter("billid", "in", billid);
        if(addConfirm) {
            qFilter.and("confirm", "=", false);
        }
        qFilter.and("ctrltype", "in", ctrltypeList);
        // These selected fields are the only ones the formatting helpers and landing-op parsing
        // read from the rows.
        return QueryServiceHelper.query("fcs_suspectbill",
                "id,billid,billno,billentity.name,suspectentry,suspectentry.suspectbillentity.name,suspectentry.suspectbillno,suspectset,suspectset.landingop", qFilter.toArray());
    }

    /**
     * 返回消息拼装
     * @param sb            StringBuilder 对象
     * @param bill          单据信息
     */
    private static void dealStringBuilderInfo(StringBuilder sb, List<DynamicObject> bill) {
        // All rows in the list share one source bill, so the first row's bill number stands for
        // the whole group.
        String billno = bill.get(0).getString("billno");
        sb.append(ResManager.loadKDString("存在疑似重复：【%1$s】与%2$s。", "SuspectRepeatHelper_3", "bos-ext-tmc", billno, dealSuspectBillnoInfo(bill)));
    }


    /**
     * Groups the rows by suspect entity name and writes each group as the name followed by its
     * distinct bill numbers in full-width brackets. For example, entity A with numbers 1, 1 and 2
     * plus entity B with 3 gives "A（1,2），与B（3）", using the localized 与 text.
     */
    private static String dealSuspectBillnoInfo(List<DynamicObject> bill) {
        StringBuilder sb = new StringBuilder();
        Map<String, List<DynamicObject>> suspectentrys = bill.stream().collect(Collectors.groupingBy(b -> b.getString("suspectentry.suspectbillentity.name")));
        int size = suspectentrys.size();
        for (Map.Entry<String, List<DynamicObject>> entry : suspectentrys.entrySet()) {
            String suspectBillEntityName = entry.getKey();
            sb.append(suspectBillEntityName);
            sb.append("（");
            List<String> suspectBillnos = entry.getValue().stream().map(s -> s.getString("suspectentry.suspectbillno")).distinct().collect(Collectors.toList());
            for (int i = 0; i < suspectBillnos.size(); i++) {
                sb.append(suspectBillnos.get(i));
                if (i != suspectBillnos.size() - 1) {
                    sb.append(",");
                }
            }
            sb.append("）");
            // size counts the groups not yet followed by a separator, so no separator follows the
            // last group. With two groups, size drops from 2 to 1 after the first and the second
            // adds nothing.
            if (size > 1) {
                sb.append("，");
                sb.append(ResManager.loadKDString("与", "SuspectRepeatHelper_2", "bos-ext-tmc"));

                size --;
            }
        }
        return sb.toString();
    }


    /**
     * 单据内容拼装,不返回最外围括号以及文案
     * @param bill      疑似重复单据信息
     * @return          string
     */
    private  static String getSuspectBillnoInfo(List<DynamicObject> bill){
        // Works like dealSuspectBillnoInfo but without brackets or 与, and joins groups with 、. The
        // same A/B example yields "A1,2、B3".
        StringBuilder sb = new StringBuilder();
        Map<String, List<DynamicObject>> suspectentrys = bill.stream().collect(Collectors.groupingBy(b -> b.getString("suspectentry.suspectbillentity.name")));
        int size = suspectentrys.size();
        for (Map.Entry<String, List<DynamicObject>> entry : suspectentrys.entrySet()) {
            String suspectBillEntityName = entry.getKey();
            sb.append(suspectBillEntityName);
            List<String> suspectBillnos = entry.getValue().stream().map(s -> s.getString("suspectentry.suspectbillno")).distinct().collect(Collectors.toList());
            for (int i = 0; i < suspectBillnos.size(); i++) {
                sb.append(suspectBillnos.get(i));
                if (i != suspectBillnos.size() - 1) {
                    sb.append(",");
                }
            }
            // Adds a separator only while groups remain, so the string never ends with 、.
            if(size > 1){
                sb.append("、");
                size --;
            }
        }
        return sb.toString();

    }


    /**
     * 结算参数 suspect_pay 是否配置为 true
     * @return  是否为真
     */
    public static boolean suspectPayParamterISTure(){
        String tmcFcsSuspectPay = ParameterHelper.getAppCustomPatameterFromCache(TmcAppEnum.FCS.getId(), SUSPECT_PAY);
        // The check is case-sensitive: only the exact cached string "true" enables the feature,
        // and a missing value gives false.
        return EmptyUtil.isNoEmpty(tmcFcsSuspectPay) && "true".equals(tmcFcsSuspectPay);
    }


    /**
     * 删除作废的疑似重复
     * @param qFilter   过滤条件
     * @param bills     单据list
     * @return          bills
     */
    public static DynamicObject[] deleteInValidSuspectbill(QFilter qFilter, DynamicObject[] bills) {

        Map<String, Set<Long>> billentityMap = new HashMap<>(16);   //单据实体名->包含的疑似重复单id
        Set<Long> fbillids = new HashSet<>(16);  //根据疑似重复单据id，需要删除的fbill
        // First pass: for each suspect entity number, gathers the suspect bill ids referenced by
        // the entries of all passed records, so each entity is queried once.
        for (DynamicObject bill : bills) {

            //根据单据实体归类
            Map<String, List<DynamicObject>> entriesByEntity = bill.getDynamicObjectCollection("suspectentry").stream()
                    .collect(Collectors.groupingBy(s -> s.getDynamicObject("suspectbillentity").getString("number")));
            for (Map.Entry<String, List<DynamicObject>> suspect : entriesByEntity.entrySet()) {
                String entityNumber = suspect.getKey();
                if (!billentityMap.containsKey(entityNumber)) {
                    billentityMap.put(entityNumber, new HashSet<Long>(16));
                }
                for (DynamicObject suspectEntry : suspect.getValue()) {
                    billentityMap.get(entityNumber).add(suspectEntry.getLong("suspectbillid"));
                }
            }

        }
        Set<String> billentities = billentityMap.keySet();
        if (!billentities.isEmpty()) {
            for (Map.Entry<String, Set<Long>> billEntityEntry : billentityMap.entrySet()) {
                String billentity = billEntityEntry.getKey();
                Set<Long> suspectBillIds = billEntityEntry.getValue();
                QFilter qFilterBill = new QFilter("id", "in", suspectBillIds);

                //查询疑似重复单据，不在查询的内容以内的需要进行删除
                DynamicObjectCollection allSuspectBills = QueryServiceHelper.query(billentity, "id",
                        new QFilter[]{qFilterBill});
                // Ids the target entity still returns are taken as existing. Any referenced id
                // absent from this set counts as deleted.
                Set<Long> billids = allSuspectBills.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
                Set<Long> toDeletebillids = new HashSet<>(16);

                for (Long suspectBillId : suspectBillIds) {
                    if (!billids.contains(suspectBillId)) {
                        toDeletebillids.add(suspectBillId);
                    }
                }

                /**
                 * 若疑似重复存在于删除列表，则删除本条
                 * 若全部删除，删除对应的fbill
                 */

                for (DynamicObject bill : bills) {
                    // Second pass, repeated for each entity: removes the entries that point at
                    // deleted bills, using the iterator so the collection can change during the
                    // walk.
                    DynamicObjectCollection suspectentry = bill.getDynamicObjectCollection("suspectentry");
                    long fid = bill.getLong("id");
                    Iterator<DynamicObject> iterator = suspectentry.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject next = iterator.next();
                        Long suspectbillid = next.getLong("suspectbillid");
                        if (toDeletebillids.contains(suspectbillid)) {
                            iterator.remove();
                            // A record's id is collected only when one of these removals empties
                            // its entries. Records that had no entries to begin with are never
                            // collected.
                            if (suspectentry.size() == 0) {
                                fbillids.add(fid);
                            }
                        }
                    }
                }
            }

            // Saving happens only when some entity was found. It persists the removed entries
            // before the emptied records are deleted by id.
            SaveServiceHelper.save(bills);

        }
        //删除疑似重复单据
        DeleteServiceHelper.delete("fcs_suspectbill", new QFilter[]{new QFilter("id", "in", fbillids)});

        // Re-reads the records that still match the caller's filter, so the deleted records drop
        // out of the returned array.
        DynamicObjectCollection fcsSuspectBill = QueryServiceHelper.query("fcs_suspectbill",
                "id,suspectset.landingop,billid,billentity", qFilter.toArray());
        return fcsSuspectBill.toArray(new DynamicObject[0]);

    }
}
