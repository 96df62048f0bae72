package com.elbedor.lib.cmd.dbcopy.jaxb.impl.runtime;

import javax.xml.bind.ValidationEvent;
import javax.xml.bind.helpers.PrintConversionEventImpl;
import javax.xml.bind.helpers.ValidationEventLocatorImpl;

import org.xml.sax.SAXException;

/**
 * Helpers of the generated serialization code.
 */
public class Util {

	/**
	 * Report an exception raised while printing a value
	 * @param caller object being serialized
	 * @param e exception
	 * @param serializer serializer
	 * @throws SAXException
	 */
	public static void handlePrintConversionException(Object caller, Exception e, XMLSerializer serializer) throws SAXException {
		if (e instanceof SAXException) {
			throw (SAXException) e;
		}
		serializer.reportError(new PrintConversionEventImpl(ValidationEvent.ERROR, e.getMessage(), new ValidationEventLocatorImpl(caller), e));
	}
}
