package com.elbedor.testutils.performance;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

/**
 * Stores the results of performance tests as text files (one line per snapshot value) in the directory of the
 * setting performance.dir (default: the temporary directory)
 */
public class PerformanceDataHandle {

	/**
	 * Directory of the stored results
	 */
	protected File directory;

	/**
	 * Create a handle
	 * @param config configuration (performance.dir)
	 */
	public PerformanceDataHandle(Properties config) {
		directory = new File(config != null ? config.getProperty("performance.dir", System.getProperty("java.io.tmpdir")) : System.getProperty("java.io.tmpdir"));
	}

	/**
	 * Store the result of a test run into &lt;directory&gt;/&lt;name&gt;-&lt;session id&gt;.txt
	 * @param test test run
	 * @return written file
	 * @throws IOException
	 */
	public File store(StorableTest test) throws IOException {
		directory.mkdirs();
		File file = new File(directory, test.getName() + "-" + test.getSessionId() + ".txt");
		try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
			for (Map.Entry<Long, TestSnapshot> snapshot : test.getTestResult().getTestSnapshots().entrySet()) {
				for (Map.Entry<Object, Object> value : snapshot.getValue().entrySet()) {
					out.println(snapshot.getKey() + "\t" + value.getKey() + "\t" + value.getValue());
				}
			}
		}
		return file;
	}
}
