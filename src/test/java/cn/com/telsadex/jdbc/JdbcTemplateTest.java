/*
 * Integration tests of the JDBC layer against a live MariaDB reached through the JNDI names that
 * TestContextFactory provides. createTables builds every table once and fills person with five
 * rows, a to e aged 10 to 50, which the query tests read but never change. Tests that count note
 * rows clear it first. The entity tests use the annotated nested classes at the end, each showing
 * one id strategy or column rule. The remaining tests cover paging, single-value queries, updates,
 * transactions, closing and QueryBuilder.
 */
package cn.com.telsadex.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cn.com.telsadex.jdbc.annotation.Column;
import cn.com.telsadex.jdbc.annotation.Id;
import cn.com.telsadex.jdbc.annotation.Table;
import cn.com.telsadex.jdbc.annotation.Transient;
import cn.com.telsadex.jdbc.dialect.DatabaseProduct;
import cn.com.telsadex.jdbc.util.Condition;
import cn.com.telsadex.jdbc.util.OrderBy;
import cn.com.telsadex.jdbc.util.QueryBuilder;
import cn.com.telsadex.util.Pager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JdbcTemplate, Transaction and QueryBuilder against MariaDB, reached through JNDI.
 */
public class JdbcTemplateTest {

    /**
     * The shared template; the sequence test builds its own template for the second data source.
     */
    private static final JdbcTemplate jdbc = JdbcTemplate.INSTANCE;

    @BeforeClass
    public static void createTables() {
        // Drops first so that reruns start empty; the sequence is dropped separately below.
        for (String table : new String[] { "person", "note", "member", "doc", "code", "ticket" })
            jdbc.update("drop table if exists " + table);
        jdbc.update("drop sequence if exists seq_ticket");
        jdbc.update("create table person (id int auto_increment primary key, name varchar(20), age int)");
        jdbc.update("create table note (id int auto_increment primary key, text varchar(20))");
        // score defaults to 7, which the entity test expects because Member never inserts that
        // column.
        jdbc.update("create table member (id bigint auto_increment primary key, name varchar(20),"
                + " code varchar(20), score int default 7)");
        // Sized for the 36-character UUID ids of Doc.
        jdbc.update("create table doc (id char(36) primary key, title varchar(20))");
        jdbc.update("create table code (id varchar(10) primary key, title varchar(20))");
        // No auto_increment here, so ticket ids must come from seq_ticket.
        jdbc.update("create table ticket (id bigint primary key, title varchar(20))");
        jdbc.update("create sequence seq_ticket");
        // One batch of five rows; later tests rely on these exact names and ages.
        jdbc.updateBatch("insert into person (name, age) values (?, ?)", Arrays.asList(new Object[] { "a", 10 },
                new Object[] { "b", 20 }, new Object[] { "c", 30 }, new Object[] { "d", 40 }, new Object[] { "e", 50 }));
    }

    @Test
    public void queryMapsRowsAndPagesThroughMySQLDialect() {
        // useMysqlMetadata in the test URL makes MariaDB report itself as MySQL, so the MySQL
        // dialect handles the paging.
        assertEquals(DatabaseProduct.MySQL, jdbc.getDatabaseProduct());
        // The alias Name is read back under both NAME and name, so the row map's keys ignore case.
        Map<?, ?> row = (Map<?, ?>) jdbc.query("select id, name as Name from person order by id").get(0);
        assertEquals("a", row.get("NAME"));
        assertEquals("a", row.get("name"));
        // ArrayRowMapper gives the columns in select order; index 1 is the second row, b.
        Object[] array = (Object[]) jdbc.query("select name, age from person order by id", new ArrayRowMapper()).get(1);
        assertArrayEquals(new Object[] { "b", 20 }, array);
        // Skips 2 rows and takes 2 of a to e, which leaves c and d.
        assertEquals(Arrays.asList("c", "d"),
                jdbc.query("select name from person order by id", 2, 2, new SingleColumnRowMapper()));
        // The single int skips one row: of d (40) and e (50) only e is left.
        // SingleColumnRowMapper(2) reads the 1-based second column, age.
        assertEquals(Arrays.asList(50), jdbc.query("select name, age from person where age > ? order by id",
                new Object[] { 30 }, 1, new SingleColumnRowMapper(2)));
        // No match gives an empty list, not null.
        assertTrue(jdbc.query("select * from person where age > ?", new Object[] { 99 }).isEmpty());
    }

    @Test
    public void queryWithPagerCountsAndClampsThePage() {
        HttpServletRequest request = mock(HttpServletRequest.class);
        // Page size 2, and a requested page 9 that is far past the end.
        when(request.getParameter(Pager.PARAM_PAGE_SIZE)).thenReturn("2");
        when(request.getParameter(Pager.PARAM_PAGE)).thenReturn("9");
        Pager pager = new Pager(request);
        List<Object> page = jdbc.query("select name from person order by id", (Object[]) null, pager,
                new SingleColumnRowMapper());
        // 5 rows in pages of 2 make 3 pages; page 9 is clamped to 3, whose only row is e.
        assertEquals(Arrays.asList("e"), page);
        assertEquals(5, pager.getRowCount());
        assertEquals(3, pager.getPageCount());
        assertEquals(3, pager.getCurrentPage());
        assertEquals(1, pager.getCurrentRowCount());
        Pager window = new Pager(request);
        // Counting must cope with a window function in the select list and still find 5 rows.
        jdbc.query("select name, rank() over (order by age) r from person order by id", (Object[]) null, window);
        assertEquals(5, window.getRowCount());

        Pager empty = new Pager(request);
        assertTrue(jdbc.query("select name from person where age > ? order by id", 99, empty).isEmpty());
        // With no rows, the current page becomes 0 rather than 1.
        assertEquals(0, empty.getCurrentPage());
    }

    @Test
    public void findAndSingleValueQueries() {
        // find gives the matching row as a map, or null when no row matches.
        assertEquals(20, ((Map<?, ?>) jdbc.find("select * from person where name = ?", "b")).get("age"));
        assertNull(jdbc.find("select * from person where name = ?", "zz"));
        assertEquals(5, jdbc.queryInt("select count(*) from person"));
        // sum(age) is 150 and comes back as a long.
        assertEquals(150L, jdbc.queryLong("select sum(age) from person"));
        assertEquals("c", jdbc.queryString("select name from person where age = ?", 30));
        // With no row, the number helpers give 0, while queryString and queryObject give null.
        assertEquals(0, jdbc.queryInt("select age from person where name = ?", "zz"));
        assertEquals(0L, jdbc.queryLong("select age from person where name = ?", "zz"));
        assertNull(jdbc.queryString("select name from person where age = ?", 99));
        assertNull(jdbc.queryObject("select name from person where age = ?", 99));
    }

    @Test
    public void updateReturnsKeysBatchesAndWrapsErrors() {
        // Cleared so the counts below are exact, whatever ran before.
        jdbc.update("delete from note");
        KeyHolder holder = new KeyHolder();
        assertEquals(1, jdbc.update("insert into note (text) values (?)", "x", holder));
        assertEquals("x", jdbc.queryString("select text from note where id = ?", holder.getKey()));
        assertEquals(2, jdbc.updateBatch("insert into note (text) values (?)",
                Arrays.asList(new Object[] { "y" }, new Object[] { "z" })).length);
        // A null batch list gives an empty count array instead of failing.
        assertEquals(0, jdbc.updateBatch("insert into note (text) values (?)", null).length);
        // Wrapping null in an array binds one null parameter; it updates the three rows x, y and
        // z.
        assertEquals(3, jdbc.update("update note set text = ?", new Object[] { null }));
        assertEquals(3, jdbc.queryInt("select count(*) from note where text is null"));
        // The unknown table's SQLException comes back as a DataAccessException, with the
        // SQLException as its cause.
        DataAccessException e = assertThrows(DataAccessException.class, () -> jdbc.update("insert into nowhere values (1)"));
        assertTrue(e.getCause() instanceof SQLException);
    }

    @Test
    public void entitiesAreSavedLoadedUpdatedAndDeleted() {
        Member member = new Member();
        member.setName("ann");
        member.setCode("A1");
        // score is not insertable, so 99 is dropped and the column default 7 is stored.
        member.setScore(99);
        // note is transient, so this value is never stored.
        member.setNote("kept out");
        jdbc.saveEntity(member);
        // saveEntity writes the generated id back into the entity.
        assertNotNull(member.getId());
        Member loaded = (Member) jdbc.loadEntity(Member.class, member.getId());
        assertEquals("ann", loaded.getName());
        assertEquals("A1", loaded.getCode());
        assertEquals(Integer.valueOf(7), loaded.getScore());
        assertNull(loaded.getNote());
        loaded.setName("bob");
        loaded.setCode("B2");
        loaded.setScore(8);
        // code is not updatable, so B2 is dropped, while name and score change.
        jdbc.updateEntity(loaded);
        loaded = (Member) jdbc.loadEntity(Member.class, member.getId());
        assertEquals("bob", loaded.getName());
        assertEquals("A1", loaded.getCode());
        assertEquals(Integer.valueOf(8), loaded.getScore());
        // containsEntity takes either an entity or a class and id, and both forms are checked.
        assertTrue(jdbc.containsEntity(loaded));
        jdbc.deleteEntity(loaded);
        assertFalse(jdbc.containsEntity(Member.class, member.getId()));
        assertNull(jdbc.loadEntity(Member.class, member.getId()));

        Doc doc = new Doc();
        doc.setTitle("uuid");
        jdbc.saveEntity(doc);
        // A UUID id is made at save time, 36 characters long.
        assertEquals(36, doc.getId().length());
        assertEquals("uuid", ((Doc) jdbc.loadEntity(Doc.class, doc.getId())).getTitle());
        jdbc.deleteEntity(Doc.class, doc.getId());
        assertFalse(jdbc.containsEntity(doc));

        Code code = new Code();
        code.setId("K1");
        code.setTitle("assigned");
        // An assigned id is stored as set, and the row loads by the same value.
        jdbc.saveEntity(code);
        assertEquals("assigned", ((Code) jdbc.loadEntity(Code.class, "K1")).getTitle());
    }

    @Test
    public void sequenceIdsComeFromTheSequence() {
        // Saves go through the data source whose session runs in sql_mode ORACLE.
        JdbcTemplate oracleMode = new JdbcTemplate("jdbc/OracleModeDataSource");
        Ticket first = new Ticket();
        first.setTitle("one");
        oracleMode.saveEntity(first);
        Ticket second = new Ticket();
        oracleMode.saveEntity(second);
        // Consecutive saves draw consecutive sequence values; the second ticket has no title, so a
        // null column is saved too.
        assertEquals(first.getId() + 1, second.getId().longValue());
        // Read through the default template, since both JNDI names reach the same database.
        assertEquals("one", ((Ticket) jdbc.loadEntity(Ticket.class, first.getId())).getTitle());
    }

    @Test
    public void transactionCommitsTogetherOrRollsBack() {
        jdbc.update("delete from note");
        // Both inserts commit together, and the callback's return value comes back.
        Object result = new Transaction().execute(() -> {
            jdbc.update("insert into note (text) values (?)", "t1");
            jdbc.update("insert into note (text) values (?)", "t2");
            return "ok";
        });
        assertEquals("ok", result);
        assertEquals(2, jdbc.queryInt("select count(*) from note"));
        // The failing statement rolls back t3 as well, and execute returns null instead of
        // throwing.
        result = new Transaction().execute(() -> {
            jdbc.update("insert into note (text) values (?)", "t3");
            jdbc.update("insert into nowhere values (1)");
            return "lost";
        });
        assertNull(result);
        assertEquals(2, jdbc.queryInt("select count(*) from note"));
        // A nested call on the same data source fails alone and leaves the outer one bound.
        result = new Transaction().execute(() -> {
            jdbc.update("insert into note (text) values (?)", "t4");
            new Transaction().execute(() -> "inner");
            jdbc.update("insert into note (text) values (?)", "t5");
            jdbc.update("insert into nowhere values (1)");
            return "lost";
        });
        assertNull(result);
        // t4 and t5 are rolled back with the outer transaction, so the count stays 2.
        assertEquals(2, jdbc.queryInt("select count(*) from note"));
    }

    @Test
    public void closeAllClosesTheRestWhenOneCloseFails() throws Exception {
        ResultSet rs = mock(ResultSet.class);
        // Only the result set's close fails.
        doThrow(new SQLException("closed")).when(rs).close();
        Statement stmt = mock(Statement.class);
        Connection conn = mock(Connection.class);
        // closeAll still closes the statement and the connection, then raises DataAccessException.
        assertThrows(DataAccessException.class, () -> JdbcUtils.closeAll(conn, stmt, rs));
        verify(stmt).close();
        verify(conn).close();
    }

    @Test
    public void queryBuilderFiltersRunThroughJdbcTemplate() {
        // EQUAL with "" and LIKE with "%" leave no trace in the SQL, as the expected string shows.
        QueryBuilder builder = new QueryBuilder("select age from person")
                .addParam("name", Condition.EQUAL, "")
                .addParam("name", Condition.LIKE, "%")
                .addParam("name", Condition.IN, new Object[] { "a", "b", "c", "d" })
                .addParam("age", Condition.BETWEEN, new Object[] { 15, 45 })
                .addParam("name", Condition.NOT_EQUAL, "c")
                .addParam("age", Condition.IS_NOT_NULL, (Object) null)
                .addGroupBy("age")
                .addOrderBy("age", OrderBy.DESC);
        // where 1 = 1 lets every condition start with and. IN gets one ? per element, BETWEEN gets
        // two, and IS NOT NULL gets none.
        assertEquals("select age from person where 1 = 1 and name in (?, ?, ?, ?) and age between ? and ?"
                + " and name <> ? and age is not null group by age order by age desc", builder.buildQueryString());
        // a, b and d pass IN and <>; of those, b (20) and d (40) fall in 15 to 45, and desc puts
        // 40 first.
        assertEquals(Arrays.asList(40, 20),
                jdbc.query(builder.buildQueryString(), builder.getParams(), new SingleColumnRowMapper()));
        // BETWEEN needs two bounds, and a single one already fails in addParam.
        assertThrows(RuntimeException.class,
                () -> new QueryBuilder("select 1").addParam("age", Condition.BETWEEN, new Object[] { 1 }));
    }

    /**
     * Shows each column rule: a generated id, a column barred from update, a column barred from
     * insert, and a transient field.
     */
    @Table(name = "member")
    public static class Member {
        /**
         * An Id without a type, whose value the save test reads back filled from auto_increment.
         */
        @Id
        private Long id;
        private String name;
        @Column(updatable = false)
        private String code;
        @Column(insertable = false)
        private Integer score;
        @Transient
        private String note;

        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getCode() { return code; }
        public void setCode(String code) { this.code = code; }
        public Integer getScore() { return score; }
        public void setScore(Integer score) { this.score = score; }
        public String getNote() { return note; }
        public void setNote(String note) { this.note = note; }
    }

    @Table(name = "doc")
    public static class Doc {
        /**
         * Generated as a UUID string when the entity is saved.
         */
        @Id(type = Id.Type.UUID)
        private String id;
        private String title;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
    }

    @Table(name = "code")
    public static class Code {
        /**
         * Never generated; the caller sets it before saving.
         */
        @Id(type = Id.Type.ASSIGNED)
        private String id;
        private String title;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
    }

    @Table(name = "ticket")
    public static class Ticket {
        /**
         * Drawn from seq_ticket when saved through the Oracle-mode template.
         */
        @Id(type = Id.Type.SEQUENCE)
        private Long id;
        private String title;

        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
    }
}
