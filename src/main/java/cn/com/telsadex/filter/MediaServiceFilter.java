/*
 * Answers every request with a redirect to a media server URL and never calls the rest of the
 * chain. init must run first: it reads the protocol, server, port and point parameters and joins
 * them into the base URL held in header. doFilter starts from that header. When the request URI
 * begins with virtualpath, it strips that prefix and appends what remains; otherwise it appends
 * the whole URI.
 */
package cn.com.telsadex.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//MediaService路径虚拟化处理
public final class MediaServiceFilter implements Filter {
	private String protocol;	
	private String server;
	private String port;
	private String point;
	private String virtualpath;
	private String header;
	
	public MediaServiceFilter() {
		
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		String path = httpRequest.getRequestURI();
		StringBuffer sb = new StringBuffer(header);
		// Only a prefix match at position 0 counts; "/media" also matches "/mediax", which leaves
		// "x" as the rest of the path.
		if( path.indexOf(virtualpath)== 0 ){
			String rightPath = path.substring(virtualpath.length());
			// A virtualpath ending in "/" takes the path's slash, so it is put back after a point.
			if( !rightPath.startsWith("/") && !header.endsWith("/") ){
				sb.append("/");
			}
			sb.append(rightPath);
		}else{
			sb.append(path);			
		}

		HttpServletResponse httpResponse = (HttpServletResponse)response;
		httpResponse.sendRedirect(sb.toString());
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		protocol = filterConfig.getInitParameter("protocol");
		if( protocol == null ){
			protocol = "rtsp";
		}
		 
		server = filterConfig.getInitParameter("server");
		if( server == null ){
			// A missing server is only reported on stderr, and init carries on building the
			// header.
			System.err.println("[ERROR] MediaServiceFilter: Parameter [server] is not null.");
		}
		
		port = filterConfig.getInitParameter("port");
		
		point = filterConfig.getInitParameter("point");
		
		virtualpath = filterConfig.getInitParameter("virtualpath");
		if( virtualpath == null ){
			// With the default "/", every URI matches and loses its leading slash; "/a.mp4" then
			// becomes "a.mp4", and the slash is added back only if header does not already end
			// with one.
			virtualpath = "/";
		}
		
		StringBuffer tempURL = new StringBuffer(protocol).append("://").append(server);
		// An empty port string is treated the same as no port.
		if( port != null && port.length() != 0){
			tempURL.append(":").append(port);
		}
	 		
		if( point != null ){			
			if( point.startsWith("/") ){
				tempURL.append(point);
			}
			else {
				tempURL.append("/");
				tempURL.append(point);
			}
		}else{
			tempURL.append("/");
		}
		header = tempURL.toString();
	}

}
