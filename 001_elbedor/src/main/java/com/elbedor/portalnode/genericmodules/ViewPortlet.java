package com.elbedor.portalnode.genericmodules;

import com.elbedor.api.portalnode.event.ActionEvent;
import com.elbedor.api.portalnode.plugin.ElbedorPlugin;
import com.elbedor.api.portalnode.plugin.ViewPlugin;
import com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet;
import com.elbedor.lib.jaxb.JAXBHelper;
import com.elbedor.portalnode.genericmodules.object.generator.ButtonComponentGenerator;
import com.elbedor.portalnode.genericmodules.object.generator.View;
import com.elbedor.portalnode.genericmodules.object.generator.Views;
import com.elbedor.portalnode.genericmodules.object.jaxb.Actions;
import com.elbedor.portalnode.module.plugin.PluginRegistry;
import com.elbedor.portalnode.portal.event.DefaultActionEvent;

import java.io.IOException;
import java.util.Enumeration;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.ResourceServingPortlet;
import javax.xml.bind.JAXBException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Portlet that renders its content through the "viewplugin" view plugin and
 * turns the "action" request parameter into action events.
 */
public class ViewPortlet extends AbstractElbedorPortlet {

	public ViewPortlet(String moduleId) throws PortletException {
		super(moduleId);
	}

	/**
	 * Do initialization, when the portlet is loaded.
	 * Creates and registers the view plugin if it is not registered yet.
	 */
	@Override
	protected void onLoad() {
		super.onLoad();
		// Locking on the registry class makes the check and the registration one step for all code
		// using this lock, so concurrent loads register the plugin once.
		synchronized(PluginRegistry.class) {
			if (getPlugin("viewplugin") == null) {
				ElbedorPlugin plugin = getElbedorPortletContext().createPlugin("ViewPlugin", "viewplugin", getPortletConfig());
				// A created plugin that is not a view plugin is not registered. The next load
				// therefore tries to create it again.
				if (plugin instanceof ViewPlugin) {
					registerPlugin("viewplugin", plugin);
				}
			}
		}
	}

	/**
	 * Render in the "edit" mode.
	 * The default implementation just executes the "do view" method of this
	 * class.
	 *
	 * @param request
	 *            render request
	 * @param response
	 *            render response
	 * @throws PortletException
	 * @throws IOException
	 */
	protected void doEdit(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		// The default implementation just does "view" here.
		doView(request, response);
	}

	/**
	 * Render in "view" mode.
	 * Renders the view plugin and writes the result to the response.
	 *
	 * @param renderRequest
	 * @param renderResponse
	 * @throws PortletException
	 * @throws IOException
	 */
	protected void doView(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException, IOException {
		renderResponse.getWriter().print(renderPlugin("viewplugin", renderRequest, renderResponse));
	}

	/**
	 * Render in "full" mode.
	 * The default implementation executes the doView() always.
	 *
	 * @param request render request
	 * @param response render response
	 * @throws PortletException
	 * @throws IOException
	 */
	protected void doFull(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		doView(request, response);
	}

	/**
	 * Trigger & process an action
	 *
	 * @param request
	 *            action request
	 * @param response
	 *            action response
	 * @throws PortletException
	 * @throws IOException
	 */
	public void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
		// the event name is derived from the "action" parameter, e.g. "save" becomes "onSave"
		String action = request.getParameter("action");

		// A missing or empty action parameter triggers no event. A one-letter action such as "x"
		// becomes "onX".
		if (action != null && action.length() > 0) {
			action = "on" + action.substring(0, 1).toUpperCase() + action.substring(1);

			ActionEvent e = new DefaultActionEvent(action);

			Enumeration en = request.getParameterNames();

			while (en.hasMoreElements()) {
				String parameterName = en.nextElement().toString();
				String[] values = request.getParameterValues(parameterName);

				// Single-valued parameters are passed as a string and multi-valued ones as an
				// array, so listeners must handle both forms.
				if (values.length == 1) {
					e.setParameter(parameterName, values[0]);
				} else {
					e.setParameter(parameterName, values);
				}
			}

			triggerEvent(request, e);
		}
	}

	public void serveResource(ResourceRequest request, ResourceResponse response) throws PortletException, IOException {
		ElbedorPlugin plugin = getPlugin("viewplugin");

		// If the view plugin is missing or cannot serve resources, the response stays empty.
		if (plugin instanceof ResourceServingPortlet) {
			((ResourceServingPortlet) plugin).serveResource(request, response);
		}
	}

	/**
	 * Parse the actions object
	 * @param actionsNode actions node
	 * @return actions object
	 * @throws JAXBException
	 */
	public static Actions parseActions(Node actionsNode) throws JAXBException {
		// No actions node yields null and not an exception.
		if (actionsNode == null) {
			return null;
		} else if (!"actions".equals(actionsNode.getNodeName())) {
			throw new JAXBException("The root node is <" + actionsNode.getNodeName() + "> but should rather be <actions>");
		} else {
			// create a dummy views node
			Element viewsNode = actionsNode.getOwnerDocument().createElement("views");

			// within the dummy views node, create a view node
			Element viewNode = actionsNode.getOwnerDocument().createElement("view");

			viewNode.setAttribute("id", "dummyview");
			viewsNode.appendChild(viewNode);

			// within the dummy view node, create a buttoncomponent node
			Element buttonComponent = actionsNode.getOwnerDocument().createElement("buttoncomponent");

			buttonComponent.setAttribute("id", "dummycomponent");
			viewNode.appendChild(buttonComponent);

			// create a dummy label node within the buttoncomponent node
			Element label = actionsNode.getOwnerDocument().createElement("label");

			// A deep copy of the actions node is appended next, so its former parent in the owner
			// document keeps it.
			buttonComponent.appendChild(label);

			// append a copy of the actions node into the buttoncomponent node
			buttonComponent.appendChild(actionsNode.cloneNode(true));

			// parse the views node
			Object viewsObject = JAXBHelper.unmarshall("com.elbedor.portalnode.genericmodules.object.jaxb", viewsNode);
			
			if (viewsObject instanceof Views) {
				Views views = (Views) viewsObject;
			
				// Index 0 refers to the single dummy view built above.
				View view = (View) views.getView().get(0);

				// The button component is the only child appended to the dummy view, so the cast
				// holds.
				ButtonComponentGenerator buttonComponentGenerator = (ButtonComponentGenerator) view.getChildren().get(0);

				return buttonComponentGenerator.getActionContainer();
			} else {
				return null;
			}
		}
	}
}
