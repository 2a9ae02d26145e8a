/*
 * Stream and HTTP helpers: closing that logs instead of throwing, charset detection from a
 * response's Content-Type header, reader creation over the response entity, and reading a reader
 * or stream to its end in memory.
 */
package si.garratia.inuit.android.io;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import si.garratia.inuit.android.log.Logger;

public class IOUtil {
	
	private IOUtil() {
	}
	
	public static void close(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Logger.w("Could not close stream", e);
			}
		}
	}

	public static void close(OutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Logger.w("Could not close out stream", e);
			}
		}
	}

	public static String getEncoding(HttpResponse response) {
		String enc = null;
		Header header = response.getFirstHeader("Content-Type");
		if (header != null) {
			String type = header.getValue();
			if (type != null) {
				// Everything after "charset=" is taken, so "text/html; charset=UTF-8" gives
				// "UTF-8"; a match at index 0 is ignored because the test requires index > 0.
				int index = type.indexOf("charset=");
				if (index > 0) {
					enc = type.substring(index+"charset=".length());
				}
			}
		}
		// A missing header, a missing charset or an empty value falls back to ISO-8859-1.
		if (TextUtils.isEmpty(enc)) {
			enc = "ISO-8859-1";
		}
		return enc;
	}
	
	public static Reader createReader(HttpResponse response) throws IOException {
		String enc = getEncoding(response);
		HttpEntity entity = response.getEntity();
		InputStream in = entity.getContent();
		Reader ret;
		try {
			ret = new InputStreamReader(in, enc);
		} catch (UnsupportedEncodingException e) {
			Logger.w("Could not open", e);
			// An unknown charset name falls back to the platform default charset instead of
			// failing.
			ret = new InputStreamReader(in);
		}
		return ret;
	}
	
	
	public static String readFully(Reader reader) throws IOException {
		StringBuffer buffer = new StringBuffer();
		try {
			char[] buf = new char[4096];
			int count = reader.read(buf);
			// read returns -1 only at the end, so a zero-length read appends nothing and the loop
			// goes on; the reader is closed whether reading ends or throws.
			while (count >= 0) {
				buffer.append(buf, 0, count);
				count = reader.read(buf);
			}
		} finally {
			reader.close();
		}
		
		return buffer.toString();
	}	

	public static byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream bOut = null;
		try {
			bOut = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int count = in.read(buf);
			while (count >= 0) {
				bOut.write(buf, 0, count);
				count = in.read(buf);
			}
		} finally {
			in.close();
		}
		
		return bOut.toByteArray();
	}
}
