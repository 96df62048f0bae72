package com.elbedor.portalnode.genericmodules.plugins.form.component;

import com.elbedor.portalnode.genericmodules.object.jaxb.impl.ComponentPagingImpl;

import java.util.ArrayList;
import java.util.List;

import javax.portlet.PortletURL;

/**
 * Paging of a list with the pages of the current result (entry pages).
 */
@javax.xml.bind.annotation.XmlAccessorType(javax.xml.bind.annotation.XmlAccessType.NONE)
public class ComponentPaging extends ComponentPagingImpl implements Cloneable {

	@javax.xml.bind.annotation.XmlTransient
	private List pages = new ArrayList();

	/**
	 * @return the pages of the current result
	 */
	public List getPages() {
		return pages;
	}

	/**
	 * @param pages pages of the current result
	 */
	public void setPages(List pages) {
		this.pages = pages;
	}

	/**
	 * @return a copy (sizes, current page) without pages
	 */
	public ComponentPaging copy() {
		ComponentPaging copy = new ComponentPaging();

		copy.setSize(getSize());
		copy.setCurrent(getCurrent());
		copy.getCustomsizes().addAll(getCustomsizes());
		return copy;
	}

	/**
	 * @return a copy (see {@link #copy()})
	 */
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	/**
	 * One page: number, size and link.
	 */
	public static class Page {
		private Integer number;

		private Integer size;

		private PortletURL link;

		public Integer getNumber() {
			return number;
		}

		public void setNumber(Integer number) {
			this.number = number;
		}

		public Integer getSize() {
			return size;
		}

		public void setSize(Integer size) {
			this.size = size;
		}

		public PortletURL getLink() {
			return link;
		}

		public void setLink(PortletURL link) {
			this.link = link;
		}
	}
}
