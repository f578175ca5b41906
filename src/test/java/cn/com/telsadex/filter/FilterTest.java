/*
 * Drives GZIPFilter and MediaServiceFilter with mocked requests, responses and chains. The gzip
 * test checks the compressed path by unzipping what reached the response, and also checks the
 * pass-through path. The media test checks the redirect target built from init parameters and the
 * request path, with and without a virtual path prefix.
 */
package cn.com.telsadex.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class FilterTest {

    @Test
    public void gzipFilterCompressesOnlyWhenAccepted() throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        // gzip need not come first in the header for compression to be chosen.
        when(request.getHeader("Accept-Encoding")).thenReturn("deflate, gzip");
        HttpServletResponse response = mock(HttpServletResponse.class);
        when(response.getCharacterEncoding()).thenReturn("UTF-8");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Collects the bytes GZIPFilter writes to the real response, so they can be unzipped
        // below.
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            @Override
            public void write(int b) {
                body.write(b);
            }
        });
        // The page writes non-ASCII text through getWriter, so the check covers the writer being
        // encoded in UTF-8 and flushed before compression ends.
        FilterChain page = (req, resp) -> resp.getWriter().print("héllo 中文");
        new GZIPFilter().doFilter(request, response, page);
        verify(response).addHeader("Content-Encoding", "gzip");
        // The declared length must equal the compressed byte count, not the length of the plain
        // text.
        verify(response).setContentLength(body.size());
        byte[] plain = IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(body.toByteArray())));
        assertEquals("héllo 中文", new String(plain, StandardCharsets.UTF_8));

        when(request.getHeader("Accept-Encoding")).thenReturn(null);
        ServletResponse[] passed = new ServletResponse[1];
        new GZIPFilter().doFilter(request, response, (req, resp) -> passed[0] = resp);
        assertSame(response, passed[0]);
        // Counts addHeader calls across both runs; exactly one means the uncompressed run added
        // none.
        verify(response).addHeader(anyString(), anyString());
    }

    @Test
    public void mediaServiceFilterRedirectsToTheMediaServer() throws Exception {
        FilterConfig config = mock(FilterConfig.class);
        when(config.getInitParameter("server")).thenReturn("media.example");
        when(config.getInitParameter("port")).thenReturn("554");
        when(config.getInitParameter("point")).thenReturn("vod");
        when(config.getInitParameter("virtualpath")).thenReturn("/media");
        MediaServiceFilter filter = new MediaServiceFilter();
        filter.init(config);
        FilterChain chain = mock(FilterChain.class);
        HttpServletRequest request = mock(HttpServletRequest.class);
        HttpServletResponse response = mock(HttpServletResponse.class);
        // Consecutive stubbing: the first doFilter sees /media/film.mp4 and the second sees
        // /other/film.mp4.
        when(request.getRequestURI()).thenReturn("/media/film.mp4", "/other/film.mp4");
        filter.doFilter(request, response, chain);
        // The /media prefix matches virtualpath and is dropped, so only film.mp4 follows server,
        // port and point.
        verify(response).sendRedirect("rtsp://media.example:554/vod/film.mp4");
        filter.doFilter(request, response, chain);
        // A path outside virtualpath is appended whole.
        verify(response).sendRedirect("rtsp://media.example:554/vod/other/film.mp4");
        // Every request is redirected, and none is passed down the chain.
        verify(chain, never()).doFilter(request, response);

        // Calling init again replaces the settings; with no virtual path, the whole URI is
        // appended.
        when(config.getInitParameter("virtualpath")).thenReturn(null);
        filter.init(config);
        when(request.getRequestURI()).thenReturn("/clip.mp4");
        filter.doFilter(request, response, chain);
        verify(response).sendRedirect("rtsp://media.example:554/vod/clip.mp4");
    }
}
