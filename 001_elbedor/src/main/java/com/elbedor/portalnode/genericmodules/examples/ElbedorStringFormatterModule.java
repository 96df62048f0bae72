package com.elbedor.portalnode.genericmodules.examples;

import com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.api.portalnode.templateengine.TemplateProcessor;
import com.elbedor.lib.debug.Debug;
import com.elbedor.portalnode.formatter.ElbedorStringFormatter;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.WindowState;

/**
 * Example Portlet for the Elbedor String Formatter
 */
public class ElbedorStringFormatterModule extends AbstractElbedorPortlet {

	private ElbedorPortletContext context;

	private String templateContent;

	private int formatterType;

	String replace;

	String replacement;

	int trim;

	/**
	 * @see com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet#AbstractElbedorPortlet(String)
	 */
	public ElbedorStringFormatterModule(String moduleId)
 throws PortletException {
		super(moduleId);
	}

	/**
	 * Do nothing here, but declare this method as overwritten from the abstract
	 * class ElbedorPortlet so that the default methods are not used when the
	 * session for this portlet is generated.
	 */
	protected void onSessionCreate() {
		/* Do nothing */
	}

	/**
	 * This method is called every time the view mode needs to be rendered and
	 * return the html content of the portlet.
	 * 
	 * @see com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet#doView(javax.portlet.RenderRequest,
	 *      javax.portlet.RenderResponse)
	 */
	@SuppressWarnings("unchecked")
	protected void doView(RenderRequest renderRequest,
			RenderResponse renderResponse) throws PortletException, IOException {

		ElbedorPortletContext myContext = this.getElbedorPortletContext();
		try {
			TemplateProcessor templateProcessor = this.getTemplateProcessor(
					renderRequest, renderResponse);

			// check the window state
			if (renderRequest.getWindowState().equals(WindowState.NORMAL)) {
				// output the content for the normal mode that can be shown in
				// the teaser
				// view of the portlet
				renderResponse
						.getWriter()
						.print(
								"String Formatter Tester <br>Please maximize for content !");
			} else if (renderRequest.getWindowState().equals(
					WindowState.MAXIMIZED)) {
				// put all values for the template into the template processor

				PortletURL fileUrl = myContext.createActionURL();
				fileUrl.setParameter("action", "viewFileTemplate");

				PortletURL actionUrl = this.getElbedorPortletContext()
						.createActionURL();
				templateProcessor.put("actionUrl", actionUrl.toString());
				templateProcessor.put("templateContent", templateContent);

				ElbedorStringFormatter gsf = (ElbedorStringFormatter) getImp("StringFormatter");
				String toDisplay = "";
				
				switch(formatterType) {
					case 1:
						toDisplay =  gsf.escapeHTML(templateContent);
						break;
					case 2:
						 toDisplay = gsf.escapeJS(templateContent);
						 break;
					case 3:
						 toDisplay = gsf.stripML(templateContent);
						   break;
					case 4:
						 toDisplay =  gsf.trim(templateContent, trim);
						 break;
					case 5:
						 toDisplay = gsf.regexp(templateContent, replace, replacement);
						  break;
				}
				
				templateProcessor.put("parsedContent", toDisplay);

				renderResponse.getWriter().println(
						templateProcessor.getOutput("stringFormatterSample",
								this));
			}

		} catch (Exception e) {
			Debug.print("Eexception while rendering the "
					+ "String Formatter sample module: ", e.getMessage());
			throw new PortletException(e);
		}
	}

	/**
	 * The function is being called upon (set by) a action request.
	 * 
	 * @see com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet#processAction(javax.portlet.ActionRequest,
	 *      javax.portlet.ActionResponse)
	 */
	@SuppressWarnings("unchecked")
	public void processAction(ActionRequest actionRequest,
			ActionResponse actionResponse) throws PortletException, IOException {
		templateContent = actionRequest.getParameter("templateContent").trim();
		formatterType = Integer.parseInt(actionRequest.getParameter("formattType").trim());
		
		switch(formatterType) {
			case 4:
				try {
					trim = Integer.parseInt(actionRequest.getParameter("size").trim());
				} catch(NumberFormatException e) {
					Debug.print("", "There was an error parsing the trim size: " + e.getMessage());
				}
				break;
			case 5:
				replace = actionRequest.getParameter("replace").trim();
				replacement = actionRequest.getParameter("replacement").trim();
				break;
		}
	}

	/**
	 * This method is called by the system when a portlet session has been
	 * changed.
	 * 
	 * @see com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet#onChanged()
	 */
	protected void onChanged() {
		this.context = this.getElbedorPortletContext();
	}
}
