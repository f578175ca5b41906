/*
 * Renders the paging bar for the Pager that the Pager constructor stored in request scope under
 * Pager.KEY. doStartTag writes a script block, a row and page summary, first, previous, next and
 * last links built by pageLink, and a form named pagerForm that re-posts the request's other
 * parameters as hidden fields escaped by escapeHtml. Both the links and the form post back to the
 * current path with the page and page size parameters, so the next request builds a new Pager from
 * them. The tag body is never evaluated.
 */
package cn.com.telsadex.taglib;

import cn.com.telsadex.util.Pager;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

public final class PagerTag extends BodyTagSupport
{
    private static final long serialVersionUID = 1411298086770142237L;

    /**
     * Captions of the four navigation links, passed to pageLink as its text.
     */
    private static final String FIRST = "\u9996\u9875";
    private static final String PREVIOUS = "\u4e0a\u9875";
    private static final String NEXT = "\u4e0b\u9875";
    private static final String LAST = "\u5c3e\u9875";

    public int doStartTag()
            throws JspException
    {
        Pager pager = (Pager) pageContext.getAttribute(Pager.KEY, PageContext.REQUEST_SCOPE);
        // With no pager or no rows nothing is written at all, not even the script or the form.
        if (pager == null || pager.getRowCount() <= 0)
        {
            return SKIP_BODY;
        }

        try
        {
            int currentPage = pager.getCurrentPage();
            int pageSize = pager.getPageSize();
            int pageCount = pager.getPageCount();

            JspWriter out = pageContext.getOut();
            // java script
            out.println("<script>");
            out.println("<!--");
            // _gotoPage fills the page and size fields of pagerForm and posts it; it returns false
            // so the link's href "#" is not followed.
            out.println("  function _gotoPage(page, size)");
            out.println("  {");
            out.println("    document.pagerForm.action = window.location.pathname;");
            out.println("    document.pagerForm." + Pager.PARAM_PAGE + ".value = page;");
            out.println("    document.pagerForm." + Pager.PARAM_PAGE_SIZE + ".value = size;");
            out.println("    document.pagerForm.submit();");
            out.println("    return false;");
            out.println("  }");
            // _pagerFormSubmit is the form's onsubmit handler; it only points the form at the
            // current path and lets the submit go on.
            out.println("  function _pagerFormSubmit(form)");
            out.println("  {");
            out.println("    form.action = window.location.pathname;");
            out.println("    return true;");
            out.println("  }");
            out.println("  function _pageChange(form)");
            out.println("  {");
            out.println("    form.action = window.location.pathname;");
            out.println("    form.submit();");
            out.println("  }");
            out.println("//-->");
            out.println("</script>");
            // begin
            out.print("<div class='pager'>");
            out.print("<span>[当前页&nbsp;" + pager.getCurrentRowCount() + "&nbsp;行&nbsp;|&nbsp;共&nbsp;" + pager.getRowCount() + "&nbsp;行&nbsp;|&nbsp;第&nbsp;" + currentPage + "&nbsp;页&nbsp;|&nbsp;共&nbsp;" + pageCount + "&nbsp;页]</span>");
            out.print(pageLink(1, pageSize, FIRST));
            // Previous and next are clamped: on page 1 of 5 previous links to page 1, and on page
            // 5 of 5 next links to page 5.
            if (currentPage <= 1)
                out.print(pageLink(1, pageSize, PREVIOUS));
            else
                out.print(pageLink(currentPage - 1, pageSize, PREVIOUS));
            if (currentPage >= pageCount)
                out.print(pageLink(pageCount, pageSize, NEXT));
            else
                out.print(pageLink(currentPage + 1, pageSize, NEXT));
            out.print(pageLink(pageCount, pageSize, LAST));

            out.print("<span class=\"select\">");
            out.print("<form name=\"pagerForm\" method=\"post\" onsubmit=\"return _pagerFormSubmit(this)\">");
            // keep current parameters
            HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
            // Every other parameter is copied into hidden fields, one per value of a multi-valued
            // parameter, so filters survive paging; page and size are skipped because the select
            // and size input below supply them.
            Enumeration<?> e = request.getParameterNames();
            while (e.hasMoreElements())
            {
                String name = (String) e.nextElement();
                if (!Pager.PARAM_PAGE.equals(name) && !Pager.PARAM_PAGE_SIZE.equals(name))
                {
                    for (String value : request.getParameterValues(name))
                    {
                        // Names and values come from the request and are escaped so a quote in
                        // them cannot end the attribute.
                        out.print("<input type=\"hidden\" name=\"" + escapeHtml(name) + "\" value=\"" + escapeHtml(value) + "\"/>");
                    }
                }
            }
            // The total is carried forward as rowCount, which the Pager constructor reads as an
            // already known row count.
            if (request.getParameter("rowCount") == null)
            {
                out.print("<input type=\"hidden\" name=\"rowCount\" value=\"" + pager.getRowCount() + "\"/>");
            }
            // page selector
            out.print("转到 <select name=\"" + Pager.PARAM_PAGE + "\" onchange=\"_pageChange(this.form)\">");
            // One option per page from 1 to pageCount, with the current page selected; changing it
            // posts the form at once.
            for (int i = 1; i <= pageCount; i++)
            {
                out.print("<option value=\"" + i + "\"" + (currentPage == i ? " selected" : "") + ">" + i + "</option>");
            }
            out.print("</select> 页 | 每页 <input name=\"" + Pager.PARAM_PAGE_SIZE + "\" value=\"" + pageSize + "\" style=\"width: 20px;\"/> 行");
            out.print("</form>");
            out.print("</span><div class=\"clear\"></div></div>");
        }
        catch (IOException e)
        {
            throw new JspException(e);
        }

        return SKIP_BODY;
    }

    /**
     * Builds, for page 3 and size 10, <a href="#" onclick="return _gotoPage(3, 10)">text</a>.
     */
    private String pageLink(int page, int pageSize, String text)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<a href=\"#\" onclick=\"return _gotoPage(").append(page).append(", ").append(pageSize).append(")\">").append(text).append("</a>");
        return sb.toString();
    }

    // escapes request text before it is written into an HTML attribute
    public static String escapeHtml(String s)
    {
        // Null passes through as null rather than becoming an empty string.
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Each character is mapped once, so the "&" written for an entity is never escaped
            // again. For example, a"b becomes a&quot;b.
            switch (c)
            {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
