/*
 * Reads an InputStream to its end into a byte array; readAllAndClose also closes the stream, even
 * when reading fails.
 */
package net.norrorio.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import lombok.NonNull;

import org.apache.http.util.ByteArrayBuffer;

public class StreamUtils {

	
	/**
	 * Reads everything from the stream to byte[] (don't care for Strings' encodings)
	 */
	public static byte[] readAll(@NonNull InputStream is) throws IOException {
		// Throws NullPointerException naming the argument before any read.
		if (is == null) {
			throw new NullPointerException("is");
		}
		ByteArrayBuffer sumbuf = new ByteArrayBuffer(2048);
		byte[] buf = new byte[2048];
		int count;
		// Appends 2048-byte chunks until read returns -1 or 0; the stream is left open.
		while ((count = is.read(buf)) > 0) {
			sumbuf.append(buf, 0, count);
		}
		Log.d("StreamUtils", "count: " + count + ", bufSize:" + sumbuf.toByteArray().length + ", buf.buffer size:" + sumbuf.buffer().length);
		return sumbuf.toByteArray();
	}
	
	public static byte[] readAllAndClose(@NonNull InputStream is) throws IOException {
		if (is == null) {
			throw new NullPointerException("is");
		}
		try {
			return readAll(is);
		}
		finally {
			is.close();
		}
	}
	
}
