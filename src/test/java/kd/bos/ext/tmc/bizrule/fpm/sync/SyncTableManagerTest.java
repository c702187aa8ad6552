/*
 * Tests the SyncTableManager singleton's SQL for sync-state rows. Rows are created with
 * insertSyncRecords and read with querySyncData or queryWaitSyncDataByMaxId. Status changes go
 * through updateSyncRecords, discarded rows are read with queryDiscardInfo and queryDiscardId, and
 * syncRecord moves statuses only for rows still unchanged since they were read. Each test works on
 * ids just above a fresh generated id, which lies above the int range.
 */
package kd.bos.ext.tmc.bizrule.fpm.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;

/**
 * Runs SyncTableManager's SQL on the stand-in database. Each test uses a route of its own, since the
 * manager remembers initialised tables for the whole process.
 */
class SyncTableManagerTest {
    /**
     * The name maps to table FPM_BILL_FPMSYN: dot to underscore, upper case and a suffix.
     */
    private static final String TABLE = "fpm.bill";

    private final SyncTableManager manager = SyncTableManager.getInstance();

    private final String route = "fpmtest" + DB.genLongId("route");

    /**
     * The four ids base+1 to base+4 follow this generated id and lie above Integer.MAX_VALUE.
     */
    private final long base = DB.genLongId("t_fpm_bill");

    private final List<Long> ids = Arrays.asList(base + 1, base + 2, base + 3, base + 4);

    /**
     * toMap throws on a duplicate id, so this also checks that each id comes back once.
     */
    private Map<Long, SyncData> byId(List<SyncData> list) {
        return list.stream().collect(Collectors.toMap(SyncData::getId, Function.identity()));
    }

    @Test
    void initTableCreatesTableOnceAndIdsAboveIntRange() {
        manager.initTable(route, TABLE);
        assertTrue(DB.exitsTable(DBRoute.of(route), "FPM_BILL_FPMSYN"));
        assertTrue(base > Integer.MAX_VALUE);
        // the KSQL guards skip what exists already
        manager.insertSyncRecords(route, TABLE, 0, ids);
        // If the guarded CREATE replaced the table, the four rows would be gone and the count
        // below would fail.
        DB.execute(DBRoute.of(route), "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = "
                + "'FPM_BILL_FPMSYN') CREATE TABLE FPM_BILL_FPMSYN (X INT)");
        assertEquals(4, manager.querySyncData(route, TABLE, ids).size());
        // A null route or a null table name is rejected with KDBizException.
        assertThrows(KDBizException.class, () -> manager.initTable(null, TABLE));
        assertThrows(KDBizException.class, () -> manager.initTable(route, null));
    }

    @Test
    void insertUpdateAndQuery() {
        manager.insertSyncRecords(route, TABLE, 0, ids);
        Map<Long, SyncData> rows = byId(manager.querySyncData(route, TABLE, ids));
        assertEquals(4, rows.size());
        // A new row starts at version 1 and status 0, with a modify time set.
        assertEquals(Integer.valueOf(1), rows.get(base + 1).getVersion());
        assertEquals(Integer.valueOf(0), rows.get(base + 1).getStatus());
        assertTrue(rows.get(base + 1).getModifyTime() != null);

        // With max id base+1 and count 2, the rows returned are above base+1, highest first, cut
        // to two: base+4 and base+3.
        List<SyncData> wait = manager.queryWaitSyncDataByMaxId(route, TABLE, base + 1, 2);
        assertEquals(Arrays.asList(base + 4, base + 3),
                wait.stream().map(SyncData::getId).collect(Collectors.toList()));

        // Each update moves the row to the new status and raises its version to 2.
        manager.updateSyncRecords(route, TABLE, Arrays.asList(base + 2), 2);
        manager.updateSyncRecords(route, TABLE, Arrays.asList(base + 3), 3);
        List<SyncData> discard = manager.queryDiscardInfo(route, TABLE);
        // Only the status 2 row appears in the discard info. queryDiscardId, limited to the given
        // ids, returns both the status 2 and the status 3 row.
        assertEquals(1, discard.size());
        assertEquals(Long.valueOf(base + 2), discard.get(0).getId());
        assertEquals(Integer.valueOf(2), discard.get(0).getVersion());
        assertEquals(Arrays.asList(base + 2, base + 3),
                manager.queryDiscardId(route, TABLE, ids).stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void syncRecordMovesOnlyUnchangedRows() {
        manager.insertSyncRecords(route, TABLE, 0, ids);
        List<SyncData> read = manager.querySyncData(route, TABLE, Arrays.asList(base + 1, base + 2, base + 3));
        // base+2 changed after it was read, base+3 left status 0
        manager.updateSyncRecords(route, TABLE, Arrays.asList(base + 2), 0);
        manager.updateSyncRecords(route, TABLE, Arrays.asList(base + 3), 2);
        // Moves from status 0 to 1 only the rows read above whose version and status still match.
        // base+2 was updated to a new version, base+3 now has status 2, and base+4 was never read.
        manager.syncRecord(route, TABLE, read, 0, 1);
        Map<Long, SyncData> rows = byId(manager.querySyncData(route, TABLE, ids));
        assertEquals(Integer.valueOf(1), rows.get(base + 1).getStatus());
        assertEquals(Integer.valueOf(0), rows.get(base + 2).getStatus());
        assertEquals(Integer.valueOf(2), rows.get(base + 3).getStatus());
        assertEquals(Integer.valueOf(0), rows.get(base + 4).getStatus());
    }

    @Test
    void longTableNamesShareTheGeneralTable() {
        String longName = "fpm_a_table_name_long_enough";
        // A name this long is stored in the shared table t_fpm_sysntable, yet querying by the same
        // name still returns its four rows.
        manager.insertSyncRecords(route, longName, 0, ids);
        assertTrue(DB.exitsTable(DBRoute.of(route), "t_fpm_sysntable"));
        assertEquals(4, manager.querySyncData(route, longName, ids).size());
    }
}
