/*
 * Tests SuspectRepeatGenAction, which starts suspect-repeat generation after an operation for the
 * bills it touched. setUp resets the store, the dispatch registry and the MQ factory, registers a
 * SuspectRepeatService that records its arguments in calls, and saves two bills. set() saves a
 * suspect set with a status, a check-operation list and an openmq flag. With openmq off the action
 * calls the service directly. With it on, the action publishes a map to "tmc"/"fcs.inspect" and
 * closes the publisher, and the service is not called.
 */
package kd.bos.ext.tmc.bizrule.fcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OpRuleHost;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SuspectRepeatGenActionTest {
    private static final String BILL = "cas_paybill";

    private final List<Object[]> calls = new ArrayList<>();
    private DynamicObject a;
    private DynamicObject b;

    /**
     * An inner class, so its instances append to this test's calls list.
     */
    public class SuspectRepeatService {
        public void suspectRepeatGen(String entity, List<Object> ids, String op, Object param) {
            calls.add(new Object[]{entity, ids, op, param});
        }
    }

    @BeforeEach
    void setUp() {
        BusinessDataServiceHelper.resetStore();
        DispatchServiceHelper.reset();
        MQFactory.reset();
        DispatchServiceHelper.register("fcs", "suspectRepeatService", new SuspectRepeatService());
        a = BusinessDataServiceHelper.newDynamicObject(BILL);
        b = BusinessDataServiceHelper.newDynamicObject(BILL);
        SaveServiceHelper.save(new DynamicObject[]{a, b});
    }

    private void set(String status, String checkop, boolean openmq) {
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("fcs_suspectset");
        set.set("status", status);
        set.set("destentity", BILL);
        set.set("checkop", checkop);
        set.set("openmq", openmq);
        SaveServiceHelper.save(new DynamicObject[]{set});
    }

    @Test
    void aMatchingSetWithoutMqCallsTheFcsService() {
        set("C", ",save,submit", false);
        OpRuleHost.run(new SuspectRepeatGenAction(), BILL, "submit", null, a, b);
        assertEquals(1, calls.size());
        // One call carries the entity, the pks in bill order, the operation key and a null
        // parameter.
        assertEquals(Arrays.asList(BILL, Arrays.asList(a.getPkValue(), b.getPkValue()), "submit", null), Arrays.asList(calls.get(0)));
        assertTrue(MQFactory.getPublished("tmc", "fcs.inspect").isEmpty());
    }

    @Test
    void aMatchingSetWithMqPublishesAndClosesEvenWhenPublishFails() {
        set("C", ",submit", true);
        OpRuleHost.run(new SuspectRepeatGenAction(), BILL, "submit", null, a);
        // The published message is a map with inspect type "bizDeal", the pk list, the target
        // entity and the operation key.
        Map<?, ?> message = (Map<?, ?>) MQFactory.getPublished("tmc", "fcs.inspect").get(0);
        assertEquals("bizDeal", message.get("InspectType"));
        assertEquals(Arrays.asList(a.getPkValue()), message.get("idList"));
        assertEquals(BILL, message.get("targetEntity"));
        assertEquals("submit", message.get("operationKey"));
        // The publisher is closed once after publishing.
        assertEquals(1, MQFactory.getCloseCount("tmc", "fcs.inspect"));

        // A failing publish does not fail the operation. The publisher is still closed, making two
        // closes, and nothing falls back to the service.
        MQFactory.setPublishFailure("tmc", "fcs.inspect", new IllegalStateException("broker down"));
        assertTrue(OpRuleHost.run(new SuspectRepeatGenAction(), BILL, "submit", null, a).isSuccess());
        assertEquals(2, MQFactory.getCloseCount("tmc", "fcs.inspect"));
        assertTrue(calls.isEmpty());
    }

    @Test
    void noMatchingSetOrNoBillsDoesNothing() {
        set("B", ",submit", false);
        set("C", ",audit,unsubmit", false);
        // A set with status "B" and a set without "submit" are both ignored.
        OpRuleHost.run(new SuspectRepeatGenAction(), BILL, "submit", null, a);
        set("C", ",submit", true);
        // An empty bill array does nothing, even with a matching MQ set, and no publisher is
        // created.
        new SuspectRepeatGenAction().afterExecuteOperationTransaction(new AfterOperationArgs("submit", new DynamicObject[0]));
        assertTrue(calls.isEmpty());
        assertEquals(0, MQFactory.getPublisherCount("tmc", "fcs.inspect"));
    }
}
