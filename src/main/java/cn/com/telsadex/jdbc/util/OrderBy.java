/*
 * Sort direction QueryBuilder writes after each ordering column.
 */
package cn.com.telsadex.jdbc.util;

public enum OrderBy {
	
	/**
	 * Ascending
	 */
	ASC,
	
	/**
	 * Descending
	 */
	DESC
}
