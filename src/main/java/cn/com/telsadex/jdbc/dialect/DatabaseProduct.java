package cn.com.telsadex.jdbc.dialect;

/**
 * Constant names are joined with "Dialect" to find the dialect class by name, so they must match
 * the class names.
 */
public enum DatabaseProduct {
	
	/**
	 * MySQL.
	 */
	MySQL,
	
	/**
	 * Oracle.
	 */
	Oracle,
	
	/**
	 * Microsoft SQL Server.
	 */
	SQLServer,
	
	/**
	 * Unknown database.
	 */
	Unknown
}
