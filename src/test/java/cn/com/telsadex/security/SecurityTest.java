/*
 * Exercises the CSRF token tag and interceptor and the XSS request wrapper against mocked servlet
 * objects. renderToken draws the hidden token field through a mocked PageContext and checks that
 * the same value is stored in the shared session. post then runs TokenInterceptor on a Form method
 * with a request bound to that session. Because both helpers share one session, a token must be
 * rendered before a post of the marked method can pass.
 */
package cn.com.telsadex.security;

import static cn.com.telsadex.WebMocks.request;
import static cn.com.telsadex.WebMocks.session;
import static cn.com.telsadex.WebMocks.writer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cn.com.telsadex.security.csrf.Token;
import cn.com.telsadex.security.csrf.TokenInterceptor;
import cn.com.telsadex.security.csrf.TokenTag;
import cn.com.telsadex.security.xss.XssHttpServletRequestWrapper;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.ActionProxy;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.struts2.ServletActionContext;
import org.junit.Test;

public class SecurityTest {

    /**
     * The interceptor finds the target through the proxy's method name, so save stands for a
     * marked action and view for an unmarked one.
     */
    public static class Form {
        @Token
        public void save() {
        }

        public void view() {
        }
    }

    /**
     * Shared by renderToken and every post, so a token rendered into it is what the interceptor
     * compares against under the key "token".
     */
    private HttpSession session = session();

    private String renderToken() throws Exception {
        StringBuilder out = new StringBuilder();
        JspWriter writer = writer(out);
        PageContext pageContext = mock(PageContext.class);
        when(pageContext.getOut()).thenReturn(writer);
        when(pageContext.getSession()).thenReturn(session);
        TokenTag tag = new TokenTag();
        tag.setPageContext(pageContext);
        tag.doStartTag();
        // matches() needs the whole output to be this single input, with a 36-character value of
        // hex digits and dashes.
        Matcher m = Pattern.compile("<input type=\"hidden\" name=\"token\" value=\"([-0-9a-f]{36})\">").matcher(out);
        assertTrue(out.toString(), m.matches());
        assertEquals(m.group(1), session.getAttribute("token"));
        return m.group(1);
    }

    /** Runs the interceptor on method of Form; a null result must come with a 403 and no call. */
    private String post(String method, String... params) throws Exception {
        // A fresh ActionContext per call gives ServletActionContext a new request and response
        // each time, so verifications see only this call.
        ActionContext.setContext(new ActionContext(new HashMap<String, Object>()));
        ServletActionContext.setRequest(request(session, params));
        HttpServletResponse response = mock(HttpServletResponse.class);
        ServletActionContext.setResponse(response);
        ActionInvocation invocation = mock(ActionInvocation.class);
        ActionProxy proxy = mock(ActionProxy.class);
        when(invocation.getAction()).thenReturn(new Form());
        when(invocation.getProxy()).thenReturn(proxy);
        when(proxy.getMethod()).thenReturn(method);
        when(invocation.invoke()).thenReturn("done");
        String result = new TokenInterceptor().intercept(invocation);
        // Exactly one outcome is allowed: either the action is invoked once and its result
        // returned, or it is skipped and a 403 is sent.
        verify(invocation, times(result == null ? 0 : 1)).invoke();
        verify(response, times(result == null ? 1 : 0)).sendError(HttpServletResponse.SC_FORBIDDEN);
        return result;
    }

    @Test
    public void tokenRunsTheMarkedMethodOnce() throws Exception {
        String token = renderToken();
        // The first post with the rendered token passes and removes it from the session, so
        // replaying the same value at the next step is refused.
        assertEquals("done", post("save", "token", token));
        assertNull(session.getAttribute("token"));
        assertNull(post("save", "token", token));
        // A new token is rendered, yet a post with no parameter and a post with a wrong value are
        // both refused, while the unmarked view needs no token.
        renderToken();
        assertNull(post("save"));
        assertNull(post("save", "token", "wrong"));
        assertEquals("done", post("view"));
    }

    @Test
    public void xssWrapperEscapesNamesAndValues() {
        // Parameters come as name/value pairs, both under "<k>", so the wrapper sees one name with
        // two values.
        HttpServletRequest request = new XssHttpServletRequestWrapper(
                request(session, "<k>", "a<b", "<k>", "'c'&\"d\""));
        // Names are escaped as well as values, so lookups must use the escaped name, the raw name
        // finds nothing, and the map holds a single key.
        assertEquals("a&lt;b", request.getParameter("&lt;k&gt;"));
        assertArrayEquals(new String[] { "a&lt;b", "&#39;c&#39;&amp;&quot;d&quot;" },
                request.getParameterValues("&lt;k&gt;"));
        assertNull(request.getParameter("<k>"));
        assertEquals(1, request.getParameterMap().size());
    }
}
