/*
 * Reads template sources as UTF-8 files from one directory and keeps each read source in a
 * per-path cache so repeated renders avoid the disk. init must run first, since the directory and
 * the check interval come from it. getTemplateSource is synchronized because every call shares the
 * cache.
 */
package com.elbedor.portalnode.templateengine.loader;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.portalnode.templateengine.TemplateNotFoundException;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.portal.PortalWrapper;
import com.elbedor.portalnode.templateengine.Template;
import com.elbedor.portalnode.templateengine.TemplateLoader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Loads templates from files in a directory (parameter <code>path</code>, system properties are
 * resolved; created if missing). The file of a template is its parameter <code>file</code>, else &lt;id&gt;.vm. A
 * file is read again when it changed, at most every <code>modificationCheckInterval</code> seconds.
 */
public class FileLoader implements TemplateLoader {

	private File directory;

	/**
	 * Milliseconds during which a cached source is returned without looking at the file.
	 */
	private long checkInterval = 1000;

	/**
	 * Keyed by file path; each entry holds the source, the time it was read and the file's
	 * modification time at that read.
	 */
	private Map<String, Object[]> cache = new HashMap<String, Object[]>();

	/**
	 * @see TemplateLoader#init(Properties, PortalWrapper)
	 */
	public void init(Properties properties, PortalWrapper wrapper) {
		String path = StringUtils.resolveSystemProperties(properties.getProperty("path", "."));
		directory = new File(path);
		if (!directory.exists() && !directory.mkdirs()) {
			NodeLogger.getNodeLogger(getClass()).error("Could not create template directory " + directory.getAbsolutePath());
		}
		// The parameter is in seconds with a default of 1, so a value of 5 gives 5000 ms.
		checkInterval = ObjectTransformer.getLong(properties.getProperty("modificationCheckInterval"), 1) * 1000;
	}

	private File getFile(Template template) {
		return new File(directory, template.getProperties().getProperty("file", template.getId() + ".vm"));
	}

	/**
	 * @see TemplateLoader#getTemplateSource(Template)
	 */
	public synchronized String getTemplateSource(Template template) throws TemplateNotFoundException {
		File file = getFile(template);
		Object[] entry = cache.get(file.getPath());
		long now = System.currentTimeMillis();
		// A cached source is used while the entry is younger than the interval, and afterwards
		// while the file's timestamp is unchanged. The read time is not refreshed on a hit, so
		// once the interval has passed, every call checks the timestamp.
		if (entry != null && (now - ((Long) entry[1]).longValue() < checkInterval || file.lastModified() == ((Long) entry[2]).longValue())) {
			return (String) entry[0];
		}
		try {
			String source = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			cache.put(file.getPath(), new Object[] { source, Long.valueOf(now), Long.valueOf(file.lastModified()) });
			return source;
		} catch (IOException e) {
			// A missing or unreadable file becomes TemplateNotFoundException, which
			// Template.getSource replaces with its inline source when it has one.
			throw new TemplateNotFoundException("template file " + file.getAbsolutePath() + " cannot be read");
		}
	}

	/**
	 * @see TemplateLoader#getLastModified(Template)
	 */
	public long getLastModified(Template template) {
		return getFile(template).lastModified();
	}
}
