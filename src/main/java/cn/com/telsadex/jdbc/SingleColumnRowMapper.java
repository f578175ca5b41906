/*
 * Returns one column's value from each row.
 */
package cn.com.telsadex.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 单个列的RowMapper实现。
 */
public class SingleColumnRowMapper implements RowMapper {

    /**
     * 1-based JDBC column index; column 1 unless the constructor sets another.
     */
    private int index = 1;

    public SingleColumnRowMapper() {
    }

    public SingleColumnRowMapper(int index) {
        this.index = index;
    }

    @Override
    public Object mapRow(ResultSet rs) throws SQLException {
        return rs.getObject(index);
    }

}
