package com.elbedor.lib.etc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static string helpers.
 */
public final class StringUtils {

	/**
	 * Pattern for system property references like ${java.io.tmpdir}
	 */
	private static final Pattern SYSTEM_PROPERTY = Pattern.compile("\\$\\{([^}]+)\\}");

	/**
	 * Pattern for HTML/XML tags
	 */
	private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");

	private StringUtils() {}

	/**
	 * Check whether the given value is null or has an empty string representation
	 * @param value value
	 * @return true when empty
	 */
	public static boolean isEmpty(Object value) {
		return value == null || value.toString().length() == 0;
	}

	/**
	 * Null-safe equality check
	 * @param o1 first object
	 * @param o2 second object
	 * @return true when both are null or equal
	 */
	public static boolean isEqual(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	/**
	 * Merge the given values into a string, separated by the separator
	 * @param values values
	 * @param separator separator
	 * @return merged string ("" for null)
	 */
	public static String merge(Object[] values, String separator) {
		return merge(values, separator, "", "");
	}

	/**
	 * Merge the given values into a string, each value surrounded by prefix and postfix, separated by the separator
	 * @param values values
	 * @param separator separator
	 * @param prefix prefix of each value
	 * @param postfix postfix of each value
	 * @return merged string ("" for null)
	 */
	public static String merge(Object[] values, String separator, String prefix, String postfix) {
		StringBuilder result = new StringBuilder();
		if (values == null) {
			return "";
		}
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				result.append(separator);
			}
			result.append(prefix).append(values[i]).append(postfix);
		}
		return result.toString();
	}

	/**
	 * Repeat the string count times, separated by the separator (e.g. "?, ?, ?")
	 * @param string string to repeat
	 * @param count number of repetitions
	 * @param separator separator
	 * @return repeated string
	 */
	public static String repeat(String string, int count, String separator) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				result.append(separator);
			}
			result.append(string);
		}
		return result.toString();
	}

	/**
	 * Split the string at every occurrence of the separator
	 * @param string string
	 * @param separator separator
	 * @return parts (empty array for null)
	 */
	public static String[] splitString(String string, String separator) {
		if (string == null) {
			return new String[0];
		}
		List<String> parts = new ArrayList<>();
		int start = 0;
		int pos;
		while (separator != null && separator.length() > 0 && (pos = string.indexOf(separator, start)) >= 0) {
			parts.add(string.substring(start, pos));
			start = pos + separator.length();
		}
		parts.add(string.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * Split the string at every occurrence of the separator character
	 * @param string string
	 * @param separator separator
	 * @return parts (empty array for null)
	 */
	public static String[] splitString(String string, char separator) {
		return splitString(string, String.valueOf(separator));
	}

	/**
	 * Split a string like "a=1,b=2" into a map
	 * @param string string
	 * @param entrySeparator separator between entries
	 * @param valueSeparator separator between key and value
	 * @return map of trimmed keys to trimmed values (entries without value separator get an empty value)
	 */
	public static Map<String, String> splitIntoMap(String string, String entrySeparator, String valueSeparator) {
		Map<String, String> map = new LinkedHashMap<>();
		if (isEmpty(string)) {
			return map;
		}
		for (String entry : splitString(string, entrySeparator)) {
			if (entry.trim().length() == 0) {
				continue;
			}
			int pos = entry.indexOf(valueSeparator);
			if (pos >= 0) {
				map.put(entry.substring(0, pos).trim(), entry.substring(pos + valueSeparator.length()).trim());
			} else {
				map.put(entry.trim(), "");
			}
		}
		return map;
	}

	/**
	 * Replace references to system properties like ${java.io.tmpdir} with their values.
	 * Unknown properties are left as they are.
	 * @param string string
	 * @return string with resolved properties
	 */
	public static String resolveSystemProperties(String string) {
		if (string == null) {
			return null;
		}
		Matcher m = SYSTEM_PROPERTY.matcher(string);
		StringBuffer result = new StringBuffer();
		while (m.find()) {
			String value = System.getProperty(m.group(1));
			m.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(result);
		return result.toString();
	}

	/**
	 * Resolve backslash escapes (\n, \t, \r, \", \', \\ and \\uXXXX)
	 * @param string escaped string
	 * @return unescaped string
	 */
	public static String unEscape(String string) {
		if (string == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(string.length());
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			if (c != '\\' || i + 1 >= string.length()) {
				result.append(c);
				continue;
			}
			char next = string.charAt(++i);
			switch (next) {
			case 'n':
				result.append('\n');
				break;
			case 't':
				result.append('\t');
				break;
			case 'r':
				result.append('\r');
				break;
			case 'u':
				if (i + 4 < string.length()) {
					try {
						result.append((char) Integer.parseInt(string.substring(i + 1, i + 5), 16));
						i += 4;
						break;
					} catch (NumberFormatException e) {
						// not a unicode escape: keep it
					}
				}
				result.append(next);
				break;
			default:
				result.append(next);
			}
		}
		return result.toString();
	}

	/**
	 * URL-encode the string with the given encoding
	 * @param string string
	 * @param encoding encoding
	 * @return encoded string ("" for null)
	 * @throws UnsupportedEncodingException when the encoding is not supported
	 */
	public static String encodeURL(String string, String encoding) throws UnsupportedEncodingException {
		return string == null ? "" : URLEncoder.encode(string, encoding);
	}

	/**
	 * Escape the characters &amp;, &lt;, &gt;, &quot; and ' for XML
	 * @param string string
	 * @return escaped string
	 */
	public static String escapeXML(String string) {
		if (string == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(string.length());
		for (int i = 0; i < string.length(); i++) {
			if (!appendXMLChar(result, string.charAt(i))) {
				result.append(string.charAt(i));
			}
		}
		return result.toString();
	}

	/**
	 * Append the char to the builder, escaped for XML
	 * @param result builder
	 * @param c char
	 * @return true when the char was escaped
	 */
	private static boolean appendXMLChar(StringBuilder result, char c) {
		switch (c) {
		case '&':
			result.append("&amp;");
			return true;
		case '<':
			result.append("&lt;");
			return true;
		case '>':
			result.append("&gt;");
			return true;
		case '"':
			result.append("&quot;");
			return true;
		case '\'':
			result.append("&#39;");
			return true;
		default:
			return false;
		}
	}

	/**
	 * Escape the string for XML, encoding also every non-ASCII character as numeric entity
	 * @param string string
	 * @return encoded string
	 */
	public static String encodeWithEntities(String string) {
		if (string == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(string.length());
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			if (appendXMLChar(result, c)) {
				continue;
			}
			if (c > 127) {
				int codePoint = string.codePointAt(i);
				result.append("&#").append(codePoint).append(';');
				i += Character.charCount(codePoint) - 1;
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * Encode every character outside of ISO-8859-1 as unicode escape \\uXXXX (as read by {@link java.util.Properties#load(InputStream)})
	 * @param string string
	 * @return encoded string
	 */
	public static String encodeWithUnicode(String string) {
		if (string == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(string.length());
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			if (c > 255) {
				result.append(String.format("\\u%04x", (int) c));
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * Remove all HTML tags from the string
	 * @param string string
	 * @return string without tags
	 */
	public static String simpleStripHTML(String string) {
		return string == null ? null : HTML_TAG.matcher(string).replaceAll("");
	}

	/**
	 * Make the first letter upper case
	 * @param string string
	 * @return string with upper case first letter
	 */
	public static String upperCaseFirstLetter(String string) {
		if (isEmpty(string)) {
			return string;
		}
		return string.substring(0, 1).toUpperCase() + string.substring(1);
	}

	/**
	 * Trim the string and collapse every sequence of whitespace into one blank
	 * @param string string
	 * @return collapsed string
	 */
	public static String collapseString(String string) {
		return string == null ? null : string.trim().replaceAll("\\s+", " ");
	}

	/**
	 * Compare two strings like MySQL's case and accent insensitive collation does (nulls first)
	 * @param s1 first string
	 * @param s2 second string
	 * @return negative, 0 or positive
	 */
	public static int mysqlLikeCompare(String s1, String s2) {
		if (s1 == null || s2 == null) {
			return s1 == null ? (s2 == null ? 0 : -1) : 1;
		}
		return stripAccents(s1).compareToIgnoreCase(stripAccents(s2));
	}

	/**
	 * Remove the diacritical marks from the string
	 * @param string string
	 * @return string without accents
	 */
	private static String stripAccents(String string) {
		return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	/**
	 * Read the stream fully as UTF-8 string and close it
	 * @param in input stream
	 * @return content
	 * @throws IOException when reading fails (or the stream is null)
	 */
	public static String readStream(InputStream in) throws IOException {
		if (in == null) {
			throw new IOException("Cannot read from null stream");
		}
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = input.read(buffer)) >= 0) {
				out.write(buffer, 0, read);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
