/*
 * Builds a JTidy parser that emits XML for body content only, keeps comments and empty elements,
 * and accepts the custom "node" tag.
 */
package com.elbedor.contentnode.tests.validation.util;

import java.util.Properties;

import org.w3c.tidy.Tidy;

/**
 * This class contains Validation Test related utilities.
 */
public class ValidationTestUtils {
    
	public static Tidy newTidy() {
		Tidy tidy = new Tidy();
		tidy.setPrintBodyOnly(true);
		tidy.setXmlOut(true);
		tidy.setPrintBodyOnly(true);
		tidy.setEscapeCdata(true);
		tidy.setHideComments(false);
		tidy.setSmartIndent(false);
		tidy.setTrimEmptyElements(false);
		
		Properties props = new Properties();

		// Registering "node" as block-level, inline and empty lets Tidy accept it in any position
		// rather than treating it as an unknown tag.
		props.setProperty("new-blocklevel-tags", "node");
		props.setProperty("new-inline-tags", "node");
		props.setProperty("new-empty-tags", "node");
		tidy.setConfigurationFromProps(props);
		return tidy;
	}
}
