/*
 * Builds two pay bills with the same payee and amount, saves them, and then saves two more
 * records. The first is a pay-bill suspect-repeat setting that checks on save and lands on submit
 * and audit. The second is an unconfirmed landing record that names the first bill as the
 * suspected original of the second. It then runs SuspectRepeatCtrlAction through OpRuleHost on one
 * submit of both bills and prints the pk ids that passed and, for each blocked bill, its pk and
 * message. The bills and the setting are saved before the record is built, because the record
 * reads their pk values.
 */
package example;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OpRuleHost;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.tmc.bizrule.fcs.SuspectRepeatCtrlAction;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plays the host for the suspected-repeat control rule: two pay bills, a landing rule for submit and
 * audit, and an unconfirmed landing record saying the second bill repeats the first. Submitting both
 * bills through the rule blocks the second one.
 */
public class SuspectRepeatExample {

    public static void main(String[] args) {
        // Both bills get the same payee and amount from payBill, so billno is what tells them
        // apart in the output.
        DynamicObject first = payBill("FK-0001");
        DynamicObject second = payBill("FK-0002");
        // Saved before the record below, which reads each bill's pk value.
        SaveServiceHelper.save(new DynamicObject[]{first, second});

        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("fcs_suspectset");
        set.set("number", "SR-001");
        set.set("name", "付款重复检查");
        set.set("status", "C");
        set.set("enable", true);
        set.set("destentity", "cas_paybill");
        set.set("ctrltype", "landing");
        set.set("checkop", ",save");
        // Operation lists start with a comma, the same form the attachment settings use, such as
        // ",submit,audit".
        set.set("landingop", ",submit,audit");
        SaveServiceHelper.save(new DynamicObject[]{set});

        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("fcs_suspectbill");
        record.set("billno", second.getString("billno"));
        record.set("billentity", "cas_paybill");
        record.set("billid", second.getPkValue());
        record.set("confirm", false);
        record.set("ctrltype", "landing");
        record.set("suspectset", set.getPkValue());
        // One entry row per suspected original bill; here only the first bill.
        DynamicObject row = record.getDynamicObjectCollection("suspectentry").addNew();
        row.set("suspectbillentity", "cas_paybill");
        row.set("suspectbillid", first.getPkValue());
        row.set("suspectbillno", first.getString("billno"));
        SaveServiceHelper.save(new DynamicObject[]{record});

        // Both bills go through one run, first then second, so one result holds the outcome of
        // each.
        OperationResult result = OpRuleHost.run(new SuspectRepeatCtrlAction(), "cas_paybill", "submit",
                OperateOption.create(), first, second);

        System.out.println("submit " + first.getString("billno") + " (" + first.getPkValue() + ") and "
                + second.getString("billno") + " (" + second.getPkValue() + ")");
        System.out.println("passed: " + result.getSuccessPkIds());
        // Each error info carries the blocked bill's pk and the rule's message.
        for (IOperateInfo info : result.getAllErrorInfo()) {
            System.out.println("blocked: " + info.getPkValue() + " " + info.getMessage());
        }
    }

    private static DynamicObject payBill(String billno) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bill.set("billno", billno);
        bill.set("billstatus", "A");
        bill.set("bizdate", new Date());
        bill.set("payeename", "上海某某贸易有限公司");
        bill.set("amount", new BigDecimal("12800.00"));
        return bill;
    }
}
