package com.elbedor.testutils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for streams
 */
public class StreamUtils {

	/**
	 * Read the stream to its end (and close it) as UTF-8 text
	 * @param in input stream
	 * @return text
	 * @throws IOException
	 */
	public static String readFromStream(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int read;
			while ((read = input.read(buf)) >= 0) {
				out.write(buf, 0, read);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
