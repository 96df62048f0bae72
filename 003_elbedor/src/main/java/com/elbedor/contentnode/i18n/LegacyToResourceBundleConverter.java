package com.elbedor.contentnode.i18n;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * This class contains logic that is used to transform english, german and description dictionaries towards their i18n version.
 */
public class LegacyToResourceBundleConverter {

	/**
	 * Group 1 is the numeric index and group 2 the quoted text. The leading dot stands for "$",
	 * and the trailing dot for the terminator. Each "=" needs exactly one whitespace on either
	 * side. For example, $DIC[12] = "Seite"; yields key "12" and value "Seite".
	 */
	private static final String DIC_ENTRY_PATTERN = "^.DIC\\[([0-9]*)\\]\\s=\\s\"(.*)\".";
	/**
	 * Matches meta lines such as $DIC["page_title"] = 12; giving key "page_title" and value "12".
	 */
	private static final String META_ENTRY_PATTERN = "^.DIC\\[\"(.*)\\\"]\\s=\\s([0-9]*).";

	private static final String RESOURCE_BUNDLE_GERMAN_FILENAME = "contentnode_de_DE.properties";
	private static final String RESOURCE_BUNDLE_ENGLISH_FILENAME = "contentnode_en_EN.properties";
	private static final String RESOURCE_BUNDLE_DESCRIPTION_FILENAME = "contentnode_desc_DESC.properties";

	public static void main(String[] args) throws Exception {
		transformAndSaveLegacyFiles();
	}

	public static void transformAndSaveLegacyFiles() throws Exception {
		// Meta file maps the meta key to the numeric index, swapped so it is keyed by index
		String metaFileName = "/php-legacy/4.utf8.dic.php";
		// The meta entries must be loaded first, because every dictionary transform looks up each
		// numeric index in them.
		Properties metaEntries = readPHPArray(metaFileName, META_ENTRY_PATTERN, true);

		// German
		String germanFileName = "/php-legacy/1.utf8.dic.php";
		System.out.println(germanFileName);
		Properties germanEntries = readPHPArray(germanFileName, DIC_ENTRY_PATTERN, false);
		// Transform and save
		Properties transformedGermanEntries = transform(germanEntries, metaEntries);
		save(RESOURCE_BUNDLE_GERMAN_FILENAME, transformedGermanEntries);

		// English
		String englishFileName = "/php-legacy/2.utf8.dic.php";
		System.out.println(englishFileName);
		Properties englishEntries = readPHPArray(englishFileName, DIC_ENTRY_PATTERN, false);
		// Transform and save
		Properties transformedEnglishEntries = transform(englishEntries, metaEntries);
		save(RESOURCE_BUNDLE_ENGLISH_FILENAME, transformedEnglishEntries);

		// Description
		String descriptionFileName = "/php-legacy/3.utf8.dic.php";
		System.out.println(descriptionFileName);
		Properties descriptionEntries = readPHPArray(descriptionFileName, DIC_ENTRY_PATTERN, false);
		// Transform and save
		Properties transformedDescriptionEntries = transform(descriptionEntries, metaEntries);
		save(RESOURCE_BUNDLE_DESCRIPTION_FILENAME, transformedDescriptionEntries);
	}

	/**
	 * Store the properties in the resource bundle file.
	 * 
	 * @param fileName
	 *            Filename of the new properties file
	 * @param properties
	 *            Resource bundle properties
	 * @throws Exception
	 */
	public static void save(String fileName, Properties properties) throws Exception {
		// This path is relative to the working directory, so the converter must run from the
		// module root.
		String basePath = "src/main/resources/";
		File outputFile = new File(basePath, fileName);
		try (FileOutputStream out = new FileOutputStream(outputFile)) {
			properties.store(out, null);
		} catch (IOException e) {
			throw new Exception("Could not write properties to file {" + outputFile.getAbsolutePath() + "}", e);
		}
	}

	/**
	 * Transform the dic file properties to use the meta keys instead.
	 * 
	 * @param languageEntries
	 *            Language Entries
	 * @param metaEntries
	 *            Meta Entries
	 * @return Transformed language entry properties
	 * @throws Exception
	 */
	public static Properties transform(Properties languageEntries, Properties metaEntries) throws Exception {
		Properties result = new Properties();
		for (Enumeration e = languageEntries.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			String value = languageEntries.getProperty(key);
			String meta = metaEntries.getProperty(key);
			if (value == null) {
				throw new Exception("Value is missing for Key: " + key);
			}
			if (value.length() == 0) {
				System.out.println("Translation is missing for key { " + key+ "} meta: {"+ meta +"}");
			}
			// An index without a meta key aborts the whole run, while an empty translation is only
			// logged.
			if (meta == null || StringUtils.isEmpty(meta)) {
				throw new Exception("Meta is missing for Key: " + key + " Value: " + value);

			}
			// If two indices map to the same meta key, the run fails instead of overwriting the
			// entry.
			if (result.containsKey(meta)) {
				throw new Exception("The entry with meta key {" + meta + "} was already defined within the list result properties. We wanted to add {" + value + "} but {"
						+ result.getProperty(meta) + "} was already loaded.");
			}
			result.put(meta, value);
		}
		return result;
	}

	/**
	 * Read the entries of a PHP dictionary array from a classpath resource.
	 * 
	 * @param filename
	 *            Classpath resource name of the PHP file
	 * @param pattern
	 *            Pattern whose first two groups are the key and the value
	 * @param swapKeyValue
	 *            Whether to store the value as key and the key as value
	 * @return Properties with the read entries
	 * @throws Exception
	 */
	public static Properties readPHPArray(String filename, String pattern, boolean swapKeyValue) throws Exception {
		InputStream ins = LegacyToResourceBundleConverter.class.getResourceAsStream(filename);
		if (ins == null) {
			throw new FileNotFoundException("Could not find {" + filename + "}");
		}
		Scanner scanner = new Scanner(ins);
		Properties properties = new Properties();
		Pattern p = Pattern.compile(pattern);
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();

			// Other lines are ignored, and so are lines that start this way but do not match the
			// pattern.
			if (line.startsWith("$DIC[")) {

				Matcher m = p.matcher(line);
				if (m.find()) {
					String key = m.group(1);
					String value = m.group(2);
					if (swapKeyValue) {
						// After the swap, the index is the key. If two meta keys share an index,
						// the later line silently overwrites the earlier one.
						properties.put(value, key);
					} else {
						properties.put(key, value);
					}
				}
			}
		}
		scanner.close();
		return properties;
	}
}
