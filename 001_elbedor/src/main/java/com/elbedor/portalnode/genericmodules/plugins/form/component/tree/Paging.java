package com.elbedor.portalnode.genericmodules.plugins.form.component.tree;

/**
 * Paging of the first level of a tree.
 */
public class Paging {

	/**
	 * One page: number, number of entries and link.
	 */
	public static class Page {
		private Integer number;

		private Integer size;

		private String link;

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

		public String getLink() {
			return link;
		}

		public void setLink(String link) {
			this.link = link;
		}
	}
}
