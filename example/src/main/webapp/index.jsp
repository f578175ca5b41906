<%@ page contentType="text/html; charset=UTF-8" import="java.util.List, cn.com.telsadex.jdbc.JdbcTemplate,
    cn.com.telsadex.jdbc.util.*, cn.com.telsadex.security.xss.XssHttpServletRequestWrapper,
    cn.com.telsadex.util.*" %>
<%@ taglib prefix="t" uri="http://telsadex.com.cn/tags" %>
<%
    // The page state (search text, page, size) is kept in the session under "messages".
    RequestUtil.processParameters(request, "messages");
    Pager pager = new Pager(request, "messages", 5);
    String q = new XssHttpServletRequestWrapper(request).getParameter("q");
    QueryBuilder query = new QueryBuilder("select id, title, content, created from message")
            .addParam("title", Condition.LIKE, "%" + Utility.fixString(q) + "%")
            .addOrderBy("id", OrderBy.DESC);
    List<Object> rows = JdbcTemplate.INSTANCE.query(query.buildQueryString(), query.getParams(), pager);
    pageContext.setAttribute("rows", rows);
    pageContext.setAttribute("q", Utility.fixString(q));
%>
<!doctype html>
<html>
<head><title>Messages</title></head>
<body>
<form method="get">
  <input type="hidden" name="init" value="1">
  Title <input name="q" value="${q}"> <input type="submit" value="Search">
</form>
<table border="1" cellpadding="4">
  <tr><th>No.</th><th>Title</th><th>Content</th><th>Created</th></tr>
  <% for (Object row : rows) { pageContext.setAttribute("row", row); %>
  <tr><td>${row.id}</td><td>${row.title}</td><td>${t:br(row.content)}</td>
    <td>${t:date(row.created, 'yyyy-MM-dd HH:mm')}</td></tr>
  <% } %>
</table>
<t:pager/>
<form method="post" action="add.action">
  <t:token/>
  Title <input name="title"><br>
  <textarea name="content" rows="3" cols="40"></textarea><br>
  <input type="submit" value="Add">
</form>
</body>
</html>
