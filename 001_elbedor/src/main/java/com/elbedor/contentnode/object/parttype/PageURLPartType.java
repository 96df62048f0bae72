package com.elbedor.contentnode.object.parttype;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Value;

/**
 * Part type of links to pages (type 4) or to external urls
 */
public class PageURLPartType extends UrlPartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public PageURLPartType(Value value) {
		super(value);
	}

	/**
	 * Get the linked page
	 * @return page or null
	 * @throws NodeException
	 */
	public Page getTargetPage() throws NodeException {
		return getTarget(Page.class);
	}

	/**
	 * Link the value to the page
	 * @param target page
	 */
	public void setTargetPage(Page target) {
		setTarget((NodeObject) target);
	}

	/**
	 * Get the external url
	 * @return url or null for internal links
	 */
	public String getExternalTarget() {
		return isInternal() ? null : value.getValueText();
	}

	/**
	 * Link the value to the external url
	 * @param url url
	 */
	public void setExternalTarget(String url) {
		value.setValueRef(0);
		value.setInfo(0);
		value.setValueText(url);
	}
}
