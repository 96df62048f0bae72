package com.elbedor.portalnode.genericmodules.plugins.form;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.i18n.I18nString;
import com.elbedor.api.lib.resolving.Changeable;
import com.elbedor.api.portalnode.event.ActionEvent;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.lib.i18n.I18nStringImpl;
import com.elbedor.portalnode.genericmodules.plugins.form.settings.FormBoolSettings;
import com.elbedor.portalnode.portal.event.ActionListener;
import com.elbedor.portalnode.portlet.PortletRequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.portlet.PortletException;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

/**
 * Base class of form elements: id, form, class name, posted field values, enabled/visible settings
 * (kept per session), listeners and i18n.
 */
public abstract class AbstractFormElement implements FormElement, Changeable {

	private String id;

	private Form form;

	private String className;

	private FormBoolSettings enabled = FormBoolSettings.TRUE;

	private FormBoolSettings visible = FormBoolSettings.TRUE;

	private String help;

	private String sessionPrefix;

	private String sessionEnabledName;

	private String sessionVisibleName;

	private String sessionClassName;

	/**
	 * posted values by field name
	 */
	private Map fieldValues = new HashMap();

	/**
	 * listeners by event name
	 */
	private Map listeners = new HashMap();

	/**
	 * Create an element without id
	 */
	protected AbstractFormElement() {
		initSessionPropertyNames();
	}

	/**
	 * Create an element
	 * @param id id of the element
	 */
	protected AbstractFormElement(String id) {
		this.id = id;
		initSessionPropertyNames();
	}

	/**
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.FormElement#getId()
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the form of the element (null before it was put into a form)
	 */
	public Form getForm() {
		return form;
	}

	/**
	 * Put the element into the form: registers it and renames its session properties
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.FormElement#setForm(com.elbedor.portalnode.genericmodules.plugins.form.Form)
	 */
	public void setForm(Form form) throws IllegalComponentIdException {
		if (this.form != null && this.form != form) {
			this.form.unregisterElement(this);
		}
		this.form = form;
		if (form != null) {
			form.registerElement(this);
		}
		initSessionPropertyNames();
	}

	/**
	 * Compute the names under which the element keeps its properties in the session
	 */
	protected void initSessionPropertyNames() {
		sessionPrefix = (form != null ? form.getFormName() : "") + "." + (id != null ? id : getClass().getName() + "@" + System.identityHashCode(this))
				+ ".";
		sessionEnabledName = getSessionPropertyName("enabled");
		sessionVisibleName = getSessionPropertyName("visible");
		sessionClassName = getSessionPropertyName("classname");
	}

	/**
	 * @param propertyName name of the property
	 * @return name of the property in the session
	 */
	protected String getSessionPropertyName(String propertyName) {
		return sessionPrefix + propertyName;
	}

	/**
	 * @return css class name of the element
	 */
	public String getClassName() {
		return PortletRequestContext.getCustomizableString(sessionClassName, className);
	}

	/**
	 * Set the class name for the current session
	 * @param className class name
	 */
	public void setClassName(String className) {
		PortletRequestContext.setCustomizableProperty(sessionClassName, this.className, className);
	}

	/**
	 * Set the default class name
	 * @param className class name
	 */
	public void initClassName(String className) {
		this.className = className;
	}

	/**
	 * @param fieldName field
	 * @return posted values of the field (null if none)
	 */
	public List getFieldValues(String fieldName) {
		return (List) fieldValues.get(fieldName);
	}

	/**
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.FormElement#setFieldValues(java.lang.String, java.util.Vector)
	 */
	public void setFieldValues(String fieldName, Vector values) {
		fieldValues.put(fieldName, values);
	}

	/**
	 * Set a single value of a field (null removes the values)
	 * @param fieldName field
	 * @param value value
	 */
	public void setFieldValue(String fieldName, Object value) {
		if (value == null) {
			fieldValues.remove(fieldName);
		} else {
			Vector values = new Vector(1);

			values.add(value);
			fieldValues.put(fieldName, values);
		}
	}

	/**
	 * @param fieldName field
	 * @return true if the field can get the focus (a field of an enabled, visible element)
	 */
	public boolean isFocusable(String fieldName) {
		return getFieldNames().contains(fieldName) && isEnabled() && isVisible();
	}

	/**
	 * Focus a field
	 * @param fieldName field
	 */
	public void focus(String fieldName) {
		PortletRequestContext.setCustomizableProperty(getSessionPropertyName("focus"), null, fieldName);
	}

	/**
	 * Focus the first focusable field
	 */
	public void focus() {
		for (Iterator i = getFieldNames().iterator(); i.hasNext();) {
			String field = (String) i.next();

			if (isFocusable(field)) {
				focus(field);
				return;
			}
		}
	}

	/**
	 * @return the focused field or null
	 */
	public String getFocusedField() {
		return PortletRequestContext.getCustomizableString(getSessionPropertyName("focus"), null);
	}

	/**
	 * Remove the focus
	 */
	public void clearFocus() {
		PortletRequestContext.setCustomizableProperty(getSessionPropertyName("focus"), null, null);
	}

	/**
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.FormElement#isEnabled()
	 */
	public boolean isEnabled() {
		return PortletRequestContext.getCustomizableFormBoolSettings(sessionEnabledName, enabled).getBoolValue(this);
	}

	/**
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.FormElement#isVisible()
	 */
	public boolean isVisible() {
		return PortletRequestContext.getCustomizableFormBoolSettings(sessionVisibleName, visible).getBoolValue(this);
	}

	/**
	 * @param help help text of the element
	 */
	public void initHelp(String help) {
		this.help = help;
	}

	/**
	 * @return help text of the element (may be null)
	 */
	public String getHelp() {
		return help;
	}

	public void initEnabled(FormBoolSettings enabled) {
		this.enabled = enabled;
	}

	public void initVisible(FormBoolSettings visible) {
		this.visible = visible;
	}

	public void setEnabled(FormBoolSettings enabled) {
		PortletRequestContext.setCustomizableProperty(sessionEnabledName, this.enabled, enabled);
	}

	public void setVisible(FormBoolSettings visible) {
		PortletRequestContext.setCustomizableProperty(sessionVisibleName, this.visible, visible);
	}

	public void setEnabled(boolean enabled) {
		setEnabled(enabled ? FormBoolSettings.TRUE : FormBoolSettings.FALSE);
	}

	public void setVisible(boolean visible) {
		setVisible(visible ? FormBoolSettings.TRUE : FormBoolSettings.FALSE);
	}

	/**
	 * Get a translatable string
	 * @param key dictionary key, or an I18nString that is returned as is
	 * @return translatable string
	 */
	public I18nString i18n(Object key) {
		if (key instanceof I18nString) {
			return (I18nString) key;
		}
		String text = ObjectTransformer.getString(key, "");
		ElbedorPortletContext context = form != null ? form.getElbedorPortletContext() : null;

		if (context == null && PortletRequestContext.getPortlet() != null) {
			context = PortletRequestContext.getPortlet().getElbedorPortletContext();
		}
		return context != null ? context.i18n(text) : new I18nStringImpl(text, null);
	}

	/**
	 * @see #i18n(Object)
	 */
	public I18nString i18n(String key) {
		return i18n((Object) key);
	}

	/**
	 * Add a listener
	 * @param eventName name of the event
	 * @param listener listener
	 */
	public void addListener(String eventName, ActionListener listener) {
		List list = (List) listeners.get(eventName);

		if (list == null) {
			list = new ArrayList();
			listeners.put(eventName, list);
		}
		list.add(listener);
	}

	/**
	 * Remove a listener
	 * @param eventName name of the event
	 * @param listener listener
	 */
	public void removeListener(String eventName, ActionListener listener) {
		List list = (List) listeners.get(eventName);

		if (list != null) {
			list.remove(listener);
		}
	}

	/**
	 * Give the event to the listeners of its name
	 * @param eventName name of the event
	 * @param event event
	 */
	protected void triggerEvent(String eventName, ActionEvent event) {
		List list = (List) listeners.get(eventName);

		if (list != null) {
			for (Iterator i = new ArrayList(list).iterator(); i.hasNext();) {
				((ActionListener) i.next()).onEvent(event);
			}
		}
	}

	/**
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.FormElement#serveResource(javax.portlet.ResourceRequest, java.util.Map, javax.portlet.ResourceResponse)
	 */
	public void serveResource(ResourceRequest request, Map parameters, ResourceResponse response) throws PortletException, IOException {
		throw new PortletException("form element {" + getId() + "} does not serve resources");
	}

	/**
	 * Properties: id, enabled, visible, classname
	 * @see com.elbedor.api.lib.resolving.Resolvable#getProperty(java.lang.String)
	 */
	public Object getProperty(String key) {
		if ("id".equals(key)) {
			return getId();
		} else if ("enabled".equals(key)) {
			return Boolean.valueOf(isEnabled());
		} else if ("visible".equals(key)) {
			return Boolean.valueOf(isVisible());
		} else if ("classname".equals(key)) {
			return getClassName();
		} else if ("help".equals(key)) {
			return help;
		}
		return null;
	}

	/**
	 * @see com.elbedor.api.lib.resolving.Resolvable#get(java.lang.String)
	 */
	public Object get(String key) {
		return getProperty(key);
	}

	/**
	 * @see com.elbedor.api.lib.resolving.Resolvable#canResolve()
	 */
	public boolean canResolve() {
		return true;
	}

	/**
	 * Set enabled, visible or classname
	 * @see com.elbedor.api.lib.resolving.Changeable#setProperty(java.lang.String, java.lang.Object)
	 */
	public boolean setProperty(String name, Object value) throws InsufficientPrivilegesException {
		if ("enabled".equals(name)) {
			setEnabled(ObjectTransformer.getBoolean(value, true));
		} else if ("visible".equals(name)) {
			setVisible(ObjectTransformer.getBoolean(value, true));
		} else if ("classname".equals(name)) {
			setClassName(ObjectTransformer.getString(value, null));
		} else {
			return false;
		}
		return true;
	}
}
