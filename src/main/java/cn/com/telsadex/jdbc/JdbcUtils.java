/*
 * Looks up JNDI data sources, hands out and closes JDBC connections, and logs and rethrows SQL
 * errors. A per-thread map lets Transaction bind one connection per data source. getConnection(ds)
 * prefers that bound connection and closeConnection leaves it open, so writes made through
 * JdbcTemplate inside a transaction share it. processException logs a failure with its SQL and
 * parameters and then always throws DataAccessException, which needs no throws clause, so callers
 * need no checked-exception handling.
 */
package cn.com.telsadex.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JdbcUtils
 *
 * 封装Jdbc资源的管理、连接获取、异常处理、事务管理
 */
public final class JdbcUtils {

    private static final Log log = LogFactory.getLog(JdbcUtils.class);

    /**
     * Resolved once when the class loads; stays null if the lookup fails.
     */
    private static final DataSource DEFAULT_DATASOURCE = getDataSource("jdbc/DefaultDataSource");

    /**
     * Per-thread map from each data source to the connection Transaction bound for it.
     */
    private static final ThreadLocal<Map<DataSource, Connection>> resources = new ThreadLocal<Map<DataSource, Connection>>();

    private JdbcUtils() {}

    public static DataSource getDataSource() {
        return DEFAULT_DATASOURCE;
    }

    /**
     * Tries java:comp/env/ plus the name first, then the bare name; jdbc/DefaultDataSource becomes
     * java:comp/env/jdbc/DefaultDataSource, then jdbc/DefaultDataSource. Returns null after
     * logging when neither is found.
     */
    public static DataSource getDataSource(String name) {
        DataSource ds = null;
        Context ctx = null;
        try {
            ctx = new InitialContext();
            ds = (DataSource) ctx.lookup("java:comp/env/" + name);
            if (ds == null)
                log.fatal(name + " is not found.");
        } catch (NamingException e) {
            try {
                // If the InitialContext itself could not be built, there is nothing to retry with,
                // so the first exception goes to the logging catch below.
                if (ctx == null)
                    throw e;
                ds = (DataSource) ctx.lookup(name);
                if (ds == null)
                    log.fatal(name + " is not found.");
            } catch (NamingException e2) {
                log.fatal("Naming exception looking up JNDI DataSource [" + name + "]", e2);
            }
        }
        return ds;
    }

    public static Connection getConnection() throws SQLException {
        // Always a new connection from the default data source, ignoring any bound one.
        return DEFAULT_DATASOURCE.getConnection();
    }

    public static Connection getConnection(DataSource ds) throws SQLException {
        Connection conn = getBoundConnection(ds);
        if (conn == null)
            conn = ds.getConnection();
        return conn;
    }

    public static void closeConnection(DataSource ds, Connection conn) {
        Connection boundConn = getBoundConnection(ds);
        // Closes only when conn is not the thread's bound connection for ds; the bound one is left
        // for its owner to close.
        if (boundConn == null || !(conn == boundConn || conn.equals(boundConn))) {
            closeAll(conn, null, null);
        }
    }

    /**
     * Closes in reverse order of opening: result set, statement, connection. Null arguments are
     * skipped. A failure to close the result set or statement is thrown once the rest are closed.
     */
    public static void closeAll(Connection conn, Statement stmt, ResultSet rs) {
        SQLException error = null;
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                error = e;
            }
        }

        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                error = e;
            }
        }

        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                processException(e, null, null);
            }
        }
        if (error != null)
            processException(error, null, null);
    }

    public static void processException(SQLException e, String sql, Object[] params) {
        if (log.isErrorEnabled()) {
            StringBuilder buf = new StringBuilder(String.valueOf(e.getMessage()));
            buf.append("Error Code: [").append(e.getErrorCode()).append("]; ");
            buf.append("SQL State: [").append(e.getSQLState()).append("]");
            if (sql != null) {
                buf.append("; SQL: [").append(sql).append("]");
            }
            if (params != null) {
                buf.append("; Parameters: ").append(Arrays.asList(params));
            }
            log.error(buf.toString());
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage(), e);
            }
        }
        // Thrown in every case after logging, so calling code never continues past a failed JDBC
        // call.
        throw new DataAccessException(e);
    }

    public static void debug(String sql, Object[] params) {
        if (log.isDebugEnabled()) {
            StringBuilder buf = new StringBuilder();
            if (sql != null) {
                buf.append("SQL: [").append(sql).append("]");
            }
            if (params != null) {
                buf.append("; Parameters: ").append(Arrays.asList(params));
            }
            log.debug(buf.toString());
        }
    }

    public static Connection getBoundConnection(DataSource ds) {
        Connection conn = null;
        Map<DataSource, Connection> map = resources.get();
        if (map != null) {
            conn = map.get(ds);
        }
        return conn;
    }

    public static void bindConnection(DataSource ds, Connection conn) {
        Map<DataSource, Connection> map = resources.get();
        if (map == null) {
            map = new HashMap<DataSource, Connection>();
            resources.set(map);
        }
        // Binding twice for the same data source on one thread fails, so nested
        // Transaction.execute calls on one data source cannot both bind.
        if (map.containsKey(ds)) {
            throw new IllegalStateException("Connection [" + map.get(ds) + "] for DataSource [" + ds
                    + "] already bound to thread [" + Thread.currentThread().getName() + "]");
        }
        map.put(ds, conn);
    }

    public static void unbindConnection(DataSource ds) {
        Map<DataSource, Connection> map = resources.get();
        if (map != null) {
            map.remove(ds);
            if (map.isEmpty()) {
                // Clearing the thread-local once the map is empty leaves no empty map attached to
                // the thread.
                resources.set(null);
            }
        }
    }

}
