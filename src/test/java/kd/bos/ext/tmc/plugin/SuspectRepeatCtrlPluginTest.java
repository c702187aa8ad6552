/*
 * Tests the repeat-control plug-in on a single pay bill and on its list. With a landing suspect
 * record, submit is stopped and a confirm form is shown, and a confirm return reruns the operation
 * with extra option variables. Suspect records with no stored bills are cleared, and warning-type
 * records only add a tip message. setUp stores bills A and C and a landing suspect set active on
 * submit and save. record() writes suspect records against any set, and list() opens the list with
 * chosen rows selected.
 */
package kd.bos.ext.tmc.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.ViewHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class SuspectRepeatCtrlPluginTest {
    private static final String BILL = "cas_paybill";
    private static final long A = 6_000_000_001L, B = 6_000_000_002L, C = 6_000_000_003L, ORG = 5_000_000_001L;
    private DynamicObject landing;

    @BeforeEach
    void setUp() {
        BusinessDataServiceHelper.resetStore();
        ViewHost.reset();
        SystemParamServiceHelper.reset();
        AppMetadataCache.setAppId("fcs", "fcsid");
        RequestContext.reset();
        RequestContext.get().setOrgId(ORG);
        save(BILL, "id", A);
        save(BILL, "id", C);
        // landingop lists the operations the landing check covers, separated by commas; here they
        // are submit and save.
        landing = save("fcs_suspectset", "status", "C", "destentity", BILL, "ctrltype", "landing", "landingop", ",submit,save");
    }

    @Test
    void landingOnBillOpensConfirmAndReruns() {
        record(A, landing, C);
        BillShowParameter p = new BillShowParameter();
        p.setFormId(BILL);
        p.setPkId(A);
        FormView view = ViewHost.open(p, new SuspectRepeatCtrlPlugin());
        OperateOption option = OperateOption.create();
        option.setVariableValue("src", "x");
        // Submit is stopped and the single-bill confirm form is shown, carrying the bill, the
        // operation and the entity.
        assertFalse(op(view, "submit", option));
        FormShowParameter shown = view.getShownForm(null);
        assertEquals("fcs_suspectconfirm_f7 {billid=[" + A + "], executeOperate=submit, billentity=cas_paybill}",
                shown.getFormId() + " " + shown.getCustomParams());

        // A confirm return makes the plug-in rerun submit. The rerun keeps the caller's src
        // variable and adds the ids from the return, the check flags and a status that marks the
        // suspect check as already done.
        ViewHost.closeWithReturn(ViewHost.openShown(view, null, null), "{\"operate\":\"confirm\","
                + "\"executeOperate\":\"submit\",\"notConfirmBilllIds\":[" + B + "],\"auditingBillIds\":[]}");
        FormView.InvokedOperation rerun = view.getInvokedOperations().get(0);
        assertEquals("submit {auditingBillIds=[], isCheck=true, isStrict=false, ishasright=true, notConfirmBilllIds=[" + B
                + "], opBizRuleExecStatus={\"suspectRepeatCheck\":1}, src=x}", rerun.getOperateKey() + " "
                + new TreeMap<>(rerun.getOption().getVariables()));
    }

    @Test
    void listDropsInvalidWarnsAndPasses() {
        // kept suspects C plus an id that was never stored; gone suspects only an unstored id.
        DynamicObject kept = record(A, landing, C, 9_000_000_002L);
        DynamicObject gone = record(B, landing, 9_000_000_001L);
        // A warning-type set covering audit, with a record for A.
        record(A, save("fcs_suspectset", "status", "C", "destentity", BILL, "ctrltype", "warning", "checkop", ",audit"), C);
        // Setting the confirm style to detail makes the list open the detail form instead of the
        // single-bill form.
        SystemParamServiceHelper.setAppParameter("fcsid", ORG, "suspectconfirmstyle", "detail");
        FormView list = list(A, B);
        assertFalse(op(list, "submit", null));
        FormShowParameter shown = list.getShownForm(null);
        // Only A is sent on, because B's record lists no stored bill and is deleted. kept loses
        // its unstored entry and keeps one.
        assertEquals("fcs_supectconfirm_detail [" + A + "]", shown.getFormId() + " " + shown.getCustomParam("billid"));
        assertNull(BusinessDataServiceHelper.loadSingle(gone.getPkValue(), "fcs_suspectbill"));
        assertEquals(1, BusinessDataServiceHelper.loadSingle(kept.getPkValue(), "fcs_suspectbill")
                .getDynamicObjectCollection("suspectentry").size());
        // A close return does not rerun anything.
        ViewHost.closeWithReturn(ViewHost.openShown(list, null, null), "{\"operate\":\"close\",\"executeOperate\":\"submit\"}");
        assertTrue(list.getInvokedOperations().isEmpty());

        // B no longer has a record, so submitting it passes.
        assertTrue(op(list(B), "submit", null));
        assertTrue(op(list, "audit", null));
        // The warning set lets audit pass but adds a tip built from the record's bill number and
        // the suspect's entity and number.
        assertEquals("[存在疑似重复：【P-1】与付款处理（P-3）。\n]", list.getMessages("tip").toString());
        assertTrue(op(list, "save", null));
        OperateOption checked = OperateOption.create();
        // This status tells the plug-in the suspect check already ran, so submit passes.
        checked.setVariableValue("opBizRuleExecStatus", "{\"suspectRepeatCheck\":1}");
        assertTrue(op(list, "submit", checked));
    }

    private static boolean op(FormView view, String key, OperateOption option) {
        return ViewHost.doOperation(view, key, null, option).isSuccess();
    }

    private FormView list(Object... ids) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(BILL);
        FormView view = ViewHost.open(p, new SuspectRepeatCtrlPlugin());
        ((BillList) view.getControl("billlistap")).setSelectedRows(ListSelectedRowCollection.of(ids));
        return view;
    }

    /**
     * Every entry is a pay bill numbered P-3. The record takes its control type from the set, and
     * its number from the bill id's last digit.
     */
    private DynamicObject record(long billId, DynamicObject set, long... suspectIds) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("fcs_suspectbill");
        for (long id : suspectIds) {
            DynamicObject row = r.getDynamicObjectCollection("suspectentry").addNew();
            row.set("suspectbillentity", BILL);
            row.set("suspectbillid", id);
            row.set("suspectbillno", "P-3");
        }
        return save(r, "billno", "P-" + billId % 10, "billentity", BILL, "billid", billId,
                "ctrltype", set.getString("ctrltype"), "suspectset", set.getPkValue());
    }

    private static DynamicObject save(Object e, Object... kv) {
        DynamicObject o = e instanceof String ? BusinessDataServiceHelper.newDynamicObject((String) e) : (DynamicObject) e;
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }
}
