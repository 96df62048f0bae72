package com.elbedor.portalnode.formatter;

import com.elbedor.api.portalnode.imp.ElbedorImpInterface;
import com.elbedor.api.portalnode.imp.ImpException;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.portalnode.portal.Portal;
import com.elbedor.portalnode.portal.PortalWrapper;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Creates the imps (template helper objects) configured in the formatter section:
 * <code>&lt;formatter-section&gt;&lt;imp id=".." class=".."&gt;&lt;parameter name=".."&gt;..&lt;/parameter&gt;&lt;/imp&gt;&lt;/formatter-section&gt;</code>.
 * Every call of {@link #getImp(String, Portal, ElbedorPortletContext)} creates a new initialized instance.
 */
public class FormatterManager {

	private Map<String, String> impClasses = new LinkedHashMap<String, String>();

	private Map<String, Map<String, String>> impParameters = new HashMap<String, Map<String, String>>();

	/**
	 * Read the formatter section
	 * @param formatterSection XML of the section (may be null)
	 * @param wrapper portal wrapper
	 * @throws Exception if the section cannot be parsed
	 */
	public FormatterManager(String formatterSection, PortalWrapper wrapper) throws Exception {
		if (formatterSection == null) {
			return;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(formatterSection))).getDocumentElement();
		NodeList imps = root.getElementsByTagName("imp");
		for (int i = 0; i < imps.getLength(); i++) {
			Element imp = (Element) imps.item(i);
			String id = imp.getAttribute("id");
			impClasses.put(id, imp.getAttribute("class"));
			Map<String, String> params = new HashMap<String, String>();
			NodeList paramNodes = imp.getElementsByTagName("parameter");
			for (int p = 0; p < paramNodes.getLength(); p++) {
				Element param = (Element) paramNodes.item(p);
				params.put(param.getAttribute("name"), param.getTextContent().trim());
			}
			impParameters.put(id, params);
		}
	}

	/**
	 * Create an imp
	 * @param impId id of the imp
	 * @param portal portal of the user
	 * @param context context of the module (may be null)
	 * @return the imp or null if no imp with this id is configured
	 * @throws ImpException if the imp cannot be created
	 */
	public ElbedorImpInterface getImp(String impId, Portal portal, ElbedorPortletContext context) throws ImpException {
		String className = impClasses.get(impId);
		if (className == null) {
			return null;
		}
		try {
			ElbedorImpInterface imp = (ElbedorImpInterface) Class.forName(className).getDeclaredConstructor().newInstance();
			imp.init(impId, impParameters.get(impId));
			if (imp instanceof ElbedorPortalImpInterface && portal != null) {
				((ElbedorPortalImpInterface) imp).setPortal(portal);
			}
			if (imp instanceof ElbedorContextImpInterface && context != null) {
				((ElbedorContextImpInterface) imp).setElbedorPortletContext(context);
			}
			return imp;
		} catch (ImpException e) {
			throw e;
		} catch (Exception e) {
			throw new ImpException("Error while creating imp {" + impId + "} of class {" + className + "}", e);
		}
	}

	/**
	 * Give back an imp (it is reset)
	 * @param imp imp
	 */
	public void returnImp(ElbedorImpInterface imp) {
		if (imp != null) {
			imp.reset();
		}
	}

	/**
	 * @return map of the imp ids to their class names
	 */
	public Map getAvailableImps() {
		return Collections.unmodifiableMap(impClasses);
	}
}
