package com.elbedor.portalnode.genericmodules.plugins.form.component;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.i18n.I18nString;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.lib.base.ChangeableMap;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.genericmodules.object.generator.View;
import com.elbedor.portalnode.genericmodules.plugins.form.AbstractFormElement;
import com.elbedor.portalnode.genericmodules.plugins.form.FormElementInfo;
import com.elbedor.portalnode.genericmodules.plugins.form.RenderStyle;
import com.elbedor.portalnode.genericmodules.plugins.form.render.ComponentRenderData;
import com.elbedor.portalnode.genericmodules.plugins.form.render.FormRenderData;
import com.elbedor.portalnode.genericmodules.plugins.form.render.FormTemplateProcessor;
import com.elbedor.portalnode.genericmodules.plugins.form.settings.FormBoolSettings;
import com.elbedor.portalnode.portal.event.DefaultActionEvent;
import com.elbedor.portalnode.portlet.PortletRequestContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

import org.apache.log4j.Logger;

/**
 * Abstract base class of all form components
 *
 */
public abstract class AbstractComponent extends AbstractFormElement implements
		FormComponent {

	private FormBoolSettings bOptional;

	private I18nString label;

	private FormBoolSettings bReadonly;

	private View view;

	/**
	 * Name of the CheckError event
	 */
	public static final String EVENT_ON_CHECK_ERROR = "onCheckError";

	/**
	 * Name of the reset event
	 */
	public final static String EVENT_ON_RESET = "onReset";

	/**
	 * Event name for "onLoadFinished" events. This event is thrown, after the
	 * form and all components have been loaded completely.
	 */
	public final static String EVENT_ON_LOAD_FINISHED = "onLoadFinished";

	/**
	 * The type of the component
	 */
	private String componentType;

	private String sessionOptionalName;

	private String sessionReadonlyName;

	private String sessionLabelName;

	private String sessionErrorStateName;

	private String sessionPropertiesName;

	private Map properties;

	private static Map internalProperties;

	private static interface Property {
		public Object get(AbstractComponent component);

	}

	static {

		// Capacity matches the twelve keys registered below, so the map does not grow.
		internalProperties = new HashMap(12);

		internalProperties.put("label", new Property() {
			public Object get(AbstractComponent component) {
				return component.getLabel();
			}
		});

		internalProperties.put("type", new Property() {
			public Object get(AbstractComponent component) {
				return component.getComponentType();
			}
		});

		internalProperties.put("optional", new Property() {
			public Object get(AbstractComponent component) {
				return component.isOptional();
			}
		});

		internalProperties.put("readonly", new Property() {
			public Object get(AbstractComponent component) {
				return component.isReadonly();
			}
		});

		internalProperties.put("data", new Property() {
			public Object get(AbstractComponent component) {
				// Only components with a result value have data. The others return null.
				if (component instanceof ResultComponentInterface) {
					return ((ResultComponentInterface) component)
							.getResultValue();
				} else {
					return null;
				}
			}
		});

		internalProperties.put("components", new Property() {
			public Object get(final AbstractComponent component) {
				// Returns null for components that are not a ResolvableComponent. Otherwise it
				// returns a resolver that looks up child components by name on each access.
				if (component instanceof ResolvableComponent) {
					return new Resolvable() {
						public Object getProperty(String key) {
							return ((ResolvableComponent) component).getComponent(key);
						}

						public Object get(String key) {
							return getProperty(key);
						}

						public boolean canResolve() {
							return true;
						}
					};
				} else {
					return null;
				}
			}
		});

		internalProperties.put("valid", new Property() {
			public Object get(AbstractComponent component) {
				return component.isValid();
			}
		});

		internalProperties.put("finished", new Property() {
			public Object get(AbstractComponent component) {
				return component.isFinished();
			}
		});

		internalProperties.put("properties", new Property() {
			public Object get(AbstractComponent component) {
				return new ChangeableMap(component.getProperties());
			}
		});

		internalProperties.put("error", new Property() {
			public Object get(AbstractComponent component) {
				return component.isError();
			}
		});

		internalProperties.put("errors", new Property() {
			public Object get(AbstractComponent component) {
				return component.getErrorInfos();
			}
		});

		// Uses the first entry of getErrorInfos, and "" when there is no error. Which error is
		// first depends on the field iteration order in convertErrorInfos.
		internalProperties.put("errortext", new Property() {
			public Object get(AbstractComponent component) {
				if (component.isError()) {
					List errors = component.getErrorInfos();

					if (errors.size() > 0) {
						return errors.get(0).toString();
					} else {
						return "";
					}
				}
				return "";
			}
		});

	}

	/**
	 * Default constructor
	 */
	protected AbstractComponent() {
		initComponent();
	}

	protected AbstractComponent(String id) {
		super(id);
		initComponent();
	}

	/**
	 * super runs first. The names built here are the keys under which label, optional, readonly,
	 * error state and properties are kept per session.
	 */
	protected void initSessionPropertyNames() {
		super.initSessionPropertyNames();
		this.sessionLabelName = getSessionPropertyName("label");
		this.sessionOptionalName = getSessionPropertyName("optional");
		this.sessionReadonlyName = getSessionPropertyName("readonly");
		this.sessionErrorStateName = getSessionPropertyName("errorState");
		this.sessionPropertiesName = getSessionPropertyName("properties");
	}

	/**
	 * Initialize all the component stuff
	 */
	private void initComponent() {
		// Defaults shared by all sessions until a session overrides them: optional is true and
		// readonly is false.
		bOptional = FormBoolSettings.TRUE;
		bReadonly = FormBoolSettings.FALSE;
	}

	/**
	 * Get the label for this component
	 *
	 * @return The label
	 */
	public I18nString getLabel() {
		// Returns the session's customized label if one is set, otherwise the label given at
		// initialization.
		return PortletRequestContext.getCustomizableI18nString(
				sessionLabelName, label);
	}

	/**
	 * Set the label for this component
	 *
	 * @param label
	 *            The label
	 */
	public void setLabel(String label) {
		setLabel(i18n(label));
	}

	/**
	 * Set the initial label
	 *
	 * @param label
	 *            The label
	 */
	public void initLabel(String label) {
		// Changes the default shared by all sessions. setLabel only stores a per-session override.
		this.label = i18n(label);
	}

	/**
	 * Set the initial label
	 *
	 * @param label
	 *            The label
	 */
	public void initLabel(I18nString label) {
		this.label = label;
	}

	/**
	 * Set the label for this component
	 *
	 * @param label
	 *            The label
	 */
	public void setLabel(I18nString label) {
		PortletRequestContext.setCustomizableProperty(sessionLabelName,
				this.label, label);
	}

	/**
	 * Get the type of the component
	 *
	 * @return The type
	 */
	public String getComponentType() {
		// Computed once and cached on the instance. Example: a class named a.b.TextComponent gives
		// "TextComponent". For a nested class the "$" part is kept, as in "Outer$Inner".
		if (componentType == null) {
			String names[] = getClass().getName().split("\\.");
			componentType = names[names.length - 1];
		}
		return componentType;
	}

	/**
	 * Set an error for a field
	 */
	public void setError(final String errorText) {
		setError("", errorText);
	}

	/**
	 * Set an error for a field
	 */
	public void setError(final I18nString errorText) {
		setError("", errorText);
	}

	/**
	 * Set an error for a field
	 */
	public void setError(String fieldName, final String errorText) {
		setError(fieldName, i18n(errorText));
	}

	/**
	 * Set an error for a field
	 */
	public void setError(String fieldName, final I18nString errorText) {
		if (fieldName == null) {
			fieldName = "";
		}
		ErrorState errorState = getErrorState();
		List eList = (List) errorState.partErrors.get(fieldName);
		if (eList == null) {
			eList = new ArrayList(5);
			errorState.partErrors.put(fieldName, eList);
		}
		eList.add(errorText);
		if (!errorState.flatErrors.contains(errorText)) {
			errorState.flatErrors.add(errorText);
		}
	}

	/**
	 * Clear all errors
	 */
	public void clearErrors() {
		ErrorState errorState = getErrorState();
		errorState.flatErrors.clear();
		errorState.partErrors.clear();
		errorState.errorchecked = false;
	}

	/**
	 * Get a list of errors for a field
	 *
	 * @param field
	 *            The fieldname, pass null for the whole element
	 */
	public List getErrors(String field) {
		if (field == null) {
			field = "";
		}
		ErrorState errorState = getErrorState();
		return (List) errorState.partErrors.get(field);
	}

	/**
	 * Get a list of fields which have errors
	 *
	 * @return The list of fields
	 */
	public Collection getErrorFields() {
		ErrorState errorState = getErrorState();
		return errorState.partErrors.keySet();
	}

	/**
	 * Get a flat list of errors.
	 *
	 * @return List of errors
	 */
	public List getErrors() {
		ErrorState errorState = getErrorState();
		return errorState.flatErrors;
	}

	/**
	 * Check, if one of the parts has an error
	 * @return The error state of this component or one of its children
	 */
	public boolean isError() {
		ErrorState errorState = getErrorState();
		return errorState.flatErrors.size() > 0;
	}

	/**
	 * true if check for an error has already occured
	 */
	public boolean isErrorchecked() {
		ErrorState errorState = getErrorState();
		return errorState.errorchecked;
	}

	/**
	 * Get the FormInfo object for this element
	 */
	public FormElementInfo getFormInfo() {
		ErrorState errorState = getErrorState();
		return new ComponentElementInfoImpl(this, convertErrorInfos(null, errorState.partErrors));
	}

	/**
	 * Get a list of errors, wrapped into ComponentErrorInfo objects
	 * @return The list of errors
	 */
	public List getErrorInfos() {
		ErrorState errorState = getErrorState();
		return convertErrorInfos(new ComponentElementInfoImpl(this, Collections.EMPTY_LIST), errorState.partErrors);
	}

	/**
	 * Convert the property errors to a list of ComponentErrorInfo objects.
	 *
	 * @param info
	 *            FormElementInfo object, which must be related to this element
	 * @param partErrors
	 *            The errors for this element
	 * @return The List of ComponentErrorInfo objects
	 */
	private List convertErrorInfos(FormElementInfo info, Map partErrors) {
		List errors = new ArrayList(partErrors.size());

		Map.Entry entry;
		String field;
		List texts;
		I18nString text;

		for (Iterator it = partErrors.entrySet().iterator(); it.hasNext();) {
			entry = (Map.Entry) it.next();
			field = (String) entry.getKey();
			texts = (List) entry.getValue();
			for (Iterator iterator = texts.iterator(); iterator.hasNext();) {
				text = (I18nString) iterator.next();
				errors.add(new ComponentErrorInfo(info, getLabel(), field, text));
			}
		}
		return errors;
	}

	/**
	 * Set, if component may be null.
	 *
	 * @param optional
	 *            Component may be null
	 */
	public void setOptional(boolean optional) {
		setOptional(optional ? FormBoolSettings.TRUE
				: FormBoolSettings.FALSE);
	}

	/**
	 * Set, if the component may be null
	 *
	 * @param optional
	 *            Component may be null
	 */
	public void setOptional(FormBoolSettings optional) {
		// Stores a per-session value with bOptional as the default. initOptional changes the
		// default itself.
		PortletRequestContext.setCustomizableProperty(sessionOptionalName,
				bOptional, optional);
	}

	/**
	 * Set, if the component may be null. It does not set a session
	 * property.
	 *
	 * @param optional
	 *            Component may be null
	 */
	public void initOptional(FormBoolSettings optional) {
		bOptional = optional;
	}

	/**
	 * Set, if field content may be changed
	 *
	 * @param readonly
	 *            The new settings
	 */
	public void setReadonly(FormBoolSettings readonly) {
		PortletRequestContext.setCustomizableProperty(sessionReadonlyName,
				bReadonly, readonly);
	}

	public void setReadonly(boolean readonly) {
		setReadonly(readonly ? FormBoolSettings.TRUE
				: FormBoolSettings.FALSE);
	}

	public void initReadonly(FormBoolSettings readonly) {
		bReadonly = readonly;
	}

	public Map getComponentProperties() {
		// Read-only view of the current session's property map. Write through setComponentProperty
		// instead.
		return Collections.unmodifiableMap(getProperties());
	}

	/**
	 * Get a component property by its name
	 *
	 * @param key
	 *            The name of the property
	 * @return The contents of the property
	 */
	public String getComponentProperty(String key) {
		Map properties = getProperties();
		// A missing key gives "" rather than null.
		if (properties.containsKey(key)) {
			return properties.get(key).toString();
		} else {
			return "";
		}
	}

	/**
	 * Set a component property
	 *
	 * @param key
	 *            The name of the property
	 * @param value
	 *            The values of the property
	 */
	public void setComponentProperty(String key, String value) {
		Map properties = getProperties();
		properties.put(key, value);
	}

	/**
	 * Set an initial component property
	 *
	 * @param key
	 *            The name of the property
	 * @param value
	 *            The values of the property
	 */
	public void initComponentProperty(String key, String value) {
		if (properties == null) {
			properties = new HashMap();
		}
		properties.put(key, value);
	}

	/**
	 * Test, if the content of this field cannot be modified by the user.
	 *
	 * @return True, if this field cannot be modified
	 */
	public boolean isReadonly() {
		// The stored setting is resolved against this component through getBoolValue rather than
		// read as a plain flag.
		return PortletRequestContext.getCustomizableFormBoolSettings(
				sessionReadonlyName, bReadonly).getBoolValue(this);
	}

	/**
	 * Tests, if this element has valid content, i.e. has no errors.
	 */
	public boolean isValid() {
		return !isError();
	}

	/**
	 * Test, if this component may be left empty.
	 *
	 * @return True, if this component may be empty
	 */
	public boolean isOptional() {
		return PortletRequestContext.getCustomizableFormBoolSettings(
				sessionOptionalName, bOptional).getBoolValue(this);
	}

	/**
	 * Test, if the component has finished
	 *
	 * @return True, if the component has finished
	 */
	public boolean isFinished() {
		return true;
	}

	/**
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.FormComponent#onCheckErrors(boolean)
	 */
	public void onCheckErrors(boolean recursionCall) {
		if ((!isEnabled()) || isReadonly() || (!isVisible())) {
			return;
		}
		ErrorState errorState = getErrorState();
		errorState.errorchecked = true;
		onCheckComponentErrors();
		triggerEvent(EVENT_ON_CHECK_ERROR, new DefaultActionEvent(
				EVENT_ON_CHECK_ERROR));
	}

	/**
	 * Hook method for subclasses that is invoked in the onCheckErrors method.
	 */
	protected void onCheckComponentErrors() {
	}

	/**
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.FormComponent#reset()
	 */
	public void reset() {
		ErrorState errorState = getErrorState();
		errorState.errorchecked = false;
		onResetComponent();
		triggerEvent(EVENT_ON_RESET, new DefaultActionEvent(EVENT_ON_RESET));
	}

	/**
	 * Hook method for subclasses that is invoked in the "reset" method.
	 */
	protected void onResetComponent() {
	}

	/**
	 * Get a renderer data container for this FormElement
	 *
	 * @return Renderer data container
	 */
	protected FormRenderData getRenderData(String objectName,
			RenderStyle renderStyle) {

		// Without a form there is no template processor, so nothing can be rendered.
		if (getForm() == null) {
			return FormRenderData.EMPTY_RENDER_DATA;
		}

		// Prepare some data
		FormTemplateProcessor tplProc = getForm().getFormTemplateProcessor(
				renderStyle.getRenderRequest(),
				renderStyle.getRenderResponse());
		FormElementInfo formInfo = getFormInfo();

		// Create DataContainer
		FormRenderData data = new ComponentRenderData(tplProc, this, objectName, this.getComponentType(), this.getClassName(),
				this.getId());
		// The element info is linked to this render data before values are added.
		formInfo.setRenderData(data);

		data.put("form", tplProc.getFormInfo());

		data.put("iserror", isError());
		// "errors" and "errortext" are only set when there is an error. Templates see them as
		// absent otherwise, while "iserror" is always present.
		if (isError()) {
			List errors = this.getErrorInfos();

			if (errors != null) {
				data.put("errors", errors);
				if (errors.size() > 0) {
					data.put("errortext", errors.get(0).toString());
				} else {
					data.put("errortext", "");
				}
			}
		}

		// We're done
		return data;
	}

	/**
	 * Get a logger for this instance
	 *
	 * @return An instance of an logger
	 */
	public Logger getLogger() {
		return NodeLogger.getLogger(getClass());
	}

	/**
	 * super.setProperty is always called first. Names handled here return true whatever super
	 * returned, and any other name returns super's result.
	 */
	public boolean setProperty(String name, Object value)
	throws InsufficientPrivilegesException {
		boolean successSetProperty = super.setProperty(name, value);

		if ("label".equals(name)) {
			setLabel(i18n(value));
		} else if ("optional".equals(name)) {
			// A value ObjectTransformer cannot read as a boolean falls back to the current
			// setting, so the flag is left as it was.
			boolean o = ObjectTransformer.getBoolean(value, isOptional());
			setOptional(o);
		} else if ("readonly".equals(name)) {
			boolean r = ObjectTransformer.getBoolean(value, isReadonly());
			setReadonly(r);
		} else if ("error".equals(name)) {
			if (value != null) {
				if (value instanceof I18nString) {
					setError((I18nString)value);
				} else {
					setError(value.toString());
				}
			}
		} else if ("clearErrors".equals(name)) {
			clearErrors();
		} else if (this instanceof ResultComponentInterface && "data".equals(name)) {
			((ResultComponentInterface)this).setDefaultValue(value);
		} else if ("properties".equals(name)) {
			Map properties = getProperties();
			if (value == null) {
				properties.clear();
			} else if (value instanceof Map) {
				properties.clear();
				properties.putAll((Map)value);
			}
		} else {
			return successSetProperty;
		}
		return true;
	}

	/**
	 * Default method called when the onLoadFinished is triggered.
	 * This method causes any action that is bound to the onLoadFinished 
	 * event to be triggered.
	 * 
	 * @param portletRequest The current portlet request that caused this event
	 */
	public void onLoadFinished(PortletRequest portletRequest) {
		triggerEvent(EVENT_ON_LOAD_FINISHED, new DefaultActionEvent(
				EVENT_ON_LOAD_FINISHED));
	}

	/**
	 * Gets a datasource to use in the current render context.
	 * If a renderStyle is specified, search the current portlet session for a
	 * datasource attribute named <code>datasourceVarName</code>.
	 * If none is found, search the portlet context for a datasource variable.
	 * If that is not found, use the default datasource (from the application
	 * context)
	 *
	 * @param renderStyle the render style whose request provides the portlet session. Might be null.
	 * @param datasourceVarName name of the variable that might contain a datasource.
	 * Might be null. In that case, the default datasource is returned.
	 * @return the datasource to use
	 */
	protected Datasource getDatasource(RenderStyle renderStyle, String datasourceVarName) {
		// getPortletSession(false) does not create a session. Without a request, the lookup goes
		// straight to the portlet context.
		return getDatasource(
				renderStyle != null && renderStyle.getRenderRequest() != null ?
						renderStyle.getRenderRequest().getPortletSession(false) : null,
				datasourceVarName);
	}

	/**
	 * Gets a datasource to use in the current render context.
	 * If a session is specified, search it for a
	 * datasource attribute named <code>datasourceVarName</code>.
	 * If none is found, search the portlet context for a datasource variable.
	 * If that is not found, use the default datasource (from the application
	 * context)
	 *
	 * @param session the portlet session to query for a datasource. Might be null.
	 * @param datasourceVarName name of the variable that might contain a datasource.
	 * Might be null. In that case, the default datasource is returned.
	 * @return the datasource to use
	 */
	protected Datasource getDatasource(PortletSession session, String datasourceVarName) {
		Datasource ds = null;
		// An empty or null variable name always means the context's default datasource, and the
		// session is then never consulted.
		if (StringUtils.isEmpty(datasourceVarName)) {
			// Default ds
			ds = getForm().getElbedorPortletContext().getDatasource();
		} else {
			// Search session
			if (session != null) {
				PortletSession portletSession = session;
				Object dsObject = portletSession
						.getAttribute(datasourceVarName,
								PortletSession.PORTLET_SCOPE);
				// The portlet scope is checked before the application scope. Attributes that are
				// not a Datasource are ignored, as if absent.
				if (dsObject instanceof Datasource) {
					ds = (Datasource) dsObject;
				} else {
					dsObject = portletSession.getAttribute(datasourceVarName,
							PortletSession.APPLICATION_SCOPE);
					if (dsObject instanceof Datasource) {
						ds = (Datasource) dsObject;
					}
				}
			}
			// Also reached when a session attribute exists but is not a Datasource.
			if (ds == null) {
				// Get it from ElbedorPortletContext
				ds = getForm().getElbedorPortletContext().getDatasource(datasourceVarName);
			}
		}
		return ds;
	}

	/**
	 * Get the custom rendering defined for this component.
	 *
	 * @return the custom views
	 */
	public View getView() {
		return view;
	}

	/**
	 * Set the custom view for this component
	 *
	 * @param view
	 *            the custom rendering
	 */
	public void setView(View view) {
		this.view = view;
	}

	/**
	 * Names in internalProperties take precedence over super.getProperty, so a superclass property
	 * called "label", "type", "data", "errors" and so on can never be read through this method.
	 */
	public Object getProperty(String key) {
		Property prop = (Property) internalProperties.get(key);
		if (prop != null) {
			return prop.get(this);
		} else {
			return super.getProperty(key);
		}
	}

	/**
	 * Get the errorstate for the current form
	 * @return The errorstate object
	 */
	private ErrorState getErrorState() {
		// Error state is kept per session under sessionErrorStateName rather than in a field, so
		// each user has their own errors. The object is created lazily and stored at once, so all
		// later calls in the session get and change the same instance.
		ErrorState errorState = (ErrorState) PortletRequestContext.getCustomizableObject(sessionErrorStateName, (Object)null, ErrorState.class);
		if (errorState == null) {
			errorState = new ErrorState();
			PortletRequestContext.setCustomizableProperty(sessionErrorStateName, null, errorState);
		}
		return errorState;
	}

	/**
	 * Get the properties for the current SESSION
	 * @return The properties map
	 */
	private Map getProperties() {
		// The per-session map is seeded once from the initial properties and then used on its own.
		// initComponentProperty afterwards only affects sessions whose map has not yet been
		// created, while setComponentProperty only changes the current session.
		Map properties = (Map) PortletRequestContext.getCustomizableObject(sessionPropertiesName, (Object)null, Map.class);
		if (properties == null) {
			properties = new HashMap();
			// Put the real properties
			if (this.properties != null) {
				properties.putAll(this.properties);
			}
			PortletRequestContext.setCustomizableProperty(sessionPropertiesName, null, properties);
		}
		return properties;
	}

	/**
	 * Get given property from given session. If the session value is not found or is null, create a new list with given name.
	 * @param propertyName name of the session property
	 * @return the list stored in the session property
	 */
	protected List getListPropertyFromSession(String propertyName) {
		// Creates and stores an empty Vector on first access, so callers always get a list whose
		// changes persist in the session.
		List propertyValue = (List) PortletRequestContext.getCustomizableObject(propertyName, (Object) null, List.class);
		if (propertyValue == null) {
			propertyValue = new Vector();
			PortletRequestContext.setCustomizableProperty(propertyName, null, propertyValue);
		}
		return propertyValue;
	}

	/**
	 * partErrors maps a field name to its list of I18nString errors. flatErrors is the
	 * deduplicated union of all of them and decides isError.
	 */
	private static class ErrorState {
		public boolean errorchecked;

		public Map partErrors;

		public List flatErrors;

		public ErrorState() {
			this.errorchecked = false;
			this.partErrors = new HashMap(5);
			this.flatErrors = new ArrayList(5);
		}

		public String toString() {
			return "errorchecked: " + errorchecked + ", partErrors: "
					+ partErrors;
		}

	}
}
