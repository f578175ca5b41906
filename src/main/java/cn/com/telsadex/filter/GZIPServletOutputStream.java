/*
 * Adapts a GZIPOutputStream to the ServletOutputStream API, so that bytes written by a servlet are
 * compressed into the caller's ByteArrayOutputStream.
 */
package cn.com.telsadex.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;

public class GZIPServletOutputStream extends ServletOutputStream {

	private GZIPOutputStream gzip;
	
	public GZIPServletOutputStream(ByteArrayOutputStream out) 
			throws IOException{
		gzip = new GZIPOutputStream(out);
	}
	
	@Override
	public void write(int i) throws IOException {
		// Only the single-byte write is overridden, so array writes reach gzip one byte at a time
		// through the inherited methods.
		gzip.write(i);		
	}
	
	public void close() throws IOException{
		// finish() writes the gzip trailer before close, so the buffer then holds a complete gzip
		// stream.
		gzip.finish();
		gzip.close();
	}

}
