/*
 * Merges the request's parameters into a map kept in the session under cacheParamsKey, so values
 * from earlier requests stay until overwritten or cleared by an init parameter; that same map is
 * returned.
 */
package cn.com.telsadex.util;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class RequestUtil
{
    @SuppressWarnings("unchecked")
    public static Map processParameters(HttpServletRequest request,
            String cacheParamsKey)
    {
        HttpSession session = request.getSession();

        // 从session中取出来的参数
        Map params = (Map) session.getAttribute(cacheParamsKey);
        if (params == null)
        {
            params = new HashMap();
            // The new map is stored before it is filled, and later puts change that same object.
            session.setAttribute(cacheParamsKey, params);
        }

        // 重置
        if (request.getParameter("init") != null)
        {
            // Clearing comes before the merge, so ?init=1&name=x leaves exactly init and name in
            // the map.
            params.clear();
        }

        for (Map.Entry<String, String[]> entry : ((Map<String, String[]>) request.getParameterMap()).entrySet())
        {
            Object key = entry.getKey();
            String[] value = entry.getValue();
            if (value == null) // 防止空
            {
                continue;
            }
            else if (value.length == 0) // 防止空
            {
                params.put(key, "");
            }
            else if (value.length == 1) // 单值的情况
            {
                // One value is stored as a plain String, e.g. name=x gives "x"; several are kept
                // as the String[] itself.
                params.put(key, value[0]);
            }
            else
            // 数组的情况（checkbox）
            {
                params.put(key, value);
            }
        }
        return params;
    }
}
