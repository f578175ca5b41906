/*
 * Pages a query for SQL Server by wrapping it in a subquery that numbers rows with row_number()
 * and keeps the requested range. The select list is the text before the first whole-word from. The
 * window ordering reuses the last order by clause, or id when there is none. The from part follows
 * the row number column.
 */
package cn.com.telsadex.jdbc.dialect;

import java.util.regex.Matcher;

/**
 * SQL builder for SQL Server database.
 */
public class SQLServerDialect extends Dialect {

	@Override
	public DialectResult doPager(String sql, Object[] parameters, int offset, int limit) {
		// Same rewrite as OracleDialect. A lower-cased copy lets the keyword searches match any case.
		String lowerSql = sql.toLowerCase();
		StringBuffer resultSql = new StringBuffer();
		Matcher from = FROM.matcher(lowerSql);
		int idxFrom = from.find() ? from.start() : -1;
		int idxOrder = lowerSql.lastIndexOf("order by");
		// substring(0, idxFrom-1) drops the character before from; with no from at all idxFrom is
		// -1 and substring throws.
		resultSql.append("select * from (").append(sql.substring(0, idxFrom-1)).append(", row_number() over (");
		if (idxOrder != -1) {
			resultSql.append(sql.substring(idxOrder, sql.length()));
		} else {
			resultSql.append("order by id");
		}
		resultSql.append(") as row_number ");
		if (idxOrder != -1) {
			resultSql.append(sql.substring(idxFrom, idxOrder-1));
		} else {
			resultSql.append(sql.substring(idxFrom, sql.length()));
		}
		resultSql.append(") as result where row_number between ? and ?");
		Object[] destParams;
		if (parameters != null && parameters.length > 0) {
			destParams = new Object[parameters.length + 2];
			System.arraycopy(parameters, 0, destParams, 0, parameters.length);
			// Row numbers start at 1, so offset 20, limit 10 binds between 21 and 30.
			destParams[destParams.length-2] = offset + 1;
			destParams[destParams.length-1] = limit > 0 ? (offset + limit) : Integer.MAX_VALUE;
		} else {
			destParams = new Object[]{offset + 1, (limit > 0 ? (offset + limit) : Integer.MAX_VALUE)};
		}
		return new DialectResult(resultSql.toString(), destParams);
	}

}
