// Stands in for the Oracle JDBC driver's behaviour on PostgreSQL: wraps pgjdbc so the gateway's SMPPGATE_PKG calls run unchanged.
package stub.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * A java.sql.Driver for URLs {@code jdbc:oracle-pg:postgresql://host:port/db}, delegating to pgjdbc with
 * {@code jdbc:postgresql://host:port/db}. On the CallableStatements it prepares:
 * <ul>
 * <li>an OUT parameter registered as -10 (OracleTypes.CURSOR) is a ref cursor: the call runs in a transaction,
 * the cursor is read into a disconnected CachedRowSet, then committed, and getObject returns that;</li>
 * <li>getLong converts any numeric OUT parameter (Oracle allows it on NUMERIC);</li>
 * <li>setNull of any type binds an untyped null;</li>
 * <li>setString drops NUL characters, which Oracle's VARCHAR2 keeps but PostgreSQL's text cannot hold;</li>
 * <li>a unique-key violation (SQLState 23505) is thrown with error code 1 (ORA-00001).</li>
 * </ul>
 */
public class OracleOnPostgresDriver implements Driver {

    private static final String PREFIX = "jdbc:oracle-pg:";
    private static final int ORACLE_CURSOR = -10;

    private final Driver pg = new org.postgresql.Driver();

    static {
        try {
            DriverManager.registerDriver(new OracleOnPostgresDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        final Connection conn = pg.connect(pgUrl(url), info);
        return proxy(Connection.class, (p, m, a) -> m.getName().equals("prepareCall")
                ? proxy(CallableStatement.class, new Call(conn, (CallableStatement) invoke(conn, m, a)))
                : invoke(conn, m, a));
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return pg.getPropertyInfo(pgUrl(url), info);
    }

    @Override
    public int getMajorVersion() {
        // Fixed at 1.0 here, whereas Oracle's driver reports its own release number.
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    private static String pgUrl(String url) {
        return "jdbc:" + url.substring(PREFIX.length());
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    private static Object invoke(Object target, Method m, Object[] a) throws Throwable {
        try {
            return m.invoke(target, a);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof SQLException && "23505".equals(((SQLException) t).getSQLState())) {
                throw new SQLException(t.getMessage(), "23505", 1, t);
            }
            throw t;
        }
    }

    /** The CallableStatement behaviour. */
    private static class Call implements InvocationHandler {
        private final Connection conn;
        private final CallableStatement stmt;
        private final Map<Integer, ResultSet> cursors = new HashMap<>();

        Call(Connection conn, CallableStatement stmt) {
            this.conn = conn;
            this.stmt = stmt;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
            String name = m.getName();
            if (name.equals("registerOutParameter") && a[0] instanceof Integer && a[1].equals(ORACLE_CURSOR)) {
                cursors.put((Integer) a[0], null);
                stmt.registerOutParameter((Integer) a[0], Types.REF_CURSOR);
                return null;
            }
            if (name.equals("setNull") && a[0] instanceof Integer) {
                // The SQL type passed in is ignored and the null is bound as Types.OTHER, whereas
                // Oracle's driver binds a null of the type given.
                stmt.setNull((Integer) a[0], Types.OTHER);
                return null;
            }
            if (name.equals("setString") && a[1] != null) {
                a[1] = ((String) a[1]).replace("\0", "");
            }
            if (name.equals("getLong") && a[0] instanceof Integer) {
                Object value = stmt.getObject((Integer) a[0]);
                return value == null ? 0L : ((Number) value).longValue();
            }
            if (name.equals("getObject") && a.length == 1 && cursors.get(a[0]) != null) {
                return cursors.get(a[0]);
            }
            if (name.equals("execute") && !cursors.isEmpty()) {
                return executeWithCursors(m, a);
            }
            return OracleOnPostgresDriver.invoke(stmt, m, a);
        }

        private Object executeWithCursors(Method m, Object[] a) throws Throwable {
            boolean autoCommit = conn.getAutoCommit();
            // Auto-commit is turned off and a commit is made even when the caller already had
            // auto-commit off, so the caller's pending work is committed too. Oracle's driver adds
            // no commit of its own and returns the cursor live rather than as a copy.
            conn.setAutoCommit(false);
            try {
                Object result = OracleOnPostgresDriver.invoke(stmt, m, a);
                for (Map.Entry<Integer, ResultSet> cursor : cursors.entrySet()) {
                    CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
                    try (ResultSet rs = (ResultSet) stmt.getObject(cursor.getKey())) {
                        rows.populate(rs);
                    }
                    cursor.setValue(rows);
                }
                conn.commit();
                return result;
            } catch (Throwable t) {
                conn.rollback();
                throw t;
            } finally {
                conn.setAutoCommit(autoCommit);
            }
        }
    }
}
