package com.elbedor.portalnode.genericmodules.plugins.form.component;

import com.elbedor.portalnode.genericmodules.plugins.form.RenderStyle;
import com.elbedor.portalnode.genericmodules.plugins.form.prefixer.Prefixer;
import com.elbedor.portalnode.genericmodules.plugins.form.render.FormRenderData;
import com.elbedor.portalnode.portlet.PortletRequestContext;

import java.util.Arrays;
import java.util.List;

import javax.portlet.PortletRequest;

/**
 * Base of components with one posted field "v": the posted value is kept for the session, a
 * component that is not optional must get a value.
 */
public abstract class AbstractValueComponent extends AbstractComponent implements ResultComponentInterface {

	private final static List FIELDS = Arrays.asList(new String[] { "v" });

	private Object defaultValue;

	protected AbstractValueComponent() {
		super();
	}

	protected AbstractValueComponent(String id) {
		super(id);
	}

	/**
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.FormElement#getFieldNames()
	 */
	public List getFieldNames() {
		return FIELDS;
	}

	/**
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.ResultComponentInterface#getResultValue()
	 */
	public Object getResultValue() {
		return PortletRequestContext.getCustomizableObject(getSessionPropertyName("value"), defaultValue, Object.class);
	}

	/**
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.ResultComponentInterface#setDefaultValue(java.lang.Object)
	 */
	public void setDefaultValue(Object value) {
		PortletRequestContext.setCustomizableProperty(getSessionPropertyName("value"), defaultValue, value);
	}

	/**
	 * Set the value shown when nothing was entered in any session
	 * @param value value
	 */
	public void initDefaultValue(Object value) {
		defaultValue = value;
	}

	/**
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.ResultComponentInterface#clear()
	 */
	public void clear() {
		PortletRequestContext.setCustomizableProperty(getSessionPropertyName("value"), defaultValue, null);
	}

	/**
	 * Convert the posted values into the value
	 * @param posted posted values
	 * @return value
	 */
	protected Object toValue(List posted) {
		return posted.isEmpty() ? null : posted.get(0);
	}

	/**
	 * Take over the posted value (of an enabled, writable component)
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.AbstractComponent#onLoadFinished(javax.portlet.PortletRequest)
	 */
	public void onLoadFinished(PortletRequest portletRequest) {
		List posted = getFieldValues("v");

		if (posted != null && isEnabled() && !isReadonly()) {
			setDefaultValue(toValue(posted));
		}
		setFieldValue("v", null);
		super.onLoadFinished(portletRequest);
	}

	/**
	 * A component that is not optional needs a value
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.AbstractComponent#onCheckComponentErrors()
	 */
	protected void onCheckComponentErrors() {
		Object value = getResultValue();

		if (!isOptional() && (value == null || value.toString().trim().length() == 0)) {
			setError("v", "This field is required.");
		}
	}

	/**
	 * Render data with the entries name (parameter name), value, readonly, optional
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.FormComponent#render(com.elbedor.portalnode.genericmodules.plugins.form.prefixer.Prefixer, com.elbedor.portalnode.genericmodules.plugins.form.RenderStyle)
	 */
	public FormRenderData render(Prefixer prefix, RenderStyle style) {
		FormRenderData data = getRenderData("component", style);

		data.put("name", prefix.encode("v"));
		data.put("value", getResultValue());
		data.put("readonly", Boolean.valueOf(isReadonly()));
		data.put("optional", Boolean.valueOf(isOptional()));
		data.put("enabled", Boolean.valueOf(isEnabled()));
		return data;
	}
}
