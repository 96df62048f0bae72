/*
 * Builds a ButtonComponent holding one DefaultButton and sets the button's class, visible and
 * enabled conditions and optional errorcheck registration from the element. The button's onSubmit
 * listener runs the element's action container as an ActionSequenceInvoker, with a new
 * GenericPluggableActionContext built from the view, this component and the current portlet
 * request. The button edits no property, so the processing and fill hooks do nothing.
 */
package com.elbedor.portalnode.genericmodules.object.generator;

import com.elbedor.api.portalnode.event.ActionEvent;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.portalnode.genericmodules.object.actions.GenericPluggableActionContext;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.ButtonComponentImpl;
import com.elbedor.portalnode.genericmodules.plugins.form.IllegalComponentIdException;
import com.elbedor.portalnode.genericmodules.plugins.form.button.DefaultButton;
import com.elbedor.portalnode.genericmodules.plugins.form.component.ButtonComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.FormComponent;
import com.elbedor.portalnode.portal.event.ActionListener;
import com.elbedor.portalnode.portlet.PortletRequestContext;

import java.util.List;
import java.util.Map;

import javax.portlet.ActionRequest;

/**
 * Generator of a button (element buttoncomponent) that runs its actions when submitted; with
 * errorcheck the actions run only if the checked component (the whole form when empty) has no
 * errors.
 */
public class ButtonComponentGenerator extends ButtonComponentImpl implements GeneratorInterface {

	/**
	 * Set in generateFormComponent; the submit listener reads this field when the event fires and
	 * passes it into the action context.
	 */
	private ButtonComponent component;

	public FormComponent generateFormComponent(final View view, String prefix) throws IllegalComponentIdException {
		// Without a label the id is shown, e.g. an element with id "save" and no label shows
		// "save".
		final DefaultButton button = new DefaultButton(getId(), isSetLabel() ? getLabel() : getId());

		component = new ButtonComponent(getFormComponentName(prefix));
		component.setView(view);
		if (isSetComponentClass()) {
			component.initClassName(getComponentClass());
			button.initClassName(getComponentClass());
		}
		// init(view) binds the condition to the view before the button takes it; a condition that
		// is not a PBoolean is ignored.
		if (getVisible() instanceof PBoolean) {
			((PBoolean) getVisible()).init(view);
			button.initVisible((PBoolean) getVisible());
		}
		if (getEnabled() instanceof PBoolean) {
			((PBoolean) getEnabled()).init(view);
			button.initEnabled((PBoolean) getEnabled());
		}
		if (isSetErrorcheck() && getErrorcheck().isValue()) {
			// An errorcheck without a component registers "", which makes the check cover the
			// whole form.
			view.addButtonErrorcheck(button, getErrorcheck().getComponent() != null ? getErrorcheck().getComponent() : "");
		}
		button.addListener("onSubmit", new ActionListener() {
			public void onEvent(ActionEvent event) {
				// Only a container that is an ActionSequenceInvoker runs; with any other container
				// the submit does nothing.
				if (getActionContainer() instanceof ActionSequenceInvoker) {
					com.elbedor.lib.log.NodeLogger.getNodeLogger(ButtonComponentGenerator.class).debug("button {" + getId() + "} submitted, running its actions");
					// If the event carries no ActionRequest, null is passed on as the request,
					// which invokeSequence accepts.
					Object request = event.getParameter("actionRequest");

					((ActionSequenceInvoker) getActionContainer()).invokeSequence(new GenericPluggableActionContext(view.getModule(), view, component,
							view.getEventBroker(), PortletRequestContext.getPortletRequest()), request instanceof ActionRequest ? (ActionRequest) request : null,
							PortletRequestContext.getActionResponse());
				}
			}
		});
		// The button is registered in the component under the key "b".
		component.setButton("b", button);
		return component;
	}

	public String getFormComponentName(String prefix) {
		return GeneratorHelper.getFormComponentName(prefix, this);
	}

	/**
	 * Null because the button is bound to no property of the view's object.
	 */
	public String getPropertyId() {
		return null;
	}

	public boolean preProcessing(ElbedorContentObject object, int action) {
		return true;
	}

	public void postProcessing(ElbedorContentObject object, int action) {
	}

	public void fillFromObject(ElbedorContentObject object) {
	}

	public void fillFromResolvable(Resolvable object) {
	}

	public void fillToObject(ElbedorContentObject object, List writtenAttributes) {
	}

	public void fillToMap(Map map) {
	}

	public void setVersionTimestamp(int versionTimestamp) {
	}
}
