package com.elbedor.lib.xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses an XML document (without external entities) and finds its elements.
 */
public class XmlHelper {

	private Document document;

	/**
	 * Parse the XML
	 * @param xml XML text
	 * @throws SAXException when the text is no well formed XML
	 */
	public void parseXML(String xml) throws SAXException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException | IOException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Get all elements with the given name
	 * @param tagName element name
	 * @return list of elements
	 */
	public NodeList getElements(String tagName) {
		return document.getElementsByTagName(tagName);
	}
}
