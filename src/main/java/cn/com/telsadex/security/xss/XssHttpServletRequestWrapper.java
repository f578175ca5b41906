/*
 * Wraps a servlet request so that every parameter name and value is passed through
 * Utility.escapeXml once, in the constructor. All later parameter reads are answered from that
 * escaped copy instead of from the underlying request.
 */
package cn.com.telsadex.security.xss;

import cn.com.telsadex.util.Utility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class XssHttpServletRequestWrapper extends HttpServletRequestWrapper{
	
	private static final String[] EMPTY_STRING_ARRAY = new String[0];
	
	private Map params = new HashMap();

	public XssHttpServletRequestWrapper(HttpServletRequest request) {
		super(request);
		
		Iterator iter = request.getParameterMap().entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			Object key = entry.getKey();
			String []values = (String[])entry.getValue();
			// A key with a null or empty value array still gets an entry, so getParameter returns
			// an empty string for it rather than null.
			if ((values != null) && (values.length > 0)) {
				String []results = new String[values.length];
				for (int i = 0, len = values.length;i < len;i++) {
					results[i] = Utility.escapeXml(values[i]);
				}
				params.put(Utility.escapeXml(key.toString()), results);
			}
			else {
				params.put(Utility.escapeXml(key.toString()), EMPTY_STRING_ARRAY);
			}
		}
		
	}
	
	public String getParameter(String name) {
		
		// Stored keys are escaped, so a name that escapeXml would change is found only by its
		// escaped form.
		String []values = (String[])params.get(name);
		
		if (values != null) {
			if (values.length > 0) {
				return values[0];
			}
			else {
				return "";
			}
		}
		else {
			return null;
		}
		
	}
	
	public Map getParameterMap() {
		
		return params;
		
	}
	
	public String []getParameterValues(String name) {
		
		return (String[])params.get(name);
		
	}

}
