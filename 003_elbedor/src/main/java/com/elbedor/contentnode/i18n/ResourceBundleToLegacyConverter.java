package com.elbedor.contentnode.i18n;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Converts the resource bundles of the dictionaries (german, english, descriptions) back into the
 * numbered PHP dictionary files: 1 german, 2 english, 3 descriptions ($DIC[n] = "text";) and 4 the
 * meta file mapping the keys to the numbers ($DIC["key"] = n;). Keys are numbered in their sort order.
 */
public class ResourceBundleToLegacyConverter {

	/**
	 * Resource bundles by the number of the PHP file they are written to
	 */
	private final static String[] BUNDLES = { "contentnode_de_DE.properties", "contentnode_en_EN.properties", "contentnode_desc_DESC.properties" };

	/**
	 * Convert the resource bundles (classpath resources) into the PHP files in the directory
	 * @param targetDir directory (created if missing)
	 * @throws IOException if a bundle is missing or a file cannot be written
	 */
	public static void convert(File targetDir) throws IOException {
		Properties[] bundles = new Properties[BUNDLES.length];
		TreeSet<String> keys = new TreeSet<String>();

		for (int i = 0; i < BUNDLES.length; i++) {
			bundles[i] = readBundle(BUNDLES[i]);
			keys.addAll(bundles[i].stringPropertyNames());
		}
		Map<String, Integer> numbers = new TreeMap<String, Integer>();
		int number = 1;

		for (String key : keys) {
			numbers.put(key, number++);
		}
		Files.createDirectories(targetDir.toPath());
		for (int i = 0; i < BUNDLES.length; i++) {
			try (PrintWriter out = writer(new File(targetDir, (i + 1) + ".utf8.dic.php"))) {
				out.println("<?php");
				for (Map.Entry<String, Integer> entry : numbers.entrySet()) {
					String text = bundles[i].getProperty(entry.getKey(), "");

					out.println("$DIC[" + entry.getValue() + "] = \"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$") + "\";");
				}
				out.println("?>");
			}
		}
		try (PrintWriter out = writer(new File(targetDir, "4.utf8.dic.php"))) {
			out.println("<?php");
			for (Map.Entry<String, Integer> entry : numbers.entrySet()) {
				out.println("$DIC[\"" + entry.getKey() + "\"] = " + entry.getValue() + ";");
			}
			out.println("?>");
		}
	}

	/**
	 * Read a resource bundle from the classpath
	 * @param name resource name
	 * @return properties
	 * @throws IOException if it is missing or cannot be read
	 */
	private static Properties readBundle(String name) throws IOException {
		Properties properties = new Properties();

		try (InputStream in = ResourceBundleToLegacyConverter.class.getResourceAsStream("/" + name)) {
			if (in == null) {
				throw new FileNotFoundException("Could not find {" + name + "}");
			}
			properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		return properties;
	}

	/**
	 * Open a UTF-8 writer on the file
	 * @param file file
	 * @return writer
	 * @throws IOException
	 */
	private static PrintWriter writer(File file) throws IOException {
		return new PrintWriter(new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8));
	}
}
