package com.elbedor.portalnode.module;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.api.lib.resolving.Resolvable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills insert tags of a template: <code>&lt;TAG name="path"/&gt;</code> and
 * <code>&lt;TAG&gt;path&lt;/TAG&gt;</code> (TAG is the tag name given to the constructor) are
 * replaced by the value of the path, resolved on a resolvable.
 */
public class TemplateHelper {

	private String template;

	private Pattern pattern;

	/**
	 * @param tagName name of the insert tag
	 */
	public TemplateHelper(String tagName) {
		this(null, tagName);
	}

	/**
	 * @param template template to fill (for {@link #fillTemplate(Resolvable, boolean)})
	 * @param tagName name of the insert tag
	 */
	public TemplateHelper(String template, String tagName) {
		this.template = template;
		String tag = Pattern.quote(tagName);
		pattern = Pattern.compile("<" + tag + "\\s+name\\s*=\\s*\"([^\"]*)\"\\s*/>|<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL);
	}

	/**
	 * Fill the template given to the constructor
	 * @param resolver resolver for the paths
	 * @param removeUnknown true to replace unresolvable tags with "", false to keep them
	 * @return filled template
	 */
	public String fillTemplate(Resolvable resolver, boolean removeUnknown) {
		return fillTemplate(template, resolver, removeUnknown);
	}

	/**
	 * Fill a template
	 * @param template template
	 * @param resolver resolver for the paths
	 * @param removeUnknown true to replace unresolvable tags with "", false to keep them
	 * @return filled template
	 */
	public String fillTemplate(String template, Resolvable resolver, boolean removeUnknown) {
		if (template == null) {
			return null;
		}
		Matcher matcher = pattern.matcher(template);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String path = (matcher.group(1) != null ? matcher.group(1) : matcher.group(2)).trim();
			String value;
			try {
				value = ObjectTransformer.getString(PropertyResolver.resolve(resolver, path), null);
			} catch (Exception e) {
				value = null;
			}
			if (value == null) {
				value = removeUnknown ? "" : matcher.group();
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * Fill the template with properties of the resolvable, removing unknown placeholders
	 * @param template template
	 * @param resolver resolvable
	 * @return filled template
	 */
	public String fillTemplate(String template, Resolvable resolver) {
		return fillTemplate(template, resolver, true);
	}

	/**
	 * Fill the template with the values of the map, removing unknown placeholders
	 * @param template template
	 * @param values values by name (may be null)
	 * @return filled template
	 */
	public String fillTemplate(String template, java.util.Map values) {
		return fillTemplate(template, values, true);
	}

	/**
	 * Fill the template with the values of the map
	 * @param template template
	 * @param values values by name (may be null)
	 * @param removeUnknown true to remove placeholders without value, false to keep them
	 * @return filled template
	 */
	public String fillTemplate(String template, java.util.Map values, boolean removeUnknown) {
		return fillTemplate(template, (Resolvable) new com.elbedor.lib.base.MapResolver(values), removeUnknown);
	}

	/**
	 * Fill the template with properties resolved from the portal of the module context, removing
	 * unknown placeholders
	 * @param template template
	 * @param context module context
	 * @return filled template
	 */
	public String fillTemplate(String template, com.elbedor.api.portalnode.portlet.ElbedorPortletContext context) {
		return fillTemplate(template, context, true);
	}

	/**
	 * Fill the template with properties resolved from the portal of the module context
	 * @param template template
	 * @param context module context
	 * @param removeUnknown true to remove placeholders without value, false to keep them
	 * @return filled template
	 */
	public String fillTemplate(String template, com.elbedor.api.portalnode.portlet.ElbedorPortletContext context, boolean removeUnknown) {
		return fillTemplate(template, context != null ? context.getPortalResolver() : null, removeUnknown);
	}

	/**
	 * Fill an entry of the template set given to the constructor, removing unknown placeholders.
	 * @see #fillTemplate(int, String, java.util.Map, boolean)
	 */
	public String fillTemplate(int level, String entryName, java.util.Map values) {
		return fillTemplate(level, entryName, values, true);
	}

	/**
	 * Fill an entry of the template set given to the constructor. The set holds entries
	 * &lt;template name="entry" level="n"&gt;text&lt;/template&gt; (text may be a CDATA section);
	 * an entry without level applies to all levels, for a level without own entry the entry of the
	 * next lower level is taken.
	 * @param level level
	 * @param entryName name of the entry
	 * @param values values by name (may be null)
	 * @param removeUnknown true to remove placeholders without value, false to keep them
	 * @return filled entry, "" when the set has no such entry
	 */
	public String fillTemplate(int level, String entryName, java.util.Map values, boolean removeUnknown) {
		String entry = null;
		int entryLevel = -2;
		Matcher m = ENTRY.matcher(template != null ? template : "");

		while (m.find()) {
			Matcher name = NAME.matcher(m.group(1));
			Matcher levelAttr = LEVEL.matcher(m.group(1));

			if (!name.find() || !name.group(1).equals(entryName)) {
				continue;
			}
			int l = levelAttr.find() ? Integer.parseInt(levelAttr.group(1)) : -1;

			if (l <= level && l > entryLevel) {
				entryLevel = l;
				entry = m.group(2);
			}
		}
		if (entry == null) {
			return "";
		}
		Matcher cdata = CDATA.matcher(entry);

		return fillTemplate(cdata.matches() ? cdata.group(1) : entry, values, removeUnknown);
	}

	/**
	 * entries of a template set: &lt;template name=".." level=".."&gt;..&lt;/template&gt; (attributes
	 * in any order, level optional)
	 */
	private final static Pattern ENTRY = Pattern.compile("<template(\\s[^>]*)>(.*?)</template>", Pattern.DOTALL);

	private final static Pattern NAME = Pattern.compile("name\\s*=\\s*\"([^\"]*)\"");

	private final static Pattern LEVEL = Pattern.compile("level\\s*=\\s*\"(\\d+)\"");

	private final static Pattern CDATA = Pattern.compile("\\s*<!\\[CDATA\\[(.*)\\]\\]>\\s*", Pattern.DOTALL);
}
