/*
 * Exercises BankInputPasswordPlugin on a pay bill page; the plug-in stops operations listed in
 * cas_showppwdconfig until the current user's bank password is dealt with. setUp lists paysubmit
 * and audit, creates the current user and turns the fi.cas.pass.ca switch on. Each test then adds
 * the password record, bei parameters or metadata it needs. The plug-in answers with an input,
 * setting or update form, a tip or a confirm, and close returns values from the shown form to
 * drive what follows.
 */
package kd.bos.ext.tmc.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.ViewHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class BankInputPasswordPluginTest {
    private static final String OP = "paysubmit";
    private DynamicObject user;
    private DynamicObject caSwitch;
    private FormView view;

    @BeforeEach
    void setUp() {
        BusinessDataServiceHelper.resetStore();
        ViewHost.reset();
        RequestContext.reset();
        SystemParamServiceHelper.reset();
        user = save("bos_user");
        RequestContext.get().setCurrUserId(user.getLong("id"));
        RequestContext.get().setOrgId(2000000001L);
        // Only paysubmit and audit are configured for cas_paybill; pay is not, which the last test
        // relies on.
        save("cas_showppwdconfig", "billtype", "cas_paybill", "opkey", OP);
        save("cas_showppwdconfig", "billtype", "cas_paybill", "opkey", "audit");
        caSwitch = save("cas_extend_config", "number", "fi.cas.pass.ca", "configvalue", "true");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("cas_paybill");
        view = ViewHost.open(p, new BankInputPasswordPlugin());
    }

    @AfterEach
    void tearDown() {
        // One test caches a bare entity type for cas_banketppwd, which must not carry over into
        // other tests.
        EntityMetadataCache.reset();
        RequestContext.reset();
    }

    @Test
    void configuredOpAsksPasswordAndGoodLoginReruns() {
        save("cas_banketppwd", "user", user.getPkValue());
        OperateOption option = OperateOption.create();
        option.setVariableValue("mine", "1");
        // The configured key is stopped, and the input form is opened with a randomIdx.
        assertFalse(ViewHost.doOperation(view, OP, null, option).isSuccess());
        String idx = view.getShownForm("cas_bankinputpwd").getCustomParam("randomIdx");
        // A randomIdx other than the one issued gives no rerun.
        close("cas_bankinputpwd", "loginpass", "1", "randomIdx", "1");
        assertTrue(view.getInvokedOperations().isEmpty());
        close("cas_bankinputpwd", "loginpass", "1", "randomIdx", idx);
        FormView.InvokedOperation rerun = view.getInvokedOperations().get(0);
        assertEquals(OP, rerun.getOperateKey());
        // The rerun keeps the caller's variables and adds isValidated and isCheckPassCA.
        assertEquals(map("mine", "1", "isValidated", "1", "isCheckPassCA", "isCheckPassCA"), rerun.getOption().getVariables());
    }

    @Test
    void noOwnPasswordOpensSetting() {
        // The only password record belongs to another user, so audit opens the setting form
        // instead of the input form.
        save("cas_banketppwd", "user", save("bos_user").getPkValue());
        ViewHost.doOperation(view, "audit", null, null);
        assertEquals("cas_bankpwdsetting", view.getShownForm(null).getFormId());
        close("cas_bankpwdsetting", "initpass", "1");
        assertEquals("设置密码成功。", view.getMessages("success").get(0));
    }

    @Test
    void expiryPolicyGivesTipConfirmOrInput() {
        // With 90 and 7 as set, a password dated 100 days ago is past 90 days, so it gets the
        // expired tip and the update form.
        SystemParamServiceHelper.setAppParameters("bei", 100000L, map("bei017", true, "bei023", 90, "bei024", 7));
        DynamicObject pwd = save("cas_banketppwd", "user", user.getPkValue(), "psweffectivedate", daysAgo(100));
        ViewHost.doOperation(view, OP, null, null);
        assertTrue(view.getMessages("tip").get(0).startsWith("密码已过期"));
        assertEquals("cas_bankupdatepwd", view.getShownForm(null).getFormId());

        // 85 days ago leaves 90 - 85 = 5 days, which is within 7, so the plug-in asks a confirm
        // naming 5 days.
        pwd.set("psweffectivedate", daysAgo(85));
        SaveServiceHelper.save(new DynamicObject[]{pwd});
        ViewHost.doOperation(view, OP, null, null);
        assertEquals("密码即将于5天后到期，请尽快修改密码。", view.getConfirms().get(0).getMessage());
        // Yes leads to the update form; No, at the next run, leads to the input form.
        ViewHost.answerConfirm(view, MessageBoxResult.Yes);
        assertEquals("cas_bankupdatepwd", view.getShownForm(null).getFormId());
        ViewHost.doOperation(view, OP, null, null);
        ViewHost.answerConfirm(view, MessageBoxResult.No);
        assertEquals("cas_bankinputpwd", view.getShownForm(null).getFormId());

        // Once that type is cached, the next run adds no confirm, the count staying at two, and
        // goes straight to the input form.
        EntityMetadataCache.put(new BillEntityType("cas_banketppwd"));
        ViewHost.doOperation(view, OP, null, null);
        assertEquals(2, view.getConfirms().size());
        assertEquals("cas_bankinputpwd", view.getShownForm(null).getFormId());
    }

    @Test
    void otherKeysValidatedOrSwitchOffPass() {
        save("cas_banketppwd", "user", user.getPkValue());
        // pay is not configured, so it passes.
        assertTrue(ViewHost.doOperation(view, "pay", null, null).isSuccess());
        OperateOption ok = OperateOption.create();
        // The variable's presence alone, even when empty, lets the configured key through.
        ok.setVariableValue("isValidated", "");
        assertTrue(ViewHost.doOperation(view, OP, null, ok).isSuccess());

        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("cas_paybill");
        FormView list = ViewHost.open(p, new BankInputPasswordPlugin());
        // A list page is stopped too while the switch is on, and passes once the switch is saved
        // as false.
        assertFalse(ViewHost.doOperation(list, OP, null, null).isSuccess());
        caSwitch.set("configvalue", "false");
        SaveServiceHelper.save(new DynamicObject[]{caSwitch});
        assertTrue(ViewHost.doOperation(list, OP, null, null).isSuccess());
    }

    private void close(String formId, Object... kv) {
        // Opens the form the view showed with that id and closes it with the pairs as return data.
        ViewHost.closeWithReturn(ViewHost.openShown(view, formId, null), map(kv));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Date daysAgo(int days) {
        // 86400000L is the number of milliseconds in a day; the long literal keeps days *
        // 86400000L from overflowing int.
        return new Date(System.currentTimeMillis() - days * 86400000L);
    }

    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Because the pairs go through map, a repeated key keeps its last value.
        map(kv).forEach(obj::set);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
