/*
 * Tests ConditionFactory and AttachTypeHelper.isFilterBillNew. Both check a CRCondition, made of
 * filter-grid rows and an optional expression, against stored cas_paybill bills. setUp stores
 * three bills: a (payee X, amount 50, entries 10 and 40), b (Y, 200, entries 120 and 80) and c (X,
 * 300, entry 300). Conditions are written as JSON with grid() and withPayeeY(), then deserialized,
 * so each test states its condition as text.
 */
package kd.bos.ext.tmc.utils.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.ext.tmc.utils.helper.fbd.AttachTypeHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ConditionFactoryTest {
    /**
     * The outer object is left open on purpose; grid() adds the last brace. grid("amount", ">",
     * "100") gives
     * {"filterCondition":{"filterRow":[{"fieldName":"amount","compareType":">","value":"100"}]}}.
     */
    private static final String GRID = "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"%s\",\"compareType\":\"%s\",\"value\":\"%s\"}]}";

    /**
     * The stored bills; their pks and entry ids are assigned by the save in setUp.
     */
    private DynamicObject a;
    private DynamicObject b;
    private DynamicObject c;

    @BeforeEach
    void setUp() {
        BusinessDataServiceHelper.resetStore();
        a = bill("X", "50", "10", "40");
        b = bill("Y", "200", "120", "80");
        c = bill("X", "300", "300");
        SaveServiceHelper.save(new DynamicObject[]{a, b, c});
    }

    @Test
    void runConditionFiltersStoredBills() {
        // An id with no stored bill. With the empty condition "{}" it comes back with the rest, so
        // no condition means the input set is returned as is. With amount > 100 it is dropped
        // along with a (50), leaving b (200) and c (300).
        long unknown = (long) Integer.MAX_VALUE + 7;
        Set<Long> ids = ids(a, b, c);
        ids.add(unknown);
        assertEquals(ids, factory("{}").runCondition(ids));
        assertEquals(ids(b, c), factory(grid("amount", ">", "100")).runCondition(ids));
        // expression and entry grid row per row: only b has an entry over 100 with payee Y
        assertEquals(ids(b), factory(withPayeeY(grid("e_amount", ">", "100"))).runCondition(ids));
    }

    @Test
    void runConditionGivesPassingEntryAmounts() {
        Map<String, BigDecimal> amounts = factory(grid("e_amount", ">=", "80")).runCondition(ids(a, b, c), "entry.e_amount", "entry.id");
        Map<String, Integer> expected = new HashMap<>();
        expected.put(entryId(b, 0), 120);
        expected.put(entryId(b, 1), 80);
        expected.put(entryId(c, 0), 300);
        assertEquals(expected, ints(amounts));
        assertEquals(5, factory("{}").runCondition(ids(a, b, c), "entry.e_amount", "entry.id").size());
    }

    @Test
    void matchesBillsFlattenedToOneObjectPerEntryRow() {
        String cond = withPayeeY(grid("e_amount", "<", "100"));
        ConditionFactory factory = factory(cond);
        List<String> fields = factory.getAllFields(SerializationUtils.fromJsonString(cond, CRCondition.class));
        assertEquals(new TreeSet<>(Arrays.asList("id", "e_amount", "payeename")), new TreeSet<>(fields));
        List<DynamicObject> rows = factory.convertToPlainObjects(load(b), fields);
        assertEquals(2, rows.size());
        assertEquals("Y", rows.get(1).getString("payeename"));
        assertTrue(factory.isMatchConditionBills(rows));
        assertFalse(factory.isMatchConditionBills(factory.convertToPlainObjects(load(a), fields)));
        // a field the entity does not hold is left out
        assertEquals(1, factory.convertToPlainObjects(load(a), Arrays.asList("id", "nosuchfield")).size());
        // a single bill against both the filter rows and the expression
        CRCondition amountAndPayee = SerializationUtils.fromJsonString(withPayeeY(grid("amount", ">", "100")), CRCondition.class);
        // b has amount 200 and payee Y, so it matches; c has 300 but payee X, so it does not.
        assertTrue(factory.isMatchCondition(amountAndPayee, load(b)));
        assertFalse(factory.isMatchCondition(amountAndPayee, load(c)));
        // isFilterBillNew is expected to agree: b matches through its 80 entry, and a has no entry
        // over 100.
        assertTrue(AttachTypeHelper.isFilterBillNew(cond, load(b)));
        assertFalse(AttachTypeHelper.isFilterBillNew(grid("e_amount", ">", "100"), load(a)));
    }

    /**
     * Each extra amount becomes an entry row with that e_amount; amounts are parsed from text so
     * BigDecimal values stay exact.
     */
    private static DynamicObject bill(String payee, String amount, String... entries) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bill.set("payeename", payee);
        bill.set("amount", new BigDecimal(amount));
        for (String e : entries) {
            bill.getDynamicObjectCollection("entry").addNew().set("e_amount", new BigDecimal(e));
        }
        return bill;
    }

    /**
     * Closes the object GRID leaves open.
     */
    private static String grid(String field, String op, String value) {
        return String.format(GRID, field, op, value) + "}";
    }

    /**
     * Drops the leading "{" of condition and puts the expression member in front, so condition
     * must be an object with at least one member, as grid() output is.
     */
    private static String withPayeeY(String condition) {
        return "{\"expression\":\"payeename == 'Y'\"," + condition.substring(1);
    }

    private static ConditionFactory factory(String json) {
        return new ConditionFactory(SerializationUtils.fromJsonString(json, CRCondition.class), "cas_paybill");
    }

    /**
     * Reloads by pk so the bill and its entries come from the store with their ids, not from the
     * in-memory object.
     */
    private static DynamicObject load(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cas_paybill");
    }

    /**
     * Entry pk as a string, the key form that runCondition's map is expected to use.
     */
    private static String entryId(DynamicObject bill, int i) {
        return String.valueOf(bill.getDynamicObjectCollection("entry").get(i).getPkValue());
    }

    /**
     * intValueExact throws for amounts with a fraction, so the comparison only holds for the whole
     * amounts used here.
     */
    private static Map<String, Integer> ints(Map<String, BigDecimal> amounts) {
        Map<String, Integer> out = new HashMap<>();
        amounts.forEach((k, v) -> out.put(k, v.intValueExact()));
        return out;
    }

    /**
     * Casts each pk to Long, the type the saved bills hold in this store.
     */
    private static Set<Long> ids(DynamicObject... bills) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject bill : bills) {
            ids.add((Long) bill.getPkValue());
        }
        return ids;
    }
}
