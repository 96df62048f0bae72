package com.elbedor.lib.jaxb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import java.io.Writer;
import javax.xml.bind.Marshaller;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Holds the JAXB contexts by context path and unmarshalls XML with them.
 */
public class JAXBHelper {

	/**
	 * Context paths initialized by default
	 */
	public final static String DEFAULT_CONTEXTS = "com.elbedor.lib.xnl.result.jaxb";

	/**
	 * Contexts by context path
	 */
	private static Map<String, JAXBContext> contexts = new ConcurrentHashMap<String, JAXBContext>();

	/**
	 * Initialize the contexts of the given context paths (separated by ':')
	 * @param contextPaths context paths, null for the defaults
	 * @throws JAXBException
	 */
	public static void init(String contextPaths) throws JAXBException {
		for (String path : (contextPaths != null ? contextPaths : DEFAULT_CONTEXTS).split(":")) {
			getContext(path);
		}
	}

	/**
	 * Get the context of a context path, creating it on first use
	 * @param contextPath context path
	 * @return context
	 * @throws JAXBException
	 */
	public static JAXBContext getContext(String contextPath) throws JAXBException {
		JAXBContext context = contexts.get(contextPath);

		if (context == null) {
			context = JAXBContext.newInstance(contextPath, JAXBHelper.class.getClassLoader());
			contexts.put(contextPath, context);
		}
		return context;
	}

	/**
	 * Unmarshall XML
	 * @param contextPath context path
	 * @param source XML source
	 * @return the unmarshalled object
	 * @throws JAXBException
	 */
	public static Object unmarshall(String contextPath, InputSource source) throws JAXBException {
		Object result = getContext(contextPath).createUnmarshaller().unmarshal(source);

		return result instanceof JAXBElement ? ((JAXBElement<?>) result).getValue() : result;
	}

	/**
	 * Unmarshall a DOM element
	 * @param contextPath context path
	 * @param element element
	 * @return the unmarshalled object
	 * @throws JAXBException
	 */
	public static Object unmarshall(String contextPath, Element element) throws JAXBException {
		Object result = getContext(contextPath).createUnmarshaller().unmarshal(element);

		return result instanceof JAXBElement ? ((JAXBElement<?>) result).getValue() : result;
	}

	/**
	 * Marshall an object to XML
	 * @param contextPath context path
	 * @param object object (a root element of the context)
	 * @param writer writer for the XML
	 * @throws JAXBException
	 */
	public static void marshall(String contextPath, Object object, Writer writer) throws JAXBException {
		Marshaller marshaller = getContext(contextPath).createMarshaller();

		marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
		marshaller.marshal(object, writer);
	}

	/**
	 * Marshall an object into a DOM node. An object of a bound class without an element
	 * declaration of its own (a JAXB 1.0 style element class XxxImpl) is written as element xxx.
	 * @param contextPath context path
	 * @param object object
	 * @param node node (e.g. a document) that gets the XML
	 * @throws JAXBException
	 */
	public static void marshall(String contextPath, Object object, Node node) throws JAXBException {
		JAXBContext context = getContext(contextPath);

		if (context.createJAXBIntrospector().getElementName(object) == null) {
			String name = object.getClass().getSimpleName().replaceFirst("Impl$", "");

			object = new JAXBElement(new QName(Character.toLowerCase(name.charAt(0)) + name.substring(1)), object.getClass(), object);
		}
		context.createMarshaller().marshal(object, node);
		// a JAXB 1.0 style tree holds the implementation classes of the elements, which the
		// JAXB 2 runtime marks with xsi:type; the elements are read back by their names
		removeTypeAttributes(node);
	}

	/**
	 * Remove the xsi:type attributes from the elements below a node
	 * @param node node
	 */
	private static void removeTypeAttributes(Node node) {
		if (node instanceof Element) {
			((Element) node).removeAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type");
			((Element) node).removeAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xsi");
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			removeTypeAttributes(child);
		}
	}
}
