package com.elbedor.portalnode.genericmodules.plugins.form.component.datasourcelist;

import com.elbedor.portalnode.genericmodules.plugins.form.IllegalComponentIdException;
import com.elbedor.portalnode.genericmodules.plugins.form.component.ButtonComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.ListComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.TextComponent;

/**
 * Search field and button of a list's quick search.
 */
public class QuickSearchComponent extends ListComponent {

	/**
	 * Create an instance
	 * @param searchField search field
	 * @param searchButton search button
	 */
	public QuickSearchComponent(TextComponent searchField, ButtonComponent searchButton) {
		super();
		try {
			setComponent("text", searchField);
			setComponent("button", searchButton);
		} catch (IllegalComponentIdException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
