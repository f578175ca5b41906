/*
 * Checks that PagerTag draws the paging bar from the Pager it finds in request scope under
 * Pager.KEY, carrying the other request parameters along as hidden inputs, and that it draws
 * nothing when there are no rows. The second test pins the behaviour of the Functions helpers used
 * from EL.
 */
package cn.com.telsadex.taglib;

import static cn.com.telsadex.WebMocks.request;
import static cn.com.telsadex.WebMocks.session;
import static cn.com.telsadex.WebMocks.writer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import cn.com.telsadex.util.Pager;

import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import org.junit.Test;

public class TagTest {

    @Test
    public void pagerTagDrawsTheBarForTheRequestPager() throws Exception {
        // The request gives page 2 and size 10; "tag" repeats, so it has two values.
        HttpServletRequest request = request(session(), "currentPage", "2", "pageSize", "10", "q", "a\"b", "tag", "x",
                "tag", "y");
        Pager pager = new Pager(request);
        // The counts are set by hand, 25 rows over 3 pages, so the bar does not depend on any
        // query.
        pager.setRowCount(25);
        pager.setPageCount(3);
        pager.setCurrentRowCount(10);
        StringBuilder out = new StringBuilder();
        JspWriter writer = writer(out);
        PageContext pageContext = mock(PageContext.class);
        when(pageContext.getAttribute(Pager.KEY, PageContext.REQUEST_SCOPE)).thenReturn(pager);
        when(pageContext.getRequest()).thenReturn(request);
        when(pageContext.getOut()).thenReturn(writer);
        PagerTag tag = new PagerTag();
        tag.setPageContext(pageContext);
        assertEquals(Tag.SKIP_BODY, tag.doStartTag());
        String bar = out.toString();
        assertTrue(bar.contains("\u5171&nbsp;25&nbsp;\u884c"));
        // With page 2 of 3, the previous link calls _gotoPage with page 1 and the next link with
        // page 3, both keeping size 10.
        assertTrue(bar.contains("return _gotoPage(1, 10)\">\u4e0a\u9875</a>"));
        assertTrue(bar.contains("return _gotoPage(3, 10)\">\u4e0b\u9875</a>"));
        // The page selector marks the current page 2 as selected.
        assertTrue(bar.contains("<option value=\"2\" selected>2</option><option value=\"3\">"));
        // Other parameters become hidden inputs with quotes escaped, one input per value of a
        // repeated name, plus rowCount; currentPage is not carried this way.
        assertTrue(bar.contains("<input type=\"hidden\" name=\"q\" value=\"a&quot;b\"/>"));
        assertTrue(bar.contains("name=\"tag\" value=\"x\"/><input type=\"hidden\" name=\"tag\" value=\"y\"/>"));
        assertTrue(bar.contains("<input type=\"hidden\" name=\"rowCount\" value=\"25\"/>"));
        assertFalse(bar.contains("type=\"hidden\" name=\"currentPage\""));

        // With zero rows the same tag writes nothing but still skips its body.
        pager.setRowCount(0);
        out.setLength(0);
        assertEquals(Tag.SKIP_BODY, tag.doStartTag());
        assertEquals("", out.toString());
    }

    @Test
    public void elFunctionsFormatValues() throws Exception {
        // Both "\r\n" and "\n" become one break, and null yields an empty string.
        assertEquals("a<br/>b<br/>c", Functions.br("a\r\nb\nc"));
        assertEquals("", Functions.br(null));
        assertEquals("2024-01-02 03:04",
                Functions.date(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-01-02 03:04"), "yyyy-MM-dd HH:mm"));
        // A String argument comes back unchanged here, and null yields an empty string.
        assertEquals("2024-01-02", Functions.date("2024-01-02", "yyyy-MM-dd"));
        assertEquals("", Functions.date(null, "yyyy"));
        // toint and tolong drop the fraction toward zero (-2.7 gives -2, 3.9 gives 3), while round
        // takes 2.5 up to 3.
        assertEquals(-2, Functions.toint(-2.7));
        assertEquals(3L, Functions.tolong(3.9));
        assertEquals(3L, Functions.round(2.5));
    }
}
