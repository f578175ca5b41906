package cn.com.telsadex.jdbc.dialect;

import java.util.regex.Matcher;

/**
 * SQL builder for Oracle database.
 */
public class OracleDialect extends Dialect {

	@Override
	public DialectResult doPager(String sql, Object[] parameters, int offset, int limit) {
		// A lower-cased copy lets the "from" and "order by" searches match any keyword case; the
		// SQL itself keeps its case. "from" is searched as a whole word and "order by" as the last.
		String lowerSql = sql.toLowerCase();
		StringBuffer resultSql = new StringBuffer();
		Matcher from = FROM.matcher(lowerSql);
		int idxFrom = from.find() ? from.start() : -1;
		int idxOrder = lowerSql.lastIndexOf("order by");
		// Wraps the query so row_number() can be filtered. The select list ends one character
		// before the first "from".
		resultSql.append("select * from (").append(sql.substring(0, idxFrom-1)).append(", row_number() over (");
		if (idxOrder != -1) {
			resultSql.append(sql.substring(idxOrder, sql.length()));
		} else {
			resultSql.append("order by id");
		}
		resultSql.append(") row_number ");
		if (idxOrder != -1) {
			// The order by clause moves into over(), so the inner query keeps only the from part.
			resultSql.append(sql.substring(idxFrom, idxOrder-1));
		} else {
			resultSql.append(sql.substring(idxFrom, sql.length()));
		}
		resultSql.append(") result where row_number between ? and ?");
		Object[] destParams;
		if (parameters != null && parameters.length > 0) {
			destParams = new Object[parameters.length + 2];
			System.arraycopy(parameters, 0, destParams, 0, parameters.length);
			// row_number starts at 1, so offset 20 and limit 10 bind 21 and 30, both inclusive. A
			// limit of zero or less binds Integer.MAX_VALUE.
			destParams[destParams.length-2] = offset + 1;
			destParams[destParams.length-1] = limit > 0 ? (offset + limit) : Integer.MAX_VALUE;
		} else {
			destParams = new Object[]{offset + 1, (limit > 0 ? (offset + limit) : Integer.MAX_VALUE)};
		}
		return new DialectResult(resultSql.toString(), destParams);
	}

}
