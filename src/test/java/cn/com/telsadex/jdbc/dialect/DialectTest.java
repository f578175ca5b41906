/*
 * Each test gets a dialect from Dialect.getDialect, runs doPager with an offset and a page size,
 * and compares the rewritten SQL and the parameter array. That array holds the caller's parameters
 * followed by the first and last row numbers.
 */
package cn.com.telsadex.jdbc.dialect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * No Oracle or SQL Server can be had here, so their dialects are checked on the SQL they write.
 */
public class DialectTest {

    @Test
    public void oracleWrapsTheQueryInRowNumber() {
        Dialect dialect = Dialect.getDialect(DatabaseProduct.Oracle);
        assertTrue(dialect instanceof OracleDialect);
        // Offset 20 and size 10 give rows 21 to 30. The trailing ORDER BY moves into row_number()
        // over, and text outside keywords, such as 'Ab', keeps its case.
        DialectResult result = dialect.doPager("SELECT id, name FROM t WHERE a = ? AND b = 'Ab' ORDER BY name", new Object[] { "x" }, 20, 10);
        assertEquals("select * from (SELECT id, name, row_number() over (ORDER BY name) row_number"
                + " FROM t WHERE a = ? AND b = 'Ab') result where row_number between ? and ?", result.getSql());
        assertArrayEquals(new Object[] { "x", 21, 30 }, result.getParams());
        // With no ORDER BY it falls back to order by id; offset 0 starts at row 1, and size 0
        // means no upper bound, Integer.MAX_VALUE.
        result = dialect.doPager("select * from t", null, 0, 0);
        assertEquals("select * from (select *, row_number() over (order by id) row_number from t) result"
                + " where row_number between ? and ?", result.getSql());
        assertArrayEquals(new Object[] { 1, Integer.MAX_VALUE }, result.getParams());
        // fromdate contains from and an earlier over (order by x) exists, yet only the outer FROM
        // and the final ORDER BY are rewritten.
        result = dialect.doPager("select fromdate, rank() over (order by x) r from t order by fromdate", null, 0, 0);
        assertEquals("select * from (select fromdate, rank() over (order by x) r, row_number() over (order by fromdate)"
                + " row_number from t) result where row_number between ? and ?", result.getSql());
    }

    @Test
    public void sqlServerWritesAsBeforeTheAliases() {
        Dialect dialect = Dialect.getDialect(DatabaseProduct.SQLServer);
        assertTrue(dialect instanceof SQLServerDialect);
        // Offset 0 and size 5 give rows 1 to 5, and both the row_number alias and the wrapped
        // result get as.
        DialectResult result = dialect.doPager("select id from t where name = 'Ab' order by id desc", null, 0, 5);
        assertEquals("select * from (select id, row_number() over (order by id desc) as row_number from t where name = 'Ab')"
                + " as result where row_number between ? and ?", result.getSql());
        assertArrayEquals(new Object[] { 1, 5 }, result.getParams());
        // The caller's 3 stays first, followed by rows 11 to Integer.MAX_VALUE for offset 10 and
        // size 0.
        result = dialect.doPager("select id from t where a = ?", new Object[] { 3 }, 10, 0);
        assertEquals("select * from (select id, row_number() over (order by id) as row_number from t where a = ?)"
                + " as result where row_number between ? and ?", result.getSql());
        assertArrayEquals(new Object[] { 3, 11, Integer.MAX_VALUE }, result.getParams());
    }
}
