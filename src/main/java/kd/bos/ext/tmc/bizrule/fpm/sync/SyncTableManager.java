/*
 * Keeps a tracking table per route and business table, where each row holds an id, a sync status,
 * a version counter and a modification time. Every public method first calls initTable, which
 * creates the tracking table, its primary key and an (FID, FSYNC) index if they are missing, then
 * caches that per route/table pair so later calls skip the database check. Callers insert rows
 * with a status, change status with updateSyncRecords (which bumps the version), page through rows
 * in status 0, and settle rows with syncRecord, whose version and status guard leaves alone rows
 * changed since they were read. Names too long for the derived table go to one shared table
 * instead.
 */
package kd.bos.ext.tmc.bizrule.fpm.sync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;

public class SyncTableManager {
    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed instance.
     */
    private static volatile SyncTableManager instance;

    /**
     * Keys are "route!table" and a TRUE value means the tracking table is known to exist on that
     * route; nothing in this class removes entries, so the check runs at most once per pair per
     * instance.
     */
    private final Map<String, Boolean> initMap = new ConcurrentHashMap<>(8);

    private static final String TABLE_SUFFIX = "_fpmsyn";

    /**
     * The KSQL_USERTABLES guard makes this a no-op if the table appeared between the existence
     * check and this statement; new rows default to status 0 and version 1.
     */
    private static final String CREATE_SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s')" +
            "CREATE TABLE %s (FID BIGINT DEFAULT 0 NOT NULL,FSYNC INT DEFAULT 0 NOT NULL,FVERSION INT DEFAULT 1 NOT NULL," +
            "FMODIFY_TIME DATETIME);";

    private static final String PK_INDEX_SQL = "EXEC P_ALTERPK 'PK_%s', '%s', 'FID', '1';";

    /**
     * The index name is derived from the tracking table name, so tables that share the general
     * fallback name also share one index.
     */
    private static final String INDEX_SQL = " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s_FID_SYNC')" +
            " CREATE INDEX %s_FID_SYNC ON %s ( FID ,FSYNC );";

    private static final String INSERT_SQL = "insert into %s(FID, FSYNC, FVERSION, FMODIFY_TIME) values(?, ?, ?, ?);";

    /**
     * The id list is written into the statement as literal text, and every matched row gets its
     * version raised by one.
     */
    private static final String UPDATE_SQL = "update %s set FSYNC = ?, FVERSION = FVERSION + 1, FMODIFY_TIME = ? where FID in (%s);";

    /**
     * Optimistic guard: a row changes only while its version is no higher than the one the caller
     * read and its status still equals the expected previous status. For example, a row read at
     * version 3 and then bumped to 4 by updateSyncRecords fails 4 <= 3 and is left unchanged.
     */
    private static final String SYNC_SQL = "update %s set FSYNC = ? where FID = ? and FVERSION <= ? and FSYNC = ?;";

    private static final String QUERY_SQL = "select FID, FSYNC, FVERSION, FMODIFY_TIME from %s where FID in (%s);";

    /**
     * Returns rows in status 0 with ids above the given bound, highest id first, limited to the
     * requested count.
     */
    private static final String QUERY_WAIT_SYNC_SQL = "select TOP %s FID, FSYNC, FVERSION, FMODIFY_TIME from %s where FSYNC = 0 and FID > %s order by FID desc;";

    private static final String QUERY_DISCARD_SQL = "select FID, FSYNC, FVERSION, FMODIFY_TIME from %s where FSYNC = ?;";

    private static final String QUERY_DISCARD_ID_SQL = "select FID from %s where FID in (%s) and FSYNC in (%s);";

    private static final String GENERAL_TABLE_NAME = "t_fpm_sysntable";

    /**
     * The derived table name, suffix included, must fit this length.
     */
    private static final int ORACLE_TABLE_NAME_MAX_LENGTH = 30;

    private SyncTableManager() {
    }

    public static SyncTableManager getInstance() {
        if (instance == null) {
            synchronized (SyncTableManager.class) {
                if (instance == null) {
                    instance = new SyncTableManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only null arguments are rejected here; an empty table name passes through to the name
     * derivation.
     */
    public void initTable(String routeKey, String tableName) {
        if (routeKey == null) {
            throw new KDBizException("SyncTable init failed, route key is null.");
        }
        if (tableName == null) {
            throw new KDBizException("SyncTable init failed, tableName is null.");
        }
        // Unlocked fast path; doInitTable checks again under the lock, so two racing threads
        // create the table only once.
        if (!isInit(routeKey, tableName)) {
            doInitTable(routeKey, tableName);
        }
    }

    /**
     * Ids with no tracking row are simply missing from the result, so its size can be smaller than
     * idList.
     */
    public List<SyncData> querySyncData(String routeKey, String tableName, List<Long> idList) {
        initTable(routeKey, tableName);
        List<SyncData> syncDataList = new ArrayList<>(8);
        if (idList == null || idList.size() == 0) {
            return syncDataList;
        }
        DBRoute dbRoute = DBRoute.of(routeKey);
        // Try-with-resources closes the DataSet even if mapping a row throws.
        try (DataSet dataSet = DB.queryDataSet(SyncTableManager.class.getName(), dbRoute, getQuerySql(dbRoute, tableName, idList))) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                syncDataList.add(rowToData(row));
            }
        }
        return syncDataList;
    }

    public List<SyncData> queryWaitSyncDataByMaxId(String routeKey, String tableName, Long maxId, int top) {
        initTable(routeKey, tableName);
        List<SyncData> syncDataList = new ArrayList<>(8);
        DBRoute dbRoute = DBRoute.of(routeKey);
        try (DataSet dataSet = DB.queryDataSet(SyncTableManager.class.getName(), dbRoute, getQueryWaitSyncSql(dbRoute, tableName, maxId, top))) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                syncDataList.add(rowToData(row));
            }
        }
        return syncDataList;
    }

    public List<SyncData> queryDiscardInfo(String routeKey, String tableName) {
        initTable(routeKey, tableName);
        List<SyncData> discardDataList = new ArrayList<>(8);
        DBRoute dbRoute = DBRoute.of(routeKey);
        // Status 2 is bound as a parameter, and every such row is loaded in one unpaged query.
        try (DataSet dataSet = DB.queryDataSet(SyncTableManager.class.getName(), dbRoute, getQueryDiscardSql(dbRoute, tableName), new Object[]{2})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                discardDataList.add(rowToData(row));
            }
        }
        return discardDataList;
    }

    private SyncData rowToData(Row row) {
        SyncData syncData = new SyncData();
        syncData.setId(row.getLong("FID"));
        syncData.setVersion(row.getInteger("FVERSION"));
        syncData.setStatus(row.getInteger("FSYNC"));
        syncData.setModifyTime(row.getDate("FMODIFY_TIME"));
        return syncData;
    }

    /**
     * Returns the subset of the given ids whose status is 2 or 3; both lists are written into the
     * SQL as literals.
     */
    public List<Long> queryDiscardId(String routeKey, String tableName, List<Long> idList) {
        initTable(routeKey, tableName);
        List<Long> discardIdList = new ArrayList<>(8);
        if (idList == null || idList.size() == 0) {
            return discardIdList;
        }
        DBRoute dbRoute = DBRoute.of(routeKey);
        try (DataSet dataSet = DB.queryDataSet(SyncTableManager.class.getName(), dbRoute
                , getQueryDiscardIdSql(dbRoute, tableName, idList, Arrays.asList(2, 3)), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                discardIdList.add(row.getLong("FID"));
            }
        }
        return discardIdList;
    }

    public void insertSyncRecords(String routeKey, String tableName, int syncStatus, List<Long> idList) {
        initTable(routeKey, tableName);
        if (idList == null || idList.size() == 0) {
            return;
        }
        Date now = new Date();
        // Each id gets version 1 and the same timestamp, so one call's rows share a single
        // modification time.
        List<Object[]> paramList = idList.stream()
                .map(o -> new Object[]{o, syncStatus, 1, now})
                .collect(Collectors.toList());
        DBRoute dbRoute = DBRoute.of(routeKey);
        DB.executeBatch(dbRoute, getInsertSql(dbRoute, tableName), paramList);
    }

    public void updateSyncRecords(String routeKey, String tableName, List<Long> idList, int status) {
        initTable(routeKey, tableName);
        if (idList == null || idList.size() == 0) {
            return;
        }
        DBRoute dbRoute = DBRoute.of(routeKey);
        // One statement covers every id; ids with no row are ignored, and the status and current
        // time are bound parameters.
        DB.execute(dbRoute, getUpdateSql(dbRoute, tableName, idList), new Object[]{status, new Date()});
    }

    public void syncRecord(String routeKey, String tableName, List<SyncData> syncDataList, int statusBefore, int statusAfter) {
        initTable(routeKey, tableName);
        if (syncDataList == null || syncDataList.size() == 0) {
            return;
        }
        // Parameter order follows SYNC_SQL: new status, id, the version the caller read, then the
        // expected old status.
        List<Object[]> paramList = syncDataList.stream()
                .map(o -> new Object[]{statusAfter, o.getId(), o.getVersion(), statusBefore})
                .collect(Collectors.toList());
        DBRoute dbRoute = DBRoute.of(routeKey);
        DB.executeBatch(dbRoute, getSyncSql(dbRoute, tableName), paramList);
    }

    private boolean isInit(String routeKey, String tableName) {
        return initMap.getOrDefault(getKey(routeKey, tableName), false);
    }

    private String getKey(String routeKey, String tableName) {
        return routeKey + "!" + tableName;
    }

    /**
     * Synchronized on the singleton, so table creation is serialized across every route and table.
     */
    private synchronized void doInitTable(String routeKey, String tableName) {
        if (!isInit(routeKey, tableName)) {
            // The DDL runs in its own new transaction, separate from the caller's, and is rolled
            // back on failure.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    DBRoute dbRoute = DBRoute.of(routeKey);
                    // Existence is checked by the derived name, so a pair that falls back to the
                    // general table finds it once any other pair has created it.
                    boolean exists = DB.exitsTable(dbRoute, getTableName(dbRoute, tableName));
                    if (!exists) {
                        DB.execute(dbRoute, getCreateSql(dbRoute, tableName));
                        DB.execute(dbRoute, getPkIndexSql(dbRoute, tableName));
                        DB.execute(dbRoute, getIndexSql(dbRoute, tableName));
                    }
                    // The pair is marked even when the table already existed. If an exception was
                    // thrown, the pair stays unmarked, so the next call tries again.
                    initMap.put(getKey(routeKey, tableName), Boolean.TRUE);
                } catch (Exception e) {
                    tx.markRollback();
                    // The exception is rethrown after the rollback is marked, so callers see the
                    // failure.
                    throw e;
                }
            }
        }
    }

    private String getCreateSql(DBRoute dbRoute, String tableName) {
        String syncTableName = getTableName(dbRoute, tableName);
        return String.format(CREATE_SQL, syncTableName, syncTableName);
    }

    private String getPkIndexSql(DBRoute dbRoute, String tableName) {
        String syncTableName = getTableName(dbRoute, tableName);
        return String.format(PK_INDEX_SQL, syncTableName, syncTableName);
    }

    private String getIndexSql(DBRoute dbRoute, String tableName) {
        String syncTableName = getTableName(dbRoute, tableName);
        return String.format(INDEX_SQL, syncTableName, syncTableName, syncTableName);
    }

    private String getInsertSql(DBRoute dbRoute, String tableName) {
        String syncTableName = getTableName(dbRoute, tableName);
        return String.format(INSERT_SQL, syncTableName);
    }

    private String getUpdateSql(DBRoute dbRoute, String tableName, List<Long> idList) {
        String syncTableName = getTableName(dbRoute, tableName);
        return String.format(UPDATE_SQL, syncTableName, getInIdParameter(idList));
    }

    private String getQuerySql(DBRoute dbRoute, String tableName, List<Long> idList) {
        String syncTableName = getTableName(dbRoute, tableName);
        return String.format(QUERY_SQL, syncTableName, getInIdParameter(idList));
    }

    private String getQueryWaitSyncSql(DBRoute dbRoute, String tableName, Long maxId, int top) {
        String syncTableName = getTableName(dbRoute, tableName);
        return String.format(QUERY_WAIT_SYNC_SQL, top, syncTableName, maxId);
    }

    private String getQueryDiscardSql(DBRoute dbRoute, String tableName) {
        String syncTableName = getTableName(dbRoute, tableName);
        return String.format(QUERY_DISCARD_SQL, syncTableName);
    }

    private String getQueryDiscardIdSql(DBRoute dbRoute, String tableName, List<Long> idList, List<Integer> statusList) {
        String syncTableName = getTableName(dbRoute, tableName);
        return String.format(QUERY_DISCARD_ID_SQL, syncTableName, getInIdParameter(idList), getInIdParameter(statusList));
    }

    private String getSyncSql(DBRoute dbRoute, String tableName) {
        String syncTableName = getTableName(dbRoute, tableName);
        return String.format(SYNC_SQL, syncTableName);
    }

    /**
     * Joins values as comma-separated text, for example [5, 7] becomes "5,7", for use inside an IN
     * clause.
     */
    private <T> String getInIdParameter(List<T> values) {
        return values.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    private String getTableName(DBRoute dbRoute, String tableName) {
        if (EmptyUtil.isNoEmpty(tableName)) {
            // Dots become underscores, so a name like "a.b" yields the table name "A_B_FPMSYN".
            tableName = tableName.replaceAll("\\.", "_");
        }
        return getOrGeneralTableName(tableName);
    }

    // Falls back to the shared table when the derived name would be too long.
    private String getOrGeneralTableName(String tableName) {
        // Names of 29 characters or more go straight to the general table. Otherwise the
        // 7-character suffix is appended, so a 23-character name gives exactly 30 characters and
        // keeps its own table, while a 24-character name gives 31 and falls back.
        if (tableName.length() >= (ORACLE_TABLE_NAME_MAX_LENGTH - 1)) {
            return GENERAL_TABLE_NAME;
        }
        // Upper-cased after the suffix is added, for example "t_fpm_bill" becomes
        // "T_FPM_BILL_FPMSYN", which is 17 characters.
        String syncTableName = (tableName + TABLE_SUFFIX).toUpperCase();
        if (syncTableName.length() <= ORACLE_TABLE_NAME_MAX_LENGTH) {
            return syncTableName;
        } else {
            return GENERAL_TABLE_NAME;
        }
    }
}
