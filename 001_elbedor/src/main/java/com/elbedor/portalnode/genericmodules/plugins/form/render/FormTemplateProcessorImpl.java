/*
 * Renders a form and its elements through one Velocity engine shared by all instances, loading
 * templates from the class path below TEMPLATE_PATH. Each instance is bound to one form and its
 * render request and response, which supply the form info map for the form template. getFormOutput
 * picks the template, copies the data map into a fresh context and returns the merged text, or ""
 * when anything fails.
 */
package com.elbedor.portalnode.genericmodules.plugins.form.render;

import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.genericmodules.plugins.FormPlugin2;
import com.elbedor.portalnode.portal.ElbedorRenderResponse;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Renders forms and their elements with the Velocity templates
 * com/elbedor/portalnode/genericmodules/plugins/form/render/templates/&lt;name&gt;.vm of the class
 * path; an element without own template (e.g. a form class without template) is rendered with the
 * template "form" (forms) or "Component".
 */
public class FormTemplateProcessorImpl implements FormTemplateProcessor {

	private final static String TEMPLATE_PATH = "com/elbedor/portalnode/genericmodules/plugins/form/render/templates/";

	private final static NodeLogger logger = NodeLogger.getNodeLogger(FormTemplateProcessorImpl.class);

	/**
	 * Created on first use by getEngine and then shared by all instances; read only through that
	 * synchronized method.
	 */
	private static VelocityEngine engine;

	private FormPlugin2 form;

	private RenderRequest renderRequest;

	private RenderResponse renderResponse;

	/**
	 * Create an instance
	 * @param form form
	 * @param renderRequest render request
	 * @param renderResponse render response
	 */
	public FormTemplateProcessorImpl(FormPlugin2 form, RenderRequest renderRequest, RenderResponse renderResponse) {
		this.form = form;
		this.renderRequest = renderRequest;
		this.renderResponse = renderResponse;
	}

	/**
	 * Synchronized so that concurrent first renders build a single engine. The field is assigned
	 * only after init succeeds, so a failed init leaves it null and the next call tries again.
	 */
	private static synchronized VelocityEngine getEngine() throws Exception {
		if (engine == null) {
			Properties props = new Properties();

			props.setProperty("resource.loader", "class");
			props.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
			// Templates are cached by the classpath loader once they have been loaded.
			props.setProperty("class.resource.loader.cache", "true");
			props.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
			VelocityEngine e = new VelocityEngine();

			e.init(props);
			engine = e;
		}
		return engine;
	}

	/**
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.render.FormTemplateProcessor#getFormInfo()
	 */
	public Object getFormInfo() {
		Map info = new HashMap();

		info.put("name", form.getFormName());
		info.put("enctype", form.getEncType());
		info.put("classname", form.getClassName());
		// The render key is only available from the portal's own render response; for other
		// responses the "renderkey" entry is absent.
		if (renderResponse instanceof ElbedorRenderResponse) {
			info.put("renderkey", ((ElbedorRenderResponse) renderResponse).getProperty(FormPlugin2.RENDERKEY_PARAMETER));
		}
		info.put("renderkeyname", FormPlugin2.RENDERKEY);
		return info;
	}

	/**
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.render.FormTemplateProcessor#getFormOutput(java.util.Map, java.lang.String)
	 */
	public String getFormOutput(Map data, String templateName) {
		try {
			VelocityEngine e = getEngine();
			// A named template is used only if its .vm file exists. Otherwise, data holding a
			// "content" entry is rendered as a form with "form", and any other data with
			// "Component". For example, component data of a type without its own .vm file falls
			// back to Component.vm.
			String name = templateName != null && e.resourceExists(TEMPLATE_PATH + templateName + ".vm") ? templateName
					: (data.containsKey("content") ? "form" : "Component");
			VelocityContext context = new VelocityContext();

			for (Iterator i = data.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();

				// Each entry also becomes a top-level variable, so templates can write $id as well
				// as $data.id.
				context.put(String.valueOf(entry.getKey()), entry.getValue());
			}
			context.put("data", data);
			StringWriter writer = new StringWriter();

			e.mergeTemplate(TEMPLATE_PATH + name + ".vm", "UTF-8", context, writer);
			return writer.toString();
		} catch (Exception ex) {
			// The error is logged with the template and form name, and the element renders as an
			// empty string.
			logger.error("error while rendering template {" + templateName + "} of form {" + form.getFormName() + "}", ex);
			return "";
		}
	}
}
