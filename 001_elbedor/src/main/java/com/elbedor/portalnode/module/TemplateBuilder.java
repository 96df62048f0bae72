/*
 * Portlet for editing a template and previewing it. processAction trims the submitted
 * templateContent, keeps it in a field, and writes it to dynamicTemplate.vm in the directory named
 * by the portal property portal.livetemplatepath. In the maximized state, doView gives the
 * template processor that text, the current date and locale values, an action URL, and the
 * rendered dynamicTemplate output, then prints the templateBuilder template. In the normal state
 * it prints only a hint, and in any other state it writes nothing. processAction reads the context
 * field, which only onChanged sets.
 */
package com.elbedor.portalnode.module;

import com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.api.portalnode.templateengine.TemplateProcessor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.WindowState;

/**
 * Portlet for editing a dynamic template and showing its rendered output
 */
public class TemplateBuilder extends AbstractElbedorPortlet {

	/**
	 * Set only in onChanged and read by processAction. If an action arrives before onChanged has
	 * run, this is still null.
	 */
	private ElbedorPortletContext context;
	/**
	 * Kept on the portlet instance, not per session, so each view shows the text from the last
	 * action. It stays null until the first action.
	 */
	private String templateContent;

	public TemplateBuilder(String id) throws PortletException {
		super(id);
	}

	protected void onSessionCreate() {}

	protected void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		ElbedorPortletContext portletContext = getElbedorPortletContext();
		try {
			TemplateProcessor processor = getTemplateProcessor(request, response);
			WindowState windowState = request.getWindowState();

			if(windowState.equals(WindowState.NORMAL)) {
				response.getWriter().print("Please maximize for content !");
			} else if(windowState.equals(WindowState.MAXIMIZED)) {
				PortletURL url = portletContext.createActionURL();
				url.setParameter("action", "viewFileTemplate");
				processor.put("datetime", new Date().toString());
				processor.put("localeLanguage", Locale.getDefault().getDisplayLanguage());
				processor.put("localeCountry", Locale.getDefault().getDisplayCountry());
				processor.put("localeName", Locale.getDefault().getDisplayName());
				processor.put("localeVariant", Locale.getDefault().getDisplayVariant());
				processor.put("localeCountryIso", Locale.getDefault().getISO3Country());
				processor.put("localeLanguageIso", Locale.getDefault().getISO3Language());
				PortletURL actionURL = getElbedorPortletContext().createActionURL();
				processor.put("actionUrl", actionURL.toString());
				processor.put("templateContent", templateContent);
				// Rendered before templateBuilder so that the builder page can embed this output
				// as parsedContent.
				processor.put("parsedContent", processor.getOutput("dynamicTemplate", this));
				response.getWriter().println(processor.getOutput("templateBuilder", this));
			}
		} catch(Exception e) {
			// Wraps every failure, including any from getTemplateProcessor, into a
			// PortletException.
			throw new PortletException(e);
		}
	}

	public void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
		// If the templateContent parameter is absent, trim throws a NullPointerException here,
		// before the file is touched.
		templateContent = request.getParameter("templateContent").trim();
		String outputDir = context.getPortalProperties().getProperty("portal.livetemplatepath");
		try {
			// For example, a livetemplatepath of /data/tpl gives /data/tpl/dynamicTemplate.vm on
			// Unix. FileWriter truncates the file, so each action replaces its previous content.
			File templateFile = new File(outputDir + File.separator + "dynamicTemplate.vm");
			try (FileWriter writer = new FileWriter(templateFile)) {
				writer.write(templateContent);
				writer.flush();
			}
		} catch(Exception e) {
			throw new PortletException(e);
		}
	}

	protected void onChanged() {
		context = getElbedorPortletContext();
	}
}
