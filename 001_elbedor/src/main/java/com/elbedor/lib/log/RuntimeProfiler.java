package com.elbedor.lib.log;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Simple runtime profiler. Code marks the begin and the end of a section with {@link #beginMark(String)} and
 * {@link #endMark(String)} (optionally with an instance key that distinguishes parallel or nested runs of the same
 * section). When profiling is enabled, the time between begin and end is summed per mark and every finished
 * section is logged with the number of calls and the total time of its mark.
 * Profiling is enabled when the system property "com.elbedor.profiler" is true or the logger of this class is
 * set to debug level.
 */
public final class RuntimeProfiler {

	/**
	 * Logger for the profiling results
	 */
	private static final NodeLogger logger = NodeLogger.getNodeLogger(RuntimeProfiler.class);

	/**
	 * Start times (in ns) of the open marks of the current thread, by mark and instance key
	 */
	private static final ThreadLocal<Map<String, Deque<Long>>> OPEN_MARKS = ThreadLocal.withInitial(HashMap::new);

	/**
	 * Number of finished sections per mark
	 */
	private static final Map<String, AtomicLong> COUNTS = new ConcurrentHashMap<>();

	/**
	 * Summed time (in ns) per mark
	 */
	private static final Map<String, AtomicLong> TOTALS = new ConcurrentHashMap<>();

	private RuntimeProfiler() {}

	/**
	 * Check whether profiling is enabled
	 * @return true when enabled
	 */
	public static boolean isEnabled() {
		return Boolean.getBoolean("com.elbedor.profiler") || logger.isDebugEnabled();
	}

	/**
	 * Mark the begin of a section
	 * @param mark name of the section
	 */
	public static void beginMark(String mark) {
		beginMark(mark, null);
	}

	/**
	 * Mark the begin of a section
	 * @param mark name of the section
	 * @param instanceKey key of this run of the section (may be null)
	 */
	public static void beginMark(String mark, Object instanceKey) {
		if (!isEnabled()) {
			return;
		}
		OPEN_MARKS.get().computeIfAbsent(key(mark, instanceKey), k -> new ArrayDeque<>()).push(System.nanoTime());
	}

	/**
	 * Mark the end of a section
	 * @param mark name of the section
	 */
	public static void endMark(String mark) {
		endMark(mark, null);
	}

	/**
	 * Mark the end of a section, add its time to the sum of the mark and log it
	 * @param mark name of the section
	 * @param instanceKey key of this run of the section (as given to {@link #beginMark(String, Object)})
	 */
	public static void endMark(String mark, Object instanceKey) {
		if (!isEnabled()) {
			return;
		}
		String key = key(mark, instanceKey);
		Map<String, Deque<Long>> open = OPEN_MARKS.get();
		Deque<Long> starts = open.get(key);

		if (starts == null || starts.isEmpty()) {
			// the begin was not marked (e.g. profiling was switched on in between)
			return;
		}
		long duration = System.nanoTime() - starts.pop();
		if (starts.isEmpty()) {
			open.remove(key);
		}
		long count = COUNTS.computeIfAbsent(mark, m -> new AtomicLong()).incrementAndGet();
		long total = TOTALS.computeIfAbsent(mark, m -> new AtomicLong()).addAndGet(duration);

		logger.forceInfo(key + " took " + (duration / 1000000.) + " ms; " + mark + ": " + count + " calls, " + (total / 1000000.) + " ms total");
	}

	/**
	 * Get the key of a run of a section
	 * @param mark name of the section
	 * @param instanceKey instance key (may be null)
	 * @return key
	 */
	private static String key(String mark, Object instanceKey) {
		return instanceKey == null ? String.valueOf(mark) : mark + " [" + instanceKey + "]";
	}
}
