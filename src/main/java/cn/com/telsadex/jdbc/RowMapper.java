/*
 * Converts the row the cursor is on into one object.
 */
package cn.com.telsadex.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface RowMapper {

    /**
     * Must not move the cursor; query advances it after each call.
     */
    Object mapRow(ResultSet rs) throws SQLException;

}
