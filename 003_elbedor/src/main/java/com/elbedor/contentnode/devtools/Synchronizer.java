package com.elbedor.contentnode.devtools;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.cluster.ClusteredDevtoolSynchronizer;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.etc.NodePreferences;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Synchronizer of the devtools packages. The packages are the folders in the packages directory
 * (property contentnode.packages, else &lt;contentnode.nodepath&gt;/packages), which the cluster
 * members share. The packages are read from the file system once and kept in a cache, until
 * {@link #clearCache()} empties it on this member and on the other cluster members.
 */
public class Synchronizer {

	/**
	 * Cache of the packages read from the file system (package name to folder), null when not read
	 */
	private static Map<String, File> packages;

	/**
	 * Get the packages directory
	 * @return packages directory
	 */
	private static File getPackagesRoot() {
		NodePreferences prefs = NodeConfigRuntimeConfiguration.getPreferences();
		String path = prefs.getProperty("contentnode.packages");

		return new File(path != null ? path : prefs.getProperty("contentnode.nodepath") + "/packages");
	}

	/**
	 * Get the cached packages, reading them from the file system when the cache is empty
	 * @return map of package names to folders
	 */
	private static synchronized Map<String, File> packages() {
		if (packages == null) {
			Map<String, File> read = new HashMap<>();
			File[] dirs = getPackagesRoot().listFiles(File::isDirectory);
			if (dirs != null) {
				for (File dir : dirs) {
					read.put(dir.getName(), dir);
				}
			}
			packages = read;
		}
		return packages;
	}

	/**
	 * Get the names of the packages
	 * @return sorted package names
	 */
	public static Set<String> getPackages() {
		return new TreeSet<>(packages().keySet());
	}

	/**
	 * Add the package with the given name (create its folder)
	 * @param name package name
	 * @throws NodeException if the folder cannot be created
	 */
	public static void addPackage(String name) throws NodeException {
		File dir = new File(getPackagesRoot(), name);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new NodeException("Could not create the folder of package " + name);
		}
		clearCache();
	}

	/**
	 * Remove the package with the given name (delete its folder with all contents)
	 * @param name package name
	 * @throws NodeException if the folder cannot be deleted
	 */
	public static void removePackage(String name) throws NodeException {
		File dir = packages().get(name);
		if (dir == null) {
			return;
		}
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(path);
			}
		} catch (IOException e) {
			throw new NodeException("Could not delete the folder of package " + name, e);
		} finally {
			clearCache();
		}
	}

	/**
	 * Empty the cache of packages here and on the other cluster members, so that they are read
	 * from the file system again
	 */
	public static void clearCache() {
		synchronized (Synchronizer.class) {
			packages = null;
		}
		ClusteredDevtoolSynchronizer.clearCache();
	}
}
