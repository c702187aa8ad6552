/*
 * Tests the BusinessAttachTypePanelEdit plug-in on the cas_paybill bill, which shows
 * fbd_attachtype_panel in a container and links the bill's operations to it. setUp stores a bill
 * and an enabled setting whose one entry has atoperatenode ",audit". It also clears the forced
 * host results, so FormOperate.setHostServerResult affects only the test that sets it. openPanel
 * stands in for the panel's own plug-in by opening the shown form and writing childPageId into the
 * bill's page cache, which the bill plug-in then uses to reach the panel during save and other
 * operations.
 */
package kd.bos.ext.tmc.plugin.fbd;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.ViewHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BusinessAttachTypePanelEditTest {
    /**
     * Form ids of the bill, the attachment panel, and the init panel shown for a new bill.
     */
    private static final String BILL = "cas_paybill", PANEL = "fbd_attachtype_panel", INIT = "fbd_attachtype_init_panel";

    private Object pk;

    @BeforeEach
    void setUp() {
        BusinessDataServiceHelper.resetStore();
        ViewHost.reset();
        FormOperate.resetHostServerResults();
        AttachmentServiceHelper.reset();
        FileServiceFactory.getAttachmentFileService().clear();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("fbd_attachmenttype");
        setting.set("enable", true);
        setting.set("billentity", BILL);
        // The setting's only entry lists ",audit" as its operation node; the existing-bill test
        // expects audit to be flagged like save and submit, and unaudit not.
        setting.getDynamicObjectCollection("entryentity").addNew().set("atoperatenode", ",audit");
        SaveServiceHelper.save(new DynamicObject[]{bill, setting});
        pk = bill.getPkValue();
    }

    @Test
    void newBillGetsAnIdAndTheInitPanelOnce() {
        FormView view = open(null);
        // A new bill is expected to get an id in advance, above Integer.MAX_VALUE, so it only fits
        // a Long.
        assertTrue((Long) view.getModel().getValue("id") > Integer.MAX_VALUE);
        ((BusinessAttachTypePanelEdit) view.getPlugIns().get(0)).afterBindData(new EventObject(view));
        assertEquals(Arrays.asList(INIT), shown(view));
        ViewHost.closeWithReturn(ViewHost.openShown(view, INIT, Collections.emptyList()), null);
        assertEquals(Arrays.asList(INIT, PANEL), shown(view));
    }

    @Test
    void existingBillShowsThePanelAndFlagsSaveSubmitAndListedOperations() {
        FormView view = open(pk);
        FormShowParameter panel = view.getShownForm(PANEL);
        assertEquals(ShowType.InContainer, panel.getOpenStyle().getShowType());
        assertEquals("attachtypeflexcontainer", panel.getOpenStyle().getTargetKey());
        assertEquals("attachmentpanel", panel.getCustomParam("businessAttachPanelKey"));
        assertEquals(Boolean.FALSE, view.getVisible("attachmentpanel"));

        String childPageId = openPanel(view, null).getPageId();
        for (String key : new String[]{"save", "submit", "audit", "unaudit"}) {
            OperateOption option = OperateOption.create();
            ViewHost.doOperation(view, key, key, option);
            // Both option values are joined into one string so one assertion checks both; the key
            // is the failure message.
            assertEquals("unaudit".equals(key) ? "null null" : "true " + childPageId,
                    option.getVariableValue("FROM_EDIT") + " " + option.getVariableValue("childPageId"), key);
        }
    }

    @Test
    void goodSaveCopiesThePanelFilesIntoTheBillsAttachmentPanel() {
        FileService files = FileServiceFactory.getAttachmentFileService();
        files.putFile("fbd/a.pdf", new byte[]{1, 2, 3});
        DynamicObject attach = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        attach.set("name", "a.pdf");
        attach.set("url", "fbd/a.pdf");
        SaveServiceHelper.save(new DynamicObject[]{attach});
        DynamicObject stored = BusinessDataServiceHelper.newDynamicObject(PANEL);
        stored.getDynamicObjectCollection("entryentity").addNew().set("attach", attach.getPkValue());
        stored.getDynamicObjectCollection("entryentity").addNew();
        SaveServiceHelper.save(new DynamicObject[]{stored});
        AttachmentServiceHelper.putAttachments(BILL, pk, "attachmentpanel",
                Collections.singletonList(Collections.singletonMap("uid", "rc-upload-old")));

        FormView view = open(pk);
        // The panel gets the stored record, freshly loaded, as its data.
        openPanel(view, BusinessDataServiceHelper.loadSingle(stored.getPkValue(), PANEL));
        assertTrue(ViewHost.doOperation(view, "save", "save", null).isSuccess());

        assertEquals("rc-upload-old", AttachmentServiceHelper.getRemoved().get(0)[2]);
        List<Map<String, Object>> copied = AttachmentServiceHelper.getAttachments(BILL, pk, "attachmentpanel");
        String url = (String) copied.get(0).get("url");
        assertEquals("1 a.pdf", copied.size() + " " + copied.get(0).get("name"));
        assertNotEquals("fbd/a.pdf", url);
        assertArrayEquals(new byte[]{1, 2, 3}, files.getFile(url));
        assertEquals(Arrays.asList(PANEL, PANEL), shown(view));
        assertTrue(view.getUpdatedViews().contains("attachmentpanel"));
    }

    @Test
    void failedSaveRefreshesTheChildEntriesOnly() {
        OperationResult failed = new OperationResult();
        failed.setSuccess(false);
        FormOperate.setHostServerResult("save", failed);
        FormView view = open(pk);
        FormView panel = openPanel(view, null);
        ViewHost.doOperation(view, "save", "save", null);
        assertEquals(Arrays.asList("entryentity"), panel.getUpdatedViews());
        assertEquals(Arrays.asList(panel), view.getSentFormActions());
    }

    /**
     * Opens the bill with the plug-in under test; a null pk opens a new bill.
     */
    private static FormView open(Object pk) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(BILL);
        param.setPkId(pk);
        return ViewHost.open(param, new BusinessAttachTypePanelEdit());
    }

    // without its plug-in, which tells the bill its page id on open
    private static FormView openPanel(FormView bill, DynamicObject data) {
        FormView panel = ViewHost.open(bill.getShownForm(PANEL), data, Collections.emptyList());
        // The bill plug-in finds the panel through this cache key, so it must be set before any
        // bill operation runs.
        bill.getPageCache().put("childPageId", panel.getPageId());
        return panel;
    }

    /**
     * Form ids in the order they were shown, so showing a form twice yields two entries (PANEL,
     * PANEL).
     */
    private static List<String> shown(FormView view) {
        return view.getShownForms().stream().map(FormShowParameter::getFormId).collect(Collectors.toList());
    }
}
