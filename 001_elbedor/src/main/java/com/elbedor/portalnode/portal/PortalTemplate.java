package com.elbedor.portalnode.portal;

import com.elbedor.portalnode.module.ModuleLoader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The parsed master template. The template is a Velocity template with two kinds of tags:
 * <code>&lt;pnode id=".." type=".."&gt;...&lt;/pnode&gt;</code> defines a module instance (see
 * {@link com.elbedor.portalnode.templateparser.PNode}) and is removed from the layout;
 * <code>&lt;pbox id=".." module=".." [windowstate=".."] [portletmode=".."]/&gt;</code> places the
 * module's output into the layout.
 */
public class PortalTemplate {

	/**
	 * pattern of a pnode
	 */
	protected static final Pattern PNODE_PATTERN = Pattern.compile("<pnode\\b[^>]*?/>|<pnode\\b[^>]*>.*?</pnode>", Pattern.DOTALL);

	/**
	 * pattern of a pbox
	 */
	protected static final Pattern PBOX_PATTERN = Pattern.compile("<pbox\\b([^>]*?)/?>(\\s*</pbox>)?", Pattern.DOTALL);

	/**
	 * pattern of an attribute
	 */
	protected static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("([\\w.-]+)\\s*=\\s*\"([^\"]*)\"");

	/**
	 * name of the map holding the rendered pboxes in the template context
	 */
	public static final String PBOX_CONTENT = "elbedorpboxes";

	private List<String> pnodeCodes = new Vector<String>();

	private List<Map<String, String>> pboxes = new Vector<Map<String, String>>();

	private String layout;

	/**
	 * the portal wrapper
	 */
	protected PortalWrapper wrapper;

	/**
	 * Parse the template
	 * @param templateSource source of the master template
	 * @param wrapper portal wrapper
	 */
	public PortalTemplate(String templateSource, PortalWrapper wrapper) {
		this.wrapper = wrapper;
		Matcher pnodes = PNODE_PATTERN.matcher(templateSource);
		StringBuffer withoutPNodes = new StringBuffer();
		while (pnodes.find()) {
			pnodeCodes.add(pnodes.group());
			pnodes.appendReplacement(withoutPNodes, "");
		}
		pnodes.appendTail(withoutPNodes);
		Matcher boxes = PBOX_PATTERN.matcher(withoutPNodes);
		StringBuffer layoutBuffer = new StringBuffer();
		while (boxes.find()) {
			Map<String, String> attributes = new LinkedHashMap<String, String>();
			Matcher attributeMatcher = ATTRIBUTE_PATTERN.matcher(boxes.group(1));
			while (attributeMatcher.find()) {
				attributes.put(attributeMatcher.group(1), attributeMatcher.group(2));
			}
			pboxes.add(attributes);
			boxes.appendReplacement(layoutBuffer, Matcher.quoteReplacement("$!{" + PBOX_CONTENT + ".get(\"" + attributes.get("id") + "\")}"));
		}
		boxes.appendTail(layoutBuffer);
		layout = layoutBuffer.toString();
	}

	/**
	 * @return code of the pnodes
	 */
	public List<String> getPNodeCodes() {
		return pnodeCodes;
	}

	/**
	 * @return attributes of the pboxes
	 */
	public List<Map<String, String>> getPBoxDefinitions() {
		return pboxes;
	}

	/**
	 * @return the layout (Velocity template) with the pbox placeholders
	 */
	public String getLayout() {
		return layout;
	}

	/**
	 * Create the template instance of a user
	 * @param portal portal of the user
	 * @param moduleLoader module loader
	 * @return template instance (modules are created by {@link UserPortalTemplate#initTemplate(ModuleLoader)})
	 */
	public UserPortalTemplate getUserTemplate(Portal portal, ModuleLoader moduleLoader) {
		return new UserPortalTemplate(this, portal);
	}
}
