/*
 * Drives AdminServlet.doPost through login, menu, log viewer, SQL console and logout, using a
 * mocked config that turns security on, fixes the credentials and points at a temporary log
 * folder. Each send builds a new request and response mock over one shared session and returns the
 * page the servlet wrote. The steps depend on their order: login state lives in the session, and
 * the SQL token is read from an earlier page before later posts use it.
 */
package cn.com.telsadex.servlet;

import static cn.com.telsadex.WebMocks.request;
import static cn.com.telsadex.WebMocks.session;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cn.com.telsadex.jdbc.JdbcTemplate;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdminServletTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AdminServlet servlet = new AdminServlet();

    private HttpSession session = session();

    /**
     * Holds the last call's mock, so a verify right after a post checks that call only.
     */
    private HttpServletResponse response;

    @Before
    public void init() throws Exception {
        File logs = folder.newFolder("logs");
        // The content is 8 + 1 + 6 + 1 = 16 bytes, which is the size the log listing must report.
        Files.write(new File(logs, "request.log").toPath(), "GET /<b>\nsecond\n".getBytes(StandardCharsets.UTF_8));
        ServletConfig config = mock(ServletConfig.class);
        when(config.getInitParameter("security")).thenReturn("true");
        when(config.getInitParameter("username")).thenReturn("admin");
        when(config.getInitParameter("password")).thenReturn("secret");
        when(config.getInitParameter("log_path")).thenReturn(logs.getPath());
        servlet.init(config);
    }

    private String post(String... params) throws Exception {
        return send("POST", params);
    }

    private String send(String method, String... params) throws Exception {
        HttpServletRequest request = request(session, params);
        // Method, URI and remote address are stubbed per request; doPost is called even for "GET",
        // so the servlet itself must check the method.
        when(request.getMethod()).thenReturn(method);
        when(request.getRequestURI()).thenReturn("/admin");
        when(request.getRemoteAddr()).thenReturn("127.0.0.1");
        response = mock(HttpServletResponse.class);
        StringWriter out = new StringWriter();
        when(response.getWriter()).thenReturn(new PrintWriter(out));
        servlet.doPost(request, response);
        return out.toString();
    }

    @Test
    public void loginThenMenuLogsSqlAndLogout() throws Exception {
        // A wrong password returns the login form and stores nothing under the servlet's class
        // name, and a protected page requested before login also returns the form.
        assertTrue(post("username", "admin", "password", "wrong").contains("name='loginForm'"));
        assertNull(session.getAttribute(AdminServlet.class.getName()));
        assertTrue(post("method", "log").contains("name='loginForm'"));

        // A correct login redirects to /admin and invalidates the session; later posts still show
        // the menu.
        post("username", "admin", "password", "secret");
        verify(response).sendRedirect("/admin");
        verify(session).invalidate();
        assertTrue(post().contains("<a href='?method=log'>Server Log</a>"));

        // Without a log parameter, only the listing with the file name and size appears, not the
        // file contents.
        String log = post("method", "log");
        assertTrue(log.contains("value='request.log'>request.log (16 Bytes)"));
        assertFalse(log.contains("GET"));
        // A name with "../" still resolves to the file here; its lines are numbered from 1 and
        // escaped.
        log = post("method", "log", "log", "../logs/request.log");
        assertTrue(log.contains("1 GET /&lt;b&gt;\n2 second\n"));
        assertFalse(post("method", "log", "log", "<b>none").contains("<b>"));

        JdbcTemplate.INSTANCE.update("drop table if exists admin_t");
        JdbcTemplate.INSTANCE.update("create table admin_t (id int, name varchar(10))");
        // The token is taken from the SQL form and reused by each later SQL post.
        Matcher form = Pattern.compile("name='token' value='([^']+)'").matcher(post("method", "sql"));
        assertTrue(form.find());
        String token = form.group(1);
        String insert = " insert into admin_t values (1, 'one'), (2, '<i>') ";
        // A GET carrying the token, and a POST without it, both return the form instead of running
        // the statement; only a POST with the token reports the 2 inserted rows, and the
        // statement's outer spaces do not stop it.
        assertTrue(send("GET", "method", "sql", "sql", insert, "token", token).contains("name='sqlForm'"));
        assertTrue(post("method", "sql", "sql", insert).contains("name='sqlForm'"));
        assertTrue(post("method", "sql", "sql", insert, "token", token).contains("<p>Update count: 2</p>"));
        // The echoed statement, the column header taken from the backtick alias, and the cell
        // values are all HTML-escaped; the row starts with a counter cell 1 before the value.
        String table = post("method", "sql", "sql", "select name as `<u>` from admin_t where id = 2", "token", token);
        assertTrue(table.contains("<pre>select name as `&lt;u&gt;` from admin_t where id = 2</pre>"));
        assertTrue(table.contains("<td>&lt;u&gt;</td>"));
        assertTrue(table.contains("<td>1</td>\n<td>&lt;i&gt;</td>"));
        // An unusable statement returns the form, and a database error message is shown with its
        // apostrophe escaped.
        assertTrue(post("method", "sql", "sql", "sel", "token", token).contains("name='sqlForm'"));
        assertTrue(post("method", "sql", "sql", "select * from nowhere", "token", token).contains("doesn&#39;t exist"));

        // Logout invalidates the session a second time in total and redirects to the site root.
        post("method", "logout");
        verify(session, times(2)).invalidate();
        verify(response).sendRedirect("/");
    }
}
