/*
 * A portlet that sends a search term to a configured URL, reads the url elements of the XML reply,
 * loads a content object for each, and keeps those that pass an optional date range and a
 * configured rule. processAction handles the doSearch, doSelect and doReset actions. doSearch
 * fills the instance fields searchresult_normal, searchcount and objectList, which doView reads on
 * later renders. onLoad hands objectList to a list plugin, which draws the maximized view. The
 * results live in instance fields, so they stay between requests served by the same instance.
 */
package com.elbedor.portalnode.genericmodules;

import com.elbedor.api.lib.datasource.ResolvableDatasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.i18n.I18nString;
import com.elbedor.api.lib.rule.Rule;
import com.elbedor.api.portalnode.event.ActionEvent;
import com.elbedor.api.portalnode.event.EventRequest;
import com.elbedor.api.portalnode.event.EventResponse;
import com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.lib.base.CMSUnavailableException;
import com.elbedor.lib.base.NodeIllegalArgumentException;
import com.elbedor.lib.content.ElbedorContentFactory;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.lib.content.ResolvableElbedorContentObject;
import com.elbedor.lib.datasource.CNDatasource;
import com.elbedor.lib.db.DBHandle;
import com.elbedor.lib.etc.MiscUtils;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.http.HTTPRequest;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.parser.tag.xnl.XnlParser;
import com.elbedor.lib.xml.ElementHelper;
import com.elbedor.lib.xml.XmlHelper;
import com.elbedor.portalnode.genericmodules.plugins.ListPlugin;
import com.elbedor.portalnode.module.TemplateHelper;
import com.elbedor.portalnode.portal.event.DefaultActionEvent;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.WindowState;

import org.xml.sax.SAXException;

public class ElbedorContentSearchModule extends AbstractElbedorPortlet {
	private String search = "";
	/**
	 * Bounds of the date filter, in Unix seconds because getSendForm multiplies them by 1000; 0
	 * means no bound on that side.
	 */
	private long dateFrom, dateTo;
	private String searchresult_max = "";
	private String searchresult_normal = "";
	/**
	 * Number of results that matched in the last search; doView shows it as the count value.
	 */
	private int searchcount = 0;
	/**
	 * These defaults are overwritten by onChanged, which also falls back to 10 and 25 when the
	 * parameters are unset or not positive.
	 */
	private int teaserLimit = 10;
	private int searchLimit = 25;
	/**
	 * The list plugin gets this same instance in onLoad, so it is cleared and refilled in place
	 * rather than replaced.
	 */
	private ResolvableDatasource objectList = new ResolvableDatasource();

	public ElbedorContentSearchModule(String moduleId) throws PortletException {
		super(moduleId);
	}

	/**
	 * Do the output
	 */
	protected void doView(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException, IOException {
		String result = "";
		HashMap props = new HashMap();
		TemplateHelper thelp = new TemplateHelper("insert");
		ElbedorPortletContext context = getElbedorPortletContext();
		String template = "";

		props.clear();
		// Only the maximized and normal states pick a template; any other window state leaves the
		// template empty.
		if (renderRequest.getWindowState().equals(WindowState.MAXIMIZED)) {
			template = context.getStringModuleParameter("template_max");
			props.put("list", renderPlugin("resultlist", renderRequest, renderResponse));
		} else if (renderRequest.getWindowState().equals(WindowState.NORMAL)) {
			template = context.getStringModuleParameter("template_normal");
			props.put("list", searchresult_normal);
		}
		
		String form = getSendForm(renderRequest);

		props.put("form", form);
		props.put("count", Integer.toString(searchcount));
		// issearch is "1" once a search term is stored and "0" after a reset or before any search.
		if (search.length() > 0) {
			props.put("issearch","1");
		} else {
			props.put("issearch","0");
		}
		
		result = thelp.fillTemplate(template,props);

		// The filled template goes through the parser, so templates may contain markup that is
		// evaluated at render time.
		XnlParser xnlParser = XnlParser.getInstance("pxnl");
		xnlParser.setShowErrors(true);
		xnlParser.setWriteDependencies(false);
		xnlParser.setEvaluate(true);
		result = xnlParser.parse(result);
		renderResponse.getWriter().println(result);
	}

	/**
	 * Assumes the portlet's datasource is a CNDatasource; any other kind fails the cast.
	 */
	private DBHandle getDBHandle() {
		ElbedorPortletContext context = getElbedorPortletContext();
		CNDatasource ds = (CNDatasource)context.getDatasource();
		return ds.getHandle().getDBHandle();
	}

	/**
	 * Fetches the search URL and matches at most searchLimit objects against the date range and
	 * rule. It renders each match through the list templates. The fields are written at the end
	 * even when the fetch or parse fails, so a failed search leaves empty lists and a count of 0.
	 */
	private void doSearch(String searchurl, String dateProperty, long dateFrom, long dateTo) {
		String content = "";
		String line = "";
		String cid = "";
		String result_normal = "";
		String result_max = "";
		TemplateHelper thelpc = new TemplateHelper("insertcontent");
		TemplateHelper thelps = new TemplateHelper("insertsearch");
		HashMap props = new HashMap();
		ElbedorPortletContext context = getElbedorPortletContext();
		String listtemplate_normal = context.getStringModuleParameter("listtemplate_normal");
		String listtemplate_max = context.getStringModuleParameter("listtemplate_max");
		Rule rule = context.getRuleModuleParameter("rule");
		ElbedorContentObject obj;
		int count = 0;

		// Cleared before the fetch so that no results from the previous search stay in the
		// plugin's list.
		objectList.clear();
		try {
			HTTPRequest req = new HTTPRequest(searchurl);
			if (req.isOK()) {
				content = req.getFullContent();

				// parse searchresult
				XmlHelper xml = new XmlHelper();

				try {
					xml.parseXML(content);
					ElementHelper elhelp = new ElementHelper(xml.getElements("url"));
					int i = 0;
					// One action URL serves every hit; its contentid parameter is overwritten per
					// match and turned into a string at once.
					PortletURL url = context.createActionURL();

					url.setParameter("action", "doSelect");
					// The loop ends after searchLimit matches, not after searchLimit url elements,
					// so skipped entries do not count.
					for (i = 0; (i < elhelp.getSize()) && (count < searchLimit); i++) {
						line = elhelp.getNodeValue(i);
						if ((line == null) || (line.length() == 0)) {
							continue;
						}

						// The content id is the text after the first "?C=", so an entry ending in
						// "?C=10002.17" yields "10002.17". Entries without the marker are logged
						// and skipped.
						cid = "?C=";
						if (line.indexOf(cid) < 0) {
							NodeLogger.getLogger(getClass()).warn("unexpected url found in search result: " + line);
							continue;
						} else {
							cid = line.substring(line.indexOf(cid) + cid.length());
						}
						try {
							obj = ElbedorContentFactory.createContentObject(cid, getDBHandle());
							if (obj != null) {
								ResolvableElbedorContentObject resobj = new ResolvableElbedorContentObject(obj);

								// check, if date restrictions form check
								if ((dateFrom > 0) || (dateTo > 0)) {
									long date = ObjectTransformer.getLong(resobj.getProperty(dateProperty), 0);

									if (date > 0) {
    								// Example: with dateFrom 1000 and dateTo 0, a date of 900 is
    								// skipped and a date of 1200 is kept.
    								if ((dateFrom > 0 && date < dateFrom) || (dateTo > 0 && date > dateTo)) {
    									continue;
    								}
									}
								}
								if (rule.match(resobj)) {
									count++;
									url.setParameter("contentid", cid);
									obj.setAttribute("url", url.toString());
									props.put("contentid", cid);
									props.put("obj_type", new Integer(obj.getObjectType()));
									props.put("url", url.toString());
									// Only the first teaserLimit matches go into the normal list,
									// but every match goes into the maximized list. Each template
									// is filled twice: first with the object's properties, then
									// with contentid, obj_type and url.
									if (count <= teaserLimit) {
										line = thelpc.fillTemplate(listtemplate_normal, resobj);
										line = thelps.fillTemplate(line, props);
										result_normal += line;
									}
									line = thelpc.fillTemplate(listtemplate_max, resobj);
									line = thelps.fillTemplate(line, props);
									result_max += line;
									objectList.add(resobj);
								}
							}
						} catch (CMSUnavailableException e2) {
							NodeLogger.getLogger(getClass()).error("error while creating search results", e2);
						} catch (NodeIllegalArgumentException e2) {
							NodeLogger.getLogger(getClass()).error("error while creating search results", e2);
						}
					}

				} catch (SAXException e1) {
					NodeLogger.getLogger(getClass()).error("error while interpreting search results", e1);
				}
			}
		} catch (IOException e) {
			NodeLogger.getLogger(getClass()).error("error while getting search results", e);
		}
		searchresult_normal = result_normal;
		searchresult_max = result_max;
		searchcount = count;
	}

	/**
	 * Builds the search form for the current window state. It includes the search and reset action
	 * URLs, the escaped search term and six day, month and year selects.
	 */
	private String getSendForm(RenderRequest renderRequest) {
		ElbedorPortletContext context = getElbedorPortletContext();
		String formtemplate = "";
    
		if (renderRequest.getWindowState().equals(WindowState.NORMAL)) {
			formtemplate = context.getStringModuleParameter("formtemplate_normal");
		} else if (renderRequest.getWindowState().equals(WindowState.MAXIMIZED)) {
			formtemplate = context.getStringModuleParameter("formtemplate_max");
		}
		PortletURL actionUrl = getElbedorPortletContext().createActionURL();

		actionUrl.setParameter("action", "doSearch");
		PortletURL resetActionUrl = getElbedorPortletContext().createActionURL();

		resetActionUrl.setParameter("action", "doReset");

		TemplateHelper thelp = new TemplateHelper("insert");
		HashMap props = new HashMap();

		props.put("formaction", actionUrl.toString());
		props.put("resetformaction", resetActionUrl.toString());
		props.put("formvalue", encodeHtml(search));
		Calendar c = GregorianCalendar.getInstance();

		// The stored bounds are in seconds, so they are scaled to milliseconds. An unset bound
		// passes 0 as the selected value, which marks the placeholder option.
		c.setTimeInMillis(dateFrom * 1000);
		props.put("fromday", createSelect(1, 31, dateFrom == 0 ? 0 : c.get(Calendar.DATE), "fd", i18n("day")));
		// Calendar.MONTH counts from 0, so 1 is added to match the 1 to 12 options.
		props.put("frommonth", createSelect(1, 12, dateFrom == 0 ? 0 : c.get(Calendar.MONTH) + 1, "fm", i18n("month")));
		int startYear = context.getIntegerModuleParameter("searchYearStart");
		// When the start year is unset or not positive, the year range starts at 2004. A missing
		// end year becomes the current year.
		if (startYear <= 0) {
			startYear = 2004;
		}
		int endYear = context.getIntegerModuleParameter("searchYearEnd");
		if (endYear <= 0) {
			endYear = GregorianCalendar.getInstance().get(Calendar.YEAR);
		}
		// Keeps the range from being empty; a start after the end is pulled down to the end year.
		if (startYear > endYear) {
			startYear = endYear;
		}
		props.put("fromyear", createSelect(startYear, endYear, dateFrom == 0 ? 0 : c.get(Calendar.YEAR), "fy", i18n("year")));
		c.setTimeInMillis(dateTo * 1000);
		props.put("today", createSelect(1, 31, dateTo == 0 ? 0 : c.get(Calendar.DATE), "td", i18n("day")));
		props.put("tomonth", createSelect(1, 12, dateTo == 0 ? 0 : c.get(Calendar.MONTH) + 1, "tm", i18n("month")));
		props.put("toyear", createSelect(startYear, endYear, dateTo == 0 ? 0 : c.get(Calendar.YEAR), "ty", i18n("year")));

		String form = thelp.fillTemplate(formtemplate, props);

		return form;
	}

	/**
	 * Escapes the five characters that could end an HTML attribute value or open a tag, so the
	 * search term can be put back into the form field.
	 */
	private static String encodeHtml(String text) {
		if (text == null) {
			return "";
		}
		StringBuffer out = new StringBuffer(text.length() + 16);

		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);

			switch (ch) {
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '&':
				out.append("&amp;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(ch);
			}
		}
		return out.toString();
	}

	/**
	 * Builds a select named "p." plus name, with a placeholder option of value 0 and then one
	 * option for each number from start to end. For example, (1, 3, 2) gives the placeholder and
	 * options 1, 2 and 3, with 2 SELECTED.
	 */
	private String createSelect(int start, int end, int selected, String name, I18nString teaser) {
		StringBuffer selectCode = new StringBuffer(500);

		selectCode.append("<select name=\"p.");
		selectCode.append(name);
		selectCode.append("\">\n");
		selectCode.append("<option value=\"0\"");
		if (selected == 0) {
			selectCode.append(" SELECTED");
		}
		selectCode.append(">");
		selectCode.append(teaser);
		selectCode.append("</option>\n");
		for (int i = start; i <= end; i++) {
			selectCode.append("<option value=\"");
			selectCode.append(i);
			selectCode.append('\"');
			if (i == selected) {
				selectCode.append(" SELECTED");
			}
			selectCode.append(">");
			selectCode.append(i);
			selectCode.append("</option>\n");
		}
		selectCode.append("</select>\n");
	
		return selectCode.toString();
	}

	/**
	 * Returns 0 unless day, month and year are all present and parse to non-zero integers. This
	 * matches the value 0 of each placeholder option.
	 */
	private long createDate(String day, String month, String year) {
		if ((day == null) || (month == null) || (year == null)) {
			return 0;
		}
		int iday = ObjectTransformer.getInt(day, 0);
		int imonth = ObjectTransformer.getInt(month, 0);
		int iyear = ObjectTransformer.getInt(year, 0);

		if ((iday == 0) || (imonth == 0) || (iyear == 0)) {
			return 0;
		}
		return MiscUtils.toUnixTimestamp(iday, imonth, iyear);
	}

	/**
	 * Dispatches on the action parameter: doSelect raises onSelect, doSearch stores the term and
	 * runs the search, and doReset clears the stored state.
	 */
	public void processAction(ActionRequest actionRequest, ActionResponse actionResponse) throws PortletException, IOException {
		ElbedorPortletContext context = getElbedorPortletContext();
		String action = actionRequest.getParameter("action");

		if ("doSelect".equals(action)) {
			String contentid = actionRequest.getParameter("contentid");
			if (contentid != null) {
				DefaultActionEvent event = new DefaultActionEvent("onSelect");

				try {
					// A failed lookup is only logged; the onSelect event is still raised with the
					// given id.
					ElbedorContentFactory.createContentObject(contentid, getDBHandle());
				} catch (CMSUnavailableException e) {
					NodeLogger.getLogger(getClass()).error("cannot select content object with contentid '" + contentid + "'", e);
				} catch (NodeIllegalArgumentException e) {
					NodeLogger.getLogger(getClass()).error("cannot select content object with contentid '" + contentid + "'", e);
				}
				event.setParameter("contentid", contentid);
				triggerEvent(actionRequest, event);
			}
		} else if ("doSearch".equals(action)) {
			// These locals shadow the fields of the same names; the fields are set below only when
			// a search parameter is present.
			String search = actionRequest.getParameter("search");
			String url = context.getStringModuleParameter("url");
			String dateField = context.getStringModuleParameter("datefield");
			long dateFrom = createDate(actionRequest.getParameter("fd"), actionRequest.getParameter("fm"), actionRequest.getParameter("fy"));
			long dateTo = createDate(actionRequest.getParameter("td"), actionRequest.getParameter("tm"), actionRequest.getParameter("ty"));

			if (search != null) {
				DefaultActionEvent event = new DefaultActionEvent("onSearch");

				event.setParameter("search", search);
				this.search = search;
				this.dateFrom = dateFrom;
				this.dateTo = dateTo;
				triggerEvent(actionRequest, event);
				// The encoded term is appended to the configured URL as it is, so that URL must
				// end where the term belongs.
				url += StringUtils.encodeURL(search, "UTF-8");
				doSearch(url, dateField, dateFrom, dateTo);
			}
		} else if ("doReset".equals(action)) {
			search = "";
			searchresult_normal = "";
			searchcount = 0;
			objectList.clear();
			dateFrom = 0;
			dateTo = 0;
		}
	}

	/**
	 * Creates the list plugin, binds it to objectList and registers it as "resultlist", the name
	 * doView renders. onChanged then loads the limits.
	 */
	protected void onLoad() {
		super.onLoad();

		// create and register the list plugin
		ListPlugin resultList = (ListPlugin) getElbedorPortletContext().createPlugin("ListPlugin", "resultlist", getPortletConfig());

		resultList.setDatasource(objectList);
		registerPlugin("resultlist", resultList);

		// call onChanged to handle parameter changes
		onChanged();
	}

	/**
	 * Re-reads the limits from the module parameters; a value that is unset or not positive falls
	 * back to the default.
	 */
	protected void onChanged() {
		teaserLimit = getElbedorPortletContext().getIntegerModuleParameter("teaserLimit");
		if (teaserLimit <= 0) {
			teaserLimit = 10;
		}
		searchLimit = getElbedorPortletContext().getIntegerModuleParameter("searchLimit");
		if (searchLimit <= 0) {
			searchLimit = 25;
		}
	}

	/**
	 * Handles an event.
	 * @param eventRequest event request
	 * @param eventResponse event response
	 */
	public void onPluginEvent(EventRequest eventRequest, EventResponse eventResponse) {
		// get the action event
		ActionEvent actionevent = (ActionEvent) eventRequest.getEvent().getEmbeddedEvent();

		// A paging event from the plugin is passed on as a new onDoPaging event from this portlet.
		if ("onDoPaging".equals(actionevent.getActionCommand())) {
			DefaultActionEvent event = new DefaultActionEvent("onDoPaging");

			triggerEvent(eventRequest, event);
		}
		return;
	}
}
