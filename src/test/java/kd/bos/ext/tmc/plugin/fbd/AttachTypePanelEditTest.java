package kd.bos.ext.tmc.plugin.fbd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.mvc.ViewHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AttachTypePanelEditTest {
    /**
     * The payment bill that owns the panel; billView() opens it by pk, so it must be saved before
     * any view is opened.
     */
    private DynamicObject bill;
    /**
     * Attachment-type setting for cas_paybill; its entry rows are the types, in order, and a test
     * that changes them must save it again before the panel can see the change.
     */
    private DynamicObject setting;
    /**
     * Bill view opened without a scene; panel() passes its page id as parentPageId.
     */
    private FormView billView;

    @BeforeEach
    void setUp() {
        BusinessDataServiceHelper.resetStore();
        ViewHost.reset();
        AttachmentServiceHelper.reset();
        AttachmentFieldServiceHelper.reset();
        FileServiceFactory.reset();
        CacheFactory.getCommonCacheFactory().getTempFileCache().clear();
        bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bill.set("billno", "FK-1");
        bill.set("billstatus", "A");
        setting = BusinessDataServiceHelper.newDynamicObject("fbd_attachmenttype");
        setting.set("enable", true);
        setting.set("billentity", "cas_paybill");
        // The panel lists heading rows in this entry order, so id(0) is always the required type
        // and id(1) the optional one.
        type("合同", true);
        type("发票", false);
        // Saving assigns the bill pk and the entry ids that id(i) reads; it must come before
        // billView(null), which loads the stored bill.
        SaveServiceHelper.save(new DynamicObject[]{bill, setting});
        billView = billView(null);
    }

    /**
     * The scene travels as the custom param "SCENE"; null is the plain edit case, and "auditflow"
     * makes a stored panel show its saved rows (see the stored-panel test).
     */
    private FormView billView(String scene) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("cas_paybill");
        p.setPkId(bill.getPkValue());
        p.setCustomParam("SCENE", scene);
        return ViewHost.open(p);
    }

    /**
     * Appends an unsaved type row; info is the name followed by "扫描件", which the first test reads
     * back as attachtypeinfo.
     */
    private void type(String name, boolean must) {
        DynamicObject e = setting.getDynamicObjectCollection("entryentity").addNew();
        e.set("attachname", name);
        e.set("info", name + "扫描件");
        e.set("ismustupload", must);
    }

    /**
     * Reads the entry id assigned on save, so it is only meaningful after setting was saved, as
     * setUp does before every test.
     */
    private long id(int i) {
        return setting.getDynamicObjectCollection("entryentity").get(i).getLong("id");
    }

    /**
     * Stores a bd_attachment record plus its bytes (the name's own bytes) under "fbd/" + name. The
     * type is name.substring(2), which assumes a one-letter base name: "a.pdf" gives "pdf" and
     * "c.PDF" gives "PDF". The download test relies on the bytes equalling the name.
     */
    private static DynamicObject file(String name, long size) {
        DynamicObject f = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        f.set("name", name);
        f.set("type", name.substring(2));
        f.set("size", size);
        f.set("uid", "u-" + name);
        f.set("url", "fbd/" + name);
        SaveServiceHelper.save(new DynamicObject[]{f});
        FileServiceFactory.getAttachmentFileService().putFile("fbd/" + name, name.getBytes());
        return f;
    }

    /**
     * Opens the panel with its plug-in; parentPageId ties it to the given bill view, and
     * businessAttachPanelKey names the bill control whose files the panel reads.
     */
    private FormView panel(FormView parent) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fbd_attachtype_panel");
        p.setCustomParam("parentPageId", parent.getPageId());
        p.setCustomParam("businessAttachPanelKey", "attachmentpanel");
        return ViewHost.open(p, new AttachTypePanelEdit());
    }

    /**
     * Each row becomes "attachtypeid:attachtypename:attachnametext", with a null name written as
     * "", so "0::a.pdf(2048b)" is a file row with no type next to "id:合同:", an empty heading row.
     */
    private static List<String> rows(FormView v) {
        List<String> out = new ArrayList<>();
        v.getModel().getEntryEntity("entryentity").forEach(r -> out.add(r.getLong("attachtypeid") + ":"
                + Objects.toString(r.getString("attachtypename"), "") + ":" + r.getString("attachnametext")));
        return out;
    }

    /**
     * Simulates choosing a new type: runs retype on the row, then takes the combo dialog the
     * plug-in showed and closes it with its own params plus newTypeId, as the user's choice would.
     */
    private static void retype(FormView v, int row, long typeId) {
        op(v, "retype", row);
        FormView dialog = ViewHost.openShown(v, "fbd_attach_combo_dialog", null);
        Map<String, Object> ret = new HashMap<>(dialog.getFormShowParameter().getCustomParams());
        ret.put("newTypeId", typeId);
        ViewHost.closeWithReturn(dialog, ret);
    }

    /**
     * The current row is set first because the row operations act on the grid's current entry row.
     */
    private static OperationResult op(FormView v, String key, int row) {
        v.getModel().setEntryCurrentRowIndex("entryentity", row);
        return ViewHost.doOperation(v, key, key, null);
    }

    @Test
    void newPanelGetsOneHeadingRowPerType() {
        FormView v = panel(billView);
        assertEquals(Arrays.asList(id(0) + ":合同:", id(1) + ":发票:"), rows(v));
        assertEquals("发票扫描件", v.getModel().getValue("attachtypeinfo", 1));
        assertTrue(v.getModel().getDataEntity().getBoolean("attachtypesetting"));
        assertEquals(v.getPageId(), billView.getPageCache().get("childPageId"));
        assertEquals(Boolean.TRUE, v.getEnable("entryentity"));
    }

    @Test
    void billPanelFilesAreCopiedIntoTheBlankTypeAndDeletedAfterConfirm() {
        Map<String, Object> att = new HashMap<>();
        att.put("name", "a.pdf");
        att.put("size", 2048L);
        att.put("uid", "u-bill");
        att.put("url", "http://localhost:8080/app/attachment/download.do?path=cas/a.pdf&t=1");
        AttachmentServiceHelper.putAttachments("cas_paybill", bill.getPkValue(), "attachmentpanel", Arrays.asList(att));
        FormView v = panel(billView);
        assertEquals(Arrays.asList("0::a.pdf(2048b)", id(0) + ":合同:", id(1) + ":发票:"), rows(v));
        DynamicObject copy = v.getModel().getEntryRowEntity("entryentity", 0).getDynamicObject("attach");
        assertEquals("cas/a.pdf", copy.getString("url"));
        assertEquals(String.valueOf(v.getModel().getValue("id")), copy.getString("billpkid"));
        assertFalse("u-bill".equals(copy.getString("uid")));

        // Deleting only asks for confirmation: the row count stays 3 until Yes is answered, and
        // then one removal of the copied attachment's pk is recorded.
        op(v, "deleteattach", 0);
        assertEquals(3, rows(v).size());
        ViewHost.answerConfirm(v, MessageBoxResult.Yes);
        assertEquals(Arrays.asList(id(0) + ":合同:", id(1) + ":发票:"), rows(v));
        assertEquals(copy.getPkValue(), AttachmentFieldServiceHelper.getRemoveCalls().get(0).getAttachmentIds()[0]);
    }

    @Test
    void aFileOnlyInTheBillsPanelArrivesInTheBlankType() {
        Map<String, Object> att = new HashMap<>();
        att.put("name", "b.pdf");
        att.put("size", 10L);
        att.put("url", "cas/b.pdf");
        ((AttachmentPanel) billView.getControl("attachmentpanel")).upload(att);
        assertEquals(Arrays.asList("0::b.pdf(10b)", id(0) + ":合同:", id(1) + ":发票:"), rows(panel(billView)));
    }

    @Test
    void storedPanelIsRefreshedInPlaceAndOnlyUpdatedInTheAuditFlow() {
        DynamicObject f = file("c.pdf", 10);
        DynamicObject stored = BusinessDataServiceHelper.newDynamicObject("fbd_attachtype_panel");
        stored.set("releasebillid", bill.getPkValue());
        stored.set("releasebilltype", "cas_paybill");
        stored.set("attachtypesetting", true);
        DynamicObject r = stored.getDynamicObjectCollection("entryentity").addNew();
        r.set("attachtypeid", id(0));
        r.set("attachtypename", "旧合同");
        r.set("attach", f.getPkValue());
        r.set("isupload", true);
        r = stored.getDynamicObjectCollection("entryentity").addNew();
        // A type id above Integer.MAX_VALUE that matches no type in the setting, so it must
        // survive as a long.
        r.set("attachtypeid", 3000000000L);
        r.set("attachtypename", "作废");
        SaveServiceHelper.save(new DynamicObject[]{stored});

        FormView v = panel(billView);
        assertEquals(stored.getPkValue(), v.getModel().getDataEntity().getPkValue());
        assertEquals(Arrays.asList(id(0) + ":合同:c.pdf(10b)", id(1) + ":发票:"), rows(v));
        assertEquals(Arrays.asList(id(0) + ":合同:c.pdf(10b)", "3000000000:作废:"), rows(panel(billView("auditflow"))));
    }

    @Test
    void uploadRetypeRenameAndMarkUpdateTheRows() {
        FormView v = panel(billView);
        DynamicObject a = file("a.pdf", 1);
        // Two files land on row 1 (发票): the first fills that row, and the second becomes a new row
        // right after it with the same type id and a blank type name.
        ViewHost.changeValue(v, "attachment", new Object[]{a.getPkValue(), file("b.txt", 2).getPkValue()}, 1);
        assertEquals(Arrays.asList(id(0) + ":合同:", id(1) + ":发票:a.pdf(1b)", id(1) + "::b.txt(2b)"), rows(v));

        // Retyping the extra row to id(0) moves b.txt into the empty 合同 heading row, and the extra
        // row disappears.
        retype(v, 2, id(0));
        assertEquals(Arrays.asList(id(0) + ":合同:b.txt(2b)", id(1) + ":发票:a.pdf(1b)"), rows(v));
        // the type it already has: the file stays
        retype(v, 0, id(0));
        assertEquals(Arrays.asList(id(0) + ":合同:b.txt(2b)", id(1) + ":发票:a.pdf(1b)"), rows(v));

        // The rename dialog is expected to get the name without its extension ("a"); returning
        // "发票1" keeps ".pdf". The mark set on row 1 is expected as the stored attachment's
        // description.
        op(v, "rename", 1);
        FormView dialog = ViewHost.openShown(v, "fbd_attach_text_dialog", null);
        assertEquals("a", dialog.getFormShowParameter().getCustomParam("inputtext"));
        Map<String, Object> ret = new HashMap<>(dialog.getFormShowParameter().getCustomParams());
        ret.put("inputtext", "发票1");
        ViewHost.closeWithReturn(dialog, ret);
        ViewHost.changeValue(v, "mark", "原件", 1);
        assertEquals(id(1) + ":发票:发票1.pdf(1b)", rows(v).get(1));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(a.getPkValue(), "bd_attachment");
        assertEquals("发票1.pdf", saved.getString("name"));
        assertEquals("原件", saved.getString("description"));
    }

    @Test
    void gridHidesPreviewOfOtherTypesAndEditKeysOnceTheBillLeftSave() {
        FormView v = panel(billView);
        ViewHost.changeValue(v, "attachment", new Object[]{file("b.txt", 2).getPkValue()}, 0);
        ViewHost.changeValue(v, "attachment", new Object[]{file("c.PDF", 2).getPkValue()}, 1);
        assertEquals("[download, rename, retype, deleteattach]", shown(v, 0));
        assertEquals("[preview, download, rename, retype, deleteattach]", shown(v, 1));
        billView.getModel().setValue("billstatus", "C");
        assertEquals("[preview, download]", shown(v, 1));
    }

    /**
     * Builds items for all five keys, lets the grid's package-data event change their visibility
     * for the row, and returns the keys left visible in their original order.
     */
    private static String shown(FormView v, int row) {
        List<OperationColItem> items = new ArrayList<>();
        Stream.of("preview", "download", "rename", "retype", "deleteattach").forEach(k -> items.add(new OperationColItem(k)));
        ((EntryGrid) v.getControl("entryentity")).firePackageData(v.getControl("operationcolumnap"), row, items);
        return items.stream().filter(OperationColItem::isVisible).map(OperationColItem::getOperationKey)
                .collect(Collectors.toList()).toString();
    }

    @Test
    void changedTypesRebuildTheRowsOnSaveAndCancelARefresh() {
        FormView v = panel(billView);
        ViewHost.changeValue(v, "attachment", new Object[]{file("a.pdf", 1).getPkValue()}, 1);
        type("回单", false);
        SaveServiceHelper.save(new DynamicObject[]{setting});

        OperationResult refresh = op(v, "refreshattachtype", 0);
        assertFalse(refresh.isSuccess());
        assertEquals(refresh.getMessage(), v.getConfirms().get(0).getMessage());
        assertEquals(Arrays.asList("0::a.pdf(1b)", id(0) + ":合同:", id(1) + ":发票:", id(2) + ":回单:"), rows(v));

        setting.getDynamicObjectCollection("entryentity").remove(2);
        SaveServiceHelper.save(new DynamicObject[]{setting});
        OperateOption option = OperateOption.create();
        option.setVariableValue("operateType", "save");
        assertTrue(ViewHost.doOperation(v, "save", "save", option).isSuccess());
        assertEquals("1", option.getVariableValue("skipValidate"));
        assertEquals(Arrays.asList("0::a.pdf(1b)", id(0) + ":合同:", id(1) + ":发票:"), rows(v));
    }

    @Test
    void downloadAllZipsTheRowsFilesIntoATempUrl() throws Exception {
        FormView v = panel(billView);
        ViewHost.changeValue(v, "attachment", new Object[]{file("a.pdf", 1).getPkValue(), file("b.txt", 2).getPkValue()}, 0);
        op(v, "downloadall", 0);
        byte[] zip = CacheFactory.getCommonCacheFactory().getTempFileCache().get(v.getDownloads().get(0)).getData();
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                byte[] buf = new byte[64];
                entries.add(e.getName() + "=" + new String(buf, 0, in.read(buf)));
            }
        }
        entries.sort(null);
        assertEquals(Arrays.asList("attachment/a.pdf=a.pdf", "attachment/b.txt=b.txt"), entries);
    }
}
