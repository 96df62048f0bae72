/*
 * Contract the render page tests call to check a page's rendered output.
 */
package com.elbedor.contentnode.tests.rendering;

import com.elbedor.contentnode.object.Page;

public interface ITestComparator {
	public void assertCorrectRendered(Page page, String result);
}
