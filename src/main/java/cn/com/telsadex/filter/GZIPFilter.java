/*
 * Compresses a response with gzip when the request's Accept-Encoding mentions gzip, and passes it
 * through untouched otherwise. On the gzip path the rest of the chain writes into a
 * GZIPResponseWrapper instead of the real response. The filter then calls finish() on the wrapper,
 * takes the wrapper's buffer, sets the headers and copies the bytes to the real output stream.
 * These steps must run in that order, because the buffer is only read once finish() has run.
 */
package cn.com.telsadex.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GZIPFilter implements Filter {

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain filterChain)
			throws ServletException, IOException {
		
		HttpServletRequest request = (HttpServletRequest)servletRequest;
		
		String acceptEncoding = request.getHeader("Accept-Encoding");
		// This is a substring test, so a header such as "gzip, deflate" enables compression.
		if (acceptEncoding != null && acceptEncoding.indexOf("gzip")!=-1){
			HttpServletResponse response = (HttpServletResponse)servletResponse;
			GZIPResponseWrapper wrapper = new GZIPResponseWrapper(response);
			
			filterChain.doFilter(request, wrapper);
			wrapper.finish();//让GZIPOutputStream释放数据
			ByteArrayOutputStream buf = wrapper.getBuffer();
			
			response.addHeader("Content-Encoding", "gzip");//告诉浏览器数据已压缩
			// The length is the compressed byte count, and it is set before any body byte is
			// written to the real stream.
			response.setContentLength(buf.size());
			
			//通过原有response输出压缩后数据
			ServletOutputStream out = response.getOutputStream();
			out.write(buf.toByteArray());
			out.flush();
			out.close();
		}
		else{
			filterChain.doFilter(servletRequest, servletResponse);
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

}
