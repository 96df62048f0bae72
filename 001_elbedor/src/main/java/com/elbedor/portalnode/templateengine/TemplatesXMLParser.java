/*
 * Parses an XML string and builds one Template for each template element below the root, in
 * document order. Each template takes its class entries as classification, its parameter entries
 * as properties and its source element as inline source. Only the static method is offered, and
 * the private constructor prevents instances.
 */
package com.elbedor.portalnode.templateengine;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the template definitions of an XML fragment:
 * <code>&lt;template id=".." loader=".."&gt;&lt;class id=".."&gt;value&lt;/class&gt;&lt;parameter id=".."&gt;value&lt;/parameter&gt;&lt;source&gt;..&lt;/source&gt;&lt;/template&gt;</code>.
 */
public class TemplatesXMLParser {

	private TemplatesXMLParser() {
	}

	/**
	 * Read the templates
	 * @param xml XML containing template elements
	 * @param description description of the origin (for logs)
	 * @return templates
	 * @throws SAXException if the XML cannot be parsed
	 */
	public static Collection<Template> getTemplates(String xml, String description) throws SAXException {
		Collection<Template> templates = new Vector<Template>();
		// A null document yields an empty collection rather than an error.
		if (xml == null) {
			return templates;
		}
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general entities are not expanded, so parsing reads only the given string.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (IOException e) {
			// I/O and parser setup failures are wrapped so callers handle a single exception type.
			throw new SAXException(e);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		NodeList templateNodes = root.getElementsByTagName("template");
		for (int i = 0; i < templateNodes.getLength(); i++) {
			Element element = (Element) templateNodes.item(i);
			Map classMap = new LinkedHashMap();
			Properties properties = new Properties();
			String source = null;
			NodeList children = element.getChildNodes();
			// Only direct child elements are read, and text and comments are skipped. A repeated
			// class or parameter id keeps the last value, and a later source element replaces an
			// earlier one.
			for (int c = 0; c < children.getLength(); c++) {
				Node child = children.item(c);
				if (!(child instanceof Element)) {
					continue;
				}
				Element e = (Element) child;
				if ("class".equals(e.getNodeName())) {
					classMap.put(e.getAttribute("id"), e.getTextContent().trim());
				} else if ("parameter".equals(e.getNodeName())) {
					properties.setProperty(e.getAttribute("id"), e.getTextContent().trim());
				} else if ("source".equals(e.getNodeName())) {
					// Unlike class and parameter values, the source is not trimmed, so its
					// surrounding whitespace stays part of the template.
					source = e.getTextContent();
				}
			}
			// An absent attribute gives null instead of the empty string getAttribute returns, so
			// Template can tell that there is no id or no loader.
			String id = element.hasAttribute("id") ? element.getAttribute("id") : null;
			String loader = element.hasAttribute("loader") ? element.getAttribute("loader") : null;
			Template template = new Template(id, classMap, loader, properties);
			template.setAlternativeSource(source);
			template.setDescription("template " + (id != null ? id : String.valueOf(classMap)) + " of " + description);
			templates.add(template);
		}
		return templates;
	}
}
