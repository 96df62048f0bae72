package com.elbedor.portalnode.genericmodules.plugins;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.portalnode.plugin.AbstractElbedorPlugin;
import com.elbedor.api.portalnode.plugin.ViewPlugin;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.lib.jaxb.JAXBHelper;
import com.elbedor.portalnode.genericmodules.object.generator.View;
import com.elbedor.portalnode.genericmodules.object.generator.Views;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Iterator;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.xml.sax.InputSource;

/**
 * The plugin showing the views of a module (plugin type "ViewPlugin"). The views (root element
 * views) come from the module parameter "views" (the XML itself) or from the file named by the
 * module parameter "viewfile" (absolute, or relative to the web application). All views are
 * generated on first use; the active view of the session is rendered, an action with parameter
 * "view" activates a view.
 */
public class DefaultViewPlugin extends AbstractElbedorPlugin implements ViewPlugin {

	private Views views;

	private Boolean doubleClickProtection;

	private String absoluteViewBaseDir;

	/**
	 * Start parameter: double click protection of the forms
	 * @param doubleClickProtection "true" or "false"
	 */
	public void setDoubleclickprotection(String doubleClickProtection) {
		this.doubleClickProtection = Boolean.valueOf(doubleClickProtection);
	}

	/**
	 * @see com.elbedor.api.portalnode.plugin.ViewPlugin#getDoubleClickProtection()
	 */
	public Boolean getDoubleClickProtection() {
		return doubleClickProtection;
	}

	/**
	 * @return the views, loaded and generated on first use (null if none are configured)
	 * @throws PortletException if the views cannot be read
	 */
	public synchronized Views getViews() throws PortletException {
		if (views == null) {
			ElbedorPortletContext context = getElbedorPortletContext();
			String xml = context.getStringModuleParameter("views");
			String file = context.getStringModuleParameter("viewfile");
			InputSource source;

			try {
				if (xml != null && xml.trim().length() > 0) {
					source = new InputSource(new StringReader(xml));
				} else if (file != null) {
					File viewFile = new File(file);

					if (!viewFile.isAbsolute() && context.getRealPath("/") != null) {
						viewFile = new File(context.getRealPath("/"), file);
					}
					absoluteViewBaseDir = viewFile.getParentFile().getAbsolutePath();
					InputStream in = viewFile.exists() ? new FileInputStream(viewFile) : context.getResourceAsStream("/" + file);

					if (in == null) {
						throw new PortletException("view file {" + file + "} not found");
					}
					source = new InputSource(in);
				} else {
					return null;
				}
				Object object = JAXBHelper.unmarshall(Views.JAXB_CONTEXT, source);

				if (!(object instanceof Views)) {
					throw new PortletException("views of module {" + getModule().getModuleId() + "} have no root element views");
				}
				Views loaded = (Views) object;

				for (Iterator i = loaded.getView().iterator(); i.hasNext();) {
					((View) i.next()).generateFormComponent(getModule(), this, loaded);
				}
				views = loaded;
			} catch (PortletException e) {
				throw e;
			} catch (Exception e) {
				throw new PortletException("could not load the views of module {" + getModule().getModuleId() + "}", e);
			}
		}
		return views;
	}

	/**
	 * Activate the view given by the parameter "view"
	 * @see com.elbedor.api.portalnode.plugin.AbstractElbedorPlugin#processAction(javax.portlet.ActionRequest, javax.portlet.ActionResponse)
	 */
	public void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
		String view = request.getParameter("view");
		Views allViews = getViews();

		if (view != null && allViews != null && allViews.getViewById(view) != null) {
			allViews.setActiveView(view);
		}
	}

	/**
	 * Render the active view
	 * @see javax.portlet.Portlet#render(javax.portlet.RenderRequest, javax.portlet.RenderResponse)
	 */
	public void render(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		Views allViews = getViews();
		View view = allViews != null ? allViews.getActiveView() : null;

		if (view == null) {
			return;
		}
		view.prepareRender(request, response);
		try {
			response.getWriter().print(view.toString());
		} finally {
			view.resetRendering();
		}
	}

	/**
	 * Serve a resource request (component resources, callable actions) by the form of the active view
	 * @see javax.portlet.ResourceServingPortlet#serveResource(javax.portlet.ResourceRequest, javax.portlet.ResourceResponse)
	 */
	public void serveResource(ResourceRequest request, ResourceResponse response) throws PortletException, IOException {
		Views allViews = getViews();
		View view = allViews != null ? allViews.getActiveView() : null;

		if (view != null && view.getFormPlugin() != null) {
			view.getFormPlugin().serveResource(request, response);
		}
	}

	/**
	 * Properties: views, activeview, absoluteviewbasedir, doubleclickprotection
	 * @see com.elbedor.api.portalnode.plugin.AbstractElbedorPlugin#getProperty(java.lang.String)
	 */
	public Object getProperty(String key) {
		if ("views".equals(key)) {
			return views;
		} else if ("activeview".equals(key)) {
			return views != null ? views.getActiveView() : null;
		} else if ("absoluteviewbasedir".equals(key)) {
			String file = absoluteViewBaseDir == null ? getElbedorPortletContext().getStringModuleParameter("viewfile") : null;

			if (file != null) {
				File viewFile = new File(file);

				if (!viewFile.isAbsolute() && getElbedorPortletContext().getRealPath("/") != null) {
					viewFile = new File(getElbedorPortletContext().getRealPath("/"), file);
				}
				absoluteViewBaseDir = viewFile.getParentFile().getAbsolutePath();
			}
			return absoluteViewBaseDir;
		} else if ("doubleclickprotection".equals(key)) {
			return ObjectTransformer.getString(doubleClickProtection, null);
		}
		return super.getProperty(key);
	}
}
