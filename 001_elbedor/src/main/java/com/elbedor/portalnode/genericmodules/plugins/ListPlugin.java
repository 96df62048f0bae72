package com.elbedor.portalnode.genericmodules.plugins;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.DatasourceRow;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.plugin.AbstractElbedorPlugin;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.lib.datasource.DatasourceRowResolver;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.portalnode.module.TemplateHelper;
import com.elbedor.portalnode.portal.event.DefaultActionEvent;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

/**
 * Plugin (type "ListPlugin") rendering the objects of a datasource page by page. Module
 * parameters: &lt;plugin id&gt;_template (template of a row; placeholders &lt;insert
 * name="property"/&gt; of the object, or of the row resolver if one is set),
 * &lt;plugin id&gt;_pagesize (default 10). Paging links trigger the plugin event onDoPaging.
 */
public class ListPlugin extends AbstractElbedorPlugin {

	private Datasource datasource;

	private DatasourceRowResolver resolver;

	/**
	 * @param datasource datasource of the listed objects
	 */
	public void setDatasource(Datasource datasource) {
		this.datasource = datasource;
	}

	/**
	 * @param resolver resolver of the rows (the row is set before each row is rendered)
	 */
	public void setResolver(DatasourceRowResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * @param page shown page (0 for the first)
	 */
	public void setPage(int page) {
		com.elbedor.portalnode.portlet.PortletRequestContext.setCustomizableProperty(getSessionPropertyName("page"), Integer.valueOf(0), Integer.valueOf(page));
	}

	/**
	 * @return shown page (0 for the first)
	 */
	public int getPage() {
		return com.elbedor.portalnode.portlet.PortletRequestContext.getCustomizableInteger(getSessionPropertyName("page"), Integer.valueOf(0)).intValue();
	}

	private int getPageSize() {
		ElbedorPortletContext context = getElbedorPortletContext();
		int size = context != null ? context.getIntegerModuleParameter(getId() + "_pagesize") : 0;

		return size > 0 ? size : 10;
	}

	/**
	 * A paging link (parameter page) shows that page
	 * @see com.elbedor.api.portalnode.plugin.AbstractElbedorPlugin#processAction(javax.portlet.ActionRequest, javax.portlet.ActionResponse)
	 */
	public void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
		String page = request.getParameter("page");

		if (page != null) {
			try {
				setPage(Integer.parseInt(page));
			} catch (NumberFormatException e) {
				logwarn("invalid page " + page);
				return;
			}
			Map parameters = new HashMap();

			parameters.put("page", page);
			triggerPluginEvent(new DefaultActionEvent("onDoPaging", parameters));
		}
	}

	/**
	 * Render the rows of the shown page and the paging links
	 * @see javax.portlet.Portlet#render(javax.portlet.RenderRequest, javax.portlet.RenderResponse)
	 */
	public void render(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		PrintWriter writer = response.getWriter();

		if (datasource == null) {
			return;
		}
		try {
			int count = datasource.getCount2();
			int pageSize = getPageSize();
			int pages = Math.max(1, (count + pageSize - 1) / pageSize);
			int page = Math.min(Math.max(0, getPage()), pages - 1);
			String template = getElbedorPortletContext().getStringModuleParameter(getId() + "_template");
			TemplateHelper helper = new TemplateHelper("insert");
			List rows = new ArrayList(datasource.getResult(page * pageSize, pageSize, null, 0));

			writer.println("<div class=\"listplugin\">");
			for (Iterator i = rows.iterator(); i.hasNext();) {
				Object row = i.next();
				Resolvable object = row instanceof Resolvable ? (Resolvable) row : null;

				if (resolver != null && row instanceof DatasourceRow) {
					resolver.setRow((DatasourceRow) row);
					object = resolver;
				} else if (row instanceof DatasourceRow && ((DatasourceRow) row).toObject() instanceof Resolvable) {
					object = (Resolvable) ((DatasourceRow) row).toObject();
				}
				if (object == null) {
					continue;
				}
				writer.println(template != null ? helper.fillTemplate(template, object) : "<div>" + StringUtils.escapeXML(String.valueOf(object.get("name"))) + "</div>");
			}
			if (pages > 1) {
				writer.print("<div class=\"paging\">");
				for (int p = 0; p < pages; p++) {
					PortletURL url = response.createActionURL();

					url.setParameter("page", Integer.toString(p));
					writer.print(p == page ? " <b>" + (p + 1) + "</b>" : " <a href=\"" + url + "\">" + (p + 1) + "</a>");
				}
				writer.println("</div>");
			}
			writer.println("</div>");
		} catch (Exception e) {
			logError("error while rendering the list", e);
		}
	}
}
