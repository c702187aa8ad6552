/*
 * Checks how the voucher print plug-in turns a voucher's electronic receipts into image rows and
 * adjusts the page number text. The receipt service is stubbed by registering the inner
 * ViewReceipt under bei/viewreceipt, and the stub reads and writes the test's own fields.
 * voucher() stores a gl_voucher and gives it receipt ids, and load() fires the plug-in's custom
 * data load for that voucher. The assertions then read the rows returned, the batch sizes the stub
 * recorded, and any fallback calls it received. setUp resets every helper store before each test,
 * so no voucher or parameter carries over.
 */
package kd.bos.ext.tmc.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class RecPayToVoucherPrintNewTest {
    /**
     * Receipt ids per voucher id, filled by voucher() and read by both stub lookups.
     */
    private final Map<Long, Set<Long>> receiptsByVoucher = new HashMap<>();
    /**
     * Size of each receipt set the batch stub was asked for, in call order; this is how the test
     * sees the plug-in's batching.
     */
    private final List<Integer> batches = new ArrayList<>();
    /**
     * Voucher id sets passed to the single-argument stub, so a test can tell whether the fallback
     * path ran.
     */
    private final List<Object> fallbackCalls = new ArrayList<>();
    /**
     * When set, the batch stub throws this instead of answering, so a test can drive the plug-in's
     * error handling.
     */
    private RuntimeException batchFailure;
    private RecPayToVoucherPrintNew plugin;

    /** Plays the bei viewreceipt service from the receipts the test gave it. */
    public class ViewReceipt {
        /**
         * Any entity other than gl_voucher is rejected. A voucher with no stored receipts maps to
         * an empty set rather than being left out.
         */
        public Map<Long, Set<Long>> getReceiptIdByIds(String entity, Set<Long> voucherIds) {
            if (!"gl_voucher".equals(entity)) {
                throw new KDBizException("unknown entity " + entity);
            }
            Map<Long, Set<Long>> map = new HashMap<>();
            for (Long id : voucherIds) {
                map.put(id, receiptsByVoucher.getOrDefault(id, Collections.<Long>emptySet()));
            }
            return map;
        }

        /**
         * Each map entry counts as one batch and yields one URL per receipt id; merge is not read.
         */
        public List<String> voucherPrintViewReceipts(Map<Long, Set<Long>> receipts, boolean merge) {
            if (batchFailure != null) {
                throw batchFailure;
            }
            List<String> urls = new ArrayList<>();
            for (Set<Long> ids : receipts.values()) {
                batches.add(ids.size());
                for (Long id : ids) {
                    urls.add("receipt/" + id + ".png");
                }
            }
            return urls;
        }

        /**
         * Records the call, then builds URLs with a "voucher/" prefix, so rows produced by this
         * path can be told apart from batch results.
         */
        public List<String> voucherPrintViewReceipts(Set<Long> voucherIds) {
            fallbackCalls.add(voucherIds);
            List<String> urls = new ArrayList<>();
            for (Long id : voucherIds) {
                for (Long receipt : receiptsByVoucher.get(id)) {
                    urls.add("voucher/" + receipt + ".png");
                }
            }
            return urls;
        }
    }

    @BeforeEach
    void setUp() {
        BusinessDataServiceHelper.resetStore();
        DispatchServiceHelper.reset();
        SystemParamServiceHelper.reset();
        // Registered after the reset so that the plug-in's dispatch calls reach the stub.
        DispatchServiceHelper.register("bei", "viewreceipt", new ViewReceipt());
        plugin = new RecPayToVoucherPrintNew();
    }

    /**
     * Receipt ids are derived as id*1000+i; for example, receipt 120 of voucher id becomes
     * id*1000+120. Those ids keep their insertion order.
     */
    private long voucher(String sourceBillType, int receipts) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        voucher.set("sourcebilltype", sourceBillType);
        SaveServiceHelper.save(new DynamicObject[]{voucher});
        long id = voucher.getLong("id");
        Set<Long> ids = new LinkedHashSet<>();
        for (int i = 1; i <= receipts; i++) {
            ids.add(id * 1000 + i);
        }
        receiptsByVoucher.put(id, ids);
        return id;
    }

    /**
     * Only the voucher id is set on the main row, and the data source asks for the png and name
     * fields.
     */
    private List<DataRowSet> load(long voucherId, String dsName) {
        DataRowSet main = new DataRowSet();
        main.put("id", new Field(voucherId));
        plugin.setMainDataVisitor(main);
        List<DataRowSet> rows = new ArrayList<>();
        plugin.loadCustomData(new CustomDataLoadEvent(new CustomDataSource(dsName, Arrays.asList("png", "name"), main), rows));
        return rows;
    }

    @Test
    void eachReceiptBecomesAnImageRowFetchedInBatchesOfFifty() {
        long id = voucher("cas_paybill", 120);
        // The saved id must be outside the int range so that the plug-in is tested on long ids.
        assertTrue(id > Integer.MAX_VALUE);
        List<DataRowSet> rows = load(id, "EleReceipt");
        assertEquals(120, rows.size());
        assertTrue(rows.stream().anyMatch(r -> ("receipt/" + (id * 1000 + 120) + ".png").equals(r.getField("png").getValue())));
        assertNull(rows.get(0).getField("name"));
        // Expected batches for 120 receipts: 50, then 50, then the remaining 20.
        assertEquals(Arrays.asList(50, 50, 20), batches);

        // A data source with any other name, or a voucher with no source bill type, yields no
        // rows.
        assertTrue(load(id, "OtherSource").isEmpty());
        assertTrue(load(voucher(null, 3), "EleReceipt").isEmpty());
    }

    @Test
    void anIllegalArgumentCauseSwitchesToTheVoucherIdCallAndABizErrorPrintsNothing() {
        long id = voucher("cas_paybill", 2);
        // Only the cause is an IllegalArgumentException, so the plug-in must look at the cause to
        // switch to the call by voucher id.
        batchFailure = new RuntimeException(new IllegalArgumentException("old bei"));
        List<DataRowSet> rows = load(id, "EleReceipt");
        assertEquals(Collections.singletonList(Collections.singleton(id)), fallbackCalls);
        assertEquals(2, rows.size());
        assertEquals("voucher/" + (id * 1000 + 2) + ".png", rows.get(1).getField("png").getValue());

        // A business exception ends with no rows at all, not an error.
        batchFailure = new KDBizException("bei is down");
        assertTrue(load(id, "EleReceipt").isEmpty());
    }

    @Test
    void thePageTextLeavesOutThePagesOfTheReceipts() {
        long id = voucher("cas_paybill", 3);
        // With 2 receipts per page, the 3 receipts take 2 pages when rounded up; 5 total minus
        // those 2 gives the expected "3".
        SystemParamServiceHelper.setAppCustomParameter(AppMetadataCache.getAppInfo("bei").getId(), "receiptPerPage", "2");
        load(id, "EleReceipt");
        plugin.setTotalPageMap(Collections.singletonMap(String.valueOf(id), 5));
        BeforeOutputWidgetEvent pageText = new BeforeOutputWidgetEvent("pageText", new TextField("5"));
        plugin.beforeOutputWidget(pageText);
        assertEquals("3", pageText.getOutputValue().getValue());
        // Widgets with other keys keep their value.
        BeforeOutputWidgetEvent other = new BeforeOutputWidgetEvent("billno", new TextField("5"));
        plugin.beforeOutputWidget(other);
        assertEquals("5", other.getOutputValue().getValue());

        // A voucher with no receipts leaves the page text at the total.
        long none = voucher("cas_paybill", 0);
        load(none, "EleReceipt");
        plugin.setTotalPageMap(Collections.singletonMap(String.valueOf(none), 2));
        BeforeOutputWidgetEvent nextPageText = new BeforeOutputWidgetEvent("pageText", new TextField("2"));
        plugin.beforeOutputWidget(nextPageText);
        assertEquals("2", nextPageText.getOutputValue().getValue());
    }
}
