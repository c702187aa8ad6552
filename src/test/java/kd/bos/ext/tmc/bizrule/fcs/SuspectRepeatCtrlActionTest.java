/*
 * Tests SuspectRepeatCtrlAction, which blocks an operation for bills that have suspect-repeat
 * records. setUp saves two bills of a test entity with ids above the int range, and a suspect set
 * with status "C" whose landingop lists submit and audit. record() saves an fcs_suspectbill for
 * one bill with a control type and a confirm flag, plus one suspect row pointing at bill T-009.
 * Tests run both bills through OpRuleHost and check each bill's messages and the success ids. The
 * option variables isCheck, notConfirmBilllIds and auditingBillIds change which checks apply.
 */
package kd.bos.ext.tmc.bizrule.fcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.OpRuleHost;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SuspectRepeatCtrlActionTest {
    private static final String BILL = "tmctest_bill";

    private DynamicObject a;
    private DynamicObject b;
    private DynamicObject set;

    @BeforeEach
    void setUp() {
        BusinessDataServiceHelper.resetStore();
        a = bill("T-001");
        b = bill("T-002");
        SaveServiceHelper.save(new DynamicObject[]{a, b});
        // Ids above Integer.MAX_VALUE make any narrowing of ids to int lose the match with the
        // records.
        assertTrue(a.getLong("id") > Integer.MAX_VALUE && b.getLong("id") > Integer.MAX_VALUE);
        set = BusinessDataServiceHelper.newDynamicObject("fcs_suspectset");
        set.set("number", "SR-1");
        set.set("status", "C");
        set.set("destentity", BILL);
        // Without a trailing comma, "submit" must still be found in this list, while "save" is
        // not.
        set.set("landingop", ",submit,audit");
        SaveServiceHelper.save(new DynamicObject[]{set});
    }

    @Test
    void controlRecordsBlockWhateverTheirConfirmFlag() {
        // Control records block whether or not they are confirmed.
        record(a, "control", true);
        record(b, "control", false);
        OperationResult result = submit(OperateOption.create());
        assertEquals(Collections.emptyList(), result.getSuccessPkIds());
        // The message names the bill number in brackets and the suspect bill's entity name and
        // number.
        assertTrue(only(result, a).contains("存在疑似重复：【T-001】与测试单据（T-009）。"));
        assertTrue(only(result, b).contains("【T-002】"));
    }

    @Test
    void unconfirmedLandingRecordsBlockWithoutIsCheck() {
        // A landing record blocks only while unconfirmed, so b with a confirmed record passes.
        record(a, "landing", false);
        record(b, "landing", true);
        OperationResult result = submit(OperateOption.create());
        assertEquals(Collections.singletonList(b.getPkValue()), result.getSuccessPkIds());
        String message = only(result, a);
        assertTrue(message.startsWith("疑似重复检查不通过"), message);
        assertTrue(message.contains("测试单据T-001与测试单据T-009"), message);
    }

    @Test
    void isCheckSkipsLandingRecordsButNotControlRecords() {
        record(a, "landing", false);
        record(b, "control", true);
        OperateOption option = OperateOption.create();
        // isCheck "true" skips the landing record on a, but the control record on b still blocks.
        option.setVariableValue("isCheck", "true");
        OperationResult result = submit(option);
        assertEquals(Collections.singletonList(a.getPkValue()), result.getSuccessPkIds());
        assertTrue(only(result, b).contains("【T-002】"));
    }

    @Test
    void isCheckReportsNotConfirmedAndAuditingIds() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("isCheck", "true");
        // The key is spelled "notConfirmBilllIds" here. Both variables carry JSON sets of long
        // ids; a is in both sets and gets two messages in that order, b only the second.
        option.setVariableValue("notConfirmBilllIds", SerializationUtils.toJsonString(
                new HashSet<>(Collections.singletonList(a.getLong("id")))));
        option.setVariableValue("auditingBillIds", SerializationUtils.toJsonString(
                new HashSet<>(Arrays.asList(a.getLong("id"), b.getLong("id")))));
        OperationResult result = submit(option);
        assertEquals(Arrays.asList("存在重复未进行确认。", "疑似重复确认审批中。"), result.getMessages(a.getPkValue()));
        assertEquals(Collections.singletonList("疑似重复确认审批中。"), result.getMessages(b.getPkValue()));
        assertEquals(Collections.emptyList(), result.getSuccessPkIds());
    }

    @Test
    void operationNotInLandingopPasses() {
        record(a, "control", false);
        record(b, "landing", false);
        // "save" is not in landingop, so both bills pass despite their records.
        OperationResult result = OpRuleHost.run(new SuspectRepeatCtrlAction(), BILL, "save", OperateOption.create(), a, b);
        assertTrue(result.isSuccess());
        assertEquals(2, result.getSuccessPkIds().size());
    }

    private OperationResult submit(OperateOption option) {
        return OpRuleHost.run(new SuspectRepeatCtrlAction(), BILL, "submit", option, a, b);
    }

    private static String only(OperationResult result, DynamicObject bill) {
        List<String> messages = result.getMessages(bill.getPkValue());
        // Fails unless exactly one message was reported, printing them all.
        assertEquals(1, messages.size(), messages.toString());
        return messages.get(0);
    }

    private static DynamicObject bill(String billno) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("billno", billno);
        // Status "B" on each bill. The bills are saved together in setUp, not here.
        bill.set("billstatus", "B");
        return bill;
    }

    private void record(DynamicObject bill, String ctrltype, boolean confirm) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("fcs_suspectbill");
        record.set("billno", bill.getString("billno"));
        record.set("billentity", BILL);
        record.set("billid", bill.getPkValue());
        record.set("confirm", confirm);
        record.set("ctrltype", ctrltype);
        record.set("suspectset", set.getPkValue());
        DynamicObject row = record.getDynamicObjectCollection("suspectentry").addNew();
        row.set("suspectbillentity", BILL);
        // The suspect bill id is also above the int range.
        row.set("suspectbillid", 9_000_000_009L);
        row.set("suspectbillno", "T-009");
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
