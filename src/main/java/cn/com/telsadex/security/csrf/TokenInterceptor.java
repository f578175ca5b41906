/*
 * Guards action methods annotated with Token: the request's token parameter must equal the value
 * TokenTag stored in the session. A match removes the session copy, so the same form cannot pass
 * twice, then runs the action. Otherwise it answers 403 and returns null without running the
 * action.
 */
package cn.com.telsadex.security.csrf;

import cn.com.telsadex.util.Utility;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.ActionProxy;
import com.opensymphony.xwork2.interceptor.MethodFilterInterceptor;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts2.ServletActionContext;

public class TokenInterceptor extends MethodFilterInterceptor {

	private static final long serialVersionUID = 8242304421153911641L;
	
	protected static final String KEY = "token";

	@Override
	protected String doIntercept(ActionInvocation invocation) throws Exception {
		Object action = invocation.getAction();
		ActionProxy proxy = invocation.getProxy();
		// getMethod is given no parameter types, so the action method must be public and take no
		// arguments, or NoSuchMethodException is thrown.
		Method m = action.getClass().getMethod(proxy.getMethod());
		Token token = m.getAnnotation(Token.class);
		if (token == null) {
			return invocation.invoke();
		}
		HttpServletRequest request = ServletActionContext.getRequest();
		HttpSession session = request.getSession();
		String sToken = (String) session.getAttribute(KEY);
		String rToken = request.getParameter(KEY);
		if (Utility.empty(sToken) || Utility.empty(rToken)
				|| !sToken.equals(rToken)) {
			ServletActionContext.getResponse().sendError(HttpServletResponse.SC_FORBIDDEN);
		} else {
			session.removeAttribute(KEY);
			return invocation.invoke();
		}
		return null;
	}

}
