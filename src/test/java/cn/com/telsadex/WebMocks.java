/*
 * Builds Mockito mocks that behave enough like the servlet container for unit tests: a session
 * backed by a private map, a request that answers parameter and session calls from fixed
 * name-value pairs, and a JSP writer that records its text. Each call builds new mocks with their
 * own state, and the request hands back exactly the session passed to it.
 */
package cn.com.telsadex;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

/**
 * Mockito stand-ins for the container's request, session and JSP writer, shared by the web tests.
 */
public final class WebMocks {

    private WebMocks() {
    }

    /** A session that keeps its attributes in a map. */
    public static HttpSession session() {
        Map<String, Object> attributes = new HashMap<String, Object>();
        HttpSession session = mock(HttpSession.class);
        // Each mock closes over its own map, so values set through setAttribute are read back by
        // later getAttribute calls on the same session only. A missing name gives null.
        when(session.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
        doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(session).setAttribute(anyString(), any());
        doAnswer(i -> attributes.remove(i.getArgument(0))).when(session).removeAttribute(anyString());
        return session;
    }

    /** A request with the given parameters, as name, value pairs, and session. */
    public static HttpServletRequest request(HttpSession session, String... nameValues) {
        // LinkedHashMap keeps the names in the order given, which getParameterNames then reports.
        Map<String, String[]> params = new LinkedHashMap<String, String[]>();
        // Reads the arguments two at a time, so they must come in pairs. A repeated name appends:
        // ("a","1","a","2") gives a → {"1","2"}, and getParameter("a") returns "1".
        for (int i = 0; i < nameValues.length; i += 2) {
            String[] old = params.get(nameValues[i]);
            String[] values = old == null ? new String[1] : Arrays.copyOf(old, old.length + 1);
            values[values.length - 1] = nameValues[i + 1];
            params.put(nameValues[i], values);
        }
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getParameterMap()).thenReturn(params);
        // thenAnswer builds a fresh enumeration for each call, so the names can be walked more
        // than once.
        when(request.getParameterNames()).thenAnswer(i -> Collections.enumeration(params.keySet()));
        when(request.getParameterValues(anyString())).thenAnswer(i -> params.get(i.getArgument(0)));
        when(request.getParameter(anyString())).thenAnswer(i -> {
            String[] values = params.get(i.getArgument(0));
            return values == null ? null : values[0];
        });
        when(request.getSession()).thenReturn(session);
        // getSession(false) is left unstubbed, so it returns Mockito's default null.
        when(request.getSession(true)).thenReturn(session);
        return request;
    }

    /** A JSP writer whose print and println land in out. */
    public static JspWriter writer(StringBuilder out) throws Exception {
        JspWriter writer = mock(JspWriter.class);
        // Only the String overloads are stubbed; print or println of any other type does nothing.
        doAnswer(i -> out.append((String) i.getArgument(0))).when(writer).print(anyString());
        doAnswer(i -> out.append((String) i.getArgument(0)).append('\n')).when(writer).println(anyString());
        return writer;
    }
}
