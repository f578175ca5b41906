/*
 * JSP tag that writes a hidden field holding a fresh random UUID and stores the same value in the
 * session for TokenInterceptor to check.
 */
package cn.com.telsadex.security.csrf;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

public final class TokenTag extends BodyTagSupport {

	private static final long serialVersionUID = 2403052885852231962L;

	public int doStartTag() throws JspException {
		String token = UUID.randomUUID().toString();
		JspWriter out = this.pageContext.getOut();
		try {
			out.print("<input type=\"hidden\" name=\"" + TokenInterceptor.KEY + "\" value=\"" + token + "\">");
			// Each rendered tag replaces the session token, so only the form rendered last in a
			// session can pass.
			this.pageContext.getSession().setAttribute(TokenInterceptor.KEY, token);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return SKIP_BODY;
	}
}
