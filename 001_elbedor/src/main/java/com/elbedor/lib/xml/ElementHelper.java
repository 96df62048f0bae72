package com.elbedor.lib.xml;

import org.w3c.dom.NodeList;

/**
 * Access to the text values of a list of elements.
 */
public class ElementHelper {

	private NodeList nodes;

	/**
	 * Create an instance
	 * @param nodes list of elements
	 */
	public ElementHelper(NodeList nodes) {
		this.nodes = nodes;
	}

	/**
	 * @return number of elements
	 */
	public int getSize() {
		return nodes != null ? nodes.getLength() : 0;
	}

	/**
	 * @param index index of the element
	 * @return trimmed text of the element
	 */
	public String getNodeValue(int index) {
		String text = nodes.item(index).getTextContent();

		return text != null ? text.trim() : null;
	}
}
