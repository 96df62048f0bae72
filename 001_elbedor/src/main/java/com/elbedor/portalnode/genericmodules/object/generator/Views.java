package com.elbedor.portalnode.genericmodules.object.generator;

import com.elbedor.lib.jaxb.JAXBHelper;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.ViewsImpl;
import com.elbedor.portalnode.portlet.PortletRequestContext;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * The views of a module (root element views): access by id, the active view of the session and
 * fresh copies of views for view references.
 */
public class Views extends ViewsImpl implements com.elbedor.api.lib.resolving.Resolvable {

	/**
	 * JAXB context of the view bindings
	 */
	public final static String JAXB_CONTEXT = "com.elbedor.portalnode.genericmodules.object.jaxb";

	private String sessionActiveViewName = "views." + System.identityHashCode(this) + ".activeview";

	/**
	 * @param id id of the view
	 * @return view or null
	 */
	public View getViewById(String id) {
		if (id == null) {
			return null;
		}
		for (Iterator i = getView().iterator(); i.hasNext();) {
			View view = (View) i.next();

			if (id.equals(view.getId())) {
				return view;
			}
		}
		return null;
	}

	/**
	 * @param name name (id) of the view
	 * @return view or null
	 */
	public View getViewByName(String name) {
		return getViewById(name);
	}

	/**
	 * @return the views by id, in document order
	 */
	public Map getViewMap() {
		Map map = new LinkedHashMap();

		for (Iterator i = getView().iterator(); i.hasNext();) {
			View view = (View) i.next();

			map.put(view.getId(), view);
		}
		return map;
	}

	/**
	 * Set the active view of the current session
	 * @param id id of the view
	 */
	public void setActiveView(String id) {
		PortletRequestContext.setCustomizableProperty(sessionActiveViewName, null, id);
	}

	/**
	 * @return the active view of the current session (the first view by default)
	 */
	public View getActiveView() {
		View view = getViewById(PortletRequestContext.getCustomizableString(sessionActiveViewName, null));

		return view != null || getView().isEmpty() ? view : (View) getView().get(0);
	}

	/**
	 * @return action URL of the module showing the views (null outside rendering)
	 */
	public javax.portlet.PortletURL getActionURL() {
		javax.portlet.PortletResponse response = PortletRequestContext.getPortletResponse();

		return response instanceof javax.portlet.MimeResponse ? ((javax.portlet.MimeResponse) response).createActionURL() : null;
	}

	/**
	 * Get a new, not generated copy of a view (its configuration only)
	 * @param id id of the view
	 * @return copy or null if there is no such view
	 */
	public View getViewClone(String id) {
		View view = getViewById(id);

		if (view == null) {
			return null;
		}
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

			JAXBHelper.getContext(JAXB_CONTEXT).createMarshaller().marshal(new JAXBElement<View>(new QName("view"), View.class, view), document);
			return JAXBHelper.getContext(JAXB_CONTEXT).createUnmarshaller().unmarshal(document.getDocumentElement(), View.class).getValue();
		} catch (Exception e) {
			NodeLogger.getNodeLogger(getClass()).error("could not copy view {" + id + "}", e);
			return null;
		}
	}

	/**
	 * Properties: activeview, or a view by its id
	 * @see com.elbedor.api.lib.resolving.Resolvable#get(java.lang.String)
	 */
	public Object get(String key) {
		return "activeview".equals(key) ? getActiveView() : getViewById(key);
	}

	/**
	 * @see com.elbedor.api.lib.resolving.Resolvable#getProperty(java.lang.String)
	 */
	public Object getProperty(String key) {
		return get(key);
	}

	/**
	 * @see com.elbedor.api.lib.resolving.Resolvable#canResolve()
	 */
	public boolean canResolve() {
		return true;
	}
}
