package com.elbedor.lib.cmd.dbcopy.jaxb.impl.runtime;

import org.xml.sax.SAXException;

/**
 * A bound object that can write itself to an {@link XMLSerializer}.
 */
public interface XMLSerializable {

	void serializeBody(XMLSerializer serializer) throws SAXException;

	void serializeAttributes(XMLSerializer serializer) throws SAXException;

	void serializeURIs(XMLSerializer serializer) throws SAXException;
}
