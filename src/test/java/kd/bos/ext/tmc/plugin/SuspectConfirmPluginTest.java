/*
 * Tests the suspect confirm form that shows the chosen bills and opens one tab per entity of their
 * suspected duplicates. setUp stores three pay bills and three receipt bills, plus r3, an id that
 * is never saved. It then writes three suspect records whose ids, joined by commas, become the
 * supectbillids parameter. param() builds the form call, tabs() collects the tab lists it opened,
 * and the tests check captions, suspectIds, the selection tag and what happens when the selection
 * changes.
 */
package kd.bos.ext.tmc.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.ViewHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SuspectConfirmPluginTest {
    /**
     * Pay bills a, x, y and receipt bills r1, r2, r4; the links between them are set up in setUp.
     */
    private long a, x, y, r1, r2, r4;
    /**
     * Comma-separated ids of the suspect records, passed to the form as supectbillids.
     */
    private String sus;

    @BeforeEach
    void setUp() {
        BusinessDataServiceHelper.resetStore();
        ViewHost.reset();
        a = save("cas_paybill");
        x = save("cas_paybill");
        y = save("cas_paybill");
        r1 = save("cas_recbill");
        r2 = save("cas_recbill");
        r4 = save("cas_recbill");
        long r3 = DB.genLongId("t_cas_recbill"); // not stored
        // a ~ r1, r3; x ~ a, r2 (r2 reached only through x's group); y ~ r4
        sus = suspect(a, "cas_recbill", r1, "cas_recbill", r3) + "," + suspect(x, "cas_paybill", a, "cas_recbill", r2)
                + "," + suspect(y, "cas_recbill", r4);
    }

    /**
     * a's receipt tab holds r1 and r2. r3 is dropped because it is not stored, and r2 comes from
     * x's record, which lists a. The pay tab holds x.
     */
    @Test
    void fromBillShowsBillsAndOneTabPerEntity() {
        FormView view = ViewHost.open(param("true", a), new SuspectConfirmPlugin());
        ListShowParameter current = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("cas_paybill", current.getBillFormId());
        assertEquals("currentdata_flexpanelap", current.getOpenStyle().getTargetKey());
        assertEquals(Arrays.asList(a), current.getListFilterParameter().getFilter().getValue());
        assertEquals(String.valueOf(a), view.getModel().getValue("selectdataid_tag"));

        Map<String, ListShowParameter> tabs = tabs(view, 0);
        assertEquals(2, tabs.size());
        assertEquals("（2条）收款处理", tabs.get("cas_recbill").getCaption());
        assertEquals(Arrays.asList(r1, r2), tabs.get("cas_recbill").getCustomParam("suspectIds"));
        assertEquals("（1条）付款处理", tabs.get("cas_paybill").getCaption());
        assertEquals(Arrays.asList(x), tabs.get("cas_paybill").getCustomParam("suspectIds"));
        Tab tab = view.getControl("suspect_tabap");
        // The tab made current is the page of the first tab list, which is shown right after the
        // current-data list.
        assertEquals(view.getShownForms().get(1).getPageId(), tab.getCurrentTab());
    }

    @Test
    void aSelectedBillWithoutSuspectRecordOpensNoTab() {
        FormView view = ViewHost.open(param(null, a, save("cas_paybill")), new SuspectConfirmPlugin());
        assertEquals(1, view.getShownForms().size());
        assertNull(((Tab) view.getControl("suspect_tabap")).getCurrentTab());
    }

    @Test
    void nestedFormReopensTabsForNewSelection() {
        FormShowParameter d = new FormShowParameter();
        d.setFormId("fcs_supectconfirm_detail");
        FormView detail = ViewHost.open(d);
        detail.showForm(param(null, a, y));
        // Opened as a form shown by the detail form, so the plug-in can write the selection back
        // to its parent.
        FormView view = ViewHost.openShown(detail, "fcs_suspectconfirm", Arrays.asList(new SuspectConfirmPlugin()));
        Map<String, ListShowParameter> first = tabs(view, 0);
        // Selecting a and y adds r4 to a's r1 and r2, giving three receipt suspects.
        assertEquals("（3条）收款处理", first.get("cas_recbill").getCaption());
        FormView p1 = ViewHost.open(first.get("cas_recbill"));
        FormView p2 = ViewHost.open(first.get("cas_paybill"));
        // Remembers how many forms were shown so far, so the tabs opened after the change can be
        // read separately.
        int shown = view.getShownForms().size();

        // Changing the selection closes the old tab pages and sends closeWindow actions for them.
        // It opens new tabs for y alone and copies the value to the detail form.
        ViewHost.changeValue(view, "selectdataid_tag", String.valueOf(y));
        assertTrue(p1.isClosed() && p2.isClosed());
        String closed = view.getClientViewProxy().getActions("closeWindow").toString();
        assertTrue(closed.contains(p1.getPageId()) && closed.contains(p2.getPageId()));
        Map<String, ListShowParameter> second = tabs(view, shown);
        assertEquals(1, second.size());
        assertEquals(Arrays.asList(r4), second.get("cas_recbill").getCustomParam("suspectIds"));
        assertEquals(String.valueOf(y), detail.getModel().getValue("selectdataid_tag"));
        assertEquals(Arrays.asList(detail), view.getSentFormActions());
    }

    /**
     * Only NewTabPage forms count as tabs, and each must target suspect_tabap. Tabs are keyed by
     * bill form id, so two tabs for the same entity would overwrite each other.
     */
    private static Map<String, ListShowParameter> tabs(FormView view, int from) {
        Map<String, ListShowParameter> tabs = new HashMap<>();
        for (FormShowParameter p : view.getShownForms().subList(from, view.getShownForms().size())) {
            if (p.getOpenStyle().getShowType() == ShowType.NewTabPage) {
                assertEquals("suspect_tabap", p.getOpenStyle().getTargetKey());
                tabs.put(((ListShowParameter) p).getBillFormId(), (ListShowParameter) p);
            }
        }
        return tabs;
    }

    private FormShowParameter param(String isFromBill, Long... billIds) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fcs_suspectconfirm");
        p.setCustomParam("billentity", "cas_paybill");
        p.setCustomParam("billid", Arrays.asList(billIds));
        p.setCustomParam("supectbillids", sus);
        p.setCustomParam("isfrombill", isFromBill);
        return p;
    }

    private static long save(String entity) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill.getLong("id");
    }

    /**
     * The arguments after billId are pairs of entity and id, and each pair becomes one
     * suspectentry row.
     */
    private static long suspect(long billId, Object... entityAndIds) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("fcs_suspectbill");
        s.set("billid", billId);
        for (int i = 0; i < entityAndIds.length; i += 2) {
            DynamicObject row = s.getDynamicObjectCollection("suspectentry").addNew();
            row.set("suspectbillentity", entityAndIds[i]);
            row.set("suspectbillid", entityAndIds[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{s});
        return s.getLong("id");
    }
}
