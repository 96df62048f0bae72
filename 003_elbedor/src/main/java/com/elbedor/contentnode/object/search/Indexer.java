package com.elbedor.contentnode.object.search;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The indexer of the search: it holds the worker threads (setting contentnode.global.config.elasticsearch.threads)
 * doing the index operations and knows the search indices of the objects.
 */
public class Indexer {

	/**
	 * Worker threads, null when the indexer is not running
	 */
	private static ExecutorService workers;

	/**
	 * Start the indexer (a running indexer is kept)
	 */
	public static synchronized void init() {
		if (workers == null || workers.isShutdown()) {
			int threads = ObjectTransformer.getInt(NodeConfigRuntimeConfiguration.getPreferences().getProperty("contentnode.global.config.elasticsearch.threads"), 1);

			workers = Executors.newFixedThreadPool(Math.max(1, threads));
		}
	}

	/**
	 * Stop the indexer after the submitted operations are done
	 * @param timeout maximum time to wait
	 * @param unit unit of the time
	 * @return true if all operations were done in time (or the indexer was not running)
	 * @throws NodeException if waiting was interrupted
	 */
	public static boolean shutdown(long timeout, TimeUnit unit) throws NodeException {
		ExecutorService running;

		synchronized (Indexer.class) {
			running = workers;
			workers = null;
		}
		if (running == null) {
			return true;
		}
		running.shutdown();
		try {
			return running.awaitTermination(timeout, unit);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new NodeException("Interrupted while waiting for the indexer", e);
		}
	}

	/**
	 * Get the indices, the object belongs into: the index of its type, for types indexed per language one per
	 * language of the object (the index without language, if it has none)
	 * @param object object
	 * @return indices (empty for objects that are not indexed)
	 * @throws NodeException
	 */
	public static Set<SearchIndex> getIndices(IndexableNodeObject object) throws NodeException {
		for (IndexType type : IndexType.values()) {
			if (type.getObjectClass().isInstance(object)) {
				Set<SearchIndex> indices = new HashSet<>();
				Set<String> languages = type.isMultiLanguage() ? object.getIndexLanguages() : Collections.emptySet();

				if (languages.isEmpty()) {
					indices.add(new SearchIndex(type, null));
				}
				for (String language : languages) {
					indices.add(new SearchIndex(type, language));
				}
				return indices;
			}
		}
		return Collections.emptySet();
	}
}
