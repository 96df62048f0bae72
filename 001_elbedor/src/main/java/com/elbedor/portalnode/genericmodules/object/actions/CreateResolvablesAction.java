/*
 * Turns an XML string of objects, each with a list of named attributes, into resolvables and
 * publishes them as a resolver under the response parameter "result". init must run first, because
 * processAction uses the JAXB context it builds to unmarshal the input. When a "datasource"
 * parameter is given, each object is created through that writeable datasource, looked up first in
 * the application-scope portlet session and then in the portlet context; otherwise each becomes an
 * in-memory map. Configuration, lookup and parse problems are logged and reported by returning
 * false instead of throwing.
 */
package com.elbedor.portalnode.genericmodules.object.actions;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.DatasourceException;
import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.action.GenericPluggableAction;
import com.elbedor.api.portalnode.action.PluggableActionContext;
import com.elbedor.api.portalnode.action.PluggableActionException;
import com.elbedor.api.portalnode.action.PluggableActionRequest;
import com.elbedor.api.portalnode.action.PluggableActionResponse;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.lib.base.ChangeableMap;
import com.elbedor.lib.base.CollectionResolver;
import com.elbedor.portalnode.genericmodules.object.actions.jaxb.JAXBattributeType;
import com.elbedor.portalnode.genericmodules.object.actions.jaxb.JAXBobjectType;
import com.elbedor.portalnode.genericmodules.object.actions.jaxb.JAXBobjectsType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.portlet.PortletContext;
import javax.portlet.PortletSession;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Instances of this class are able to create resolvables based on the
 * specified xml input string.
 */
public class CreateResolvablesAction extends GenericPluggableAction {

	/**
	 * Built once in init for the generated binding package; processAction creates an unmarshaller
	 * from it on each call.
	 */
	private JAXBContext jaxbContext;

	private Unmarshaller unmarshaller;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbedor.api.portalnode.action.GenericPluggableAction#init(com.elbedor.api.portalnode.action.PluggableActionContext)
	 */
	public void init(PluggableActionContext context) throws PluggableActionException {
		super.init(context);
		try {
			// The context path is a package name, so JAXB finds the binding classes through that
			// package rather than a class list.
			jaxbContext = JAXBContext.newInstance("com.elbedor.portalnode.genericmodules.object.actions.jaxb");
			unmarshaller = jaxbContext.createUnmarshaller();
		} catch (JAXBException e) {
			logger.fatal("Error during intialization of CreateResolvablesAction - can't create unmarshaller.", e);
			// Raising here rather than returning keeps the action from being used without a
			// context.
			throw new PluggableActionException("Unable to create unmarshaller.", e);
		}
	}

	/**
	 * Processes the configured xml input string. The following values are
	 * used:
	 * <ul>
	 * <li><code>xml</code> The input string containing the xml data.</li>
	 * <li><code>datasource</code> If this parameter is specified, all objects will
	 * be created by the given datasource.</li>
	 * </ul>
	 */
	public boolean processAction(PluggableActionRequest request, PluggableActionResponse response) throws PluggableActionException {
		// A missing "xml" parameter ends the action with false before any datasource lookup.
		if (!assertRequiredParametersSet(request, new String[] { "xml" })) {
			return false;
		}

		Object xmlObj = request.getParameter("xml");
		Object datasourceName = request.getParameter("datasource");

		WriteableDatasource datasource = null;

		// The datasource is optional; leaving it out makes every object an in-memory map instead
		// of a datasource object.
		if (datasourceName != null) {
			if (!(datasourceName instanceof String)) {
				logger
						.error("Error - CreateResolvablesAction: attribute {datasource} has to be a String (name of the datasource) got: {"
								+ datasourceName.getClass().getName() + "}");
				return false;
			}
			// when a datasource is configured, first look into the portlet session
			Datasource ds = (Datasource) request.getPortletRequest().getPortletSession().getAttribute((String) datasourceName, PortletSession.APPLICATION_SCOPE);

			// if we did not find the datasource in the session, look in the datasource repository
			if (ds == null) {
				// The fallback works only for a ElbedorPortletContext; any other context leaves ds
				// null.
				PortletContext context = request.getPortletRequest().getPortletSession().getPortletContext();

				if (context instanceof ElbedorPortletContext) {
					ds = ((ElbedorPortletContext) context).getDatasource((String) datasourceName);
				}
			}
			// A null lookup result also fails this check, so "not found" and "found but read-only"
			// both end the action here.
			if (!(ds instanceof WriteableDatasource)) {
				logger.error("Error - CreateResolvablesAction requires a WriteableDatasource. got: {" + (ds == null ? "null" : ds.getClass().getName()) + "}");
				return false;
			}
			datasource = (WriteableDatasource) ds;
		}

		// This runs after the datasource checks, so a bad datasource is reported even when the xml
		// value is also invalid.
		if (!(xmlObj instanceof String)) {
			logger.error("Error in CreateResolvablesAction - Invalid parameter: xml (Null, or not a String)");
			return false;
		}
		String xml = (String) xmlObj;

		try {
			// parse without resolving external entities or DTDs
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			// If the parser does not support one of these features, setFeature throws, and the
			// catch blocks below turn that into a false return.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();

			// Passing a SAXSource makes JAXB read through the reader configured above instead of
			// its own default parser.
			Object obj = jaxbContext.createUnmarshaller().unmarshal(new SAXSource(xmlReader, new InputSource(new StringReader(xml))));
			// Only a root that binds to the objects type is accepted; any other root element is
			// logged with its class and rejected.
			if (obj != null && (obj instanceof JAXBobjectsType)) {
				Collection rows = new ArrayList();
				JAXBobjectsType objects = (JAXBobjectsType) obj;
				JAXBobjectType[] objType = objects.getObject();
				for (int i = 0; i < objType.length; i++) {
					JAXBobjectType type = objType[i];
					// LinkedHashMap keeps the attributes in document order for datasource creation
					// and map wrapping.
					Map attributes = new LinkedHashMap();
					JAXBattributeType[] atts = type.getAttribute();
					for (int j = 0; j < atts.length; j++) {
						JAXBattributeType att = atts[j];
						String name = att.getName();
						String value = att.getValue();
						// Repeated names build a multi-value list: with tag=a, tag=b, tag=c the
						// first gives "a", the second replaces it with [a, b], and the third
						// appends to give [a, b, c].
						Object currVal = attributes.get(name);
						if (currVal == null) {
							attributes.put(name, value);
						} else if (currVal instanceof Collection) {
							((Collection) currVal).add(value);
						} else if (currVal instanceof String) {
							Collection coll = new ArrayList();
							coll.add(currVal);
							coll.add(value);
							attributes.put(name, coll);
						}
					}
					Resolvable resolvable = null;

					if (datasource != null) {
						try {
							// A failed create is only logged; that object is left out and the
							// remaining objects are still processed.
							resolvable = datasource.create(attributes);
						} catch (DatasourceException e) {
							logger.error("Error while creating resolvable.", e);
						}
					} else {
						// Without a datasource the attribute map, including any multi-value lists,
						// is wrapped directly.
						resolvable = new ChangeableMap(attributes);
					}

					// Null results from the datasource are dropped, so the resolver can hold fewer
					// rows than the XML had objects.
					if (resolvable != null) {
						rows.add(resolvable);
					}
				}

				// return the resolvables as a Resolver.
				response.setParameter("result", new CollectionResolver(rows));
			} else {
				logger.error("Error while unmarshalling input string. Got: {" + (obj == null ? "null" : obj.getClass().getName()) + "} but expected {"
						+ JAXBobjectsType.class.getName() + "}");
				return false;
			}
		} catch (JAXBException e) {
			logger.error("Error while unmarshalling input string.", e);
			return false;
		} catch (ParserConfigurationException | SAXException e) {
			logger.error("Error while unmarshalling input string.", e);
			return false;
		}
		return true;
	}
}
