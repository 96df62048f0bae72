package com.elbedor.testutils.sandbox;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Runs the setup of a content server database and reads the connection settings from its output
 */
public class GCNSandboxHelper {

	/**
	 * Timeout of the database server in seconds
	 */
	public final static int TIMEOUT = 420;

	/**
	 * Set up a new content server database (blocks until done) and write its connection settings
	 * to the output, one key=value line each
	 * @param out output
	 * @throws Exception
	 */
	public static void invokeBlockingGCNDatabaseSetupScript(OutputStream out) throws Exception {
		Properties settings = new GCNDBChangelogHandler().setupGCNDatabase(TIMEOUT);
		StringBuilder text = new StringBuilder();
		for (String key : settings.stringPropertyNames()) {
			text.append(key).append('=').append(settings.getProperty(key)).append('\n');
		}
		out.write(text.toString().getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/**
	 * Read the connection settings from the output of a setup
	 * @param output output
	 * @return settings (url, username, password, dbname)
	 * @throws IOException if the output holds no url
	 */
	public static Properties parseForProperties(String output) throws IOException {
		Properties settings = new Properties();
		settings.load(new StringReader(output));
		if (settings.getProperty("url") == null) {
			throw new IOException("The setup output holds no database url");
		}
		return settings;
	}
}
