/*
 * Parses a datasource XML section held in a string with SAX, collecting definitions, datasource
 * handles and datasources into three vectors that loadDataSection wraps in a
 * DatasourceSectionInformation. The load method builds a reader, tries to switch off external
 * entities and registers a fresh handler as both content and error handler before parsing. The
 * callbacks share one status field as a small state machine. startElement sets the state and
 * creates the struct being built, characters appends text only in parameter and handle states, and
 * endElement stores the finished value and steps back to the parent state.
 */
package com.elbedor.portalnode.datasources;

import com.elbedor.lib.log.NodeLogger;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class DatasourceXMLHandler extends DefaultHandler {

	private static int count_element = 0;

	private DatasourceXMLHandler() {

	}

	public static DatasourceSectionInformation loadDataSection(
			String XMLString) throws SAXException {

		DatasourceSectionInformation ret = null;

		// The returned handler carries the collected vectors; an IOException inside load is only
		// logged, so the section is then built from whatever was gathered before it, while
		// SAXException propagates to the caller.
		DatasourceXMLHandler Handle = load(XMLString);

		ret = new DatasourceSectionInformation(Handle.Definitions.elements(),
				Handle.DatasourceHandles.elements(),
				Handle.Datasources.elements());

		return ret;
	}

	private static DatasourceXMLHandler load(
			String XMLString) throws SAXException {


		DatasourceXMLHandler SAXHandle = null;

		XMLReader xmlReader = XMLReaderFactory
				.createXMLReader();

		// do not resolve external entities
		try {
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// the parser does not support disabling external entities
		}

		SAXHandle = new DatasourceXMLHandler();

		// As error handler, DefaultHandler ignores warnings and recoverable errors and throws on
		// fatal errors, so only malformed XML aborts the parse.
		xmlReader.setContentHandler(SAXHandle);
		// chose an error handler that can make sense of the errors
		xmlReader.setErrorHandler(SAXHandle);
		// parse the XML string
		try {

			xmlReader.parse(new InputSource(new StringReader(XMLString)));
		} catch (IOException e) {
			NodeLogger.getLogger(DatasourceXMLHandler.class)
					.fatal("Exception during parsing of Datasource XML section",
							e);
		}

		return SAXHandle;
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		if (localName.equals("datasource-definitions")) {

			status = STATUS_DATA_ROOT;

		} else if (localName.equals("datasource-definition")) {

			status = STATUS_DEFINITIONS;

			Definitions.addElement(CurDefinition);

			CurDefinition = null;

		} else if (localName.equals("parameter")) {

			if (status == STATUS_DEFINITION_PARAMETER) {

				CurDefinition.DefinitionParameter.put(CurParameterName,
						CurParameterValue);

				status = STATUS_DEFINITION;

			} else if (status == STATUS_DS_PARAMETER) {

				status = STATUS_DATASOURCE;

				Datasource.ParameterMap.put(CurParameterName,
						CurParameterValue);

			} else if (status == STATUS_DATASOURCEHANDLE_PARAMETER) {

				DatasourceHandle.ParameterMap.put(CurParameterName,
						CurParameterValue);

				status = STATUS_DATASOURCE_HANDLE;

			}

			CurParameterName = null;
			CurParameterValue = null;

		} else if (localName.equals("datasource-handles")) {

			status = STATUS_DATA_ROOT;

		} else if (localName.equals("datasource-handle")) {

			DatasourceHandles.addElement(DatasourceHandle);
			DatasourceHandle = null;

			status = STATUS_DATASOURCE_HANDLES;

		} else if (localName.equals("datasources")) {

			status = STATUS_DATA_ROOT;

		} else if (localName.equals("datasource")) {

			Datasources.addElement(Datasource);
			Datasource = null;

			status = STATUS_DATASOURCES;

		} else if (localName.equals("handles")) {

			status = STATUS_DATASOURCE;

		} else if (localName.equals("handle")) {

			// Returning to the handles state lets the next handle start cleanly; the text
			// collected between the tags becomes the referenced handle ID.
			status = STATUS_DATASOURCE_REFERENCE_HANDLES;

			Datasource.addHandleID(CurDatasourceHandle);
			NodeLogger.getLogger(getClass()).info("Datasource Handle:" + CurDatasourceHandle);

		}

	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts)
			throws SAXException {

		if (localName.equals("datasource-definitions")) {

			status = STATUS_DEFINITIONS;

		} else if (localName.equals("datasource-definition")) {

			// Attributes.getValue returns null for a missing attribute, so a definition without
			// typeid keeps a null typeid rather than failing.
			CurDefinition = new DatasourceDefinitionSTRUCT();

			CurDefinition.typeid = atts.getValue("typeid");

			status = STATUS_DEFINITION;

		} else if (localName.equals("parameter")) {

			if (status == STATUS_DEFINITION) {

				status = STATUS_DEFINITION_PARAMETER;

			} else if (status == STATUS_DATASOURCE) {

				status = STATUS_DS_PARAMETER;

			} else if (status == STATUS_DATASOURCE_HANDLE) {

				status = STATUS_DATASOURCEHANDLE_PARAMETER;

			}

			// The value starts empty so characters can append with +=, because SAX may split text,
			// e.g. delivering "ab" then "c" to build "abc".
			CurParameterValue = "";

			CurParameterName = atts.getValue("name");

		} else if (localName.equals("datasource-handles")) {

			status = STATUS_DATASOURCE_HANDLES;

		} else if (localName.equals("datasource-handle")) {

			status = STATUS_DATASOURCE_HANDLE;

			DatasourceHandle = new DatasourceHandleSTRUCT();

			DatasourceHandle.ID = atts.getValue("id");

			DatasourceHandle.typeID = atts.getValue("typeid");

		} else if (localName.equals("datasources")) {

			status = STATUS_DATASOURCES;

		} else if (localName.equals("datasource")) {

			Datasource = new DatasourceSTRUCT();

			Datasource.typeID = atts.getValue("typeid");

			Datasource.ID = atts.getValue("id");

			status = STATUS_DATASOURCE;
		} else if (localName.equals("handles")) {

			status = STATUS_DATASOURCE_REFERENCE_HANDLES;

		} else if (localName.equals("handle")) {

			// Reset to empty for the same reason: the handle ID is assembled from possibly several
			// characters chunks.
			CurDatasourceHandle = "";
			status = STATUS_DATASOURCE_REFERENCE_HANDLE;

		}

	}

	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {

		// Each call covers only ch[start..start+length), which can be part of an element's text,
		// so callers must concatenate rather than assign.
		String CharacterAsString = new String(ch, start, length);

		if ((status == STATUS_DEFINITION_PARAMETER)
				|| (status == STATUS_DATASOURCEHANDLE_PARAMETER)) {

			CurParameterValue += CharacterAsString;

		} else if (status == STATUS_DS_PARAMETER) {

			CurParameterValue += CharacterAsString;

		} else if (status == STATUS_DATASOURCE_REFERENCE_HANDLE) {

			CurDatasourceHandle += CharacterAsString;

		}

	}

	/**
	 * Finished structs are appended in document order and passed on as Enumerations by
	 * loadDataSection.
	 */
	private Vector Definitions = new Vector();
	private Vector DatasourceHandles = new Vector();
	private Vector Datasources = new Vector();

	/**
	 * Each of these is non-null only between its element's start and end tags; endElement adds it
	 * to its vector and clears it.
	 */
	private DatasourceDefinitionSTRUCT CurDefinition = null;
	private DatasourceHandleSTRUCT DatasourceHandle = null;
	private DatasourceSTRUCT Datasource = null;

	private String CurParameterValue = null;
	private String CurParameterName = null;
	private String CurDatasourceHandle = null;

	/**
	 * Values below 100 belong to definitions and handles, values from 100 to datasources and their
	 * handle references; each state names the element the parser is currently inside.
	 */
	private int status = STATUS_DATA_ROOT;

	private final static int STATUS_DATA_ROOT = 0;

	private final static int STATUS_DEFINITIONS = 2;
	private final static int STATUS_DEFINITION = 3;

	private final static int STATUS_DATASOURCE_HANDLES = 4;
	private final static int STATUS_DATASOURCE_HANDLE = 5;

	private final static int STATUS_DEFINITION_PARAMETER = 6;
	private final static int STATUS_DATASOURCEHANDLE_PARAMETER = 7;

	private final static int STATUS_DS_PARAMETER = 100;
	private final static int STATUS_DS_DEFINITION = 101;
	private final static int STATUS_DATASOURCES = 102;
	private final static int STATUS_DATASOURCE = 103;

	private final static int STATUS_DATASOURCE_REFERENCE_HANDLES = 104;
	private final static int STATUS_DATASOURCE_REFERENCE_HANDLE = 105;

}
