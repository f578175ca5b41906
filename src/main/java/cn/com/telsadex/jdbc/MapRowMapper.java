/*
 * Turns the current row into a map keyed by column label, so an alias in the SELECT becomes the
 * key. The map is sized to the column count, and a repeated label keeps the last column's value.
 */
package cn.com.telsadex.jdbc;

import cn.com.telsadex.util.CaseInsensitiveHashMap;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

/**
 * 把记录行映射为map对象
 */
public class MapRowMapper implements RowMapper {

    @Override
    public Object mapRow(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int columnCount = meta.getColumnCount();
        Map<String, Object> map = new CaseInsensitiveHashMap(columnCount, 1.0F);
        for (int i = 1; i <= columnCount; i++) {
            String name = meta.getColumnLabel(i);
            Object obj = rs.getObject(i);
            map.put(name, obj);
        }
        return map;
    }

}
