/*
 * Receives the serialization events of bound objects: element and attribute starts and ends, text,
 * and the childAs calls that pass a nested object's URIs, attributes or body on.
 */
package com.elbedor.lib.cmd.dbcopy.jaxb.impl.runtime;

import com.sun.xml.bind.JAXBObject;

import javax.xml.bind.ValidationEvent;

import org.xml.sax.SAXException;

/**
 * Receives the serialization events of bound objects.
 */
public interface XMLSerializer {

	/**
	 * Util.handlePrintConversionException reports print conversion errors here, except a
	 * SAXException, which it rethrows instead.
	 */
	void reportError(ValidationEvent event) throws SAXException;

	void startElement(String uri, String local) throws SAXException;

	void endNamespaceDecls() throws SAXException;

	void endAttributes() throws SAXException;

	void endElement() throws SAXException;

	void text(String text, String fieldName) throws SAXException;

	void startAttribute(String uri, String local) throws SAXException;

	void endAttribute() throws SAXException;

	void childAsURIs(JAXBObject o, String fieldName) throws SAXException;

	void childAsAttributes(JAXBObject o, String fieldName) throws SAXException;

	void childAsBody(JAXBObject o, String fieldName) throws SAXException;
}
