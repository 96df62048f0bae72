package com.elbedor.portalnode.templateparser;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.portalnode.module.BooleanParameter;
import com.elbedor.portalnode.module.ModuleParameter;
import com.elbedor.portalnode.module.StringParameter;
import com.elbedor.portalnode.portal.Portal;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The definition of one module instance in the layout template:
 * <pre>
 * &lt;pnode id="news" type="app/portletname" actions="Edit,View"&gt;
 *   &lt;parameter name="title"&gt;plain text&lt;/parameter&gt;
 *   &lt;pobject name="user"&gt;portal.user.id&lt;/pobject&gt;
 *   &lt;pstring name=".."&gt;..&lt;/pstring&gt; &lt;prule name=".."&gt;expression&lt;/prule&gt; &lt;pcondition name=".."&gt;expression&lt;/pcondition&gt;
 *   &lt;reaction event="portal.events.onX"&gt;portal.modules.news.title = event.parameters.title&lt;/reaction&gt;
 * &lt;/pnode&gt;
 * </pre>
 * Each portal (user) holds its own PNode objects, so parameters set at runtime stay per user.
 */
public class PNode {

	/**
	 * the default actions of a pnode and the portlet mode each one switches to
	 */
	private static final Map<String, String> DEFAULT_ACTIONS = new LinkedHashMap<String, String>();

	static {
		DEFAULT_ACTIONS.put("View", "view");
		DEFAULT_ACTIONS.put("Edit", "edit");
		DEFAULT_ACTIONS.put("Help", "help");
	}

	private String id;

	private String type;

	private String code;

	private List<String> actions;

	private Map<String, ModuleParameter> parameters = new LinkedHashMap<String, ModuleParameter>();

	private Map<String, String> reactions = new LinkedHashMap<String, String>();

	private Portal portal;

	/**
	 * Parse a pnode
	 * @param code code of the pnode element
	 * @param portal portal of the user (for the parameters)
	 * @throws SAXException if the code cannot be parsed
	 */
	public PNode(String code, Portal portal) throws SAXException {
		this.code = code;
		this.portal = portal;
		Element element;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			element = factory.newDocumentBuilder().parse(new InputSource(new StringReader(code))).getDocumentElement();
		} catch (SAXException e) {
			throw e;
		} catch (Exception e) {
			throw new SAXException(e);
		}
		id = element.getAttribute("id");
		type = element.getAttribute("type");
		String actionList = element.getAttribute("actions");
		actions = actionList.length() > 0 ? Arrays.asList(actionList.split("\\s*,\\s*")) : new Vector<String>(DEFAULT_ACTIONS.keySet());
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (!(child instanceof Element)) {
				continue;
			}
			Element param = (Element) child;
			String name = param.getAttribute("name");
			String value = param.getTextContent().trim();
			String tag = param.getNodeName();
			if ("parameter".equals(tag)) {
				parameters.put(name, new StringParameter(value, portal));
			} else if ("pobject".equals(tag)) {
				parameters.put(name, new StringParameter(new PObjectParameter(value), portal));
			} else if ("pstring".equals(tag)) {
				parameters.put(name, new StringParameter(new PStringParameter(value), portal));
			} else if ("psearch".equals(tag)) {
				parameters.put(name, new StringParameter(new PSearchParameter(value), portal));
			} else if ("prule".equals(tag)) {
				parameters.put(name, new StringParameter(new PRuleParamter(value), portal));
			} else if ("pcondition".equals(tag)) {
				parameters.put(name, new StringParameter(new PConditionParameter(value), portal));
			} else if ("reaction".equals(tag)) {
				reactions.put(param.getAttribute("event"), value);
			}
		}
	}

	/**
	 * @return id of the module instance
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return module type (full or short portlet name)
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the code of the pnode
	 */
	public String getPNodeCode() {
		return code;
	}

	/**
	 * @param name parameter name
	 * @return the parameter or null
	 */
	public ModuleParameter getModuleParameter(String name) {
		return parameters.get(name);
	}

	/**
	 * Set a parameter
	 * @param name parameter name
	 * @param value a ModuleParameter or a value (stored as string parameter)
	 * @return true if the parameter changed
	 */
	public boolean setModuleParameter(String name, Object value) {
		ModuleParameter newParam;
		if (value instanceof ModuleParameter) {
			newParam = (ModuleParameter) value;
		} else if (value instanceof Boolean) {
			newParam = new BooleanParameter(((Boolean) value).booleanValue());
		} else {
			newParam = new StringParameter(ObjectTransformer.getString(value, null), portal);
		}
		ModuleParameter oldParam = parameters.put(name, newParam);
		if (oldParam == null) {
			return true;
		}
		if (oldParam instanceof StringParameter) {
			return !oldParam.equals(newParam);
		}
		return !ObjectTransformer.getString(oldParam.getValue(), "").equals(ObjectTransformer.getString(newParam.getValue(), ""));
	}

	/**
	 * @return all parameters of the module
	 */
	public Map getModuleParametersMap() {
		return Collections.unmodifiableMap(parameters);
	}

	/**
	 * @return the reaction scripts by event (path and command)
	 */
	public Map<String, String> getReactions() {
		return reactions;
	}

	/**
	 * @return the actions allowed for this module
	 */
	public Iterator getActions() {
		return actions.iterator();
	}

	/**
	 * @return the default actions
	 */
	public static Iterator getDefaultActions() {
		return DEFAULT_ACTIONS.keySet().iterator();
	}

	/**
	 * @param actionName action name
	 * @return true parameter when the action is allowed for this module
	 */
	public BooleanParameter getActionParameter(String actionName) {
		return new BooleanParameter(actions.contains(actionName));
	}

	/**
	 * Get the value assigned by the default reaction of an action (a string literal of the portlet mode)
	 * @param actionKey action
	 * @return expression of the value
	 */
	public String getDefaultReactionsMapEntry(String actionKey) {
		String mode = DEFAULT_ACTIONS.get(actionKey);
		return "\"" + (mode != null ? mode : actionKey.toLowerCase()) + "\"";
	}
}
