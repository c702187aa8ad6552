/*
 * Tests the workflow approval plug-in that holds back approvals of bills with unconfirmed landing
 * suspects until the confirm form returns. setUp stores pay bills a, b and dup; a and b each get
 * an unconfirmed landing record pointing at dup. It also writes a process definition whose Fcs
 * node carries the confirm-form marker and whose Plain node does not. open() attaches the plug-in,
 * followed by a handler that keeps the last custom event in seen. single() and batch() fire the
 * before-submit events, and confirm() closes the shown confirm form with a JSON reply.
 */
package kd.bos.ext.tmc.plugin;

import static java.util.Collections.*;
import static kd.bos.servicehelper.workflow.WorkflowServiceHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.ViewHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeBatchSubmitCustomEventArgs;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgsClosedCallBack;

class SuspectRepeatWorkFlowCtrlPluginTest {
    private static final String F7 = "fcs_suspectconfirm_f7";
    /**
     * The byte array row uses procdef+1 as its id, and the procdef row points to it.
     */
    private final long procdef = DB.genLongId("t_wf_procdef");
    private CustomEventArgs seen;
    private DynamicObject a, b, dup;
    private FormView parent, page;

    @BeforeEach
    void setUp() {
        BusinessDataServiceHelper.resetStore();
        ViewHost.reset();
        WorkflowServiceHelper.reset();
        a = save("cas_paybill");
        b = save("cas_paybill");
        dup = save("cas_paybill");
        // Unconfirmed landing records on a and b, both pointing at dup.
        record(a, "landing", false);
        record(b, "landing", false);
        DBRoute wf = DBRoute.workflow;
        DB.execute(wf, "INSERT INTO t_wf_procdef VALUES (?, ?)", new Object[]{procdef, procdef + 1});
        DB.execute(wf, "INSERT INTO t_wf_gebytearray VALUES (?, ?)", new Object[]{procdef + 1,
                "{\"elements\":[{\"id\":\"Fcs\",\"bizIdentifyKey\":\"NEED_FCS_CONFIRM_FORM\"},{\"id\":\"Plain\"}]}"});
        parent = ViewHost.open(param("wf_task"));
    }

    @Test
    void singleApproveConfirmsThenResubmits() {
        openSingle(dup);
        // dup's landing record is already confirmed and its other record is control type, so
        // approving dup goes through.
        record(dup, "landing", true);
        record(dup, "control", false);
        assertFalse(single("approve").isCancel());
        openSingle(a);
        // Reject is never held back; only approve opens the confirm form for a.
        assertFalse(single("reject").isCancel());
        assertTrue(single("approve").isCancel());
        assertEquals("[" + a.getPkValue() + "]", shownIds());
        confirm("");
        // After the confirm reply, the page handler receives a closed callback that asks to submit
        // the task again.
        BeforeSubmitCustomEventArgsClosedCallBack again = (BeforeSubmitCustomEventArgsClosedCallBack) seen;
        assertTrue(again.isDoSubmitTask() && !again.isCancel());
    }

    @Test
    void batchConfirmsMarkedNodesThenAgrees() {
        String t1 = task(a, "Fcs", true), t2 = task(b, "Plain", true);
        // The third task is on the Fcs node but not displayed, so b is not shown; only a's
        // displayed Fcs task is.
        openBatch(t1, t2, task(b, "Fcs", false));
        assertTrue(batch().isCancel());
        String ids = "[" + a.getPkValue() + "]";
        assertEquals(ids, shownIds());
        setBatchAgreeReply("{\"success\":true}");
        confirm(",\"notConfirmBilllIds\":" + ids + ",\"allSuspectBilllIds\":" + ids);
        // a was returned as not confirmed, so only t2 is agreed. t1 is left out.
        assertEquals("[" + t2 + "]", getBatchAgreeCalls().get(0).getTaskIds().toString());
        // A successful reply adds a success message on the parent, closes the page and runs one
        // operation on the parent.
        assertEquals(singletonList("批量同意成功。"), parent.getMessages("success"));
        assertTrue(page.isClosed() && parent.getInvokedOperations().size() == 1);

        openBatch(t1, t2);
        batch();
        // When the reply fails, the result field is shown as the error, not the message field.
        setBatchAgreeReply("{\"success\":false,\"message\":\"m\",\"result\":\"任务已处理\"}");
        confirm("");
        assertEquals("[" + t1 + ", " + t2 + "]", getBatchAgreeCalls().get(1).getTaskIds().toString());
        assertEquals(singletonList("任务已处理"), parent.getMessages("error"));
    }

    @Test
    void batchOfTwoTypesOrAuditingStops() {
        DynamicObject rec = save("cas_recbill");
        record(rec, "landing", false);
        openBatch(task(a, "Fcs", true), task(rec, "Fcs", true));
        // Tasks on bills of different entities stop the batch with a tip on the page.
        assertTrue(batch().isCancel());
        assertEquals(singletonList("请选择相同种类的单据进行批量处理。"), page.getMessages("tip"));

        openBatch(task(a, "Fcs", true));
        batch();
        // When a is reported as auditing, no batch agree is called, a tip appears on the parent
        // and the page closes.
        confirm(",\"auditingBillIds\":[" + a.getPkValue() + "]");
        assertEquals(singletonList("疑似重复确认审批中。"), parent.getMessages("tip"));
        assertTrue(getBatchAgreeCalls().isEmpty() && page.isClosed());
    }

    private void openSingle(DynamicObject bill) {
        open(param("wf_approvalpage"));
        // The page cache names the open bill page and the node's marker, which the single approve
        // check uses.
        page.getPageCache().put("billPageId", ViewHost.open(param("cas_paybill"), bill, null).getPageId());
        page.getPageCache().put("bizIdentifyKey", "NEED_FCS_CONFIRM_FORM");
    }

    private void openBatch(String... taskIds) {
        FormShowParameter p = param("wf_approvalpage");
        // The parent page id links the batch page to the task list that gets the messages and the
        // operation.
        p.setParentPageId(parent.getPageId());
        p.setCustomParam("batchoptype", "approve");
        p.setCustomParam("taskids", String.join(",", taskIds));
        open(p);
    }

    // seen by the page's own handler, after the plug-in
    private void open(FormShowParameter p) {
        page = ViewHost.open(p, new SuspectRepeatWorkFlowCtrlPlugin(), new AbstractFormPlugin() {
            @Override
            public void customEvent(CustomEventArgs e) {
                seen = e;
            }
        });
    }

    private BeforeSubmitCustomEventArgs single(String auditType) {
        return fire(new BeforeSubmitCustomEventArgs(page, null, null, null, singletonMap("auditType", auditType)));
    }

    private BeforeBatchSubmitCustomEventArgs batch() {
        return fire(new BeforeBatchSubmitCustomEventArgs(page, null, null, null));
    }

    private <T extends CustomEventArgs> T fire(T e) {
        // Goes through the plug-in proxy, so every attached plug-in sees the event. The same
        // object is returned so its cancel state can be checked.
        page.getService(FormViewPluginProxy.class).fireCustomEvent(e);
        return e;
    }

    private String shownIds() {
        return page.getShownForm(F7).getCustomParam("billid").toString();
    }

    private void confirm(String more) {
        ViewHost.closeWithReturn(ViewHost.openShown(page, F7, null), "{\"operate\":\"confirm\"" + more + "}");
    }

    private static FormShowParameter param(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return p;
    }

    private String task(DynamicObject bill, String node, boolean display) {
        // businesskey holds the bill id as a string, and display controls whether the task counts.
        return save("wf_task", "businesskey", bill.getString("id"), "processdefinitionid", procdef,
                "taskdefinitionkey", node, "display", display).getString("id");
    }

    private void record(DynamicObject bill, String ctrltype, boolean confirm) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("fcs_suspectbill");
        DynamicObject row = record.getDynamicObjectCollection("suspectentry").addNew();
        row.set("suspectbillentity", "cas_paybill");
        // Every record points at dup, whichever bill it belongs to.
        row.set("suspectbillid", dup.getPkValue());
        save(record, "billentity", bill.getDataEntityType().getName(), "billid", bill.getPkValue(),
                "confirm", confirm, "ctrltype", ctrltype);
    }

    private static DynamicObject save(Object o, Object... values) {
        DynamicObject d = o instanceof DynamicObject ? (DynamicObject) o : BusinessDataServiceHelper.newDynamicObject((String) o);
        for (int i = 0; i < values.length; i += 2) {
            d.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{d});
        return d;
    }
}
