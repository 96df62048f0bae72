package com.elbedor.portalnode.cnintegration;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.DatasourceRow;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.lib.rule.RuleTree;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.module.TemplateHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.portlet.PortletURL;

/**
 * A paged list in the content of a page:
 * <code>&lt;plist id="news" rule="object.obj_type == 10007" sortby="name" sortorder="asc" pagesize="10"&gt;row template&lt;/plist&gt;</code>.
 * The row template is filled for each object of the page with <code>&lt;pvalue name="attribute"/&gt;</code>; the list is
 * followed by links to the other pages (action URL with the parameters plistid and plistpage).
 */
public class PList {

	/**
	 * pattern of the attributes of the plist tag
	 */
	private final static Pattern ATTRIBUTE_PATTERN = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");

	/**
	 * the code of the plist tag
	 */
	private String plistCode;

	private String id;

	private String rule;

	private String sortBy;

	private int sortOrder;

	private int pageSize;

	private String rowTemplate;

	private int page;

	private PortletURL actionUrl;

	private StringBuffer htmlOutput = new StringBuffer();

	/**
	 * Create the plist from its tag
	 * @param plistCode code of the plist tag (from &lt;plist to &lt;/plist&gt;)
	 */
	public PList(String plistCode) {
		this.plistCode = plistCode;
		int tagEnd = plistCode.indexOf('>');
		int end = plistCode.lastIndexOf("</plist>");
		Matcher m = ATTRIBUTE_PATTERN.matcher(plistCode.substring(0, Math.max(tagEnd, 0)));

		while (m.find()) {
			String name = m.group(1).toLowerCase();
			String value = m.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");

			if ("id".equals(name)) {
				id = value;
			} else if ("rule".equals(name)) {
				rule = value;
			} else if ("sortby".equals(name)) {
				sortBy = value;
			} else if ("sortorder".equals(name)) {
				sortOrder = "desc".equalsIgnoreCase(value) ? Datasource.SORT_DESCENDING : Datasource.SORT_ASCENDING;
			} else if ("pagesize".equals(name)) {
				pageSize = ObjectTransformer.getInt(value, 0);
			}
		}
		if (sortOrder == 0) {
			sortOrder = Datasource.SORT_ASCENDING;
		}
		rowTemplate = tagEnd >= 0 && end > tagEnd ? plistCode.substring(tagEnd + 1, end) : "";
	}

	/**
	 * @return id of the plist
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the code of the plist tag
	 */
	public String getPlistCode() {
		return plistCode;
	}

	/**
	 * Set the shown page
	 * @param page page number (starting with 0)
	 */
	public void setPage(int page) {
		this.page = Math.max(page, 0);
	}

	/**
	 * Set the action URL for the page links
	 * @param actionUrl action URL
	 */
	public void setActionUrl(PortletURL actionUrl) {
		this.actionUrl = actionUrl;
	}

	/**
	 * @return the output of the last translation
	 */
	public StringBuffer getHtmlOutput() {
		return htmlOutput;
	}

	/**
	 * Query the objects of the shown page and render the rows and page links
	 * @param context context of the module
	 * @param datasource datasource to query
	 * @param ruleTree rule tree of the module: its resolvers are the resolvers of the plist rule
	 */
	public void translate(ElbedorPortletContext context, Datasource datasource, RuleTree ruleTree) {
		htmlOutput = new StringBuffer();
		if (datasource == null || rule == null) {
			return;
		}
		try {
			RuleTree tree = context.createPortalRuleTree();

			if (ruleTree != null && ruleTree.getResolvers() != null) {
				for (Iterator i = ruleTree.getResolvers().entrySet().iterator(); i.hasNext();) {
					Map.Entry entry = (Map.Entry) i.next();

					tree.addResolver((String) entry.getKey(), entry.getValue());
				}
			}
			tree.parse(rule);
			datasource.setRuleTree(tree);
			int count = datasource.getCount2();
			int size = pageSize > 0 ? pageSize : Math.max(count, 1);
			int pages = (count + size - 1) / size;

			if (page >= pages) {
				page = Math.max(pages - 1, 0);
			}
			TemplateHelper helper = new TemplateHelper("pvalue");

			for (Iterator i = datasource.getResult(page * size, size, sortBy, sortOrder).iterator(); i.hasNext();) {
				Object row = i.next();

				if (row instanceof DatasourceRow) {
					row = ((DatasourceRow) row).toObject();
				}
				htmlOutput.append(helper.fillTemplate(rowTemplate, (Resolvable) row));
			}
			if (pages > 1 && actionUrl != null) {
				htmlOutput.append("<div class=\"plistpages\">");
				for (int p = 0; p < pages; p++) {
					if (p == page) {
						htmlOutput.append("<span>").append(p + 1).append("</span> ");
					} else {
						actionUrl.setParameter("plistid", id);
						actionUrl.setParameter("plistpage", Integer.toString(p));
						htmlOutput.append("<a href=\"").append(actionUrl.toString()).append("\">").append(p + 1).append("</a> ");
					}
				}
				htmlOutput.append("</div>");
			}
		} catch (Exception e) {
			NodeLogger.getNodeLogger(PList.class).error("Error while rendering plist {" + id + "}", e);
		}
	}
}
