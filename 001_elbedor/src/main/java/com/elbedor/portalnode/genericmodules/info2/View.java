package com.elbedor.portalnode.genericmodules.info2;

import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.api.portalnode.templateengine.TemplateProcessor;
import com.elbedor.lib.content.ElbedorContentFactory;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.lib.content.ResolvableElbedorContentObject;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.genericmodules.ElbedorObjectInfoModule2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One view of an object (element view): a template rendered with the object given by the
 * attribute contentid or the module parameter contentid. Its string form is the rendered view.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class View {

	@XmlAttribute(name = "id")
	protected String id;

	@XmlAttribute(name = "contenttype")
	protected String contentType;

	@XmlAttribute(name = "visible")
	protected Boolean visible;

	@XmlAttribute(name = "cached")
	protected Boolean cached;

	@XmlAttribute(name = "refreshing")
	protected Boolean refreshing;

	@XmlAttribute(name = "contentid")
	protected String contentId;

	/**
	 * template source of the view
	 */
	@XmlElement(name = "template")
	protected String template;

	/**
	 * the views this view belongs to
	 */
	@XmlTransient
	protected Views views;

	/**
	 * output kept for a cached view
	 */
	@XmlTransient
	protected String output;

	public String getId() {
		return id;
	}

	public String getContentType() {
		return contentType;
	}

	public boolean isSetContentType() {
		return contentType != null;
	}

	public boolean isVisible() {
		return visible == null || visible.booleanValue();
	}

	public boolean isCached() {
		return cached != null && cached.booleanValue();
	}

	public boolean isRefreshing() {
		return refreshing != null && refreshing.booleanValue();
	}

	/**
	 * @return true for the selected view of its views
	 */
	public boolean isSelected() {
		return this == views.getSelectedView();
	}

	/**
	 * @return the object shown by the view or null
	 */
	public Object getObject() {
		ElbedorPortletContext context = views.getModule().getElbedorPortletContext();
		String id = contentId != null ? contentId : context.getStringModuleParameter("contentid");

		if (id == null || id.length() == 0 || context.getDatasource() == null) {
			return null;
		}
		try {
			ElbedorContentObject object = ElbedorContentFactory.createContentObject(id, context.getDatasource().getHandlePool());

			return object != null ? new ResolvableElbedorContentObject(object) : null;
		} catch (Exception e) {
			NodeLogger.getNodeLogger(getClass()).error("cannot load object {" + id + "} of view {" + this.id + "}", e);
			return null;
		}
	}

	/**
	 * @return the rendered view (kept while the view is cached)
	 */
	public String toString() {
		if (isCached() && output != null) {
			return output;
		}
		ElbedorObjectInfoModule2 module = views.getModule();
		TemplateProcessor processor = module.getElbedorPortletContext().getTemplateProcessor(module, module.getPortletConfig());
		String result;

		try {
			processor.put("view", this);
			processor.put("object", getObject());
			processor.put("urls", views.getPortletURLProvider());
			result = processor.getOutputForSource(template != null ? template : "", module);
		} catch (Exception e) {
			NodeLogger.getNodeLogger(getClass()).error("cannot render view {" + id + "}", e);
			return "";
		} finally {
			module.returnTemplateProcessor(processor);
		}
		if (isCached()) {
			output = result;
		}
		return result;
	}
}
