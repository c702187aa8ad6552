/*
 * Checks DisclaimerWorkFlowShowFormPlugin on a workflow approval page, where it handles the
 * before-submit custom event. When bizIdentifyKey in the page cache is
 * NEED_DISCLAIMER_CONFIRM_FORM and the current user has no know record for the bill's disclaimer,
 * submit is cancelled and the disclaimer form opened. Closing that form with a disclaimer saves
 * the record and raises a callback event asking to submit again. setUp opens the bill in its own
 * page and stores that page's id in the approval page cache, where the plug-in finds the bill.
 */
package kd.bos.ext.tmc.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.ViewHost;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgsClosedCallBack;

class DisclaimerWorkFlowShowFormPluginTest {
    private static final String FORM = "fcs_susconfirm_disclaimer";
    private static final String RECORD = "bd_disclaimer_record";
    // seen by the page's own handler, after the plug-in
    private CustomEventArgs seen;
    private DynamicObject bill;
    private long user, disclaimer;
    private FormView page;

    @BeforeEach
    void setUp() {
        BusinessDataServiceHelper.resetStore();
        ViewHost.reset();
        user = save("bos_user").getLong("id");
        RequestContext.get().setCurrUserId(user);
        disclaimer = save("bd_disclaimer_config").getLong("id");
        bill = save("fcs_suspectconfirmbill", "disclaimer", disclaimer);
        String billPageId = ViewHost.open(param("fcs_suspectconfirmbill"), bill, null).getPageId();
        // The plug-in is listed before the recording one, so seen holds the last event the page
        // handled, including one the plug-in raises.
        page = ViewHost.open(param("wf_approvalpage"), new DisclaimerWorkFlowShowFormPlugin(), new AbstractFormPlugin() {
            @Override
            public void customEvent(CustomEventArgs e) {
                seen = e;
            }
        });
        page.getPageCache().put("billPageId", billPageId);
        page.getPageCache().put("bizIdentifyKey", "NEED_DISCLAIMER_CONFIRM_FORM");
    }

    @Test
    void submitWithoutRecordOpensFormThenResubmits() {
        assertTrue(submit().isCancel());
        // The bill id reaches the form as a string.
        assertEquals(bill.getString("id"), page.getShownForm(FORM).getCustomParam("billid"));
        // Closing without return data saves no record and triggers no resubmit.
        ViewHost.openShown(page, FORM, null).close();
        assertTrue(submit().isCancel()); // no record, no resubmit

        // The disclaimer id comes back as a string; the saved record links it to the bill, its
        // entity, the current user and type know.
        ViewHost.closeWithReturn(ViewHost.openShown(page, FORM, null),
                Collections.singletonMap("disclaimer", String.valueOf(disclaimer)));
        assertTrue(QueryServiceHelper.exists(RECORD, new QFilter("disclaimer", "=", disclaimer)
                .and("billid", "=", bill.getPkValue()).and("billentity", "=", "fcs_suspectconfirmbill")
                .and("creater", "=", user).and("type", "=", "know").toArray()));
        BeforeSubmitCustomEventArgsClosedCallBack again = (BeforeSubmitCustomEventArgsClosedCallBack) seen;
        // The latest event the page saw is the callback, with a task submit requested and no
        // cancel.
        assertTrue(again.isDoSubmitTask() && !again.isCancel());
    }

    @Test
    void knowRecordOfCurrentUserPasses() {
        // Any other key is not checked.
        page.getPageCache().put("bizIdentifyKey", "OTHER");
        assertFalse(submit().isCancel());
        page.getPageCache().put("bizIdentifyKey", "NEED_DISCLAIMER_CONFIRM_FORM");
        // A read record of the current user and a know record of another user both leave the
        // submit cancelled; only a know record by the current user lets it through.
        save(RECORD, "disclaimer", disclaimer, "type", "read", "creater", user);
        save(RECORD, "disclaimer", disclaimer, "type", "know", "creater", save("bos_user").getLong("id"));
        assertTrue(submit().isCancel());
        save(RECORD, "disclaimer", disclaimer, "type", "know", "creater", user);
        assertFalse(submit().isCancel());
    }

    private BeforeSubmitCustomEventArgs submit() {
        BeforeSubmitCustomEventArgs e = new BeforeSubmitCustomEventArgs(page, null, null, null);
        // Fired through the plug-in proxy so every plug-in on the page handles it in order; the
        // returned args carry the cancel flag.
        page.getService(FormViewPluginProxy.class).fireCustomEvent(e);
        return e;
    }

    private static FormShowParameter param(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return p;
    }

    private static DynamicObject save(String entity, Object... values) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            d.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{d});
        return d;
    }
}
