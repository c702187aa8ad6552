// Stand-in for the host platform's class DB, used to run the plug-ins here.
package kd.bos.db;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * Runs SQL on one in-memory H2 database per DBRoute key (MSSQLServer mode). The KSQL the code sends
 * is translated first: "IF NOT EXISTS (query) statement" is decided here, "EXEC P_ALTERPK" adds a
 * primary key, and KSQL_USERTABLES / KSQL_INDEXES read INFORMATION_SCHEMA. Inside an open TXHandle
 * of the thread, statements run on that handle's connection. A route's platform tables are created
 * from db/<route key>.sql on the classpath, when there is one.
 */
public class DB {
    private static final AtomicLong ID = new AtomicLong(1_500_000_000_000L);
    private static final Map<String, String> URLS = new ConcurrentHashMap<>();

    private static final Pattern IF_EXISTS = Pattern.compile("^\\s*IF\\s+NOT\\s+EXISTS\\s*\\(",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ALTER_PK = Pattern.compile(
            "^\\s*EXEC\\s+P_ALTERPK\\s+'([^']*)'\\s*,\\s*'([^']*)'\\s*,\\s*'([^']*)'(\\s*,\\s*'[^']*')?\\s*$",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern USER_TABLES = Pattern.compile("\\bKSQL_USERTABLES\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern INDEXES = Pattern.compile("\\bKSQL_INDEXES\\b", Pattern.CASE_INSENSITIVE);
    private static final String USER_TABLES_SQL = "(SELECT CAST(TABLE_NAME AS VARCHAR_IGNORECASE) AS KSQL_TABNAME"
            + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA() AND TABLE_TYPE = 'BASE TABLE') KSQL_USERTABLES";
    private static final String INDEXES_SQL = "(SELECT CAST(INDEX_NAME AS VARCHAR_IGNORECASE) AS KSQL_INDNAME,"
            + " CAST(TABLE_NAME AS VARCHAR_IGNORECASE) AS KSQL_TABNAME"
            + " FROM INFORMATION_SCHEMA.INDEXES WHERE TABLE_SCHEMA = SCHEMA()) KSQL_INDEXES";

    private interface Work<T> {
        T run(Connection c) throws Exception;
    }

    private DB() {
    }

    public static long genLongId(String tableName) {
        return ID.incrementAndGet();
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return run(route, "exitsTable " + tableName, c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM INFORMATION_SCHEMA.TABLES"
                    + " WHERE TABLE_SCHEMA = SCHEMA() AND UPPER(TABLE_NAME) = UPPER(?)")) {
                ps.setString(1, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(route, sql, c -> {
            executeKsql(c, sql, params);
            return true;
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(route, sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(translate(sql))) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(route, sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(translate(sql))) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return toDataSet(rs);
                }
            }
        });
    }

    // the JDBC URL of a route's database; the platform's tables of the route come from db/<route>.sql
    private static String getUrl(DBRoute route) {
        return URLS.computeIfAbsent(route.getRouteKey(), k -> {
            String script = "db/" + k + ".sql";
            return "jdbc:h2:mem:" + k.replaceAll("[^A-Za-z0-9_]", "_") + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1"
                    + (DB.class.getClassLoader().getResource(script) == null ? "" : ";INIT=RUNSCRIPT FROM 'classpath:" + script + "'");
        });
    }

    private static <T> T run(DBRoute route, String sql, Work<T> work) {
        String url = getUrl(route);
        TXHandle tx = TX.current();
        try {
            if (tx != null) {
                return work.run(tx.getConnection(url, () -> DriverManager.getConnection(url)));
            }
            try (Connection c = DriverManager.getConnection(url)) {
                return work.run(c);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed on route " + route.getRouteKey() + ": " + sql + " (" + e.getMessage() + ")", e);
        }
    }

    private static void executeKsql(Connection c, String sql, Object[] params) throws SQLException {
        String text = stripSemicolon(sql);
        Matcher m = IF_EXISTS.matcher(text);
        if (m.find()) {
            int close = closingParen(text, m.end() - 1);
            String query = text.substring(m.end(), close);
            boolean found;
            try (PreparedStatement ps = c.prepareStatement(translate(query)); ResultSet rs = ps.executeQuery()) {
                found = rs.next();
            }
            if (!found) {
                executeKsql(c, text.substring(close + 1), params);
            }
            return;
        }
        Matcher pk = ALTER_PK.matcher(text);
        if (pk.matches()) {
            alterPk(c, pk.group(1), pk.group(2), pk.group(3));
            return;
        }
        try (PreparedStatement ps = c.prepareStatement(translate(text))) {
            bind(ps, params);
            ps.execute();
        }
    }

    private static void alterPk(Connection c, String pkName, String table, String columns) throws SQLException {
        try (Statement s = c.createStatement()) {
            s.execute("ALTER TABLE " + table + " ADD CONSTRAINT " + pkName + " PRIMARY KEY (" + columns + ")");
        }
    }

    private static String translate(String sql) {
        String text = stripSemicolon(sql);
        text = USER_TABLES.matcher(text).replaceAll(Matcher.quoteReplacement(USER_TABLES_SQL));
        return INDEXES.matcher(text).replaceAll(Matcher.quoteReplacement(INDEXES_SQL));
    }

    private static String stripSemicolon(String sql) {
        String text = sql.trim();
        while (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        return text;
    }

    private static int closingParen(String text, int open) {
        int depth = 0;
        boolean quoted = false;
        for (int i = open; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\'') {
                quoted = !quoted;
            } else if (!quoted && ch == '(') {
                depth++;
            } else if (!quoted && ch == ')' && --depth == 0) {
                return i;
            }
        }
        throw new IllegalArgumentException("unbalanced parentheses in " + text);
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof java.util.Date) {
                v = new Timestamp(((java.util.Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }

    private static DataSet toDataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        String[] names = new String[md.getColumnCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                Object v = rs.getObject(i + 1);
                row[i] = v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length()) : v;
            }
            rows.add(row);
        }
        return new MemDataSet(names, rows);
    }
}
