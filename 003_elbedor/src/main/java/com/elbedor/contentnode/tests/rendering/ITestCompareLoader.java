/*
 * Contract for loading the comparable source text for a given page.
 */
package com.elbedor.contentnode.tests.rendering;

import com.elbedor.contentnode.object.Page;

public interface ITestCompareLoader {
	
	String loadComparableSource(Page page);
}
