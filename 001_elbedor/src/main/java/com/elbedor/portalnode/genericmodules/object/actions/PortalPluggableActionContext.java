package com.elbedor.portalnode.genericmodules.object.actions;

import com.elbedor.api.lib.rule.RuleTree;
import com.elbedor.api.portalnode.action.PluggableActionContext;
import com.elbedor.api.portalnode.action.PluggableActionResponse;
import com.elbedor.portalnode.genericmodules.object.generator.View;
import com.elbedor.portalnode.genericmodules.plugins.form.component.FormComponent;

/**
 * Context of pluggable actions invoked in the portal: knows the view and component that
 * invoke the action and collects the responses of the actions by their ids.
 */
public interface PortalPluggableActionContext extends PluggableActionContext {

	/**
	 * @return the view invoking the action (may be null)
	 */
	View getView();

	/**
	 * @return the form component invoking the action (may be null)
	 */
	FormComponent getComponent();

	/**
	 * @return a rule tree with the context's resolvers
	 */
	RuleTree getRuleTree();

	/**
	 * Add the response of an action
	 * @param actionId action id
	 * @param actionResponse response
	 */
	void addActionResponse(String actionId, PluggableActionResponse actionResponse);
}
