package com.elbedor.contentnode.tests.rest;

/**
 * Expected outputs for page render tests.
 */
abstract class PageRenderResults {

	/**
	 * This holds the expected values for the normal render case as static constants.
	 */
	public static final class normalRenderTest {
		public static final String content = "";

	}
}
