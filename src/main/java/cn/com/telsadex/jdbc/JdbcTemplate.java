/*
 * Runs SQL through JDBC against a data source found by JNDI, and keeps entity objects in step with
 * table rows. Each family of overloads fills in defaults and calls one core method: query with a
 * row window, query with a Pager, find, queryObject, update or updateBatch. In those defaults,
 * null params bind nothing, a row limit of 0 means no limit, and a null mapper turns each row into
 * a map. Paged reads ask a Dialect, chosen lazily from the database product name, to rewrite the
 * SQL. Writes run on the connection that Transaction binds to the current thread when there is
 * one, while reads open and close their own. Entity methods take their SQL and field lists from
 * EntityParser, and every SQLException goes to JdbcUtils.processException, which logs it and
 * throws DataAccessException.
 */
package cn.com.telsadex.jdbc;

import cn.com.telsadex.jdbc.annotation.Id;
import cn.com.telsadex.jdbc.dialect.DatabaseProduct;
import cn.com.telsadex.jdbc.dialect.Dialect;
import cn.com.telsadex.jdbc.dialect.DialectResult;
import cn.com.telsadex.util.Pager;
import cn.com.telsadex.util.Utility;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

/**
 * 对JDBC操作封装，提供了运行SQL和实体维护的功能。
 */
public final class JdbcTemplate {

    /**
     * Shared instance on the default data source, fixed when this class is initialized.
     */
    public static final JdbcTemplate INSTANCE = new JdbcTemplate();

    private DataSource ds;

    /**
     * Filled on the first call of getDatabaseProduct and reused after that; stays null while the
     * lookup keeps failing.
     */
    private DatabaseProduct databaseProduct;

    /**
     * Built from the database product on the first call of getDialect, which is the first query
     * with a row window.
     */
    private Dialect dialect;

    public JdbcTemplate() {
        this.ds = JdbcUtils.getDataSource();
    }

    /**
     * JdbcUtils looks the name up under java:comp/env/ first, then as given.
     */
    public JdbcTemplate(String name) {
        this.ds = JdbcUtils.getDataSource(name);
    }

    /** ============================ query ============================= */
    public List<Object> query(String sql) {
        // With firstRow and maxRows both 0 the SQL runs unchanged, and a null mapper means each
        // row comes back as a map.
        return query(sql, (Object[]) null, 0, 0, null);
    }

    public List<Object> query(String sql, RowMapper rowMapper) {
        return query(sql, (Object[]) null, 0, 0, rowMapper);
    }

    public List<Object> query(String sql, int firstRow) {
        return query(sql, (Object[]) null, firstRow, 0, null);
    }

    public List<Object> query(String sql, int firstRow, int maxRows) {
        return query(sql, (Object[]) null, firstRow, maxRows, null);
    }

    public List<Object> query(String sql, int firstRow, RowMapper rowMapper) {
        return query(sql, (Object[]) null, firstRow, 0, rowMapper);
    }

    public List<Object> query(String sql, int firstRow, int maxRows, RowMapper rowMapper) {
        return query(sql, (Object[]) null, firstRow, maxRows, rowMapper);
    }

    public List<Object> query(String sql, Object[] params) {
        return query(sql, params, 0, 0, null);
    }

    public List<Object> query(String sql, Object param) {
        // The single value is wrapped in an array, so passing null still binds one SQL NULL to the
        // first placeholder rather than binding nothing.
        return query(sql, new Object[] { param }, 0, 0, null);
    }

    public List<Object> query(String sql, Object[] params, RowMapper rowMapper) {
        return query(sql, params, 0, 0, rowMapper);
    }

    public List<Object> query(String sql, Object param, RowMapper rowMapper) {
        return query(sql, new Object[] { param }, 0, 0, rowMapper);
    }

    public List<Object> query(String sql, Object[] params, int firstRow) {
        return query(sql, params, firstRow, 0, null);
    }

    public List<Object> query(String sql, Object param, int firstRow) {
        return query(sql, new Object[] { param }, firstRow, 0, null);
    }

    public List<Object> query(String sql, Object[] params, int firstRow, int maxRows) {
        return query(sql, params, firstRow, maxRows, null);
    }

    public List<Object> query(String sql, Object param, int firstRow, int maxRows) {
        return query(sql, new Object[] { param }, firstRow, maxRows, null);
    }

    public List<Object> query(String sql, Object[] params, int firstRow, RowMapper rowMapper) {
        return query(sql, params, firstRow, 0, rowMapper);
    }

    public List<Object> query(String sql, Object param, int firstRow, RowMapper rowMapper) {
        return query(sql, new Object[] { param }, firstRow, 0, rowMapper);
    }

    public List<Object> query(String sql, Object[] params, int firstRow, int maxRows, RowMapper rowMapper) {

        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<Object> list = null;

        // Negative bounds are treated as 0, so they also mean no offset and no limit.
        if (firstRow < 0)
            firstRow = 0;
        if (maxRows < 0)
            maxRows = 0;
        // firstRow is the number of rows to skip, as the Pager path passes (page - 1) * pageSize;
        // page 3 at 10 rows per page gives firstRow 20 and maxRows 10. The dialect returns new SQL
        // and new params, and both replace the originals.
        if (firstRow > 0 || maxRows > 0) {
            // On its first call getDialect may open a connection to read the database product
            // name.
            DialectResult result = getDialect().doPager(sql, params, firstRow, maxRows);
            sql = result.getSql();
            params = result.getParams();
        }

        JdbcUtils.debug(sql, params);
        try {
            // A fresh connection from the data source, not the one bound to the thread; the
            // finally block closes it.
            con = ds.getConnection();
            ps = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            setupSQLParameters(ps, params);
            rs = ps.executeQuery();
            // This first next() both tests for rows and puts the cursor on row one, which is why
            // the loop below is a do-while.
            if (rs.next()) {
                // Sized for the full page when a limit is known.
                list = maxRows > 0 ? new ArrayList<Object>(maxRows) : new ArrayList<Object>();
                if (rowMapper == null)
                    rowMapper = new MapRowMapper();
                do {
                    list.add(rowMapper.mapRow(rs));
                } while (rs.next());
            } else {
                // Collections.emptyList() is immutable, so callers must not add to the result of a
                // query that found nothing.
                list = Collections.emptyList();
            }
        } catch (SQLException e) {
            // processException always throws, so an error never leads to returning a null list.
            JdbcUtils.processException(e, sql, params);
        } finally {
            JdbcUtils.closeAll(con, ps, rs);
        }
        return list;
    }

    public List<Object> query(String sql, Object param, int firstRow, int maxRows, RowMapper rowMapper) {
        return query(sql, new Object[] { param }, firstRow, maxRows, rowMapper);
    }

    public List<Object> query(String sql, Pager pager) {
        return query(sql, (Object[]) null, pager, null);
    }

    public List<Object> query(String sql, Pager pager, RowMapper rowMapper) {
        return query(sql, (Object[]) null, pager, rowMapper);
    }

    public List<Object> query(String sql, Object[] params, Pager pager) {
        return query(sql, params, pager, null);
    }

    public List<Object> query(String sql, Object param, Pager pager) {
        return query(sql, new Object[] { param }, pager, null);
    }

    public List<Object> query(String sql, Object[] params, Pager pager, RowMapper rowMapper) {
        // Without a Pager the query runs unpaged.
        if (pager == null)
            return query(sql, params, rowMapper);

        // The count runs only while the Pager has none, so reusing one Pager across pages of the
        // same query skips the count.
        if (!pager.isRowCountSeted()) {
            // A count SQL set on the Pager takes priority over the derived one and is bound with
            // the same params.
            String rowCountSql = pager.getRowCountSql();
            if (rowCountSql == null) {
                // Cuts the SQL just before the last "order by", in any case, so the count skips
                // sorting. For example "select * from t order by id" counts "select * from t", and
                // an "order by" in a window function before it stays. The parameters are reused
                // unchanged.
                String lowerCaseSql = sql.toLowerCase();
                int index = lowerCaseSql.lastIndexOf("order by");
                if (index != -1) {
                    // The derived table gets the alias result, since databases such as MySQL
                    // reject an unnamed subquery in FROM.
                    rowCountSql = "select count(*) from (" + sql.substring(0, index - 1) + ") result";
                } else {
                    rowCountSql = "select count(*) from (" + sql + ") result";
                }
            }
            // queryInt yields 0 when the count returns no row or NULL, and a count of 0 leads to
            // the empty branch below.
            pager.setRowCount(queryInt(rowCountSql, params));
        }

        List<Object> list;
        if (pager.getRowCount() > 0) {
            int currentPage = pager.getCurrentPage();
            int pageSize = pager.getPageSize();
            // Ceiling division: 45 rows at 10 per page give (45 + 9) / 10 = 5 pages.
            int pageCount = (pager.getRowCount() + pageSize - 1) / pageSize;
            // A page past the end is pulled back to the last one; asking for page 7 of 5 reads
            // page 5, starting at offset 40, and gets 5 rows.
            if (currentPage > pageCount)
                currentPage = pageCount;
            // Written back so the caller sees the page actually returned and the page count.
            pager.setCurrentPage(currentPage);
            pager.setPageCount(pageCount);
            list = query(sql, params, (currentPage - 1) * pageSize, pageSize, rowMapper);
            // Rows on this page, fewer than pageSize on a short last page.
            pager.setCurrentRowCount(list.size());
        } else {
            // Page 0 marks that there is no data.
            pager.setCurrentPage(0);
            list = Collections.emptyList();
        }
        return list;
    }

    public List<Object> query(String sql, Object param, Pager pager, RowMapper rowMapper) {
        return query(sql, new Object[] { param }, pager, rowMapper);
    }

    public Object find(String sql) {
        return find(sql, (Object[]) null, null);
    }

    public Object find(String sql, Object[] params) {
        return find(sql, params, null);
    }

    public Object find(String sql, Object param) {
        return find(sql, new Object[] { param }, null);
    }

    public Object find(String sql, RowMapper rowMapper) {
        return find(sql, (Object[]) null, rowMapper);
    }

    /**
     * Maps only the first row and returns null when there is none; any further rows are left
     * unread.
     */
    public Object find(String sql, Object[] params, RowMapper rowMapper) {

        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        Object result = null;

        JdbcUtils.debug(sql, params);
        try {
            con = ds.getConnection();
            ps = con.prepareStatement(sql);
            setupSQLParameters(ps, params);
            rs = ps.executeQuery();
            if (rs.next()) {
                if (rowMapper == null)
                    rowMapper = new MapRowMapper();
                result = rowMapper.mapRow(rs);
            }
        } catch (SQLException e) {
            JdbcUtils.processException(e, sql, params);
        } finally {
            JdbcUtils.closeAll(con, ps, rs);
        }
        return result;
    }

    public Object find(String sql, Object param, RowMapper rowMapper) {
        return find(sql, new Object[] { param }, rowMapper);
    }

    /** =============== help methods ======================= */
    public long queryLong(String sql) {
        return queryLong(sql, (Object[]) null);
    }

    /**
     * Casting to Number accepts whichever numeric class the driver returns, such as Long or
     * BigDecimal. No row and SQL NULL both give 0, and a non-numeric column throws
     * ClassCastException.
     */
    public long queryLong(String sql, Object[] params) {
        Number n = (Number) queryObject(sql, params);
        return n != null ? n.longValue() : 0;
    }

    public long queryLong(String sql, Object param) {
        return queryLong(sql, new Object[] { param });
    }

    public int queryInt(String sql) {
        return queryInt(sql, (Object[]) null);
    }

    public int queryInt(String sql, Object[] params) {
        Number n = (Number) queryObject(sql, params);
        // intValue narrows the value, so a count of 4294967301 would come back as 5.
        return n != null ? n.intValue() : 0;
    }

    public int queryInt(String sql, Object param) {
        return queryInt(sql, new Object[] { param });
    }

    public String queryString(String sql) {
        return queryString(sql, (Object[]) null);
    }

    public String queryString(String sql, Object[] params) {
        Object obj = queryObject(sql, params);
        // Any column type is turned into text with toString; no row and SQL NULL both give null.
        return obj != null ? obj.toString() : null;
    }

    public String queryString(String sql, Object param) {
        return queryString(sql, new Object[] { param });
    }

    public Object queryObject(String sql) {
        return queryObject(sql, (Object[]) null);
    }

    /**
     * Returns column 1 of the first row; no row and a NULL value both give null, and the caller
     * cannot tell them apart.
     */
    public Object queryObject(String sql, Object[] params) {

        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        Object result = null;

        JdbcUtils.debug(sql, params);
        try {
            con = ds.getConnection();
            ps = con.prepareStatement(sql);
            setupSQLParameters(ps, params);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getObject(1);
            }
        } catch (SQLException e) {
            JdbcUtils.processException(e, sql, params);
        } finally {
            JdbcUtils.closeAll(con, ps, rs);
        }
        return result;
    }

    public Object queryObject(String sql, Object param) {
        return queryObject(sql, new Object[] { param });
    }

    /** ============================ update ============================= */
    public int update(String sql) {
        return update(sql, (Object[]) null, (KeyHolder) null);
    }

    public int update(String sql, Object[] params) {
        return update(sql, params, (KeyHolder) null);
    }

    public int update(String sql, Object param) {
        return update(sql, new Object[] { param }, (KeyHolder) null);
    }

    public int update(String sql, Object[] params, KeyHolder holder) {

        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        int result = 0;

        JdbcUtils.debug(sql, params);
        try {
            // Inside Transaction.execute this is the thread's bound connection, so the write joins
            // that transaction.
            con = JdbcUtils.getConnection(ds);
            if (holder == null) {
                ps = con.prepareStatement(sql);
                setupSQLParameters(ps, params);
                result = ps.executeUpdate();
            } else {
                // Generated keys are requested only when a holder is given, and only the first
                // column of the first key row is kept; with no key row the holder is not touched.
                ps = con.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
                setupSQLParameters(ps, params);
                result = ps.executeUpdate();
                rs = ps.getGeneratedKeys();
                if (rs.next()) {
                    holder.setKey((Number) rs.getObject(1));
                }
            }
        } catch (SQLException e) {
            JdbcUtils.processException(e, sql, params);
        } finally {
            // The connection is released through closeConnection, which leaves a bound connection
            // open for Transaction.execute to commit and close.
            JdbcUtils.closeAll(null, ps, rs);
            JdbcUtils.closeConnection(ds, con);
        }
        return result;
    }

    public int update(String sql, Object param, KeyHolder holder) {
        return update(sql, new Object[] { param }, holder);
    }

    public int[] updateBatch(String sql, List<Object[]> paramsList) {
        // Null or empty input returns an empty array without touching the database.
        if (paramsList == null || paramsList.size() == 0)
            return new int[0];

        Connection con = null;
        PreparedStatement ps = null;
        int[] result = null;
        Object[] params = null;

        try {
            con = JdbcUtils.getConnection(ds);
            // One statement is reused: each entry rebinds its parameters and is queued, then
            // executeBatch sends them all and returns one count per entry, in list order.
            ps = con.prepareStatement(sql);

            for (int i = 0, n = paramsList.size(); i < n; i++) {
                params = paramsList.get(i);
                JdbcUtils.debug(sql, params);
                setupSQLParameters(ps, params);
                ps.addBatch();
            }
            result = ps.executeBatch();
        } catch (SQLException e) {
            // No params are passed here, so an error log shows the SQL but not the failing entry.
            JdbcUtils.processException(e, sql, null);
        } finally {
            JdbcUtils.closeAll(null, ps, null);
            JdbcUtils.closeConnection(ds, con);
        }
        return result;
    }

    /**
     * Binds params[i] to placeholder i + 1, since JDBC counts from 1; a null array binds nothing.
     */
    private void setupSQLParameters(PreparedStatement ps, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0, n = params.length; i < n; i++) {
                if (params[i] != null) {
                    ps.setObject(i + 1, params[i]);
                } else {
                    // setNull needs a SQL type, and VARCHAR is used for every null whatever the
                    // column's type.
                    ps.setNull(i + 1, Types.VARCHAR);
                }
            }
        }
    }

    public DatabaseProduct getDatabaseProduct() {
        // The name is matched by substring, tested in the order MySQL, Oracle, SQL Server;
        // anything else is Unknown.
        if (databaseProduct == null) {
            Connection con = null;
            try {
                con = ds.getConnection();
                DatabaseMetaData meta = con.getMetaData();
                String product = meta.getDatabaseProductName();
                if (product.indexOf("MySQL") != -1) {
                    databaseProduct = DatabaseProduct.MySQL;
                } else if (product.indexOf("Oracle") != -1) {
                    databaseProduct = DatabaseProduct.Oracle;
                } else if (product.indexOf("SQL Server") != -1) {
                    databaseProduct = DatabaseProduct.SQLServer;
                } else {
                    databaseProduct = DatabaseProduct.Unknown;
                }
            } catch (SQLException e) {
                // processException throws, so the field stays null and the next call tries again.
                JdbcUtils.processException(e, null, null);
            } finally {
                JdbcUtils.closeAll(con, null, null);
            }
        }
        return databaseProduct;
    }

    public Dialect getDialect() {
        if (dialect == null) {
            dialect = Dialect.getDialect(getDatabaseProduct());
        }
        return dialect;
    }

    /**
     * 保存实体对象到数据库表中
     *
     * @param entity 实体对象
     */
    public void saveEntity(Object entity) {
        EntityParser parser = EntityParser.getInstance(entity.getClass());
        Id.Type idType = parser.getIdType();
        // AUTO becomes SEQUENCE on Oracle and IDENTITY on every other product.
        if (idType == Id.Type.AUTO) {
            if (getDatabaseProduct() == DatabaseProduct.Oracle) {
                idType = Id.Type.SEQUENCE;
            } else {
                idType = Id.Type.IDENTITY;
            }
        }

        List<String> fieldNames = null;
        String sql = null;
        switch (idType) {
            case IDENTITY: {
                // The id column is left out of the insert so the database fills it in; it is read
                // back below.
                sql = parser.getInsertSqlNoId();
                fieldNames = parser.getInsertFieldNamesNoId();
                break;
            }
            case UUID: {
                sql = parser.getInsertSql();
                fieldNames = parser.getInsertFieldNames();
                // The id must be set before the params loop below, which reads field values from
                // the entity; if it were set later, the insert would bind the old id.
                EntityParser.setProperty(entity, parser.getIdName(), Utility.uuid());
                break;
            }
            case ASSIGNED: {
                sql = parser.getInsertSql();
                fieldNames = parser.getInsertFieldNames();
                break;
            }
            case SEQUENCE: {
                sql = parser.getInsertSql();
                fieldNames = parser.getInsertFieldNames();
                String idSequence = parser.getIdSequence();
                // Without a named sequence, table orders uses seq_orders, giving select
                // seq_orders.nextval from dual.
                if (Utility.empty(idSequence))
                    idSequence = "seq_" + parser.getTableName();
                String querySequenceSql = "select " + idSequence + ".nextval from dual";
                // The sequence value is fetched on its own connection, before the insert runs.
                EntityParser.setProperty(entity, parser.getIdName(), queryObject(querySequenceSql));
                break;
            }
            default: // do nothing
        }

        // Values are bound by position in the parser's field-name order, so that list must line up
        // with the placeholders of the SQL taken from the same parser.
        List<Object> params = new ArrayList<Object>(fieldNames.size());
        for (String fieldName : fieldNames)
            params.add(EntityParser.getProperty(entity, fieldName));

        if (idType == Id.Type.IDENTITY) {
            KeyHolder holder = new KeyHolder();
            // The holder collects the generated key, which is then written into the entity's id
            // property.
            update(sql, params.toArray(), holder);
            EntityParser.setProperty(entity, parser.getIdName(), holder.getKey());
        } else {
            update(sql, params.toArray());
        }
    }

    /**
     * 修改数据库表中对应的实体记录
     *
     * @param entity 实体对象
     */
    public void updateEntity(Object entity) {
        EntityParser parser = EntityParser.getInstance(entity.getClass());
        String sql = parser.getUpdateSql();
        List<String> fieldNames = parser.getUpdateFieldNames();

        List<Object> params = new ArrayList<Object>(fieldNames.size());
        for (String fieldName : fieldNames)
            params.add(EntityParser.getProperty(entity, fieldName));

        // The row count is dropped, so an entity with no matching row is neither changed nor
        // reported.
        update(sql, params.toArray());
    }

    /**
     * 删除实体记录
     *
     * @param entity 实体对象
     */
    public void deleteEntity(Object entity) {
        EntityParser parser = EntityParser.getInstance(entity.getClass());
        // The id is read from the entity's id property and bound as the single parameter of the
        // delete SQL.
        update(parser.getDeleteSql(), EntityParser.getProperty(entity, parser.getIdName()));
    }

    /**
     * 删除实体记录
     *
     * @param clazz 实体类型
     * @param id    实体对应的id值
     */
    public void deleteEntity(Class clazz, Object id) {
        EntityParser parser = EntityParser.getInstance(clazz);
        update(parser.getDeleteSql(), id);
    }

    /**
     * 根据实体id，查询实体记录
     *
     * @param clazz 实体类型
     * @param id    实体对应的id值
     * @return 实体对象
     */
    public Object loadEntity(Class clazz, Object id) {
        EntityParser parser = EntityParser.getInstance(clazz);
        // ObjectRowMapper builds the object from the row; the result is null when no row has that
        // id.
        return find(parser.getSelectSql(), id, new ObjectRowMapper(clazz));
    }

    /**
     * 持久实体对象是否已经存在于数据库表中
     *
     * @param entity 实体对象
     * @return true:存在，false:不存在
     */
    public boolean containsEntity(Object entity) {
        EntityParser parser = EntityParser.getInstance(entity.getClass());
        // True when the first column of the contains SQL is above 0; no row counts as 0.
        return queryInt(parser.getContainsSql(), EntityParser.getProperty(entity, parser.getIdName())) > 0;
    }

    /**
     * 根据id值，判断实体是否在表中存在记录
     *
     * @param clazz 实体类型
     * @param id    实体对应的id值
     * @return true:存在，false:不存在
     */
    public boolean containsEntity(Class clazz, Object id) {
        EntityParser parser = EntityParser.getInstance(clazz);
        return queryInt(parser.getContainsSql(), id) > 0;
    }

}
