package com.elbedor.portalnode.portal.bookmarks;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Object factory of the JAXB context "com.elbedor.portalnode.portal.bookmarks".
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * @return new bookmarks
	 */
	public Bookmarks createBookmarks() {
		return new Bookmarks();
	}
}
