package com.elbedor.contentnode.rest.model;

/**
 * Way the language code of a page goes into its URL
 */
public enum PageLanguageCode {
	NONE, FILENAME, PATH
}
