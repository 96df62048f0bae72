package com.elbedor.portalnode.genericmodules.plugins.form.component;

import com.elbedor.portalnode.genericmodules.plugins.form.IllegalComponentIdException;

/**
 * Search field and button of a tree's quick search.
 */
public class SimpleQuickSearchComponent extends ListComponent {

	/**
	 * Create an instance
	 * @param searchField search field
	 * @param searchButton search button
	 */
	public SimpleQuickSearchComponent(TextComponent searchField, ButtonComponent searchButton) {
		super();
		try {
			setComponent("text", searchField);
			setComponent("button", searchButton);
		} catch (IllegalComponentIdException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
