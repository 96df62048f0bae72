/*
 * Answers each lookup from the properties the watchdog gives for its file, so changes are seen
 * without building a new object; keys missing there come from the parent. The get, containsKey and
 * propertyNames methods are overridden to use the same lookup instead of the inherited table.
 */
package com.elbedor.lib.i18n;

import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.util.FileWatchDog;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Properties read from a watched file (reloaded when it changes), falling back to parent
 * properties for missing keys.
 */
public class ReloadableProperties extends Properties {
	private static final long serialVersionUID = 1L;

	private static final Properties EMPTY = new Properties();

	private FileWatchDog watchDog;

	private Properties parent;

	/**
	 * @param watchDog watched file
	 */
	public ReloadableProperties(FileWatchDog watchDog) {
		this(watchDog, null);
	}

	/**
	 * @param watchDog watched file
	 * @param parent fallback properties (may be null)
	 */
	public ReloadableProperties(FileWatchDog watchDog, Properties parent) {
		this.watchDog = watchDog;
		this.parent = parent;
	}

	private Properties current() {
		try {
			return watchDog.getFileAsProperties(EMPTY);
		} catch (IOException e) {
			NodeLogger.getNodeLogger(getClass()).error("Error while reading " + watchDog.getWatchedFile(), e);
			return EMPTY;
		}
	}

	public String getProperty(String key) {
		String value = current().getProperty(key);
		// The parent is asked only when the file has no value for the key.
		return value == null && parent != null ? parent.getProperty(key) : value;
	}

	public String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		return value != null ? value : defaultValue;
	}

	public synchronized Object get(Object key) {
		// Keys that are not Strings always give null, and containsKey relies on this.
		return key instanceof String ? getProperty((String) key) : null;
	}

	public synchronized boolean containsKey(Object key) {
		return get(key) != null;
	}

	public Enumeration<?> propertyNames() {
		// The set merges names that appear both in the file and in the parent; their order is not
		// defined.
		Set<Object> names = new HashSet<Object>(current().keySet());
		if (parent != null) {
			names.addAll(parent.keySet());
		}
		return new Vector<Object>(names).elements();
	}
}
