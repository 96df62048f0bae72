package com.elbedor.portalnode.formatter;

import com.elbedor.api.portalnode.imp.AbstractElbedorImp;
import com.elbedor.lib.etc.StringUtils;

/**
 * Imp with string functions for templates: escaping, stripping markup, trimming, replacing.
 */
public class ElbedorStringFormatter extends AbstractElbedorImp {

	/**
	 * Escape the HTML special characters
	 * @param text text
	 * @return escaped text ("" for null)
	 */
	public String escapeHTML(String text) {
		return text == null ? "" : StringUtils.escapeXML(text);
	}

	/**
	 * Escape the text for a JavaScript string literal
	 * @param text text
	 * @return escaped text ("" for null)
	 */
	public String escapeJS(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(text.length());

		for (char c : text.toCharArray()) {
			switch (c) {
			case '\\':
				out.append("\\\\");
				break;
			case '\'':
				out.append("\\'");
				break;
			case '"':
				out.append("\\\"");
				break;
			case '\n':
				out.append("\\n");
				break;
			case '\r':
				out.append("\\r");
				break;
			case '\t':
				out.append("\\t");
				break;
			case '<':
				out.append("\\x3C");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Remove all markup (tags and comments)
	 * @param text text
	 * @return text without markup ("" for null)
	 */
	public String stripML(String text) {
		return text == null ? "" : text.replaceAll("(?s)<!--.*?-->", "").replaceAll("(?s)<[^>]*>", "");
	}

	/**
	 * Cut the text to the given length, ending with "..." when it was cut
	 * @param text text
	 * @param size maximum length
	 * @return cut text ("" for null)
	 */
	public String trim(String text, int size) {
		if (text == null) {
			return "";
		}
		if (text.length() <= size) {
			return text;
		}
		return size > 3 ? text.substring(0, size - 3) + "..." : text.substring(0, Math.max(0, size));
	}

	/**
	 * Replace all matches of the regular expression
	 * @param text text
	 * @param regexp regular expression
	 * @param replacement replacement (may refer to groups with $n)
	 * @return replaced text ("" for null)
	 */
	public String regexp(String text, String regexp, String replacement) {
		return text == null ? "" : text.replaceAll(regexp, replacement != null ? replacement : "");
	}
}
