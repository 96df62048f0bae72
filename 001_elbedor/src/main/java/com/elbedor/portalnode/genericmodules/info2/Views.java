package com.elbedor.portalnode.genericmodules.info2;

import com.elbedor.portalnode.genericmodules.ElbedorObjectInfoModule2;
import com.elbedor.portalnode.portal.PortletURLProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The views of an object info module (element views): one of them is selected.
 */
@XmlRootElement(name = "views")
@XmlAccessorType(XmlAccessType.FIELD)
public class Views {

	/**
	 * id of the view selected first (attribute selected), afterwards of the selected view
	 */
	@XmlAttribute(name = "selected")
	protected String selected;

	/**
	 * the views
	 */
	@XmlElement(name = "view")
	protected List<View> views = new ArrayList<View>();

	/**
	 * module showing the views
	 */
	@XmlTransient
	protected ElbedorObjectInfoModule2 module;

	/**
	 * provider of the module's URLs
	 */
	@XmlTransient
	protected PortletURLProvider portletURLProvider;

	/**
	 * Initialize the views for the module showing them; without a selection the first visible view is selected
	 * @param module module
	 */
	public void init(ElbedorObjectInfoModule2 module) {
		this.module = module;
		for (View view : views) {
			view.views = this;
		}
		if (getView(selected) == null) {
			selected = null;
			for (View view : views) {
				if (view.isVisible()) {
					selected = view.getId();
					break;
				}
			}
		}
	}

	/**
	 * @return the module showing the views
	 */
	public ElbedorObjectInfoModule2 getModule() {
		return module;
	}

	/**
	 * @return the views by id (in the order of the configuration)
	 */
	public Map<String, View> getViewMap() {
		Map<String, View> map = new LinkedHashMap<String, View>();

		for (View view : views) {
			map.put(view.getId(), view);
		}
		return map;
	}

	/**
	 * @param id view id
	 * @return the view or null
	 */
	public View getView(String id) {
		for (Iterator<View> i = views.iterator(); id != null && i.hasNext();) {
			View view = i.next();

			if (id.equals(view.getId())) {
				return view;
			}
		}
		return null;
	}

	/**
	 * @return the selected view or null
	 */
	public View getSelectedView() {
		return getView(selected);
	}

	/**
	 * Select a visible view
	 * @param id view id
	 * @return true when the view was selected
	 */
	public boolean selectView(String id) {
		View view = getView(id);

		if (view == null || !view.isVisible()) {
			return false;
		}
		selected = id;
		return true;
	}

	/**
	 * Drop the cached output of a view, it is rendered anew
	 * @param id view id
	 */
	public void refreshView(String id) {
		View view = getView(id);

		if (view != null) {
			view.output = null;
		}
	}

	/**
	 * @return provider of the module's URLs
	 */
	public PortletURLProvider getPortletURLProvider() {
		return portletURLProvider;
	}

	/**
	 * @param portletURLProvider provider of the module's URLs
	 */
	public void setPortletURLProvider(PortletURLProvider portletURLProvider) {
		this.portletURLProvider = portletURLProvider;
	}
}
