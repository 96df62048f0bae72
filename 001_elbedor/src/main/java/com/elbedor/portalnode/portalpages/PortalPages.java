package com.elbedor.portalnode.portalpages;

import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.portalpages.impl.JAXBpagesTypeImpl;

/**
 * Enhanced version of the PortalPages JAXB object
 *
 */
public class PortalPages extends JAXBpagesTypeImpl {
	/**
	 * Logger instance
	 */
	NodeLogger logger = NodeLogger.getNodeLogger(PortalPages.class);

	/**
	 * Insert a portal page into this portal pages object
	 * @param page page to be inserted
	 */
	public void insertPortalPage(PortalPage page) {
		// Each insert copies the array into one that is one element longer and puts the page last.
		// A null array starts with just this page.
		JAXBpageType[] pages = getPage();

		// when no array exists, make one
		if (pages == null) {
			pages = new JAXBpageType[1];
		} else {
			JAXBpageType[] newPages;

			// when the array exists, copy it and insert one more element
			newPages = new JAXBpageType[pages.length + 1];
			System.arraycopy(pages, 0, newPages, 0, pages.length);
			pages = newPages;
		}

		// set the new page
		pages[pages.length - 1] = page;
		setPage(pages);
	}
}
