/*
 * Lets JDBC failures travel unchecked, and callers reach the original SQLException through
 * getCause.
 */
package cn.com.telsadex.jdbc;

import java.sql.SQLException;

/**
 * Unchecked wrapper that JdbcUtils.processException throws for every SQLException, kept as the
 * cause.
 */
public class DataAccessException extends RuntimeException {

    private static final long serialVersionUID = 3914627451808305623L;

    public DataAccessException(SQLException cause) {
        super(cause);
    }

}
