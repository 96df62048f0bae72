/*
 * Loads page 45 directly through a PageResourceImpl instance, without any HTTP request, and checks
 * that the page exists, has numeric status 1 and has the published status. The resource is built
 * in the constructor, and setUp only delegates to the base class's environment setup.
 */
package com.elbedor.contentnode.tests.rest;

import com.elbedor.contentnode.rest.resource.impl.PageResourceImpl;
import com.elbedor.contentnode.rest.model.Page;
import com.elbedor.contentnode.rest.model.PageStatus;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Sandbox test for loading pages directly with the page resource.
 */
public class PageSandboxTest extends AbstractRestSandboxTest {

	private static final String PAGE_ID = "45";
	private static final int PAGE_STATUS = 1;
	private static final PageStatus PAGE_STATUSTEXT = PageStatus.published;

	private PageResourceImpl pageResource;

	public PageSandboxTest() {
		pageResource = new PageResourceImpl();
	}

	@Override
	@Before
	public void setUp() throws Exception {
		super.setUp();
	}

	@Test
	public void testGetPageStatus() throws Exception {

		// Requesting without timestamp
		Page page = pageResource.load(PAGE_ID, true, false, false, false, false, false, false, false, null).getPage();

		// The status assertions below dereference the page, so this check must come first to
		// report a missing page clearly.
		Assert.assertNotNull("Check for the page {" + PAGE_ID + "}", page);

		Assert.assertEquals("Check for the correct page statustext for page {" + PAGE_ID + "}", (long) PAGE_STATUS, page.getStatus());

		Assert.assertEquals("Check for the correct page status for page {" + PAGE_ID + "}", PAGE_STATUSTEXT, page.getPageStatus());

	}

}
