package com.elbedor.contentnode.factory.object;

import com.elbedor.contentnode.object.Page;

/**
 * Factory of pages.
 */
public class PageFactory extends AbstractFactory {

	/**
	 * Create the factory
	 * @param configKey configuration key
	 */
	public PageFactory(String configKey) {
		super(configKey);
		provide(Page.class, Page.TYPE_PAGE, "page", Page::new);
	}
}
