package com.elbedor.lib.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * File helpers.
 */
public class FileUtil {

	/**
	 * Replacements of characters in sanitized file names
	 */
	private static Map<String, String> sanitizeCharacters = new LinkedHashMap<>();

	private FileUtil() {
	}

	/**
	 * Set the replacements of characters that {@link #sanitizeName(String)} applies (e.g. "ä" -&gt; "ae")
	 * @param replacements map of character (sequence) to replacement
	 */
	public static synchronized void setSanitizeCharacter(Map<String, String> replacements) {
		sanitizeCharacters = new LinkedHashMap<>(replacements);
	}

	/**
	 * Sanitize a file name: the replacements set are applied, then every character that is not a letter, digit, '.',
	 * '-' or '_' becomes '_'
	 * @param name name
	 * @return sanitized name
	 */
	public static synchronized String sanitizeName(String name) {
		if (name == null) {
			return null;
		}
		for (Map.Entry<String, String> replacement : sanitizeCharacters.entrySet()) {
			name = name.replace(replacement.getKey(), replacement.getValue());
		}
		return name.replaceAll("[^A-Za-z0-9._\\-]", "_");
	}

	/**
	 * Read a file as UTF-8 text
	 * @param file file
	 * @return content
	 * @throws IOException
	 */
	public static String file2String(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Read a stream as text (the stream is closed)
	 * @param in stream
	 * @param encoding encoding
	 * @return content
	 * @throws IOException
	 */
	public static String stream2String(InputStream in, String encoding) throws IOException {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), encoding);
		}
	}

	/**
	 * Delete all files and subdirectories of a directory (the directory stays)
	 * @param directory directory
	 */
	public static void cleanDirectory(File directory) {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				cleanDirectory(file);
			}
			file.delete();
		}
	}

	/**
	 * Get the mime type of a file by the extension of its name
	 * @param filename file name
	 * @return mime type, "application/octet-stream" when unknown
	 */
	public static String getMimeTypeByExtension(String filename) {
		String mimeType = filename != null ? URLConnection.guessContentTypeFromName(filename.toLowerCase()) : null;
		return mimeType != null ? mimeType : "application/octet-stream";
	}
}
