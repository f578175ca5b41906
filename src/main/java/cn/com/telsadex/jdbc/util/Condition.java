/*
 * Comparison kinds that QueryBuilder turns into SQL predicates.
 */
package cn.com.telsadex.jdbc.util;

public enum Condition {
	
	EQUAL,
	
	GREATER,
	
	LESS,
	
	GREATER_OR_EQUAL,
	
	LESS_OR_EQUAL,
	
	NOT_EQUAL,
	
	LIKE,
	
	NOT_LIKE,
	
	IS_NULL,
	
	IS_NOT_NULL,
	
	IN,
	
	NOT_IN,
	
	BETWEEN
}
