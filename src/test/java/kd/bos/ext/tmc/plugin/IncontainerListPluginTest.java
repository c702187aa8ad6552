/*
 * Follows the pages that the suspected-duplicate confirm form opens: one per suspect entity, plus
 * a reference list. setUp saves pay bills a and x, receipt bills r1 and r2, rule sets SR-1 and
 * SR-2, and four suspect records whose ids confirmForm passes as supectbillids. The susdata tests
 * check the cards per rule, card selection and the list filter. The currentdata test checks that
 * rows picked in the reference list are written into selectdataid_tag of the confirm form and of
 * the detail form above it.
 */
package kd.bos.ext.tmc.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.mvc.ViewHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class IncontainerListPluginTest {
    private long a, x, r1, r2;
    private String sus;

    @BeforeEach
    void setUp() {
        BusinessDataServiceHelper.resetStore();
        ViewHost.reset();
        a = save("cas_paybill");
        x = save("cas_paybill");
        r2 = save("cas_recbill"); // stored first: suspectIds = [r2, r1]
        r1 = save("cas_recbill");
        long sr1 = save("fcs_suspectset", "SR-1");
        long sr2 = save("fcs_suspectset", "SR-2");
        // Records: a under SR-1 suspecting r1; x under SR-1 suspecting a and r2; a new pay bill
        // under SR-1 with another describe; a under SR-2 suspecting r2.
        sus = suspect(a, sr1, "金额=100", "cas_recbill", r1) + "," + suspect(x, sr1, "金额=100", "cas_paybill", a, "cas_recbill", r2)
                + "," + suspect(save("cas_paybill"), sr1, "名称=甲", "cas_recbill", save("cas_recbill"))
                + "," + suspect(a, sr2, "金额=100", "cas_recbill", r2);
    }

    @Test
    void susdataCardsPerRuleAndDescribeFilterTheList() {
        FormView page = page(confirmForm("true", a), "cas_recbill");
        List<String> cards = cards(page);
        // The SR-1 card gets r2 from x's record, which lists a, together with r1. The third record
        // neither belongs to a nor names it, so it gives no card. SR-2 gets a card of its own.
        String t = "疑似重复关键字段（防重规则：", sr1Card = t + "SR-1）|金额=100|" + r2 + "," + r1;
        assertEquals(new HashSet<>(Arrays.asList(sr1Card, t + "SR-2）|金额=100|" + r2)), new HashSet<>(cards));
        // The receipt list's selection checkbox is switched off.
        assertEquals(Arrays.asList(Arrays.asList("gridview", Collections.singletonMap("selcheckbox", false))),
                page.getClientViewProxy().getActions("updateControlMetadata"));
        assertEquals(Boolean.TRUE, page.getVisible("cardflex"));
        CardEntry cardEntry = page.getControl("cardentry");
        // After data binding, the first card is selected.
        page.getService(FormViewPluginProxy.class).fireAfterBindData(new EventObject(page));
        assertEquals(Collections.singletonList(0), cardEntry.getSelectedCards());

        // Clicking the SR-1 card filters the list to that card's ids and refreshes the list once.
        cardEntry.fireRowClick(cards.indexOf(sr1Card));
        BillList list = page.getControl("billlistap");
        assertEquals(new HashSet<>(Arrays.asList(r1, r2)), list.getFilter().getValue());
        assertEquals(1, list.getRefreshCount());
    }

    @Test
    void susdataWithoutParentSelection() {
        FormView parent = confirmForm(null, a);
        FormView page = page(parent, "cas_recbill");
        // Without isfrombill the card area is hidden and no card is selected.
        assertEquals(Boolean.FALSE, page.getVisible("cardflex"));
        assertTrue(((CardEntry) page.getControl("cardentry")).getSelectedCards().isEmpty());
        BillList list = page.getControl("billlistap");
        list.setSelectedRows(ListSelectedRowCollection.of(r1));
        list.fireListRowClick(0);
        // A row click on an entity page leaves selectdataid_tag empty and sends nothing to the
        // parent.
        assertEquals("", parent.getModel().getValue("selectdataid_tag"));
        assertTrue(page.getSentFormActions().isEmpty());
    }

    @Test
    void currentdataHandsSelectionToParent() {
        FormView parent = confirmForm(null, a, x);
        FormView page = page(parent, null);
        // The reference list gets no grid metadata change.
        assertTrue(page.getClientViewProxy().getActions("updateControlMetadata").isEmpty());
        BillList list = page.getControl("billlistap");
        list.setSelectedRows(ListSelectedRowCollection.of(x));
        list.fireListRowClick(0);
        assertEquals(String.valueOf(x), parent.getModel().getValue("selectdataid_tag"));
        list.setSelectedRows(ListSelectedRowCollection.of(a, x));
        list.fireListRowSelectAll();
        // Select all writes every selected id, comma-joined, in selection order.
        assertEquals(a + "," + x, parent.getModel().getValue("selectdataid_tag"));
        // Each of the two clicks sent actions to the confirm form, and the value also reached the
        // detail form above it.
        assertEquals(Arrays.asList(parent, parent), page.getSentFormActions());
        assertEquals(a + "," + x, parent.getParentView().getModel().getValue("selectdataid_tag"));
    }

    private FormView confirmForm(String isFromBill, Long... billIds) {
        // Opens the detail form, lets it show the confirm form with these params, then opens that
        // shown form with SuspectConfirmPlugin, so the detail form is its parent.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fcs_suspectconfirm");
        p.setCustomParam("billentity", "cas_paybill");
        p.setCustomParam("billid", Arrays.asList(billIds));
        p.setCustomParam("supectbillids", sus);
        p.setCustomParam("isfrombill", isFromBill);
        FormShowParameter d = new FormShowParameter();
        d.setFormId("fcs_supectconfirm_detail");
        FormView opener = ViewHost.open(d);
        opener.showForm(p);
        return ViewHost.openShown(opener, "fcs_suspectconfirm", Arrays.asList(new SuspectConfirmPlugin()));
    }

    /** The host opens the page shown for the entity (null: the reference list). */
    private static FormView page(FormView parent, String entity) {
        // Objects.equals lets a null entity match a page whose entityNumber is absent; with no
        // match the test fails, naming the entity.
        for (FormShowParameter p : parent.getShownForms()) {
            if (Objects.equals(entity, p.getCustomParam("entityNumber"))) {
                return ViewHost.open(p);
            }
        }
        throw new AssertionError(entity);
    }

    private static List<String> cards(FormView page) {
        List<String> cards = new ArrayList<>();
        for (DynamicObject c : page.getModel().getEntryEntity("cardentry")) {
            // Title, detail and ids joined by | make each card one comparable string.
            cards.add(c.getString("title") + "|" + c.getString("detail") + "|" + c.getString("suspectbillids"));
        }
        return cards;
    }

    private static long save(String entity, String... number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        if (number.length > 0) obj.set("number", number[0]);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj.getLong("id");
    }

    private static long suspect(long billId, long set, String describe, Object... entityAndIds) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("fcs_suspectbill");
        s.set("billid", billId);
        s.set("suspectset", set);
        s.set("destdescribe", describe);
        // entityAndIds alternates entity and id, giving one suspectentry row per pair.
        for (int i = 0; i < entityAndIds.length; i += 2) {
            DynamicObject row = s.getDynamicObjectCollection("suspectentry").addNew();
            row.set("suspectbillentity", entityAndIds[i]);
            row.set("suspectbillid", entityAndIds[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{s});
        return s.getLong("id");
    }
}
