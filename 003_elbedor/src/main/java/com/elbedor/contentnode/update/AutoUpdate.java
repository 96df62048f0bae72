package com.elbedor.contentnode.update;

import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.etc.NodePreferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.regex.Matcher;

/**
 * Automatic update of the content server: the update packages (contentnode-autoupdate-&lt;version&gt;.zip) come from a
 * local directory (setting global.config.selfupdate.updateFromLocal) or from the update site (setting
 * global.config.selfupdate.updatesite, which lists the versions)
 */
public class AutoUpdate {

	/**
	 * Prefix of the settings
	 */
	public final static String SETTINGS = "global.config.selfupdate.";

	/**
	 * Prefix of update package names
	 */
	public final static String PACKAGE_PREFIX = "contentnode-autoupdate-";

	/**
	 * Get the version of the latest update package in the local directory
	 * @return version (empty if no local directory is set or it holds no package)
	 */
	public static Optional<CMSVersion> getLatestLocalUpdateVersion() {
		return getLatestLocalUpdateFile().map(CMSVersion::parse);
	}

	/**
	 * Get the file name of the latest update package in the local directory
	 * @return file name (empty if no local directory is set or it holds no package)
	 */
	public static Optional<String> getLatestLocalUpdateFilename() {
		return getLatestLocalUpdateFile().map(File::getName);
	}

	/**
	 * Get the versions the update site offers, newest first; with the setting latestHotfixOnly only the latest
	 * hotfix of each major.minor version
	 * @param max maximum number of versions
	 * @return versions
	 * @throws IOException if the update site cannot be read
	 */
	public static List<CMSVersion> getVersionsFromUpdatesite(int max) throws IOException {
		String site = getSetting("updatesite");
		if (site == null || site.isEmpty()) {
			throw new IOException("No update site is configured (" + SETTINGS + "updatesite)");
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(site).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		String listing;
		try (InputStream in = connection.getInputStream()) {
			listing = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			connection.disconnect();
		}
		TreeSet<CMSVersion> versions = new TreeSet<>(Comparator.reverseOrder());
		Matcher m = CMSVersion.VERSION.matcher(listing);
		while (m.find()) {
			versions.add(new CMSVersion(m.group()));
		}
		List<CMSVersion> result = new ArrayList<>(versions);
		if (Boolean.parseBoolean(getSetting("latestHotfixOnly"))) {
			Map<String, CMSVersion> latest = new LinkedHashMap<>();
			for (CMSVersion version : result) {
				latest.putIfAbsent(version.getMajorMinor(), version);
			}
			result = new ArrayList<>(latest.values());
		}
		return result.size() > max ? result.subList(0, max) : result;
	}

	/**
	 * Get the latest update package in the local directory
	 * @return file
	 */
	protected static Optional<File> getLatestLocalUpdateFile() {
		String dir = getSetting("updateFromLocal");
		File[] files = dir == null || dir.isEmpty() ? null : new File(dir).listFiles((d, name) -> name.startsWith(PACKAGE_PREFIX) && name.endsWith(".zip"));
		if (files == null) {
			return Optional.empty();
		}
		List<File> packages = new ArrayList<>(Arrays.asList(files));
		packages.removeIf(f -> CMSVersion.parse(f) == null);
		return packages.isEmpty() ? Optional.empty() : Optional.of(Collections.max(packages, Comparator.comparing(CMSVersion::parse)));
	}

	/**
	 * Get a setting of the automatic update
	 * @param name name (below global.config.selfupdate.)
	 * @return value or null
	 */
	protected static String getSetting(String name) {
		NodePreferences prefs = NodeConfigRuntimeConfiguration.getPreferences();
		String value = prefs.getProperty(SETTINGS + name);
		return value != null ? value : prefs.getProperty("contentnode." + SETTINGS + name);
	}
}
