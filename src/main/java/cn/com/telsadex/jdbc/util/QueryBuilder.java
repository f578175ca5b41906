/*
 * Builds a parameterized SQL query by appending and-joined predicates to a base statement and
 * collecting their bind values in matching order. Each addParam call writes its placeholder into
 * the buffer and its value into params at once, so the order of calls fixes both. Group by and
 * order by names are held apart and added only by buildQueryString. A value that Utility.empty
 * reports as empty drops its whole predicate, so optional filters can be passed without checks.
 */
package cn.com.telsadex.jdbc.util;

import cn.com.telsadex.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QueryBuilder {

	private StringBuffer sql;
	
	private List<Object> params = new ArrayList<Object>();
	/**
	 * Field for sort.
	 */
	private List<String> orderNames = new ArrayList<String>();
	/**
	 * Ascending or descending.
	 */
	private List<OrderBy> orderBys = new ArrayList<OrderBy>();
	
	private List<String> groupBys = new ArrayList<String>();
	
	public QueryBuilder(String sql) {
		this(sql, false);
	}
	
	public QueryBuilder(String sql, boolean omitWhere) {
		this.sql = new StringBuffer(sql);
		if (!omitWhere) {
			// The always-true where lets every later predicate begin with and; with omitWhere true
			// the given SQL must already hold a where for the appended predicates to be valid.
			this.sql.append(" where 1 = 1");
		}
	}
	 
	public QueryBuilder addParam(String name, Condition cond, Object param) {
		switch (cond) {
		case EQUAL:
			compare(name, "=", param);
			break;
		case GREATER:
			compare(name, ">", param);
			break;
		case LESS:
			compare(name, "<", param);
			break;
		case GREATER_OR_EQUAL:
			compare(name, ">=", param);
			break;
		case LESS_OR_EQUAL:
			compare(name, "<=", param);
			break;
		case NOT_EQUAL:
			compare(name, "<>", param);
			break;
		case LIKE:
			like(name, "like", param);
			break;
		case NOT_LIKE:
			like(name, "not like", param);
			break;
		case IS_NULL:
			sql.append(" and ").append(name).append(" is null");
			break;
		case IS_NOT_NULL:
			sql.append(" and ").append(name).append(" is not null");
			break;
		// IN, NOT_IN and BETWEEN land here and add nothing; they need the array overload.
		default:
			break;
		}
		return this;
	}
	
	public QueryBuilder addParam(String name, Condition cond, Object[] params) {
		switch (cond) {
		case IN:
			in(name, "in", params);
			break;
		case NOT_IN:
			in(name, "not in", params);
			break;
		case BETWEEN:
			between(name, params);
			break;
		default:
			break;
		}
		return this;
	}
	
	public QueryBuilder addGroupBy(String name) {
		this.groupBys.add(name);
		return this;
	}
	
	public QueryBuilder addOrderBy(String name, OrderBy order) {
		this.orderNames.add(name);
		this.orderBys.add(order);
		return this;
	}
	
	/**
	 * Works on a copy of the buffer, so it can be called repeatedly without writing group by or
	 * order by into sql itself.
	 */
	public String buildQueryString() {
		StringBuilder sb = new StringBuilder(this.sql);
		int cnt = groupBys.size();
		for (int i = 0; i < cnt; ++i) {
			sb.append(i == 0 ? " group by " : ", ")
				.append(groupBys.get(i));
		}
		cnt = orderNames.size();
		for (int i = 0; i < cnt; ++i) {			
			sb.append(i == 0 ? " order by " : ", ")
				.append(orderNames.get(i));
			OrderBy ord = orderBys.get(i);
			switch (ord) {
			case ASC:
				sb.append(" asc");
				break;
			case DESC:
				sb.append(" desc");
				break;
			default:
				break;
			}
		}
		return sb.toString();
	}
	
	public Object[] getParams() {
		return params.toArray();
	}

	private void compare(String name, String cond, Object param) {
		if (!Utility.empty(param)) {
			sql.append(" and ")
			.append(name)
			.append(" ")
			.append(cond)
			.append(" ?");
			params.add(param);
		}
	}
	
	private void like(String name, String cond, Object param) {
		// A lone % or %% pattern matches every row, so it is dropped like an empty value.
		if (!Utility.empty(param) && !"%%".equals(param) && !"%".equals(param)) {
			sql.append(" and ")
			.append(name)
			.append(" ")
			.append(cond)
			.append(" ?");
			params.add(param);
		}
	}
	
	private void in(String name, String cond, Object[] params) {
		if (!Utility.empty(params)) {
			this.sql.append(" and ")
				.append(name)
				.append(" ")
				.append(cond)
				.append(" (");
			int len = params.length;
			for (int i = 0; i < len; ++i) {
				// e.g. three values give in (?, ?, ?), and all three are bound in array order.
				this.sql.append(i == 0 ? "?" : ", ?");
			}
			this.sql.append(")");
			this.params.addAll(Arrays.asList(params));
		}
	}
	
	private void between(String name, Object[] params) {
		if (!Utility.empty(params)) {
			// An empty array adds nothing, but any count other than two throws.
			if (params.length != 2) {
				throw new RuntimeException("BETWEEN requires 2 parameters.");
			}
			this.sql.append(" and ")
				.append(name)
				.append(" between ? and ?");
			this.params.addAll(Arrays.asList(params));
		}
	}
	
	/**
	 * Only the five ordering comparisons are handled; others add nothing.
	 */
	public QueryBuilder addOracleDate(String name, Condition cond, Object param) {
		switch (cond) {
		case EQUAL:
			dateCompare(name, "=", param);
			break;
		case GREATER:
			dateCompare(name, ">", param);
			break;
		case LESS:
			dateCompare(name, "<", param);
			break;
		case GREATER_OR_EQUAL:
			dateCompare(name, ">=", param);
			break;
		case LESS_OR_EQUAL:
			dateCompare(name, "<=", param);
			break;
		default:
			break;
		}
		return this;
	}
	
	private void dateCompare(String name, String cond, Object param) {
		if (!Utility.empty(param)) {
			sql.append(" and ")
			.append(name)
			.append(" ")
			.append(cond)
			.append(" to_date(?, 'yyyy-mm-dd hh24:mi:ss')");
			params.add(param);
		}
	}
}
