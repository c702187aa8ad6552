/*
 * Tests PandaListCtrlAction, the rule that blocks a bill operation when the bill's payee name hits
 * a blacklist or misses a whitelist. Each test starts from an empty store and saves two orgs and
 * one pay bill with payee name "ACME Ltd" and amount 500. It then builds enabled list records
 * whose scheme rows tie the list to that bill type, an operation list, a match way, a control code
 * and a condition. Finally it runs "submit" through OpRuleHost and checks the per-bill messages,
 * success, and the match flag and tip written back into the bill. Each scheme() call appends a row
 * and saves its list again, so several calls on one list pile up rows on the same record.
 */
package kd.bos.ext.tmc.bizrule.fbd.pandalist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OpRuleHost;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PandaListCtrlActionTest {
    private static final String BILL = "cas_paybill";
    /**
     * Condition on amount: with the bill at 500, "> 100" holds, and tests replace the operator or
     * field to make it fail.
     */
    private static final String AMOUNT_OVER_100 = "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"amount\",\"compareType\":\">\",\"value\":\"100\"}]}}";

    private DynamicObject own;
    private DynamicObject other;
    private DynamicObject bill;

    @BeforeEach
    void setUp() {
        // Empties the store so lists and bills from an earlier test never match. The
        // whitelist-order test calls setUp() again for the same reason.
        BusinessDataServiceHelper.resetStore();
        own = org("O1");
        other = org("O2");
        bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("billno", "P-1");
        bill.set("org", own.getPkValue());
        bill.set("payeename", "ACME Ltd");
        bill.set("amount", new BigDecimal("500"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    @Test
    void blacklistExactMatchUnderSchemeYBlocksAndWritesBack() {
        DynamicObject list = list("BL-1", "B", own, "menuname", "ACME Ltd");
        // Scheme with exact match "E" on the list's name column and control "Y": a hit blocks, and
        // the list number BL-1 shows in the message.
        scheme(list, ",save,submit,", "E", "menuname", "Y", "on blacklist", AMOUNT_OVER_100);
        OperationResult result = submit();
        // The condition's field "amount" must be among the field keys the action asked the host to
        // load, or the condition could not be evaluated.
        assertTrue(OpRuleHost.getLastFieldKeys().contains("amount"));
        assertEquals(Collections.singletonList("该操作已经被黑白名单管控，黑白名单编码：BL-1。"), result.getMessages(bill.getPkValue()));
        // Reloading shows that the flag and tip were saved to the store, not only set on the bill
        // in memory.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), BILL);
        for (DynamicObject b : new DynamicObject[]{bill, stored}) {
            assertTrue(b.getBoolean("ispandamatch"));
            assertEquals("on blacklist", b.getString("pandatip"));
        }
    }

    @Test
    void whitelistMissUnderSchemeRBlocksAndClearsTip() {
        // Seeds a tip so the test can see the action clear it to null on a miss.
        bill.set("pandatip", "old");
        // exact match: "ACME" alone is not on the list although the payee contains it
        scheme(list("WL-1", "W", own, "menuno", "ACME"), ",submit,", "E", "menuno", "R", "on whitelist", null);
        // Control "R" on a whitelist fails the submit when the payee misses, and writes the flag
        // back as false.
        assertFalse(submit().isSuccess());
        assertFalse(bill.getBoolean("ispandamatch"));
        assertNull(bill.get("pandatip"));
    }

    @Test
    void containsMatchBlocksUntilAMoreExactCustomNameWhitelistMatches() {
        // Match way "M" is a contains match: "ACME Ltd" contains "ACME", so the blacklist hits and
        // blocks under "Y".
        scheme(list("BL-2", "B", own, "menuname", "ACME"), ",submit,", "M", "menuname", "Y", "contains", null);
        assertEquals(Collections.singletonList("该操作已经被黑白名单管控，黑白名单编码：BL-2。"), submit().getMessages(bill.getPkValue()));
        assertEquals("contains", bill.getString("pandatip"));
        // The custom-name value holds several names split by both a full-width and an ASCII
        // semicolon. "ACME Ltd" equals one of them exactly, so this whitelist hit is expected to
        // decide over the contains hit above and let the submit pass.
        scheme(list("WL-2", "W", own, "menucusname", "Foo；ACME Ltd;Bar"), ",submit,", "E", "menucusname", "R", "custom", null);
        assertTrue(submit().isSuccess());
        assertEquals("custom", bill.getString("pandatip"));
    }

    @Test
    void missingOperationAndFailingConditionSkipTheScheme() {
        bill.set("pandatip", "old");
        DynamicObject list = list("BL-3", "B", own, "menuname", "ACME Ltd");
        // Operations are matched as comma-delimited keys. ",save,submitall," therefore skips
        // "submit", although "submitall" contains it as a substring.
        scheme(list, ",save,submitall,", "E", "menuname", "Y", "op", null);
        // "< 100" fails for amount 500, so this scheme is skipped.
        scheme(list, ",submit,", "E", "menuname", "Y", "cond",
                AMOUNT_OVER_100.replace(">", "<"));
        // the bill leaves creator empty: the condition on its number fails, nothing throws
        scheme(list, ",submit,", "E", "menuname", "Y", "empty",
                AMOUNT_OVER_100.replace("amount", "creator.number").replace(">", "="));
        // All three schemes are skipped, so the bill passes and the seeded tip is left as it was.
        assertTrue(submit().isSuccess());
        assertEquals("old", bill.getString("pandatip"));
    }

    @Test
    void matchedThenOwnOrgListWinsOverAMoreExactOne() {
        // A whitelist miss under control "N" does not block the submit.
        scheme(list("WL-S", "W", own, "menuno", "NONE"), ",submit,", "E", "menuno", "N", "missed", null);
        // The other org's list matches exactly under "Y", yet the assertions expect the own org's
        // contains hit "own" to decide, which lets the bill pass.
        scheme(list("BL-O", "B", other, "menuname", "ACME Ltd"), ",submit,", "E", "menuname", "Y", "other", null);
        scheme(list("BL-S", "B", own, "menuname", "ACME"), ",submit,", "M", "menuname", "N", "own", null);
        assertTrue(submit().isSuccess());
        assertEquals("own", bill.getString("pandatip"));
    }

    @Test
    void whitelistMissDecidesOverBlacklistMissWhateverTheStoredOrder() {
        // Runs twice, resetting the store each time, so the blacklist scheme is saved once before
        // and once after the whitelist scheme.
        for (boolean blackFirst : new boolean[]{true, false}) {
            setUp();
            if (blackFirst) {
                scheme(list("BL-4", "B", own, "menuname", "Other"), ",submit,", "E", "menuname", "Y", "black", null);
            }
            scheme(list("WL-4", "W", own, "menuname", "Other"), ",submit,", "E", "menuname", "R", "white", null);
            if (!blackFirst) {
                scheme(list("BL-4", "B", own, "menuname", "Other"), ",submit,", "E", "menuname", "Y", "black", null);
            }
            // In both orders only the whitelist's number WL-4 is reported.
            assertEquals(Collections.singletonList("该操作已经被黑白名单管控，黑白名单编码：WL-4。"), submit().getMessages(bill.getPkValue()));
        }
    }

    private OperationResult submit() {
        // Runs the "submit" operation with no operate option.
        return OpRuleHost.run(new PandaListCtrlAction(), BILL, "submit", null, bill);
    }

    private static DynamicObject org(String number) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", number);
        SaveServiceHelper.save(new DynamicObject[]{org});
        return org;
    }

    /**
     * Builds an enabled list of the given type ("B" or "W") with one entry row holding the value
     * in the given column. Nothing is saved until scheme() is called.
     */
    private static DynamicObject list(String number, String prop, DynamicObject org, String field, String value) {
        DynamicObject list = BusinessDataServiceHelper.newDynamicObject("fbd_pandamenu");
        list.set("number", number);
        list.set("enable", true);
        list.set("menuprop", prop);
        list.set("createorg", org.getPkValue());
        list.getDynamicObjectCollection("menuentry").addNew().set(field, value);
        return list;
    }

    /**
     * Adds one scheme row. "billcheck" is the operation list, "billmatchidfield" and
     * "billnotifyfield" name the bill fields that receive the flag and the tip, "billmatchfield"
     * is the compared bill field, and "scheme" is the control code. The tip doubles as the scheme
     * name.
     */
    private static void scheme(DynamicObject list, String ops, String way, String menuField, String control,
            String tip, String condition) {
        DynamicObject s = list.getDynamicObjectCollection("schemeentry").addNew();
        s.set("schemename", tip);
        s.set("bizbill", BILL);
        s.set("billcheck", ops);
        s.set("billmatchidfield", "ispandamatch");
        s.set("billmatchfield", "payeename");
        s.set("matchway", way);
        s.set("menumatchfield", menuField);
        s.set("scheme", control);
        s.set("billnotifyfield", "pandatip");
        s.set("matchtip", tip);
        s.set("billconditionval_tag", condition);
        // Saves the whole list after each row, so earlier rows stay in place.
        SaveServiceHelper.save(new DynamicObject[]{list});
    }
}
