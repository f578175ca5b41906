/*
 * Serves a small administration page with three tools chosen by the method parameter: a viewer for
 * files in a configured log directory, an SQL console, and logout. init reads the security switch,
 * the credentials and the log directory from servlet init parameters. Every GET or POST goes
 * through processRequest. When security is on, a session without the login marker (an attribute
 * named after this class and set after matching credentials) is sent to the login form. The SQL
 * console also keeps a per-session token that its form must post back before any statement runs.
 */
package cn.com.telsadex.servlet;

import cn.com.telsadex.jdbc.JdbcUtils;
import cn.com.telsadex.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Arrays;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public final class AdminServlet extends HttpServlet {

	private static final long serialVersionUID = -8409799608183050141L;
	
	private static final String CHARACTER_SET = "UTF-8";
	private static final String CONTENT_TYPE = "text/html; charset=" + CHARACTER_SET;
	private static final String DOC_TYPE = "<!doctype html public \"-//w3c//dtd html 4.0 transitional//en\">";
	private static final String TOKEN = AdminServlet.class.getName() + ".token";
	
	/**
	 * Read once in init and shared by all requests.
	 */
	private String security;
	private String username;
	private String password;
	private String log_path;
	
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		security = config.getInitParameter("security");
		username = config.getInitParameter("username");
		password = config.getInitParameter("password");
		log_path = config.getInitParameter("log_path");
		String sep = System.getProperty("file.separator");
		// log_path must be configured. Appending the platform separator lets log() build a file
		// path by plain concatenation, so "logs" becomes "logs/" where the separator is "/".
		if (!log_path.endsWith(sep)) {
			log_path += sep;
		}
	}
	
	public void destroy() {
		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		processRequest(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		processRequest(request, response);
	}
	
	private void gotoPage(String url, HttpServletResponse response) throws IOException, ServletException {
		
		response.sendRedirect(url);
		
	}
	
	private void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
		request.setCharacterEncoding(CHARACTER_SET);
		response.setContentType(CONTENT_TYPE);
		
		// Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
		// different security value skips login entirely. Otherwise a session without the marker is
		// always sent to login, whatever method it asks for.
		if (Boolean.parseBoolean(security) && request.getSession(true).getAttribute(getClass().getName()) == null) {
			login(request, response);
		}
		else {
			String method = request.getParameter("method");
			// An unknown method value matches no branch and writes nothing, while a missing one
			// shows the menu.
			if (method != null) {
				if (method.equals("logout")) {
					logout(request, response);
				}
				else if (method.equals("log")) {
					log(request, response);
				}
				else if (method.equals("sql")) {
					sql(request, response);
				}
			}
			else {
				showMethodList(request, response);
			}
		}
	}
	
	private void showMethodList(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
		PrintWriter out = response.getWriter();
		out.println(DOC_TYPE);
		out.println("<html><head><title>Administrator Servlet</title></head><body>");
		// The links are relative query strings, so they lead back to this servlet's own URI.
		out.println("<a href='?method=log'>Server Log</a><br/><br/>");
		out.println("<a href='?method=sql'>SQL</a><br/><br/>");
		out.println("<a href='?method=logout'>Logout</a>");
		out.println("</body></html>");
		out.close();
		
	}
	
	private void login(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
		PrintWriter out = response.getWriter();
		out.println(DOC_TYPE);
		out.println("<html><head><title>Administrator Servlet</title></head><body onload='document.loginForm.username.focus()'>");
		
		// On a first visit both parameters are null, the equals checks fail and the form is
		// printed. The form posts back to the same URI, where processRequest routes it here again.
		String username = request.getParameter("username");
		String password = request.getParameter("password");
		if ((this.username.equals(username)) && (this.password.equals(password))) {
			// A new session at login, so an id handed out before it is not the one that logs in.
			request.getSession(true).invalidate();
			request.getSession(true).setAttribute(getClass().getName(), request.getRemoteAddr());
			// Redirecting to the same URI makes the next request pass the session check and show
			// the menu.
			gotoPage(request.getRequestURI(), response);
		}
		else {
			out.println("<form name='loginForm' method='post'>Username <input type='text' name='username'> Password <input type='password' name='password'> <input type='submit' value='Login'></form>");
		}
		
		out.println("</body></html>");
		out.close();
		
	}
	
	private void logout(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
		// Invalidating drops both the login marker and the SQL token, so a new login starts with a
		// fresh token.
		request.getSession(true).invalidate();
		response.sendRedirect("/");
		
	}
	
	private void log(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
		PrintWriter out = response.getWriter();
		
		out.println(DOC_TYPE);
		out.println("<html><head>");
		out.println("<title>Administrator Servlet - Web Application Server Log</title>");
		out.println("<style>");
		out.println("pre {font-family: Fixedsys; color: #00FF00;}");
		out.println("body {background-color: #000000;}");
		out.println("</style>");
		out.println("</head>");
		out.println("<body onload='window.location = window.location + \"#bottom\";'>");
		
		File dir = new File(log_path);
		
		if (dir.isDirectory()) {
			File []files = dir.listFiles();
			// File's natural order compares path names, so the radio list appears sorted by file
			// name.
			Arrays.sort(files);
			out.println("<a name='top'></a>");
			out.println("<pre>");
			out.println("<form method='post'>");
			out.println(" ----- Log File List ----- ");
			for (int i = 0;i < files.length;i++) {
				// Clicking a radio posts the form to the current address, whose query string still
				// carries method=log, and adds log=<name>.
				out.println("<input type='radio' name='log' onclick='javascript:this.form.submit();' value='" + files[i].getName() + "'>" + files[i].getName() + " (" + files[i].length() + " Bytes)");
			}
			out.println("</form>");
			String file = request.getParameter("log");
			if (file != null) {
				out.println(Utility.escapeXml(file));
			}
			out.println();
			out.println("<a href='#bottom'>Bottom</a>");
			out.println("<hr>");
			if (file != null) {
				try {
					// only plain file names inside the log directory may be read
					BufferedReader in = new BufferedReader(new FileReader(log_path + new File(file).getName()));
					try {
						String line = null;
						// Lines are numbered from 1, and each one is escaped before it is written
						// into the pre block.
						int line_num = 1;
						while ((line = in.readLine()) != null) {
							out.println(line_num + " " + Utility.escapeXml(line));
							line_num++;
						}
					}
					finally {
						in.close();
					}
				}
				catch (Exception ex) {
					// Any failure, such as a file that does not exist, prints only the escaped
					// exception message, and the rest of the page is still written.
					out.println(Utility.escapeXml(ex.getMessage()));
				}
			}
			out.println("<hr>");
			out.println("<a href='#top'>Top</a>");
			out.println();
			// The name and the list are repeated below the content. The body's onload jumps to the
			// bottom anchor, so this copy is what the page shows first.
			if (file != null) {
				out.println(Utility.escapeXml(file));
			}
			out.println("<form method='post'>");
			out.println(" ----- Log File List ----- ");
			for (int i = 0;i < files.length;i++) {
				out.println("<input type='radio' name='log' onclick='javascript:this.form.submit();' value='" + files[i].getName() + "'>" + files[i].getName() + " (" + files[i].length() + "Bytes)");
			}
			out.println("</form>");
			out.println("<a name='bottom'></a>");
			out.println("</pre>");
		}
		else {
			out.println("<pre>");
			out.println("Log Path Error!");
			out.println("</pre>");
		}
		
		out.println("</body></html>");
		out.close();
		
	}
	
	private void sql(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		PrintWriter out = response.getWriter();
		out.println(DOC_TYPE);
		
		HttpSession session = request.getSession(true);
		// The token is created once per session and reused until the session is invalidated, so
		// every form rendered in that session carries the same value.
		if (session.getAttribute(TOKEN) == null) {
			session.setAttribute(TOKEN, Utility.uuid());
		}
		// Trimming keeps leading whitespace from counting toward the length check or shifting the
		// prefix checked below.
		String sql = Utility.fixString(request.getParameter("sql")).trim();
		// SQL runs only from a POST that carries the session's token, as the form below sends it.
		if (sql.length() > 5 && "POST".equals(request.getMethod()) && session.getAttribute(TOKEN).equals(request.getParameter("token"))) {

			out.println("<html><head><title>SQL Data</title></head>");
			out.println("<style>");
			out.println("td{font-size: 9pt}");
			out.println("p,pre{font-family: Courier New; font-size: 10pt;}");
			out.println(".t{background-color: #D4D0C8}");
			out.println(".a{background-color: #EEEEEE}");
			out.println(".b{background-color: #FFFFFF}");
			out.println("</style>");
			out.println("<script>");
			out.println("<!--");
			out.println("function style()");
			out.println("{");
			out.println("  var trs = data.rows;");
			out.println("  for (i = 0; i < 3; i++)");
			out.println("    trs[i].className = 't';");
			out.println("  for (i = 3; i < trs.length; i++)");
			out.println("    if (i % 2 == 0)");
			out.println("      trs[i].className = 'a';");
			out.println("    else");
			out.println("      trs[i].className = 'b';");
			out.println("}");
			out.println("//-->");
			out.println("</script>");
			out.println("<body onload='style()'>");
			
			out.println("<pre>" + Utility.escapeXml(sql) + "</pre>");
			
			// The length check above guarantees at least six characters, so substring(0, 6) cannot
			// throw: "select" passes, while "selec" gets the form again. Only text that starts
			// with select, in any letter case, runs through executeQuery. Everything else goes
			// through executeUpdate.
			if (sql.substring(0, 6).equalsIgnoreCase("select")) {
				
				try {
					conn = JdbcUtils.getConnection();
					stmt = conn.prepareStatement(sql);
					rs = stmt.executeQuery();
					ResultSetMetaData rsmd = rs.getMetaData();
					int id = 1;
					
					// The id 'data' is what the style() script reads. It colours the three header
					// rows with class t and alternates a and b on the data rows after them.
					out.println("<table id='data' width='100%' border='0' cellspacing='1' cellpadding='5' bgcolor='#000000'>");
					
					out.println("<tr>");
					out.println("<td width='1'>No.</td>");
					int cc = rsmd.getColumnCount();
					for (int i = 1;i <= cc;i++) {
						out.println("<td>" + Utility.escapeXml(rsmd.getColumnLabel(i)) + "</td>");
					}
					out.println("</tr>");
					
					out.println("<tr>");
					out.println("<td>&nbsp;</td>");
					for (int i = 1;i <= cc;i++) {
						// The second header row shows type, precision and scale, for example
						// VARCHAR(50, 0) for a column reported with precision 50 and scale 0.
						out.println("<td>" + rsmd.getColumnTypeName(i) + "(" + rsmd.getPrecision(i) + ", " + rsmd.getScale(i) + ")</td>");
					}
					out.println("</tr>");
					
					out.println("<tr>");
					out.println("<td>&nbsp;</td>");
					for (int i = 1;i <= cc;i++) {
						out.print("<td>");
						// The third header row shows nullability. A value outside the three
						// constants prints nothing, leaving an empty cell.
						switch (rsmd.isNullable(i)) {
						
							case ResultSetMetaData.columnNoNulls: {
								out.print("NOT NULL");
								break;
							}
							
							case ResultSetMetaData.columnNullable: {
								out.print("NULL");
								break;
							}
							
							case ResultSetMetaData.columnNullableUnknown: {
								out.print("UNKNOWN");
								break;
							}
							
						}
						out.println("</td>");
					}
					out.println("</tr>");
					
					while (rs.next()) {
						out.println("<tr>");
						// id numbers the data rows from 1, separately from any column in the
						// result.
						out.println("<td>" + id++ + "</td>");
						
						for (int i = 1;i <= cc;i++) {
							out.println("<td>" + Utility.escapeXml(rs.getString(i)) + "</td>");
						}
						
						out.println("</tr>");
					}
					
					out.println("</table>");
					
				}
				catch (Exception ex) {
					out.println(Utility.escapeXml(ex.getMessage()));
				}
				finally {
					// closeAll receives whichever of the three objects were opened; any step that
					// failed earlier leaves the later ones null.
					JdbcUtils.closeAll(conn, stmt, rs);
				}
			}
			else {
				try {
					conn = JdbcUtils.getConnection();
					stmt = conn.prepareStatement(sql);
					int count = stmt.executeUpdate();
					out.println("<p>Update count: " + count + "</p>");
				}
				catch (Exception ex) {
					out.println(Utility.escapeXml(ex.getMessage()));
				}
				finally {
					// rs is never assigned in this branch, so it is always passed as null.
					JdbcUtils.closeAll(conn, stmt, rs);
				}
				
			}
		}
		else {
			// Shown when the statement is shorter than six characters, the request is not a POST,
			// or the token is missing or does not match.
			out.println("<html><head><title>Administrator Servlet - SQL Client</title></head>");
			out.println("<style>");
			out.println("p,textarea,select{font-family: Courier New; font-size: 10pt;}");
			out.println("</style>");
			out.println("<script language='JavaScript'>");
			out.println("<!--");
			out.println("function formsubmit(form)");
			out.println("{");
			// The client-side minimum of six characters matches the server's sql.length() > 5
			// check.
			out.println("  if (form.sql.value == '' || form.sql.value.length < 6)");
			out.println("  {");
			out.println("    alert('SQL statement is too short!');");
			out.println("    form.sql.focus();");
			out.println("    return false;");
			out.println("  }");
			// Each submitted statement is appended to the history list in the browser only. It is
			// lost when this page reloads and can be recalled by double-clicking it.
			out.println("  form.history.options[form.history.length] = new Option(form.sql.value, form.sql.value);");
			out.println("  return true;");
			out.println("}");
			out.println("function clearSql(control)");
			out.println("{");
			out.println("  control.form.sql.value = '';");
			out.println("  control.form.sql.focus();");
			out.println("}");
			out.println("function clearHistory(control)");
			out.println("{");
			out.println("  while (control.form.history.length != 0)");
			out.println("  {");
			out.println("    control.form.history.options[0] = null;");
			out.println("  }");
			out.println("  control.form.sql.focus();");
			out.println("}");
			out.println("function showHistory(control)");
			out.println("{");
			out.println("  control.form.sql.value = control.value;");
			out.println("}");
			out.println("//-->");
			out.println("</script>");
			out.println("<body onload='document.sqlForm.sql.focus()'>");
			out.println("<p>");
			// target='_blank' opens each result in a new window, so this console and its history
			// stay on screen.
			out.println("<form name='sqlForm' method='post' target='_blank' onsubmit='return formsubmit(this)'>");
			out.println("SQL<br/>");
			out.println("<textarea cols='150' rows='10' name='sql' wrap='hard'></textarea><br/>");
			out.println("<input type='submit' value='Submit(S)' accesskey='s'> <input type='button' value='Clear SQL(C)' accesskey='c' onclick='clearSql(this)'> <input type='button' value='Clear History(H)' accesskey='h' onclick='clearHistory(this)'><br/><br/>");
			out.println("History<br/>");
			out.println("<select name='history' multiple size='20' ondblclick='showHistory(this)'></select>");
			// The hidden method=sql routes the post back to this method, and the token field
			// supplies the value that must equal the session's token.
			out.println("<input type='hidden' name='method' value='sql'>");
			out.println("<input type='hidden' name='token' value='" + session.getAttribute(TOKEN) + "'>");
			out.println("</form>");
		}
		
		out.println("</body></html>");
		out.close();
		
	}

}
