/*
 * Pages a query for MySQL by appending a limit clause and passing offset and row count as the last
 * two bind values.
 */
package cn.com.telsadex.jdbc.dialect;

/**
 * SQL builder for MySQL database.
 */
public class MySQLDialect extends Dialect {

	@Override
	public DialectResult doPager(String sql, Object[] parameters, int offset,
			int limit) {
		String resultSql = sql + " limit ?, ?";
		Object[] destParams;
		if (parameters != null && parameters.length > 0) {
			destParams = new Object[parameters.length + 2];
			System.arraycopy(parameters, 0, destParams, 0, parameters.length);
			destParams[destParams.length-2] = offset;
			// A limit of zero or less means no limit, e.g. offset 20, limit 0 binds 20 and
			// 2147483647.
			destParams[destParams.length-1] = limit > 0 ? limit : Integer.MAX_VALUE;
		} else {
			destParams = new Object[]{offset, (limit > 0 ? limit : Integer.MAX_VALUE)};
		}
		return new DialectResult(resultSql, destParams);
	}

}
