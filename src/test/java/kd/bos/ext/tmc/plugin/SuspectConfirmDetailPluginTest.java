/*
 * Drives the suspect-duplicate confirm detail form through a full cycle: opening it, filling its
 * rows, choosing a disclaimer, selecting bills, running the confirm operations, and closing it.
 * setUp stores three orgs, where O2 has landing approval turned off, and a suspect set keyed on
 * the org field. It also stores bills A–D, each with a landing suspect record; D has no org. C has
 * an in-progress confirm bill, A has a finished one, and there are three disclaimer versions.
 * open() passes billIds together with submit as the operation to resume. rows() and back() turn
 * the form's entries and its JSON return data into sorted strings, so the assertions do not depend
 * on order.
 */
package kd.bos.ext.tmc.plugin;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.*;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.mvc.ViewHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class SuspectConfirmDetailPluginTest {
    private static final String BILL = "cas_paybill";
    /**
     * Ids are above the int range, so any path that narrows them to int would break the
     * assertions.
     */
    private static final long ORG = 5_000_000_000L, O1 = 5_000_000_001L, O2 = 5_000_000_002L;
    private static final long A = 6_000_000_001L, B = 6_000_000_002L, C = 6_000_000_003L, D = 6_000_000_004L;
    private DynamicObject set;
    /**
     * Not final: one test swaps in its own list before calling open().
     */
    private long[] billIds = {A, B, C, D};

    @BeforeEach
    void setUp() {
        BusinessDataServiceHelper.resetStore();
        ViewHost.reset();
        // Operations are routed through the plug-in events, so the plug-in can stop an operation
        // or ask the user to confirm it.
        ViewHost.setOperationRunner(ViewHost.pluginEventsRunner());
        SystemParamServiceHelper.reset();
        AppMetadataCache.setAppId("fcs", "fcsid");
        RequestContext.set(1L, ORG, Lang.zh_CN);
        for (long org : new long[]{O1, O2, ORG}) {
            save("bos_org", "id", org);
            // Landing approval is on for every org except O2; the rows' needaudit column follows
            // this.
            SystemParamServiceHelper.setAppParameter("fcsid", org, "landapproval", org != O2);
        }
        // The org field is named as the main org field, so each row takes its org from the bill.
        set = save("fcs_suspectset", "mainorgfield", "org");
        bill(A, O1);
        bill(B, O2);
        bill(C, O2);
        // D has no org, so its row falls back to the request context's ORG.
        bill(D, null);
        // Billstatus B makes C's confirm bill count as auditing, so its row shows CB-1. A's
        // confirm bill has status C and is not shown.
        save("fcs_suspectconfirmbill", "billno", "CB-1", "bizbillentity", BILL, "bizbillid", C, "billstatus", "B");
        save("fcs_suspectconfirmbill", "billno", "CB-0", "bizbillentity", BILL, "bizbillid", A, "billstatus", "C");
        // Each string is language, version and text separated by spaces. Two zh_CN versions exist,
        // so the assertions show that the higher version wins.
        for (String s : new String[]{"zh_CN 1 zh1", "zh_CN 2 zh2", "en_US 3 en"}) {
            String[] v = s.split(" ");
            save("bd_disclaimer_config", "billentity", "fcs_suspectconfirmbill", "language", v[0],
                    "version", Integer.valueOf(v[1]), "maintext", v[2]);
        }
    }

    @Test
    void rowsDisclaimerContinueAndSubmit() {
        FormView view = open();
        // Row format is bill number, org, needaudit, existauditingbill and confirm bill number.
        // For example, P-3 belongs to C, which is in O2 and has CB-1 in progress.
        assertEquals("P-1 " + O1 + " true false ,P-2 " + O2 + " false false ,P-3 " + O2 + " false true CB-1,P-4 "
                + ORG + " true false ", rows(view));
        assertEquals("zh2", view.getModel().getValue("maintext"));

        // Stays disabled until rows are selected in the list shown inside the embedded confirm
        // form.
        assertEquals(Boolean.FALSE, view.getEnable("btnconfirmandcontinue"));
        // the user selects the bills in the embedded confirm form's list of them
        FormView confirm = ViewHost.openShown(view, "fcs_suspectconfirm", Arrays.asList(new SuspectConfirmPlugin()));
        BillList list = ViewHost.open(confirm.getShownForms().get(0)).getControl("billlistap");
        list.setSelectedRows(ListSelectedRowCollection.of(A, B, C));
        list.fireListRowSelectAll();
        assertEquals(Boolean.TRUE, view.getEnable("btnconfirmandcontinue"));
        // Selecting C, which has an auditing confirm bill, makes the operation stop and show a
        // confirm message naming P-3 and CB-1. Cancel keeps it stopped, and Yes lets it through.
        assertFalse(op(view, "confirmandcontinue"));
        assertEquals("P-3（疑似重复落地确认单：CB-1）", view.getConfirms().get(0).getDetail());
        ViewHost.answerConfirm(view, MessageBoxResult.Cancel);
        assertFalse(op(view, "confirmandcontinue"));
        ViewHost.answerConfirm(view, MessageBoxResult.Yes);

        op(view, "confirmandsubmit");
        assertTrue(view.isClosed());
        // Return reads: operate confirm, executeOperate submit, unconfirmed [D], auditing [A, C].
        assertEquals("confirm submit [" + D + "] [" + A + ", " + C + "]", back(view));
    }

    @Test
    void confirmAndAudit() {
        FormView view = open();
        // Sets the selection directly; with C left out, no confirm message is shown and the
        // operation succeeds.
        ViewHost.changeValue(view, "selectdataid_tag", A + "," + B);
        assertTrue(op(view, "confirmandcontinue"));
        op(view, "confirmandaudit");
        // executeOperate stays submit, the value from open(), even though the button pressed was
        // confirm and audit.
        assertEquals("confirm submit [" + D + "] [" + C + "]", back(view));
    }

    @Test
    void noMainOrgOtherLanguageAndClose() {
        // With an empty main org field, every row uses ORG and therefore ORG's landing approval.
        save(set, "mainorgfield", "");
        // There is no zh_TW disclaimer, and the en_US text is the one expected.
        RequestContext.get().setLang(Lang.zh_TW);
        FormView view = open();
        assertEquals("P-1 " + ORG + " true false ,P-2 " + ORG + " true false ,P-3 " + ORG + " true true ,P-4 "
                + ORG + " true false ", rows(view));
        assertEquals("en", view.getModel().getValue("maintext"));
        view.close();
        // Closing without confirming returns a null operate, with A, B and D unconfirmed.
        assertEquals("null submit [" + A + ", " + B + ", " + D + "] [" + C + "]", back(view));
    }

    @Test
    void aBillWithNothingLeftToConfirmGetsNoRow() {
        long e = 6_000_000_005L;
        // The bill is saved without a suspect record, so only A's row appears.
        save(BILL, "id", e, "org", O1);
        billIds = new long[]{e, A};
        assertEquals("P-1 " + O1 + " true false ", rows(open()));
    }

    private FormView open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fcs_supectconfirm_detail");
        p.setCustomParam("billid", billIds);
        p.setCustomParam("executeOperate", "submit");
        p.setCustomParam("billentity", BILL);
        return ViewHost.open(p, new SuspectConfirmDetailPlugin());
    }

    private static boolean op(FormView view, String key) {
        return ViewHost.doOperation(view, key, null, null).isSuccess();
    }

    private static String rows(FormView view) {
        return view.getModel().getEntryEntity("bizcardentry").stream().map(r -> r.getString("bizbillno") + " "
                + r.getLong("orgid") + " " + r.getBoolean("needaudit") + " " + r.getBoolean("existauditingbill") + " "
                + r.getString("confirmbillno")).sorted().collect(Collectors.joining(","));
    }

    private static String back(FormView view) {
        JSONObject j = JSON.parseObject((String) view.getReturnData());
        return j.get("operate") + " " + j.get("executeOperate") + " "
                + new TreeSet<>(j.getJSONArray("notConfirmBilllIds").toJavaList(Long.class)) + " "
                + new TreeSet<>(j.getJSONArray("auditingBillIds").toJavaList(Long.class));
    }

    private void bill(long id, Long org) {
        save(BILL, "id", id, "org", org);
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("fcs_suspectbill");
        DynamicObject row = r.getDynamicObjectCollection("suspectentry").addNew();
        row.set("suspectbillentity", BILL);
        row.set("suspectbillid", 9_000_000_001L);
        // The bill number is P- followed by the id's last digit; for example, A ending in 1 gives
        // P-1.
        save(r, "billno", "P-" + id % 10, "billentity", BILL, "billid", id, "ctrltype", "landing", "suspectset", set.getPkValue());
    }

    /**
     * A string argument creates a new object of that entity, anything else is reused as is. The
     * remaining arguments are key/value pairs set before saving.
     */
    private static DynamicObject save(Object e, Object... kv) {
        DynamicObject o = e instanceof String ? BusinessDataServiceHelper.newDynamicObject((String) e) : (DynamicObject) e;
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }
}
