/*
 * Stores one posted message: it reads title and content through an XssHttpServletRequestWrapper
 * around the current Struts request, inserts them with the current time through the shared
 * JdbcTemplate, and returns the success result.
 */
package example;

import cn.com.telsadex.jdbc.JdbcTemplate;
import cn.com.telsadex.security.csrf.Token;
import cn.com.telsadex.security.xss.XssHttpServletRequestWrapper;

import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.ServletActionContext;

/**
 * Adds the posted message; the form must carry the token that its page rendered.
 */
public class MessageAction {

    @Token
    public String add() {
        HttpServletRequest request = new XssHttpServletRequestWrapper(ServletActionContext.getRequest());
        // Placeholders carry the posted text, so it never becomes part of the SQL; created is the
        // server clock at insert time.
        JdbcTemplate.INSTANCE.update("insert into message (title, content, created) values (?, ?, ?)",
                new Object[] { request.getParameter("title"), request.getParameter("content"),
                        new Timestamp(System.currentTimeMillis()) });
        return "success";
    }

}
