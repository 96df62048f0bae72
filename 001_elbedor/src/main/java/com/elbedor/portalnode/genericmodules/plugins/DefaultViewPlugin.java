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
import java.util.Arrays;
import java.util.Iterator;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The plugin showing the views of a module (plugin type "ViewPlugin"). The views (root element
 * views) come from the module parameter "views" (the XML itself) or from the file named by the
 * module parameter "viewfile" (absolute, or relative to the web application; a view file holding
 * one view, root element view, is read with the view files beside it, and again when it changes).
 * All views are generated on first use; the active view of the session is rendered, an action with
 * parameter "view" activates a view.
 */
public class DefaultViewPlugin extends AbstractElbedorPlugin implements ViewPlugin {

	private Views views;

	private Boolean doubleClickProtection;

	private String absoluteViewBaseDir;

	/**
	 * the view file holding one view (see {@link #readViewDirectory(Document, File)}) and its time
	 * of modification when it was read
	 */
	private File directoryViewFile;

	private long directoryViewFileModified;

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
		if (directoryViewFile != null && directoryViewFile.lastModified() != directoryViewFileModified) {
			// the administration wrote the views anew
			views = null;
		}
		if (views == null) {
			ElbedorPortletContext context = getElbedorPortletContext();
			String xml = context.getStringModuleParameter("views");
			String file = context.getStringModuleParameter("viewfile");
			InputSource source;
			File viewFile = null;
			InputStream in = null;

			try {
				if (xml != null && xml.trim().length() > 0) {
					source = new InputSource(new StringReader(xml));
				} else if (file != null) {
					viewFile = new File(file);

					if (!viewFile.isAbsolute() && context.getRealPath("/") != null) {
						viewFile = new File(context.getRealPath("/"), file);
					}
					absoluteViewBaseDir = viewFile.getAbsoluteFile().getParentFile().getAbsolutePath();
					in = viewFile.exists() ? new FileInputStream(viewFile) : context.getResourceAsStream("/" + file);

					if (in == null) {
						throw new PortletException("view file {" + file + "} not found");
					}
					source = new InputSource(in);
				} else {
					return null;
				}
				Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);

				if ("view".equals(document.getDocumentElement().getNodeName()) && viewFile != null) {
					directoryViewFile = viewFile;
					directoryViewFileModified = viewFile.lastModified();
					document = readViewDirectory(document, viewFile);
				}
				Object object = JAXBHelper.unmarshall(Views.JAXB_CONTEXT, document.getDocumentElement());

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
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}
		return views;
	}

	/**
	 * Put a view written by the administration (root element view, see GenerateViewAction) and
	 * the views written beside it (files *.xml of its directory) into one element views
	 * @param document document of the view file
	 * @param viewFile the view file
	 * @return document with the root element views, the view of the view file first
	 * @throws Exception if a view file cannot be read
	 */
	private Document readViewDirectory(Document document, File viewFile) throws Exception {
		Element views = document.createElement("views");
		Element view = document.getDocumentElement();
		File[] files = viewFile.getParentFile().listFiles((dir, name) -> name.endsWith(".xml"));

		document.replaceChild(views, view);
		views.appendChild(view);
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			if (!files[i].getName().equals(viewFile.getName())) {
				Element other = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(files[i]).getDocumentElement();

				if ("view".equals(other.getNodeName())) {
					views.appendChild(document.importNode(other, true));
				}
			}
		}
		NodeList written = views.getChildNodes();

		for (int i = 0; i < written.getLength(); i++) {
			if (written.item(i) instanceof Element) {
				((Element) written.item(i)).removeAttribute("xmlns");
			}
		}
		return document;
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
