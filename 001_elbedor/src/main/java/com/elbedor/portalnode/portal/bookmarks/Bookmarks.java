/*
 * Maps the portal's bookmark menu XML to objects through JAXB: the root element bookmarks holds
 * repeated bookmark elements, each read into a Bookmark from its name and url attributes, with
 * fields bound directly rather than through the getters.
 */
package com.elbedor.portalnode.portal.bookmarks;

import java.util.List;
import java.util.Vector;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The bookmark menu of the portal: <code>&lt;bookmarks&gt;&lt;bookmark name=".." url=".."/&gt;&lt;/bookmarks&gt;</code>.
 */
@XmlRootElement(name = "bookmarks")
@XmlAccessorType(XmlAccessType.FIELD)
public class Bookmarks {

	/**
	 * One bookmark
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Bookmark {
		/**
		 * Stays null when the element has no name attribute.
		 */
		@XmlAttribute
		protected String name;

		@XmlAttribute
		protected String url;

		public String getName() {
			return name;
		}

		public String getUrl() {
			return url;
		}
	}

	/**
	 * Gets one entry per bookmark element in document order; with no such elements it stays the
	 * empty list set here rather than null.
	 */
	@XmlElement(name = "bookmark")
	protected List<Bookmark> bookmark = new Vector<Bookmark>();

	/**
	 * @return the bookmarks
	 */
	public List<Bookmark> getBookmark() {
		// Returns the field itself, so changes made by callers change this object.
		return bookmark;
	}
}
