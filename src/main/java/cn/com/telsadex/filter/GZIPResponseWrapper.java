/*
 * Wraps a response so that the page's output goes gzip-compressed into an in-memory buffer instead
 * of the real response. Both getters build their object once and reuse it, and the writer sits on
 * the same stream, so text and bytes end up in one buffer. The caller must call finish before
 * reading getBuffer, or characters still held by the writer are lost.
 */
package cn.com.telsadex.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Collects the gzip of everything the page writes in memory, for GZIPFilter to send.
 */
public class GZIPResponseWrapper extends HttpServletResponseWrapper {

	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
	private GZIPServletOutputStream stream;
	
	private PrintWriter writer;
	
	public GZIPResponseWrapper(HttpServletResponse response) {
		super(response);
	}
	
	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		if (stream == null) {
			stream = new GZIPServletOutputStream(buffer);
		}
		return stream;
	}
	
	@Override
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			// Encodes with the response's character encoding, so UTF-8 text survives, but the
			// characters stay buffered here until finish flushes them.
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
		}
		return writer;
	}
	
	/**
	 * Flushes the writer, if one was taken, and closes the stream so the gzip trailer is written.
	 */
	public void finish() throws IOException {
		if (writer != null) {
			writer.flush();
		}
		// Goes through getOutputStream, so a page that wrote nothing still has a stream created
		// and closed.
		getOutputStream().close();
	}
	
	public ByteArrayOutputStream getBuffer() {
		return buffer;
	}

}
