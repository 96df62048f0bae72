package com.elbedor.portalnode.genericmodules.plugins.form.button;

import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.i18n.I18nString;
import com.elbedor.api.portalnode.event.ActionEvent;
import com.elbedor.portalnode.genericmodules.plugins.form.AbstractFormElement;
import com.elbedor.portalnode.genericmodules.plugins.form.FormElementInfo;
import com.elbedor.portalnode.genericmodules.plugins.form.RenderStyle;
import com.elbedor.portalnode.genericmodules.plugins.form.component.FormComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.prefixer.Prefixer;
import com.elbedor.portalnode.genericmodules.plugins.form.render.ButtonRenderData;
import com.elbedor.portalnode.genericmodules.plugins.form.render.FormRenderData;
import com.elbedor.portalnode.genericmodules.plugins.form.render.FormTemplateProcessor;
import com.elbedor.portalnode.portal.event.DefaultActionEvent;
import com.elbedor.portalnode.portlet.PortletRequestContext;

import java.util.Arrays;
import java.util.List;

import javax.portlet.ActionRequest;

/** 
 * Button
 */
public class DefaultButton extends AbstractFormElement implements Button {
	private I18nString label;

	private String sessionLabelName;

	private String sessionSubmittedName;

	private FormComponent resetComponent;

	private FormComponent errorComponent;

	/**
	 * The single field "v". render() names the input prefix.encode("v") and onSubmitCheck reads
	 * "v", so these must stay in sync.
	 */
	private final static List FIELDVALUES = Arrays.asList(new String[] { "v" });
	
	public DefaultButton(String label) {
		initLabel(i18n(label));
	}

	public DefaultButton(String id, String label) {
		super(id);
		initLabel(i18n(label));
	}

	public DefaultButton(I18nString label) {
		initLabel(label);
	}

	public DefaultButton(String id, I18nString label) {
		super(id);
		initLabel(label);
	}

	@Override
	protected void initSessionPropertyNames() {
		super.initSessionPropertyNames();
		// Names are derived per element, so several buttons on one form keep separate label and
		// submitted state.
		sessionLabelName = getSessionPropertyName("label");
		sessionSubmittedName = getSessionPropertyName("submitted");
	}

	public boolean isSubmitted() {
		return PortletRequestContext.getCustomizableBooleanSettings(
				sessionSubmittedName, Boolean.FALSE);
	}

	protected void setSubmitted(boolean submitted) {
		PortletRequestContext.setCustomizableProperty(sessionSubmittedName,
				Boolean.FALSE, submitted);
	}

	/**
	 * sets the label from a string
	 * 
	 * @param label
	 */
	public void setLabel(String label) {
		setLabel(i18n(label));
	}

	public void initLabel(I18nString label) {
		// This is the instance default. setLabel only overrides it in the session, and getLabel
		// falls back to it.
		this.label = label;
	}

	/**
	 * sets the label with an I18nString (changes only the value in the portlet session)
	 * 
	 * @param label
	 */
	public void setLabel(I18nString label) {
		PortletRequestContext.setCustomizableProperty(sessionLabelName, this.label,
				label);
	}

	/**
	 * gets the label
	 * 
	 * @return
	 */
	public I18nString getLabel() {
		return PortletRequestContext.getCustomizableI18nString(sessionLabelName, label);
	}

	/** 
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.button.Button#setErrorComponent(com.elbedor.portalnode.genericmodules.plugins.form.component.FormComponent)
	 */
	public void setErrorComponent(FormComponent component) {
		errorComponent = component;
	}
	
	/** 
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.button.Button#setResetComponent(com.elbedor.portalnode.genericmodules.plugins.form.component.FormComponent)
	 */
	public void setResetComponent(FormComponent component) {
		resetComponent = component;
	}

	/** 
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.FormElement#render(com.elbedor.portalnode.genericmodules.plugins.form.prefixer.Prefixer, com.elbedor.portalnode.genericmodules.plugins.form.RenderStyle)
	 */
	public FormRenderData render(Prefixer prefix, RenderStyle style) {
		ButtonRenderData renderData = getRenderData(style);
		
		renderData.put("label", getLabel());
		renderData.put("name", prefix.encode("v"));

		return renderData;
	}

	/** 
	 * Returns the button type. Default is <b>Button</b>
	 * @return button type
	 */
	public String getButtonType() {
		return "Button";
	}
	
	/**
	 * Return the field names
	 * 
	 * @return
	 */
	public List getFieldNames() {
		return FIELDVALUES;
	}

	/** 
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.FormElement#getFormInfo()
	 */
	public FormElementInfo getFormInfo() {
		return new ButtonFormInfo(this);
	}
	
	/** 
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.FormElement#onSubmitCheck()
	 */
	public boolean onSubmitCheck() {
		List value = getFieldValues("v");
		// Any non-null first value counts as a press, whatever its content.
		if (value != null && value.size() != 0 && value.get(0) != null) {
			setSubmitted(true);
			
			// clear the submitted field value
			setFieldValue("v", null);
		} else {
			setSubmitted(false);
		}

		// Disabled or hidden buttons never count as submitted, even when their value was sent.
		if (!isEnabled() || !isVisible()) {
			setSubmitted(false);
		}
		
		// Errors are cleared only when this button was pressed, so presses of other buttons leave
		// them in place.
		if (errorComponent != null && isSubmitted()) {
			errorComponent.clearErrors();
		}

		return isSubmitted();
	}
	
	/**
	 * Creates a DefaultActionEvent and sets the actionRequest and portletSession parameters, if available
	 * @param actionCommand The actionCommand to be set into the DefaultActionEvent
	 * @param request ActionRequest instance
	 * @return new DefaultActionEvent
	 */
	private ActionEvent createDefaultActionEvent(String actionCommand, ActionRequest request) {
		ActionEvent event = new DefaultActionEvent(actionCommand);
		
		// set the request as parameter into the event
		event.setParameter("actionRequest", request);
		// getPortletSession(false) never creates a session. The session parameter is set only when
		// one already exists, while "actionRequest" is always set, even to null.
		if (request != null && request.getPortletSession(false) != null) {
			event.setParameter("portletSession", request.getPortletSession(false));
		}
		return event;
	}

	/** 
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.FormElement#onProcessSubmit(javax.portlet.ActionRequest)
	 */
	public void onProcessSubmit(ActionRequest request) {
		if (!isSubmitted()) {
			return;
		}

		// Order: onBeforeSubmit, then the reset with onReset, then onSubmit. onSubmit fires only
		// when no error component is set or its error check passes.
		triggerEvent("onBeforeSubmit", createDefaultActionEvent("onBeforeSubmit", request));

		if (resetComponent != null) {
			resetComponent.reset();
			triggerEvent("onReset", createDefaultActionEvent("onReset", request));
		}

		// checkErrors runs even without an error component, but its result is then ignored.
		boolean componentIsError = getForm().checkErrors(errorComponent, false);
		if (errorComponent == null || !componentIsError) {
			triggerEvent("onSubmit", createDefaultActionEvent("onSubmit", request));
		}
	}

	protected ButtonRenderData getRenderData(RenderStyle renderStyle) {
		// A button not attached to a form skips the template processor and returns render data
		// built from an empty string.
		if (getForm() == null) {
			return new ButtonRenderData("");
		}
		FormTemplateProcessor tplProc = getForm().getFormTemplateProcessor(
				renderStyle.getRenderRequest(), renderStyle.getRenderResponse());
		FormElementInfo formInfo = getFormInfo();
		ButtonRenderData renderData = new ButtonRenderData(tplProc, this,
				getButtonType(), getClassName(), getId());

		formInfo.setRenderData(renderData);

		renderData.put("form", tplProc.getFormInfo());

		return renderData;
	}

	/** 
	 * Get the value for a specific (customizable) property
	 * @param key property name
	 * @return property value
	 */
	@Override
	public Object getProperty(String key) {
		if ("label".equals(key)) {
			return getLabel();
		} else if ("buttontype".equals(key)) {
			return getButtonType();
		} else {
			return super.getProperty(key);
		}
	}

	/** 
	 * Set the property to a specific (customizable) value
	 * @param name property name
	 * @param value value to be set
	 * @return true if the property could be set
	 * @throws InsufficientPrivilegesException if the property could not be set
	 */
	@Override
	public boolean setProperty(String name, Object value) throws InsufficientPrivilegesException {
		// super.setProperty runs for every name. For "label" its result is ignored and true is
		// returned after the session label is set.
		boolean r = super.setProperty(name, value);
		if ("label".equals(name)) {
			setLabel(i18n(value));
			return true;
		} else {
			return r;
		}
	}


}
