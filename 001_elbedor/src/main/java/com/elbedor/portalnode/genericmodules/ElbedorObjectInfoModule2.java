package com.elbedor.portalnode.genericmodules;

import com.elbedor.api.portalnode.event.ActionEvent;
import com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.api.portalnode.templateengine.PrivateKeyException;
import com.elbedor.api.portalnode.templateengine.TemplateNotFoundException;
import com.elbedor.api.portalnode.templateengine.TemplateProcessor;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.genericmodules.info2.View;
import com.elbedor.portalnode.genericmodules.info2.Views;
import com.elbedor.portalnode.portal.ElbedorRenderResponse;
import com.elbedor.portalnode.portal.PortletURLProvider;
import com.elbedor.portalnode.portal.event.DefaultActionEvent;
import com.elbedor.portalnode.templateengine.TemplateURLWrapper;

import java.io.IOException;
import java.util.Enumeration;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.w3c.dom.Node;

/**
 * This is a renderer for showing detailed information of an object that is some kind of object can be achieved from content datasources
 * by simply specifying an Id. The portlets configuration gives a detailed recipe, what to do and what to show. Each portlet consists of
 * Views to be rendered. For instances such a view can be a page, folder or image.
 * 
 * The <showview>-parameter needs to be used if you want to render a specific view.
 */
public class ElbedorObjectInfoModule2 extends AbstractElbedorPortlet {

	/**
	 * event name for view selection
	 */
	public final static String EVENT_VIEWSELECT = "onViewSelect";

	/**
	 * views definitions
	 */
	protected Views views;

	/**
	 * Create an instance of the portlet 
	 * @param moduleId ID of the portlet
	 * @throws PortletException
	 */
	public ElbedorObjectInfoModule2(String moduleId) throws PortletException {
		super(moduleId);
	}

    /** 
     * {@inheritDoc}
     */
	protected void doView(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException, IOException {
		TemplateProcessor tplProc = getTemplateProcessor(renderRequest, renderResponse);
		try {
			// put URLs into the template as "urls"
			PortletURLProvider urlProvider = new PortletURLProvider() {
				public PortletURL getActionURL() {
					try {
						return new TemplateURLWrapper(renderResponse.createActionURL());
					} catch (PortletException ex) {
						NodeLogger.getLogger(getClass()).error("error while providing portlet url", ex);
						return null;
					}
				}

				public PortletURL getRenderURL() {
					try {
						return new TemplateURLWrapper(renderResponse.createRenderURL());
					} catch (PortletException ex) {
						NodeLogger.getLogger(getClass()).error("error while providing render url", ex);
						return null;
					}
				}
			};
			tplProc.put("urls", urlProvider);

			// put all views into the template as "views"
			if (views != null) {
				tplProc.put("views", views.getViewMap());
				
				// link the urlprovider to the views
				views.setPortletURLProvider(urlProvider);
			}
			renderResponse.getWriter().print(tplProc.getOutput("main", this));

			// add header instructions for cached views
			if (views != null) {
				View selectedView = views.getSelectedView();
				// A 10-second Refresh header is added only for a cached, refreshing selected view
				// and only on a ElbedorRenderResponse.
				if (selectedView != null && selectedView.isCached() && selectedView.isRefreshing() && renderResponse instanceof ElbedorRenderResponse) {
					ElbedorRenderResponse elbedorRenderResponse = (ElbedorRenderResponse)renderResponse;
					elbedorRenderResponse.addHeader("Refresh", "10");
				}
			}
		} catch (IOException e) {
			logger.error("failed to get response write", e);
		} catch (TemplateNotFoundException e) {
			logger.error("main template not found", e);
		} catch (PrivateKeyException e) {
			logger.error("cannot put objects into template context", e);
		}
	}

    /**
     * {@inheritDoc}
     */
	@Override
	protected void onLoad() {
		super.onLoad();
		Node viewsDefinition = getElbedorPortletContext().getNodeModuleParameter("views");

		if (viewsDefinition != null) {
			try {
				JAXBContext context = JAXBContext.newInstance("com.elbedor.portalnode.genericmodules.info.jaxb");
				Unmarshaller unmarshaller = context.createUnmarshaller();

				// A result that is not a Views instance leaves the portlet without views.
				try {
					unmarshaller.setValidating(true);
				} catch (UnsupportedOperationException e) {
					// the JAXB 2 runtime has no DTD validation; the views are read without it
				}
				Object object = unmarshaller.unmarshal(viewsDefinition);
				if (object instanceof Views) {
					views = (Views)object;
					// Views must be initialised with this portlet before rendering or selection
					// uses them.
					views.init(this);
				} else {
					logger.error("unmarshalled object is " + object.getClass().getName() + " and should be com.elbedor.portalnode.genericmodules.info2.Views");
					views = null;
				}
			} catch (JAXBException e) {
				logger.error("JAXBException happened in the unmarshalling process of JAXB", e);
			}
		} else {
			views = null;
			logger.warn("no views declared for module " + getModuleId());
		}
	}

    /** 
     * {@inheritDoc} 
     */
	protected void doFull(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		String viewId = request.getParameter("view");

		if (views != null) {
			View view = views.getView(viewId);

			if (view != null && view.isVisible()) {
				// A visible view without a content type writes nothing and logs nothing.
				if (view.isSetContentType()) {
					response.setContentType(view.getContentType());
					response.getWriter().print(view.toString());
				}
			} else {
				logger.error("cannot render view " + viewId + " in full mode: view does not exist");
			}
		} else {
			logger.error("cannot render view " + viewId + " in full mode: no views defined");
		}
	}

    /** 
     * {@inheritDoc} 
     */
	public void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
		String viewId = request.getParameter("view");
		String action = request.getParameter("action");
		boolean triggerActionEvent = false;

		// "select" fires an event only if selectView accepts the id. "refresh" fires whenever
		// views exist. Any other non-empty action always fires.
		if ("select".equals(action)) {
			if (views != null) {
				if (views.selectView(viewId)) {
					triggerActionEvent = true;
				}
			}
		} else if ("refresh".equals(action)) {
			if (views != null) {
				views.refreshView(viewId);
				triggerActionEvent = true;
			}
		} else if (action != null && action.length() > 0) {
			// for now, just trigger any action event
			triggerActionEvent = true;
		}
		if (triggerActionEvent) {
			// action is non-null here, since only the branches above set the flag. For example,
			// "select" becomes "onSelect".
			String eventName = "on" + action.substring(0, 1).toUpperCase() + action.substring(1);
			ActionEvent e = new DefaultActionEvent(eventName);
			Enumeration params = request.getParameterNames();

			while (params.hasMoreElements()) {
				String parameterName = params.nextElement().toString();
				String[] values = request.getParameterValues(parameterName);

				// Single-valued parameters are passed as a String, multi-valued ones as a String
				// array.
				if (values.length == 1) {
					e.setParameter(parameterName, values[0]);
				} else {
					e.setParameter(parameterName, values);
				}
			}
			triggerEvent(request, e);
		}
	}

    /** 
     * {@inheritDoc}
     */
	@Override
	public Object getProperty(String key) {
		Object property = super.getProperty(key);

		// The superclass value wins; views is returned only when it has none.
		if (property == null) {
			if ("views".equals(key)) {
				property = views;
			}
		}
		return property;
	}

    /** 
     * {@inheritDoc}
     */
	protected void onChanged() {
		ElbedorPortletContext context = getElbedorPortletContext();
		String newView = context.getStringModuleParameter("showview");

		// An empty or missing showview leaves the selection unchanged, and no event is fired here.
		if (newView != null && newView.length() > 0) {
			if (views != null) {
				views.selectView(newView);
			}
		}
	}
}
