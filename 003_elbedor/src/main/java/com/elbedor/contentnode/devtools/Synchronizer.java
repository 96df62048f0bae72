package com.elbedor.contentnode.devtools;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.cluster.ClusteredDevtoolSynchronizer;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.lib.log.NodeLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Synchronizer of the devtools packages. The packages are the folders in the packages directory
 * (property contentnode.packages, else &lt;contentnode.nodepath&gt;/packages), which the cluster
 * members share. The packages are read from the file system once and kept in a cache, until
 * {@link #clearCache()} empties it on this member and on the other cluster members.
 */
public class Synchronizer {

	/**
	 * Logger
	 */
	private final static NodeLogger logger = NodeLogger.getNodeLogger(Synchronizer.class);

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
	 * Get the synchronizer of the package with the given name
	 * @param name package name
	 * @return package synchronizer or null if the package does not exist
	 */
	public static PackageSynchronizer getPackage(String name) {
		File dir = packages().get(name);

		return dir != null ? new PackageSynchronizer(dir.toPath()) : null;
	}

	/**
	 * Assign the package to the node (table node_package)
	 * @param node node
	 * @param name package name
	 * @throws NodeException if the package does not exist
	 */
	public static void addPackage(Node node, String name) throws NodeException {
		if (getPackage(name) == null) {
			throw new NodeException("Package " + name + " does not exist");
		}
		DBUtils.executeUpdate("INSERT IGNORE INTO node_package (node_id, package) VALUES (?, ?)", node.getId(), name);
	}

	/**
	 * Get the names of the packages assigned to the node
	 * @param node node
	 * @return sorted package names
	 * @throws NodeException
	 */
	public static Set<String> getPackages(Node node) throws NodeException {
		return DBUtils.select("SELECT package FROM node_package WHERE node_id = ?", st -> st.setInt(1, node.getId()), rs -> {
			Set<String> names = new TreeSet<>();

			while (rs.next()) {
				names.add(rs.getString("package"));
			}
			return names;
		});
	}

	/**
	 * Thread synchronizing changed package files into the content server, while the synchronizer is started
	 */
	private static Thread monitor;

	/**
	 * Start the synchronizer: changes of the files of a package are synchronized into the content server
	 */
	public static synchronized void start() {
		if (monitor == null) {
			monitor = new Thread(Synchronizer::monitor, "devtools package monitor");
			monitor.setDaemon(true);
			monitor.start();
		}
	}

	/**
	 * Stop the synchronizer
	 */
	public static synchronized void stop() {
		if (monitor != null) {
			monitor.interrupt();
			monitor = null;
		}
	}

	/**
	 * Disable the automatic synchronization (packages are then only synchronized on request)
	 */
	public static void disable() {
		stop();
	}

	/**
	 * Check whether the synchronizer is started
	 * @return true if started
	 */
	public static synchronized boolean isStarted() {
		return monitor != null;
	}

	/**
	 * Watch the packages directory and synchronize the constructs and templates of a package, whose files changed
	 */
	private static void monitor() {
		Path root = getPackagesRoot().toPath();

		try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
			Map<WatchKey, Path> keys = new HashMap<>();

			register(watcher, root, keys);
			while (!Thread.currentThread().isInterrupted()) {
				WatchKey key = watcher.poll(1, TimeUnit.SECONDS);

				if (key == null) {
					continue;
				}
				Set<String> changed = new TreeSet<>();

				do {
					Path dir = keys.get(key);

					for (WatchEvent<?> event : key.pollEvents()) {
						Path path = dir != null && event.context() instanceof Path ? dir.resolve((Path) event.context()) : null;

						if (path == null || !path.startsWith(root) || path.equals(root)) {
							clearCache();
							continue;
						}
						if (root.equals(dir)) {
							clearCache();
						}
						changed.add(root.relativize(path).getName(0).toString());
						if (Files.isDirectory(path)) {
							register(watcher, path, keys);
						}
					}
					key.reset();
					key = watcher.poll(500, TimeUnit.MILLISECONDS);
				} while (key != null);

				for (String name : changed) {
					PackageSynchronizer pack = getPackage(name);

					if (pack != null) {
						try (Trx trx = new Trx()) {
							pack.syncAllFromFilesystem(Construct.class);
							pack.syncAllFromFilesystem(Template.class);
							trx.success();
						} catch (NodeException e) {
							logger.error("Error while synchronizing package " + name, e);
						}
					}
				}
			}
		} catch (IOException e) {
			logger.error("Error while watching the packages in " + root, e);
		} catch (InterruptedException e) {
			// stopped
		}
	}

	/**
	 * Register the directory and its sub directories with the watcher
	 * @param watcher watcher
	 * @param dir directory
	 * @param keys map of watch keys to directories
	 * @throws IOException
	 */
	private static void register(WatchService watcher, Path dir, Map<WatchKey, Path> keys) throws IOException {
		if (!Files.isDirectory(dir)) {
			return;
		}
		try (Stream<Path> dirs = Files.walk(dir)) {
			for (Path sub : (Iterable<Path>) dirs.filter(Files::isDirectory)::iterator) {
				keys.put(sub.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE), sub);
			}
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
