/*
 * Tests BusinessAttachCtrlAction, the rule that stops a pay-bill operation while must-upload
 * attachment types are missing. Each test starts from a cleared store, cleared views and
 * transactions, and a saved bill with payee P and amount 500. It also sets up one setting for
 * payee P with three types: 合同, required on submit and audit; 发票, required on submit when the
 * amount exceeds 100; and 其他, listed on submit but optional. A panel is either saved to the store
 * or opened as a view, and run hands an open panel to the rule through the FROM_EDIT and
 * childPageId variables.
 */
package kd.bos.ext.tmc.bizrule.fbd;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.operate.OpRuleHost;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.ViewHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BusinessAttachCtrlActionTest {
    /**
     * MISSING takes the missing type names, each wrapped in ” and joined by 、.
     */
    private static final String BILL = "cas_paybill", PANEL = "fbd_attachtype_panel", MISSING = "当前单据设置了附件分类“%s”必须上传，请先上传相应附件。";

    private DynamicObject bill;
    private DynamicObject[] types;

    @BeforeEach
    void setUp() {
        BusinessDataServiceHelper.resetStore();
        ViewHost.reset();
        TX.reset();
        bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("payeename", "P");
        bill.set("amount", BigDecimal.valueOf(500));
        store(bill);
        // types[0] is 合同, types[1] is 发票 and types[2] is 其他; panel rows point at them by index.
        types = setting("合同", ",submit,audit", true, null, "发票", ",submit", true, cond("amount", ">", 100),
                "其他", ",submit", false, null);
    }

    @Test
    void missingMustUploadTypesBlockTheListedOperation() {
        // Only 其他 is uploaded, so on submit both 合同 and 发票 (500 > 100) are missing.
        store(panel(false, false, true));
        assertEquals(String.format(MISSING, "”合同”、”发票”"), run("submit", null).getMessage());
        // The rule must declare payeename and amount among its field keys, since the setting and
        // type conditions read them.
        assertTrue(OpRuleHost.getLastFieldKeys().containsAll(Arrays.asList("payeename", "amount")));
        // Audit reports only 合同, because 发票 and 其他 are tied to submit alone.
        assertEquals(String.format(MISSING, "”合同”"), run("audit", null).getMessage());
        // At amount 50 the 发票 condition (> 100) fails, so only 合同 is required.
        bill.set("amount", BigDecimal.valueOf(50));
        assertEquals(String.format(MISSING, "”合同”"), run("submit", null).getMessage());
    }

    @Test
    void openPanelIsCheckedAndSavedInANewTransaction() {
        // The open panel's own data is checked, with 合同 and 其他 uploaded, so 发票 is reported
        // missing.
        assertEquals(String.format(MISSING, "”发票”"), run("submit", open(panel(true, false, true))).getMessage());
        FormView panel = open(panel(true, true, false));
        assertTrue(run("submit", panel).isSuccess());
        // Passing the check saves the open panel under the save operation, with operateKey set to
        // the bill's operation.
        FormView.InvokedOperation save = panel.getInvokedOperations().get(0);
        assertEquals("save submit", save.getOperateKey() + " " + save.getOption().getVariableValue("operateKey"));
        // The panel save ran in its own transaction, which is closed by the time the rule returns.
        assertTrue(TX.getOpenedHandles().get(0).isClosed());

        OperationResult failed = new OperationResult();
        failed.setSuccess(false);
        failed.setMessage("断网");
        // A failed save of the panel stops the submit, and its message is quoted in the rule's
        // error.
        panel.setOperationResult("save", failed);
        assertEquals("保存附件失败，失败原因：“断网”。", run("submit", panel).getMessage());
    }

    @Test
    void storedPanelFilesPassAndATypelessRowAsksToReclassify() {
        DynamicObject panel = store(panel(true, true, false));
        // A stored panel with 合同 and 发票 uploaded passes without an open view.
        assertTrue(run("submit", null).isSuccess());
        // The added uploaded row has no attachtypeid, so it fits no type and the rule asks for the
        // types to be refreshed.
        panel.getDynamicObjectCollection("entryentity").addNew().set("isupload", true);
        store(panel);
        assertTrue(run("submit", null).getMessage().startsWith("附件分类信息有刷新"));
    }

    @Test
    void otherOperationsAndBillsMatchingNoSettingOrTwoAreNotChecked() {
        // No type lists save, so nothing is checked.
        assertTrue(run("save", null).isSuccess());
        bill.set("payeename", "Q");
        // Payee Q matches no setting's condition, so submit passes without any panel.
        assertTrue(run("submit", null).isSuccess());
        bill.set("payeename", "P");
        // A second setting for payee P makes the bill match two settings, and then no setting is
        // enforced.
        setting("合同", ",submit", true, null);
        assertTrue(run("submit", null).isSuccess());
    }

    private OperationResult run(String op, FormView panel) {
        OperateOption option = OperateOption.create();
        if (panel != null) {
            option.setVariableValue("FROM_EDIT", "true");
            // childPageId carries the open panel's page id.
            option.setVariableValue("childPageId", panel.getPageId());
        }
        return OpRuleHost.run(new BusinessAttachCtrlAction(), BILL, op, option, bill);
    }

    private static String cond(String field, String op, Object value) {
        // Builds a one-row filter condition; the value is always quoted, so 100 goes in as '100'.
        return String.format("{filterCondition:{filterRow:[{fieldName:'%s',compareType:'%s',value:'%s'}]}}", field, op, value);
    }

    // for payee P; per type: name, operations, must upload, condition
    private static DynamicObject[] setting(Object... types) {
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("fbd_attachmenttype");
        setting.set("enable", true);
        setting.set("billentity", BILL);
        setting.set("savecondition_tag", cond("payeename", "=", "P"));
        // The argument count must be a multiple of four, or types[i + 3] runs past the end.
        for (int i = 0; i < types.length; i += 4) {
            DynamicObject type = setting.getDynamicObjectCollection("entryentity").addNew();
            type.set("attachname", types[i]);
            type.set("atoperatenode", types[i + 1]);
            type.set("ismustupload", types[i + 2]);
            type.set("atsavecondition_tag", types[i + 3]);
        }
        store(setting);
        // Returns the saved entries so their pk values can serve as attachtypeid in panels.
        return setting.getDynamicObjectCollection("entryentity").toArray(new DynamicObject[0]);
    }

    private DynamicObject panel(boolean... uploaded) {
        DynamicObject panel = BusinessDataServiceHelper.newDynamicObject(PANEL);
        // releasebillid and releasebilltype tie the panel to the test bill.
        panel.set("releasebillid", bill.getPkValue());
        panel.set("releasebilltype", BILL);
        // One row per flag, in type order; more than three flags would run past types.
        for (int i = 0; i < uploaded.length; i++) {
            DynamicObject row = panel.getDynamicObjectCollection("entryentity").addNew();
            row.set("attachtypeid", types[i].getPkValue());
            row.set("isupload", uploaded[i]);
        }
        return panel;
    }

    private static DynamicObject store(DynamicObject data) {
        SaveServiceHelper.save(new DynamicObject[]{data});
        return data;
    }

    private static FormView open(DynamicObject panel) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(PANEL);
        // Opens the panel as a view over this data without saving it to the store.
        return ViewHost.open(param, panel, Collections.emptyList());
    }
}
