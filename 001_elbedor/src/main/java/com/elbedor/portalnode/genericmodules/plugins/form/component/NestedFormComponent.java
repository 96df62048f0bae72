package com.elbedor.portalnode.genericmodules.plugins.form.component;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.portalnode.portlet.PortletRequestContext;

/**
 * A form nested into a view; shown only while open (property "open").
 */
public class NestedFormComponent extends ListComponent {

	private boolean openByDefault;

	/**
	 * Create an instance
	 * @param id id
	 * @param openByDefault true if the form is open until closed
	 */
	public NestedFormComponent(String id, boolean openByDefault) {
		super(id);
		this.openByDefault = openByDefault;
	}

	/**
	 * @return true if the form is open
	 */
	public boolean isOpen() {
		return PortletRequestContext.getCustomizableBooleanSettings(getSessionPropertyName("open"), Boolean.valueOf(openByDefault)).booleanValue();
	}

	/**
	 * @param open true to open the form
	 */
	public void setOpen(boolean open) {
		PortletRequestContext.setCustomizableProperty(getSessionPropertyName("open"), Boolean.valueOf(openByDefault), Boolean.valueOf(open));
	}

	public boolean isVisible() {
		return isOpen() && super.isVisible();
	}

	public Object getProperty(String key) {
		return "open".equals(key) ? Boolean.valueOf(isOpen()) : super.getProperty(key);
	}

	public boolean setProperty(String name, Object value) throws InsufficientPrivilegesException {
		if ("open".equals(name)) {
			setOpen(ObjectTransformer.getBoolean(value, true));
			return true;
		}
		return super.setProperty(name, value);
	}
}
