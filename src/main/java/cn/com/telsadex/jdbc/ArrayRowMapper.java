/*
 * Copies the current row into an Object array sized to the column count, shifting JDBC's 1-based
 * column indexes to 0-based slots.
 */
package cn.com.telsadex.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 数组映射
 */
public class ArrayRowMapper implements RowMapper {

	@Override
	public Object mapRow(ResultSet rs) throws SQLException {
		int colCount = rs.getMetaData().getColumnCount();
		Object[] row = new Object[colCount];
		for( int i = 0; i < colCount; i++ ){
			row[i] = rs.getObject(i+1);
		}
		return row;
	}

}
