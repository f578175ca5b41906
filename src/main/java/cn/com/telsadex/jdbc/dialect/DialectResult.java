/*
 * Holds the rewritten SQL together with its parameters, set once in the constructor and exposed by
 * getters only.
 */
package cn.com.telsadex.jdbc.dialect;

/**
 * The paging SQL and parameters that a Dialect hands back to JdbcTemplate.
 */
public class DialectResult {
	
	private String sql;
	
	/**
	 * The caller's parameters followed by the two row bounds, e.g. {"x", 21, 30}.
	 */
	private Object[] params;
	
	public DialectResult(String sql, Object[] params) {
		this.sql = sql;
		this.params = params;
	}

	public String getSql() {
		return sql;
	}

	public Object[] getParams() {
		return params;
	}

}
