package com.elbedor.contentnode.tests.impl;

import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.tests.rendering.ContentNodeTestContext;
import com.elbedor.contentnode.tests.rendering.ITestComparator;

import junit.framework.Assert;

public class SimpleTestComparator implements ITestComparator {

	private ContentNodeTestContext testContext;

	/**
	 * Create new comparator for the given test context.
	 * @param testContext test context providing the loader for the expected output
	 */
	public SimpleTestComparator(ContentNodeTestContext testContext) {
		this.testContext = testContext;
	}

	/**
	 * Compare rendered data with the associated testcase-method-data file for the page that was rendered.
	 * @param page the rendered page
	 * @param renderedOutput rendered output of the page
	 */
	@Override
	public void assertCorrectRendered(Page page, String renderedOutput) {
		// remove all \r occurences from the rendered output
		renderedOutput = renderedOutput.replaceAll("\r", "");

		// remove "hopedit" from the output
		renderedOutput = renderedOutput.replaceAll("hopedit\\(.*?\\)", "");

		// get the expected output from the resource files
		String expectedOutput = testContext.getTestCompareLoader().loadComparableSource(page).replaceAll("\r", "");

		// debug
		System.out.println("Rendered: {" + renderedOutput + "} vs. {" + expectedOutput + "}");

		// Both sides have \r stripped, so line-ending differences alone never fail the test. Only
		// the rendered side has hopedit(...) calls removed, and the non-greedy pattern ends each
		// match at its first closing parenthesis.
		Assert.assertEquals("Asserting page output for page {" + page.getName() + "} is valid.", expectedOutput, renderedOutput);
	}

}
