package com.elbedor.lib.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Watches a file and reloads it when it changed (checked at most every interval ms; a negative
 * interval loads the file only once).
 */
public class FileWatchDog {

	private File file;

	private int interval;

	private long lastCheck = 0;

	private long lastModified = -1;

	private Properties properties;

	/**
	 * @param file watched file
	 * @param interval check interval in ms (negative: no reloads)
	 */
	public FileWatchDog(File file, int interval) {
		this.file = file;
		this.interval = interval;
	}

	/**
	 * @return the watched file
	 */
	public File getWatchedFile() {
		return file;
	}

	/**
	 * Get the file's content as properties (UTF-8); reloaded when the file changed
	 * @param defaults returned when the file does not exist
	 * @return properties
	 * @throws IOException if the file cannot be read
	 */
	public synchronized Properties getFileAsProperties(Properties defaults) throws IOException {
		long now = System.currentTimeMillis();
		if (properties != null && (interval < 0 || now - lastCheck < interval)) {
			return properties;
		}
		lastCheck = now;
		if (!file.isFile()) {
			properties = null;
			return defaults;
		}
		if (properties == null || file.lastModified() != lastModified) {
			Properties loaded = new Properties();
			try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				loaded.load(reader);
			}
			lastModified = file.lastModified();
			properties = loaded;
		}
		return properties;
	}
}
