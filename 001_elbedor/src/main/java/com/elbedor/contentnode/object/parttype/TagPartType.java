package com.elbedor.contentnode.object.parttype;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.TagContainer;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.Value;

/**
 * Base of the part types, whose value links to a tag of a page ("p") or a template ("t"): the value
 * reference is the tag, the info the page or template holding it, the value text the kind.
 */
public class TagPartType extends PartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public TagPartType(Value value) {
		super(value);
	}

	/**
	 * Link the value to the content tag of the page
	 * @param page page
	 * @param tag content tag of the page
	 */
	public void setPageTag(Page page, ContentTag tag) {
		value.setValueText("p");
		value.setInfo(page.getId());
		value.setValueRef(tag.getId());
	}

	/**
	 * Link the value to the tag of the template
	 * @param template template
	 * @param tag tag of the template
	 */
	public void setTemplateTag(Template template, TemplateTag tag) {
		value.setValueText("t");
		value.setInfo(template.getId());
		value.setValueRef(tag.getId());
	}

	/**
	 * Get the id of the page holding the linked tag
	 * @return page id or 0 if a template's tag is linked
	 */
	public int getPageId() {
		return "p".equals(value.getValueText()) ? value.getInfo() : 0;
	}

	/**
	 * Get the page or template holding the linked tag
	 * @return page, template or null
	 * @throws NodeException
	 */
	public TagContainer getTagContainer() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();

		if ("p".equals(value.getValueText())) {
			return t.getObject(Page.class, value.getInfo());
		} else if ("t".equals(value.getValueText())) {
			return t.getObject(Template.class, value.getInfo());
		}
		return null;
	}
}
