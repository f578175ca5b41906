package cn.com.telsadex.jdbc.dialect;

import java.util.regex.Pattern;

/**
 * Generate SQL for different database dialects.
 */
public abstract class Dialect {
	
	/**
	 * The "from" keyword as a whole word, so a column such as "fromdate" is not taken for it.
	 */
	static final Pattern FROM = Pattern.compile("\\bfrom\\b");
	
	/**
	 * Get dialect instance for the given database product.
	 * @param databaseProduct
	 * @return
	 */
	public static Dialect getDialect(DatabaseProduct databaseProduct) {
		try {
			// The class name is built from the enum constant, e.g. MySQL gives
			// cn.com.telsadex.jdbc.dialect.MySQLDialect. Renaming either side breaks the lookup.
			Class<?> clazz = Class.forName(Dialect.class.getPackage().getName()
					+ "." + databaseProduct.name() + "Dialect");
			return (Dialect) clazz.newInstance(); 
		} catch (Exception e) {
			// Any lookup or instantiation failure is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Generate SQL for data pagination from source SQL string, the parameters, offset and limit.
	 * @param sql
	 * @param parameters
	 * @param offset
	 * @param limit
	 * @return
	 */
	public abstract DialectResult doPager(String sql, Object[] parameters, int offset, int limit);
}
