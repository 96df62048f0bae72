package com.elbedor.portalnode.genericmodules.plugins.form.component.datasourcelist;

import com.elbedor.portalnode.genericmodules.plugins.form.IllegalComponentIdException;
import com.elbedor.portalnode.genericmodules.plugins.form.component.ButtonComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.ListComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.SelectComponent;

/**
 * Selection of the page size of a list with its apply button.
 */
public class PagesizeSelectComponent extends ListComponent {

	private SelectComponent selectComponent;

	/**
	 * Create an instance
	 * @param selectComponent selection of the page size
	 * @param applyButton apply button
	 */
	public PagesizeSelectComponent(SelectComponent selectComponent, ButtonComponent applyButton) {
		super();
		this.selectComponent = selectComponent;
		try {
			setComponent("select", selectComponent);
			setComponent("button", applyButton);
		} catch (IllegalComponentIdException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * @return the selection of the page size
	 */
	public SelectComponent getSelectComponent() {
		return selectComponent;
	}
}
