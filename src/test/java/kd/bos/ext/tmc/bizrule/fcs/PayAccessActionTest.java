/*
 * Tests PayAccessAction against a PayAccessService object registered as "fcs"/"payAccessService"
 * in DispatchServiceHelper, which records every dispatched call. Each test resets the store, the
 * dispatch registry and the DataMutex locks. It saves config records through config(), bills whose
 * description scripts the service's reply, and optional fcs_payaccess_record rows. It then runs an
 * operation through OpRuleHost and checks the per-bill messages and success ids. It also reads
 * back which bills reached checkPayAccess and savePayAccessAndCheckRepeat, which locks remain,
 * which field keys were requested, and how each kind of service exception is handled.
 */
package kd.bos.ext.tmc.bizrule.fcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OpRuleHost;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PayAccessActionTest {
    private static final String BILL = "cas_paybill";

    /** Plays fcs payAccessService: a bill's description is its check reply; "!biz", "!other", "!save" throw. */
    public static class PayAccessService {
        /**
         * Request ids locked by savePayAccessAndCheckRepeat, kept across calls so a test can
         * compare them with the locks left afterwards.
         */
        final List<String> taken = new ArrayList<>();

        /**
         * The reply is keyed by bill pk. A null description gives "{}", otherwise a JSON object
         * with checkResult set to the text, e.g. "pass" gives {"checkResult":"pass"}. The scripted
         * exceptions abort the whole batch before any reply is returned.
         */
        public Map<Object, String> checkPayAccess(DynamicObject[] bills, Map<String, String> variables, Boolean fullLink, Boolean blackList) {
            Map<Object, String> reply = new HashMap<>();
            for (DynamicObject bill : bills) {
                String text = bill.getString("description");
                if ("!biz".equals(text)) {
                    throw new KDBizException("支付节点服务不可用");
                } else if ("!other".equals(text)) {
                    throw new IllegalStateException("timeout");
                }
                reply.put(bill.getPkValue(), text == null ? "{}" : "{\"checkResult\":\"" + text + "\"}");
            }
            return reply;
        }

        /**
         * For each bill it builds the request id operation key plus "-" plus pk, e.g. "save-<pk>",
         * and locks it in the "repeatctrl" group. The assertion fails if the lock is already held,
         * so the action must release locks between runs.
         */
        public List<String> savePayAccessAndCheckRepeat(DynamicObject[] bills, String operationKey, Map<String, String> variables) {
            List<String> ids = new ArrayList<>();
            for (DynamicObject bill : bills) {
                if ("!save".equals(bill.getString("description"))) {
                    throw new KDBizException("疑似重复检查失败");
                }
                String requestId = operationKey + "-" + bill.getPkValue();
                assertTrue(DataMutex.lock(requestId, BILL, String.valueOf(bill.getPkValue()), "repeatctrl"));
                ids.add(requestId);
            }
            taken.addAll(ids);
            return ids;
        }

        /**
         * Does nothing. The dispatcher still records the call with its id set, which the delete
         * test reads.
         */
        public void deletePayAccess(Set<Object> ids) {
        }
    }

    private PayAccessService service;

    @BeforeEach
    void setUp() {
        BusinessDataServiceHelper.resetStore();
        DispatchServiceHelper.reset();
        DataMutex.reset();
        service = new PayAccessService();
        // A fresh service per test keeps its taken list empty at the start.
        DispatchServiceHelper.register("fcs", "payAccessService", service);
    }

    @Test
    void saveChecksBillsAndReleasesTheRepeatLocks() {
        // Enabled config for the pay bill, with payeename as the linked field.
        config("fcs_payaccess", "destentity", BILL, "destlkpkfield", "payeename");
        DynamicObject a = bill("pass");
        DynamicObject b = bill("请先关联付款申请单");
        // A lock held by another request; it must survive the action's cleanup.
        DataMutex.lock("other", BILL, "1", "repeatctrl");

        OperationResult result = run("save", a, b);

        // Bill b's reply text becomes its error message, and only bill a succeeds.
        assertEquals(Collections.singletonList("请先关联付款申请单"), result.getMessages(b.getPkValue()));
        assertEquals(Collections.singletonList(a.getPkValue()), result.getSuccessPkIds());
        assertEquals(Arrays.asList(a.getPkValue(), b.getPkValue()), billsOf("checkPayAccess"));
        // Only bills that passed the check go on to the repeat check.
        assertEquals(Collections.singletonList(a.getPkValue()), billsOf("savePayAccessAndCheckRepeat"));
        assertEquals(Collections.singletonList("save-" + a.getPkValue()), service.taken);
        // The action's own lock "save-<pk>" is released and the foreign lock is left alone.
        assertEquals(Collections.singleton("other"), DataMutex.getLockedRequestIds());
    }

    @Test
    void onPreparePropertysAddsTheConfiguredFields() {
        config("fcs_payaccess", "destentity", BILL, "destlkpkfield", "payeename");
        // Disabled config, so payeebankname must be missing from the loaded fields.
        config("fcs_payaccess", "destentity", BILL, "destlkpkfield", "payeebankname", "enable", false);
        DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("fcs_checkctrl");
        ctrl.set("enable", true);
        ctrl.set("ctrlentity", BILL);
        ctrl.set("srcbillidfield", "description");
        DynamicObject row = ctrl.getDynamicObjectCollection("entryentity").addNew();
        row.set("targetamtfield", "actpayamt");
        // The condition contributes "amount" from its expression and payeebanknum from its filter
        // row.
        row.set("targetcondition_tag", "{\"expression\":\"amount > 0\",\"filterCondition\":{\"filterRow\":"
                + "[{\"fieldName\":\"payeebanknum\",\"compareType\":\"=\",\"value\":\"1\"}]}}");
        // The multi-amount rows contribute e_amount. The row with only an operator and no "F" adds
        // nothing.
        row.set("targetmulamt_tag", "[{\"F\":\"e_amount\",\"O\":\"+\"},{\"O\":\"-\"}]");
        SaveServiceHelper.save(new DynamicObject[]{ctrl});

        run("save", bill("pass"));

        // Expected keys: the fixed billno, number and id, the enabled link field, the control's
        // source and amount fields, and every field named by the condition and the multi-amount
        // rows.
        assertEquals(new HashSet<>(Arrays.asList("billno", "number", "payeename", "description", "actpayamt",
                "payeebanknum", "id", "amount", "e_amount")), new HashSet<>(OpRuleHost.getLastFieldKeys()));
    }

    @Test
    void withoutConfigurationOnlyTheOptionIsMarked() {
        // A disabled config for this bill, a config for another entity, and a set without flags do
        // not count as configuration.
        config("fcs_payaccess", "destentity", BILL, "enable", false);
        config("fcs_payaccess", "destentity", "cas_recbill");
        config("fcs_payaccess_set");
        OperateOption option = OperateOption.create();

        OperationResult result = OpRuleHost.run(new PayAccessAction(), BILL, "submit", option, bill("blocked"));

        assertTrue(result.isSuccess());
        // Without configuration the action only marks the option variable and dispatches nothing.
        assertEquals("destBillNoPayAccess", option.getVariableValue("payAccessCheckResult"));
        assertEquals(Collections.emptyList(), DispatchServiceHelper.getCalls());
    }

    @Test
    void fullLinkOrBlackListCheckBillsWithoutConfiguration() {
        // The full-link flag alone makes the bill go through the check, and the reply "blocked"
        // fails it.
        config("fcs_payaccess_set", "isfulllink", true);
        assertFalse(run("submit", bill("blocked")).isSuccess());
        // Clears only the store, so the dispatch calls from the first run remain as calls.get(0).
        BusinessDataServiceHelper.resetStore();
        config("fcs_payaccess_blacklist", "destentity", BILL);
        assertFalse(run("submit", bill("blocked")).isSuccess());

        List<DispatchServiceHelper.Call> calls = DispatchServiceHelper.getCalls("fcs", "payAccessService", "checkPayAccess");
        // Arguments 2 and 3 of checkPayAccess are fullLink and blackList: true/false for the first
        // run and false/true for the blacklist run.
        assertEquals(Arrays.asList(true, false), Arrays.asList(calls.get(0).getArgs()).subList(2, 4));
        assertEquals(Arrays.asList(false, true), Arrays.asList(calls.get(1).getArgs()).subList(2, 4));
    }

    @Test
    void repliesAndRecordsDecideWhatGoesToTheRepeatCheck() {
        config("fcs_payaccess", "destentity", BILL);
        DynamicObject noRepeat = bill("no_repeat");
        DynamicObject empty = bill(null);
        DynamicObject recorded = bill("blocked");
        // A bill that already has a record skips checkPayAccess but still goes to the repeat
        // check.
        record(recorded);

        OperationResult result = run("submit", noRepeat, empty, recorded);

        assertTrue(result.isSuccess());
        assertEquals(3, result.getSuccessPkIds().size());
        // The "no_repeat" reply passes the bill but keeps it out of the repeat check. The empty
        // reply "{}" passes and is forwarded.
        assertEquals(Arrays.asList(noRepeat.getPkValue(), empty.getPkValue()), billsOf("checkPayAccess"));
        assertEquals(Arrays.asList(empty.getPkValue(), recorded.getPkValue()), billsOf("savePayAccessAndCheckRepeat"));
        // All locks taken in the repeat check are released after the operation.
        assertEquals(Collections.emptySet(), DataMutex.getLockedRequestIds());
    }

    @Test
    void deleteRemovesTheRecordsWithoutChecking() {
        config("fcs_payaccess", "destentity", BILL);
        DynamicObject a = bill("blocked");
        DynamicObject b = bill("blocked");
        record(b);

        // Delete sends no bill to either check. It makes one deletePayAccess call with the pks of
        // all bills, whether they have a record or not.
        OperationResult result = run("delete", a, b);

        assertTrue(result.isSuccess());
        assertEquals(Collections.emptyList(), billsOf("checkPayAccess"));
        assertEquals(Collections.emptyList(), billsOf("savePayAccessAndCheckRepeat"));
        List<DispatchServiceHelper.Call> deletes = DispatchServiceHelper.getCalls("fcs", "payAccessService", "deletePayAccess");
        assertEquals(1, deletes.size());
        assertEquals(new HashSet<>(Arrays.asList(a.getPkValue(), b.getPkValue())), deletes.get(0).getArgs()[0]);
    }

    @Test
    void onlyABizExceptionFromTheServiceStopsTheOperation() {
        config("fcs_payaccess", "destentity", BILL);
        // A KDBizException from the check stops the whole operation with its message, even for the
        // bill that would pass.
        OperationResult stopped = run("submit", bill("!biz"), bill("pass"));
        assertFalse(stopped.isSuccess());
        assertEquals("支付节点服务不可用", stopped.getMessage());
        assertEquals(Collections.emptyList(), stopped.getSuccessPkIds());

        // Any other exception is swallowed. Both bills then succeed and go to the repeat check,
        // including "blocked", whose reply was never returned.
        DynamicObject a = bill("!other");
        DynamicObject b = bill("blocked");
        OperationResult passed = run("submit", a, b);
        assertTrue(passed.isSuccess());
        assertEquals(Arrays.asList(a.getPkValue(), b.getPkValue()), billsOf("savePayAccessAndCheckRepeat"));

        DynamicObject recorded = bill("!save");
        record(recorded);
        // A KDBizException from the repeat check also becomes the operation's message.
        assertEquals("疑似重复检查失败", run("save", recorded).getMessage());
    }

    private static OperationResult run(String operateKey, DynamicObject... bills) {
        return OpRuleHost.run(new PayAccessAction(), BILL, operateKey, OperateOption.create(), bills);
    }

    /**
     * Flattens the bill array in argument 0 of every recorded call into pks, in call order.
     */
    private static List<Object> billsOf(String method) {
        return DispatchServiceHelper.getCalls("fcs", "payAccessService", method).stream()
                .flatMap(c -> Arrays.stream((DynamicObject[]) c.getArgs()[0])).map(DynamicObject::getPkValue)
                .collect(Collectors.toList());
    }

    /**
     * Values are key/value pairs applied after enable, so passing "enable", false overrides the
     * default.
     */
    private static void config(String entity, Object... values) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject(entity);
        config.set("enable", true);
        for (int i = 0; i < values.length; i += 2) {
            config.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{config});
    }

    private static DynamicObject bill(String reply) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        // A null reply gives bill number "FK-null", and the description stays null.
        bill.set("billno", "FK-" + reply);
        bill.set("description", reply);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static void record(DynamicObject bill) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("fcs_payaccess_record");
        record.set("destentity", BILL);
        record.set("destbillpkid", bill.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
