/*
 * Renders a language picker and a list of sample dates for a portlet. onLoad splits the
 * comma-separated "allLanguages" module parameter into a list, and the position of each entry
 * becomes its language index. doView writes a short teaser in the NORMAL window state. In the
 * MAXIMIZED state it fills the "maximizedViewTemplate" parameter with option rows, an action URL,
 * the current language and two HTML blocks of dates, then runs the result through the XNL parser.
 * processAction receives the chosen index, sets the context language from the list and passes the
 * index back as a render parameter so the next render can show it.
 */
package com.elbedor.portalnode.genericmodules.examples;

import com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.lib.parser.tag.xnl.XnlParser;
import com.elbedor.portalnode.formatter.ElbedorDateFormatter;
import com.elbedor.portalnode.module.TemplateHelper;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.WindowState;

/**
 * Example Portlet for the Elbedor Date Formatter
 */
public class ElbedorDateFormatterModule extends AbstractElbedorPortlet {

	/**
	 * Language names in the order the module parameter lists them; an entry's position is the
	 * number used as the "language" request parameter and as the option value.
	 */
	List allLanguages = new ArrayList();

	public ElbedorDateFormatterModule(String moduleId)
			throws PortletException {
		super(moduleId);
	}

	public void onLoad() {
		// Assigning a new list means a repeated onLoad replaces the entries rather than appending
		// them again.
		allLanguages = new ArrayList();

		ElbedorPortletContext context = getElbedorPortletContext();

		String searchedFields = context
				.getStringModuleParameter("allLanguages");

		// For "en,de,fr" this gives en, de and fr at indexes 0, 1 and 2; StringTokenizer skips
		// empty tokens, so "en,,de" puts de at index 1.
		StringTokenizer tokenizer = new StringTokenizer(searchedFields, ",");

		while (tokenizer.hasMoreElements()) {
			Object field = tokenizer.nextElement();

			allLanguages.add(field);
		}

	}

	public void doView(RenderRequest renderRequest,
			RenderResponse renderResponse) throws PortletException, IOException {

		ElbedorPortletContext context = getElbedorPortletContext();
		TemplateHelper templateHelper = new TemplateHelper("insert");

		// The same configured parser serves both views: errors are shown, dependencies are not
		// written, and expressions are evaluated.
		XnlParser xnlParser = XnlParser.getInstance("pxnl");

		xnlParser.setShowErrors(true);
		xnlParser.setWriteDependencies(false);
		xnlParser.setEvaluate(true);

		// Only NORMAL and MAXIMIZED produce output; any other window state writes nothing.
		if (renderRequest.getWindowState().equals(WindowState.NORMAL)) {
			renderResponse.getWriter().println(
					getTeaserView(context, templateHelper, xnlParser));
		}

		if (renderRequest.getWindowState().equals(WindowState.MAXIMIZED)) {
			renderResponse.getWriter().println(
					getMaximizedView(context, templateHelper, xnlParser,
							renderRequest, renderResponse));
		}
	}

	private String getTeaserView(ElbedorPortletContext context,
			TemplateHelper templateHelper, XnlParser xnlParser) {
		String templateContent = context
				.getStringModuleParameter("teaserViewTemplate");

		String output = "Maximize me !!!";

		return output;
	}

	private String getMaximizedView(ElbedorPortletContext context,
			TemplateHelper templateHelper, XnlParser xnlParser,
			RenderRequest renderRequest, RenderResponse renderResponse) {

		String maximizedViewTemplate = context
				.getStringModuleParameter("maximizedViewTemplate");

		// Holds the language index as a string, which processAction forwards as a render
		// parameter; it is null until a language has been chosen.
		String language = renderRequest.getParameter("language");

		PortletURL action = context.createActionURL();
		action.setParameter("action", "changeLanguage");
		Map map = new HashMap();

		// Passing -1 when no language is chosen leaves every option unselected, because option
		// indexes start at 0.
		map.put("allLanguages", getAllLanguages(
				(language == null ? -1 : new Integer(language).intValue()),
				context, templateHelper, xnlParser));
		map.put("action", action.toString());
		if (language != null) {
			// The index is mapped back to its name, so "1" with "en,de,fr" gives "de"; without a
			// parameter the default from getCurrentLanguage is used.
			map.put("language", allLanguages.get(new Integer(language)));
		} else {
			map.put("language", getCurrentLanguage());
		}

		String allDateFormatter = "";

		// Each line asks the formatter registered as "dateFormatter" to format with a named
		// pattern and labels the result with that name.
		allDateFormatter += "Standard date  "
				+ ((ElbedorDateFormatter) context.getImp("dateFormatter"))
						.formatDate("STANDARD") + "<br/>";
		allDateFormatter += "SHORT date  "
				+ ((ElbedorDateFormatter) context.getImp("dateFormatter"))
						.formatDate("SHORT") + "<br/>";
		allDateFormatter += "mypattern date  "
				+ ((ElbedorDateFormatter) context.getImp("dateFormatter"))
						.formatDate("mypattern") + "<br/>";
		allDateFormatter += "mypattern2  "
				+ ((ElbedorDateFormatter) context.getImp("dateFormatter"))
						.formatDate("mypattern2") + "<br/>";
		allDateFormatter += "fancypattern "
				+ ((ElbedorDateFormatter) context.getImp("dateFormatter"))
						.formatDate("fancypattern") + "<br/>";
		allDateFormatter += "tity date  "
				+ ((ElbedorDateFormatter) context.getImp("dateFormatter"))
						.formatDate("tity") + "<br/>";
		allDateFormatter += "SHORTY "
				+ ((ElbedorDateFormatter) context.getImp("dateFormatter"))
						.formatDate("SHORTY") + "<br/>";
		allDateFormatter += "mixed "
				+ ((ElbedorDateFormatter) context.getImp("dateFormatter"))
						.formatDate("mixed") + "<br/>";
		allDateFormatter += "short_time "
				+ ((ElbedorDateFormatter) context.getImp("dateFormatter"))
						.formatDate("short_time") + "<br/>";
		allDateFormatter += "long_date "
				+ ((ElbedorDateFormatter) context.getImp("dateFormatter"))
						.formatDate("long_date") + "<br/>";

		map.put("allDateFormatter", allDateFormatter);

		String allDateStandard = "";

		// The same pattern names are rendered here directly with JDK formats in the default
		// locale, so they can be compared with the formatter output above; each line creates its
		// own Date.
		allDateStandard += "mypattern2  "
				+ new SimpleDateFormat("EEEE, d.MMMM").format(new Date())
				+ "<br/>";
		allDateStandard += "fancypattern "
				+ new SimpleDateFormat("DD z").format(new Date()) + "<br/>";
		allDateStandard += "tity date  "
				+ DateFormat.getDateInstance(DateFormat.FULL).format(new Date())
				+ " " + new SimpleDateFormat("H:m")
						.format(new Date()) + "<br/>";
		allDateStandard += "SHORTY  "
				+ DateFormat.getDateInstance(DateFormat.SHORT)
						.format(new Date()) + "<br/>";
		allDateStandard += "mixed "
				+ new SimpleDateFormat("dd.MM").format(new Date()) + " "
				+ DateFormat.getTimeInstance(DateFormat.FULL).format(new Date())
				+ "<br/>";
		allDateStandard += "short_time "
				+ DateFormat.getTimeInstance(DateFormat.SHORT)
						.format(new Date()) + "<br/>";
		allDateStandard += "mypattern date  "
				+ new SimpleDateFormat("EEEE, d.MMMM").format(new Date())
				+ "<br/>";
		allDateStandard += "long_date "
				+ DateFormat.getDateInstance(DateFormat.MEDIUM)
						.format(new Date()) + "<br/>";

		map.put("allDateStandard", allDateStandard);

		// The template helper merges the map entries into the template, and the XNL parser then
		// evaluates the merged text.
		return xnlParser.parse(templateHelper.fillTemplate(
				maximizedViewTemplate, map));
	}

	/**
	 * Builds one "optionTemplate" row per language, with props "value" set to the index, "name"
	 * set to the language and "selected" set to "1" only for the index equal to selectedValue.
	 */
	private String getAllLanguages(int selectedValue,
			ElbedorPortletContext context, TemplateHelper templateHelper,
			XnlParser xnlParser) {
		String templateContent = context
				.getStringModuleParameter("optionTemplate");

		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < allLanguages.size(); i++) {
			HashMap props = new HashMap();

			// With selectedValue 2, only the third row gets "1" and every other row gets "0".
			props.put("selected", (selectedValue == i ? "1" : "0"));
			props.put("value", i + "");
			props.put("name", allLanguages.get(i) + "");
			String optionRow = templateHelper.fillTemplate(templateContent,
					props);

			buffer.append(optionRow);
		}

		return buffer.toString();
	}

	/**
	 * Default language shown when the render request carries no language index.
	 */
	private String getCurrentLanguage() {

		String result = "en";

		return result;
	}

	public void processAction(ActionRequest actionRequest,
			ActionResponse actionResponse) throws PortletException, IOException {
		ElbedorPortletContext context = getElbedorPortletContext();

		String action = actionRequest.getParameter("action");

		// The "language" parameter is an index into allLanguages; the same index string is sent on
		// as a render parameter so doView marks that option and shows the same name.
		context.setLanguage((String) allLanguages.get(new Integer(actionRequest
				.getParameter("language")).intValue()));
		actionResponse.setRenderParameter("language", actionRequest
				.getParameter("language"));

	}
}
