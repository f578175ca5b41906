package cn.com.telsadex.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 事务管理。使用此类管理和统一jdbc事务。
 */
public final class Transaction {

    private static final Log log = LogFactory.getLog(Transaction.class);

    private DataSource ds;

    public Transaction() {
        this.ds = JdbcUtils.getDataSource();
    }

    public Transaction(String name) {
        this.ds = JdbcUtils.getDataSource(name);
    }

    /**
     * 判断位于事务环境中的代码是否需要进行事务回滚
     * 事务回滚的条件：事务执行过程捕获了java异常，事务回滚
     *
     * @param callback 事务回调接口
     * @return 返回事务回调的返回值
     */
    public Object execute(TransactionCallback callback) {
        // Runs the callback on one connection with auto-commit off. It is bound to this thread so
        // JdbcTemplate updates on the same DataSource instance join it. Any Throwable, a failed
        // commit included, rolls back. The error is logged and not rethrown, so failure shows only
        // as a null return.
        Object ret = null;
        Connection con = null;
        try {
            con = ds.getConnection();
            con.setAutoCommit(false);
            JdbcUtils.bindConnection(ds, con);
            ret = callback.doInTransaction();
            con.commit();
        } catch (Throwable ex) {
            if (con != null) {
                try {
                    con.rollback();
                } catch (SQLException e) {
                    JdbcUtils.processException(e, null, null);
                }
            }
            log.error("Transaction rollback by Exception: " + ex.getMessage());
            if (log.isDebugEnabled()) {
                log.debug(ex.getMessage(), ex);
            }
        } finally {
            // Unbinds before closing so no later call on this thread picks up the closed
            // connection. A nested call whose bind failed leaves the outer connection bound.
            if (JdbcUtils.getBoundConnection(ds) == con)
                JdbcUtils.unbindConnection(ds);
            JdbcUtils.closeAll(con, null, null);
        }
        return ret;
    }

}
