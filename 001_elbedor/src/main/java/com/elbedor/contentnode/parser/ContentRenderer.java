package com.elbedor.contentnode.parser;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Tag;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.Value;
import com.elbedor.lib.render.RenderResult;
import com.elbedor.lib.render.RenderType;
import com.elbedor.lib.render.RendererFactory;
import com.elbedor.lib.render.TemplateRenderer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The "content" renderer: replaces the notations &lt;node name&gt; of a template. A name is a
 * tag of the rendered page (content tag, else template tag), rendered as the values of its
 * visible parts (which are rendered in turn), or "tag.part" for the value of one part, or a
 * property path starting with page, folder, node or template (e.g. page.folder.name). When
 * the "aloha" renderer is active, every tag becomes a block and, in edit mode 8, the values of
 * editable parts become editables; both are recorded in the render result (parameters
 * aloha_blocks and aloha_editables).
 */
public class ContentRenderer implements TemplateRenderer {

	/**
	 * Notation in templates
	 */
	private final static Pattern NOTATION = Pattern.compile("<node\\s+([A-Za-z0-9_\\-]+(?:\\.[A-Za-z0-9_\\-]+)*)\\s*/?>");

	/**
	 * Register the renderer as "content" renderer for the configuration
	 * @param configKey configuration key
	 */
	public static void registerRenderer(String configKey) {
		RendererFactory.registerRenderer("content", new ContentRenderer());
	}

	public String render(RenderResult renderResult, String template) throws NodeException {
		RenderType renderType = TransactionManager.getCurrentTransaction().getRenderType();
		Matcher m = NOTATION.matcher(template);
		StringBuffer out = new StringBuffer();

		while (m.find()) {
			m.appendReplacement(out, Matcher.quoteReplacement(resolve(renderResult, renderType, m.group(1))));
		}
		m.appendTail(out);
		return out.toString();
	}

	/**
	 * Render one notation
	 * @param renderResult render result
	 * @param renderType render type
	 * @param name name in the notation
	 * @return rendered content, empty for unknown names
	 * @throws NodeException
	 */
	protected String resolve(RenderResult renderResult, RenderType renderType, String name) throws NodeException {
		String[] path = name.split("\\.");
		Page page = null;

		for (Iterator<Object> it = renderType.getStackIterator(); it.hasNext() && page == null;) {
			Object o = it.next();

			page = o instanceof Page ? (Page) o : null;
		}
		Tag tag = null;

		if (page != null) {
			tag = page.getContentTag(path[0]);
			Template template = page.getTemplate();

			if (tag == null && template != null) {
				tag = template.getTemplateTag(path[0]);
			}
		}
		if (tag != null) {
			return path.length > 1 ? renderPart(renderResult, renderType, tag, path[1]) : renderTag(renderResult, renderType, tag);
		}
		Object value = page != null && "page".equals(path[0]) ? page : null;

		if (page != null && "folder".equals(path[0])) {
			value = page.getFolder();
		} else if (page != null && "node".equals(path[0])) {
			value = page.getFolder().getNode();
		} else if (page != null && "template".equals(path[0])) {
			value = page.getTemplate();
		}
		for (int i = 1; i < path.length && value != null; i++) {
			value = value instanceof Resolvable ? ((Resolvable) value).get(path[i]) : null;
		}
		if (value == null) {
			renderResult.addMessage(new com.elbedor.lib.base.DefaultNodeMessage(org.apache.log4j.Level.WARN, ContentRenderer.class.getName(),
					"Could not resolve <node " + name + ">", null, null));
			return "";
		}
		return value.toString();
	}

	/**
	 * Render a tag: the values of its visible parts
	 * @param renderResult render result
	 * @param renderType render type
	 * @param tag tag
	 * @return rendered tag
	 * @throws NodeException
	 */
	/**
	 * Render the tag with the render type of the current transaction
	 * @param renderResult render result
	 * @param tag tag
	 * @return rendered tag
	 * @throws NodeException
	 */
	public String renderTag(RenderResult renderResult, Tag tag) throws NodeException {
		RenderType renderType = TransactionManager.getCurrentTransaction().getRenderType();

		if (renderType == null) {
			throw new NodeException("Cannot render " + tag + ": the transaction has no render type");
		}
		return renderTag(renderResult, renderType, tag);
	}

	protected String renderTag(RenderResult renderResult, RenderType renderType, Tag tag) throws NodeException {
		if (!tag.isEnabled()) {
			return "";
		}
		if (isOnStack(renderType, tag)) {
			renderResult.error(ContentRenderer.class, "Tag {" + tag.getName() + "} includes itself", null);
			return "";
		}
		boolean aloha = renderType.hasRenderer("aloha");
		StringBuilder out = new StringBuilder();

		renderType.push(tag);
		try {
			for (Value value : tag.getValues()) {
				if (!value.getPart().isHidden()) {
					out.append(renderValue(renderResult, renderType, tag, value, aloha));
				}
			}
		} finally {
			renderType.pop();
		}
		if (!aloha) {
			return out.toString();
		}
		String blockId = "block_" + tag.getId();
		Map<String, Object> block = new LinkedHashMap<String, Object>();

		block.put("id", blockId);
		block.put("tagid", tag.getId());
		block.put("tagname", tag.getName());
		renderResult.addParameter("aloha_blocks", block);
		return "<div id=\"" + blockId + "\">" + out + "</div>";
	}

	/**
	 * Render the value of the part with the given keyword
	 * @param renderResult render result
	 * @param renderType render type
	 * @param tag tag
	 * @param keyword keyword of the part
	 * @return rendered value, empty if the tag has no such part
	 * @throws NodeException
	 */
	protected String renderPart(RenderResult renderResult, RenderType renderType, Tag tag, String keyword) throws NodeException {
		for (Value value : tag.getValues()) {
			if (keyword.equals(value.getPart().getKeyname())) {
				if (isOnStack(renderType, value)) {
					renderResult.error(ContentRenderer.class, "Tag {" + tag.getName() + "." + keyword + "} includes itself", null);
					return "";
				}
				renderType.push(tag);
				renderType.push(value);
				try {
					return renderValue(renderResult, renderType, tag, value, renderType.hasRenderer("aloha"));
				} finally {
					renderType.pop();
					renderType.pop();
				}
			}
		}
		return "";
	}

	/**
	 * Render a value (its text is rendered in turn); values of editable parts are editables in
	 * edit mode 8 of the aloha renderer
	 * @param renderResult render result
	 * @param renderType render type
	 * @param tag tag of the value
	 * @param value value
	 * @param aloha whether the aloha renderer is active
	 * @return rendered value
	 * @throws NodeException
	 */
	protected String renderValue(RenderResult renderResult, RenderType renderType, Tag tag, Value value, boolean aloha) throws NodeException {
		String text = value.getValueText() != null ? render(renderResult, value.getValueText()) : "";

		if (aloha && renderType.getEditMode() == RenderType.EM_ALOHA && value.getPart().isEditable()) {
			String editableId = "editable_" + value.getId();
			Map<String, Object> editable = new LinkedHashMap<String, Object>();

			editable.put("id", editableId);
			editable.put("tagid", tag.getId());
			editable.put("partname", value.getPart().getKeyname());
			renderResult.addParameter("aloha_editables", editable);
			return "<div id=\"" + editableId + "\">" + text + "</div>";
		}
		return text;
	}

	/**
	 * Check whether the tag (or value) is being rendered already
	 * @param renderType render type
	 * @param tag tag or value
	 * @return true if on the stack
	 */
	private boolean isOnStack(RenderType renderType, Object tag) {
		for (Iterator<Object> it = renderType.getStackIterator(); it.hasNext();) {
			if (tag.equals(it.next())) {
				return true;
			}
		}
		return false;
	}
}
