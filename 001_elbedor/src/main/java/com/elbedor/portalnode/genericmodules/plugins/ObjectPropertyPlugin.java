package com.elbedor.portalnode.genericmodules.plugins;

import com.elbedor.api.lib.datasource.DatasourceException;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.resolving.Changeable;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.api.portalnode.plugin.AbstractElbedorPlugin;
import com.elbedor.lib.datasource.CNWriteableDatasource;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.portalnode.module.TemplateHelper;
import com.elbedor.portalnode.portal.event.DefaultActionEvent;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Plugin showing a form with configured attributes ("object properties") of one object of a
 * writeable datasource and saving them. The properties are given as
 * &lt;properties&gt;&lt;property name="attribute" label="Label"/&gt;...&lt;/properties&gt;. The form
 * template gets &lt;insert name="formaction|fields|submit|formname"/&gt;, the field template
 * &lt;insert name="name|label|value"/&gt;. Saving triggers the plugin event onSubmit.
 */
public class ObjectPropertyPlugin extends AbstractElbedorPlugin {

	private String contentID;

	private String formName;

	/**
	 * properties: {name, label}
	 */
	private List properties = new ArrayList();

	private PropertyResolver resolver;

	private CNWriteableDatasource datasource;

	private String fieldTemplate;

	private String formTemplate;

	private Map descriptions = new HashMap();

	/**
	 * Create the plugin
	 * @param contentID object whose properties are edited (may be set later)
	 * @param formName name of the form
	 * @param objectProperties properties (XML)
	 * @param resolver resolver of the portal properties (reachable as "portal" in the templates)
	 * @param datasource datasource of the object
	 * @return plugin
	 * @throws SAXException if the properties are no valid XML
	 * @throws IOException
	 */
	public static ObjectPropertyPlugin createPlugin(String contentID, String formName, String objectProperties, PropertyResolver resolver,
			CNWriteableDatasource datasource) throws SAXException, IOException {
		ObjectPropertyPlugin plugin = new ObjectPropertyPlugin();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		plugin.contentID = contentID;
		plugin.formName = formName;
		plugin.resolver = resolver;
		plugin.datasource = datasource;
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			NodeList nodes = factory.newDocumentBuilder().parse(new InputSource(new StringReader(objectProperties))).getElementsByTagName("property");

			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);

				plugin.properties.add(new String[] { e.getAttribute("name"), e.getAttribute("label") });
			}
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		return plugin;
	}

	/**
	 * @param contentID object whose properties are edited
	 */
	public void setContentID(String contentID) {
		this.contentID = contentID;
	}

	/**
	 * @param key key of the text (SUBMIT: label of the submit button)
	 * @param description text
	 */
	public void setDescription(String key, String description) {
		descriptions.put(key, description);
	}

	/**
	 * @param fieldTemplate template of one field
	 */
	public void setFieldTemplate(String fieldTemplate) {
		this.fieldTemplate = fieldTemplate;
	}

	/**
	 * @param formTemplate template of the form
	 */
	public void setFormTemplate(String formTemplate) {
		this.formTemplate = formTemplate;
	}

	/**
	 * Show the form with the current values of the properties
	 * @see javax.portlet.Portlet#render(javax.portlet.RenderRequest, javax.portlet.RenderResponse)
	 */
	public void render(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		TemplateHelper helper = new TemplateHelper("insert");
		StringBuffer fields = new StringBuffer();
		Changeable object = getObject();

		for (Iterator i = properties.iterator(); i.hasNext();) {
			String[] property = (String[]) i.next();
			Map props = new HashMap();

			props.put("name", property[0]);
			props.put("label", property[1]);
			props.put("value", StringUtils.escapeXML(ObjectTransformer.getString(object != null ? object.get(property[0]) : null, "")));
			props.put("portal", resolver);
			fields.append(helper.fillTemplate(fieldTemplate != null ? fieldTemplate
					: "<label><insert name=\"label\"/> <input name=\"<insert name=\"name\"/>\" value=\"<insert name=\"value\"/>\"/></label><br/>", props));
		}
		Map props = new HashMap();

		props.put("formaction", response.createActionURL().toString());
		props.put("formname", formName);
		props.put("fields", fields.toString());
		props.put("submit", descriptions.containsKey("SUBMIT") ? descriptions.get("SUBMIT") : "OK");
		props.put("portal", resolver);
		response.getWriter().print(helper.fillTemplate(formTemplate != null ? formTemplate
				: "<form method=\"post\" name=\"<insert name=\"formname\"/>\" action=\"<insert name=\"formaction\"/>\"><insert name=\"fields\"/>"
						+ "<input type=\"submit\" name=\"submit\" value=\"<insert name=\"submit\"/>\"/></form>", props));
	}

	/**
	 * Save the submitted values of the properties and trigger the event onSubmit
	 * @see com.elbedor.api.portalnode.plugin.AbstractElbedorPlugin#processAction(javax.portlet.ActionRequest, javax.portlet.ActionResponse)
	 */
	public void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
		Changeable object = getObject();

		if (object == null) {
			return;
		}
		try {
			for (Iterator i = properties.iterator(); i.hasNext();) {
				String[] property = (String[]) i.next();

				if (request.getParameter(property[0]) != null) {
					object.setProperty(property[0], request.getParameter(property[0]));
				}
			}
			datasource.update(Collections.singleton(object));
		} catch (DatasourceException | InsufficientPrivilegesException e) {
			throw new PortletException("could not save the properties of {" + contentID + "}", e);
		}
		triggerPluginEvent(new DefaultActionEvent("onSubmit"));
	}

	/**
	 * @return the edited object or null
	 */
	private Changeable getObject() throws PortletException {
		if (contentID == null || datasource == null) {
			return null;
		}
		try {
			return datasource.create(Collections.singletonMap("contentid", contentID));
		} catch (DatasourceException e) {
			throw new PortletException("could not read {" + contentID + "}", e);
		}
	}
}
