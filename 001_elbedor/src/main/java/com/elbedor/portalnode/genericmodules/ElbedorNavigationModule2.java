/*
 * Renders a navigation tree of content folders below a configured start folder and stores the
 * markup in the portlet session, where doView prints it. onChanged records the selected folder and
 * sets a flag that makes the next doView rebuild the markup through getOutput. getOutput finds the
 * path from the highlighted item up to the start folder, then walktree queries the children of
 * each folder through one shared datasource. Folders are opened only when they lie on that path,
 * or all of them when forceOpen is set. Each link is an action URL of type "1"; processAction
 * resolves the clicked folder's start page and fires an onSelect event.
 */
package com.elbedor.portalnode.genericmodules;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.DatasourceNotAvailableException;
import com.elbedor.api.lib.datasource.DatasourceRecordSet;
import com.elbedor.api.lib.datasource.DatasourceRow;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.rule.LogicalOperator;
import com.elbedor.api.lib.rule.Rule;
import com.elbedor.api.lib.rule.RuleTree;
import com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.lib.base.CMSUnavailableException;
import com.elbedor.lib.base.NodeIllegalArgumentException;
import com.elbedor.lib.content.ElbedorContentAttribute;
import com.elbedor.lib.content.ElbedorContentFactory;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.lib.content.ResolvableElbedorContentObject;
import com.elbedor.lib.datasource.CNDatasource;
import com.elbedor.lib.db.DBHandle;
import com.elbedor.lib.etc.MiscUtils;
import com.elbedor.lib.parser.rule.RuleTreeHelper;
import com.elbedor.portalnode.module.TemplateHelper;
import com.elbedor.portalnode.portal.ElbedorPortletURL;
import com.elbedor.portalnode.portal.event.DefaultActionEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

/**
 * Navigation portlet that renders a folder tree starting at a configured start folder.
 */
public class ElbedorNavigationModule2 extends AbstractElbedorPortlet {

	/**
	 * The type representing the event, that the user clicked a link.
	 */
	private static String TYPE_LINK_CLICK = "1";

	/**
	 * Set in onLoad from the portlet context and used to load single objects by id (start page,
	 * path, selected folder); tree queries instead use the datasource fetched in getOutput.
	 */
	private Datasource datasource;

	/**
	 * Read again from the checkForSubitems parameter on every rebuild. When true, each item is
	 * rendered after its children are walked, so the template can receive hasSubitems. When false,
	 * items are appended before their children and get no such value.
	 */
	private boolean doCheckForSubItems = true;

	/**
	 * When true, every listed folder is expanded as if it were on the path, still bounded by the
	 * levels parameter.
	 */
	private boolean forceOpen = false;

	/**
	 * Folder highlighted when highlight is "folder"; set by link clicks and by onChanged, and read
	 * by getProperty("selectedfolder").
	 */
	private String selectedFolderId;

	/**
	 * Marks the session markup as stale. It starts true so the first doView builds it and is set
	 * again by onChanged. It is cleared when getOutput ends, even after a tree-walk error, but not
	 * when no datasource is found.
	 */
	private boolean getOutput = true;

	/**
	 * @throws javax.portlet.PortletException
	 */
	public ElbedorNavigationModule2(String moduleId) throws PortletException {
		super(moduleId);
	}

	private DBHandle getDBHandle_DEPRACATED() {

		ElbedorPortletContext context = getElbedorPortletContext();

		CNDatasource ds = (CNDatasource) context.getDatasource();

		return ds.getHandle().getDBHandle();
	}

	/**
	 * Get the the startpage item to a given contentid
	 * 
	 * @param contentid ID of an item
	 * @return a startpage if specified
	 */
	private ElbedorContentObject getStartPage(String contentid) {

		// A null id yields no start page, and processAction then falls back to the raw contentid
		// parameter.
		if (contentid == null)
			return null;

		try {
			ElbedorContentObject obj = ElbedorContentFactory.createContentObject(contentid, datasource.getHandlePool());

			// items of type 10007 are returned as they are
			if (contentid.startsWith("10007")) {
				return obj;
			}

			// For any other id the object's startpage link is followed; a missing attribute or
			// object gives null.
			return getObjectAttribute(obj, "startpage");
		} catch (CMSUnavailableException e) {
			logger.error("Error while retrieving startpage", e);
		} catch (NodeIllegalArgumentException e) {
			logger.error("Error while retrieving startpage", e);
		}

		return null;
	}

	/**
	 * @param actionRequest
	 * @param actionResponse
	 * @throws PortletException
	 * @throws IOException
	 */
	public void processAction(ActionRequest actionRequest, ActionResponse actionResponse) throws PortletException, IOException {
		if (TYPE_LINK_CLICK.equals(actionRequest.getParameter("type"))) {
			DefaultActionEvent event = new DefaultActionEvent("onSelect");

			// The clicked folder is kept even when a start page replaces it as the page to show,
			// so rebuilds and getProperty still refer to the folder.
			selectedFolderId = new String(actionRequest.getParameter("contentid"));

			String contentid = null;
			// Get the start page object as this is obviously the one the user wants to see
			ElbedorContentObject startPage = getStartPage(selectedFolderId);

			// Did we already get a startpage?
			if (startPage != null) {
				contentid = startPage.getContentId();
			} else {
				contentid = actionRequest.getParameter("contentid");
			}

			// contentid carries the page to display, selectedfolderid the folder that was clicked.
			event.setParameter("contentid", contentid);
			event.setParameter("selectedfolderid", selectedFolderId);

			// A content id that cannot be loaded only drops the content parameter; the event is
			// still triggered.
			try {
				ElbedorContentObject cob = ElbedorContentFactory.createContentObject(contentid, datasource);
				ResolvableElbedorContentObject rcob = new ResolvableElbedorContentObject(cob);

				event.setParameter("content", rcob);
			} catch (Exception e) {
				this.logger.warn("invalid contentid in nav", e);
			}

			triggerEvent(actionRequest, event);
		}
	}

	/**
	 * Returns the first object linked by the attribute, or null when the object or the attribute
	 * is missing.
	 */
	private ElbedorContentObject getObjectAttribute(ElbedorContentObject obj, String attribute)
			throws NodeIllegalArgumentException, CMSUnavailableException {
		if (obj == null) {
			return null;
		}
		ElbedorContentAttribute attrib = obj.getAttribute(attribute);

		if (attrib != null) {
			return attrib.getNextContentObject();
		} else {
			return null;
		}
	}

	/**
	 * Returns the first value of the attribute, or null when the object or the attribute is
	 * missing.
	 */
	private String getStringAttribute(ElbedorContentObject obj, String attribute)
			throws NodeIllegalArgumentException, CMSUnavailableException {
		if (obj == null)
			return null;

		ElbedorContentAttribute attrib = obj.getAttribute(attribute);

		if (attrib != null) {
			return attrib.getNextValue();
		} else {
			return null;
		}
	}

	/**
	 * Collects ids from the item up its folder_id chain, stopping before startFolder, then
	 * reverses them so path[n] is the item expected at tree level n. Example: page C in folder B
	 * in start folder A gives the list [C, B] and the result [B, C].
	 */
	private String[] getPath(String contentid, String startFolder) {

		if (contentid == null)
			return new String[0];

		if ("".equals(contentid))
			return new String[0];

		ArrayList path = new ArrayList(10);

		try {
			ElbedorContentObject obj = ElbedorContentFactory.createContentObject(contentid, datasource.getHandlePool());

			// If startFolder is never met, the walk goes on until an object has no folder_id, so
			// the path also holds ancestors above the start folder.
			while (obj != null) {
				path.add(obj.getContentId());

				obj = getObjectAttribute(obj, "folder_id");

				if (obj != null && obj.getContentId().equals(startFolder)) {
					break;
				}
			}
		} catch (CMSUnavailableException e) {
			// On a lookup failure the ids gathered so far are still returned.
			this.logger.error("Error while calculating tree path", e);
		} catch (NodeIllegalArgumentException e) {
			this.logger.error("Error while calculating tree path", e);
		}

		String[] ret = new String[path.size()];

		for (int i = 0; i < path.size(); i++)
			ret[ret.length - i - 1] = (String) path.get(i);

		return ret;
	}

	/**
	 * Only the "folder" mode copies the current contentid into selectedFolderId; "page" mode reads
	 * contentid directly in getOutput.
	 */
	public void onChanged() {
		ElbedorPortletContext context = getElbedorPortletContext();

		String highlight = context.getStringModuleParameter("highlight");

		if (highlight == null) {
			highlight = "folder";
		}

		if ("folder".equals(highlight)) {
			selectedFolderId = new String(context.getStringModuleParameter("contentid"));
		}

		getOutput = true;
	}

	private void getOutput() {

		ElbedorPortletContext context = getElbedorPortletContext();

		Rule rule = context.getRuleModuleParameter("filter");
		String currentpage = context.getStringModuleParameter("contentid");
		String startfolder = context.getStringModuleParameter("startfolder");
		String templates = context.getStringModuleParameter("templates");
		String sortorder = context.getStringModuleParameter("sortorder");
		String sortby = context.getStringModuleParameter("sortby");
		String highlight = context.getStringModuleParameter("highlight");

		if (highlight == null)
			highlight = "folder";

		doCheckForSubItems = context.getBooleanModuleParameter("checkForSubitems");

		String pathitem;
		// levels defaults to 0, which walktree treats as no depth limit.
		int levels = ObjectTransformer.getInt(context.getStringModuleParameter("levels"), 0);
		int iSortorder;

		// Any value other than "asc", including null, is passed on as sort order 2.
		if ("asc".equalsIgnoreCase(sortorder)) {
			iSortorder = 1;
		} else {
			iSortorder = 2;
		}

		// Every "]]!>" becomes "]]>" before the portal templates are inserted.
		templates = MiscUtils.replaceAll(templates, "]]!>", "]]>");
		forceOpen = context.getBooleanModuleParameter("forceOpen");
		/* insert external portaltemplates */
		TemplateHelper portalhelper = new TemplateHelper("insertportal");

		templates = portalhelper.fillTemplate(templates, context);

		TemplateHelper templateHelper = new TemplateHelper(templates, "insert");

		Datasource ds = ((ElbedorPortletContext) getPortletContext()).getDatasource();

		// Returning here leaves getOutput true, so every later render tries again.
		if (ds == null) {
			logger.error("Error while fetching datasource from datasource context - No datasource defined for portlet?");
			return;
		}

		pathitem = null;

		// With highlight "folder" but no folder selected yet, the path is empty and no item is
		// rendered as inpath.
		if ("folder".equals(highlight) && selectedFolderId != null) {
			pathitem = selectedFolderId;
		} else if ("page".equals(highlight)) {
			pathitem = currentpage;
		} else {
			this.logger.warn("no valid pathitem");
			this.logger.debug("pathitem(" + pathitem + ") highlight(" + highlight + ") selectedFolderId(" + selectedFolderId + ")");
		}

		String[] path = getPath(pathitem, startfolder);

		RuleTree tree;

		if (rule != null) {
			tree = rule.getRuleTree();
		} else {
			tree = null;
		}
		try {

			ElbedorPortletURL url = (ElbedorPortletURL) context.createActionURL();

			// Every link is an action URL with type "1", so a click reaches processAction; the
			// output methods overwrite its contentid for each item.
			url.setActionUrlAppendTimestamp(false);
			url.setParameter("type", TYPE_LINK_CLICK);

			StringBuffer output = new StringBuffer();

			// Without a start folder an empty buffer is still stored, replacing any earlier
			// markup.
			if (startfolder != null && startfolder.length() > 0) {
				walktree(output, ds, tree, startfolder, path, 0, levels, url, templateHelper, sortby, iSortorder);
			}

			// doView reads the buffer from here on later renders that need no rebuild.
			getPortletRequest().getPortletSession().setAttribute("content", output);
		} catch (NodeIllegalArgumentException e) {
			logger.error("Error while trying to build tree", e);
		} catch (CMSUnavailableException e) {
			logger.error("Error while trying to build tree", e);
		}
		getOutput = false;
	}

	/**
	 * Inserts at index 0 of the whole buffer, after the item's subtree was written. Siblings
	 * therefore come out in reverse query order, each followed by its open subtree. Example:
	 * siblings X then Y, with X open and holding x1, give "x1", then "X x1", then "Y X x1".
	 */
	private void prependOutput(StringBuffer output, ElbedorContentObject contentObject, PortletURL url, int level, TemplateHelper templateHelper, boolean inPath, boolean hasSubItems)
			throws NodeIllegalArgumentException, CMSUnavailableException {
		// The URL object is shared by all items, so contentid is set just before toString captures
		// it.
		url.setParameter("contentid", contentObject.getContentId());

		HashMap props = new HashMap(3);

		props.put("url", url.toString());
		props.put("name", getStringAttribute(contentObject, "name"));
		props.put("hasSubitems", hasSubItems ? "1" : "0");
		props.put("object", contentObject);

		if (!inPath) {
			output.insert(0, templateHelper.fillTemplate(level, "default", props, true));
		} else {
			output.insert(0, templateHelper.fillTemplate(level, "inpath", props, true));
		}
	}

	/**
	 * Called before the children are walked, so items keep query order and each open subtree
	 * follows its folder.
	 */
	private void appendOutput(StringBuffer output, ElbedorContentObject contentObject, PortletURL url, int level, TemplateHelper templateHelper, boolean inPath)
			throws NodeIllegalArgumentException, CMSUnavailableException {
		url.setParameter("contentid", contentObject.getContentId());

		HashMap props = new HashMap(3);

		props.put("url", url.toString());
		props.put("name", getStringAttribute(contentObject, "name"));
		props.put("object", contentObject);

		if (!inPath) {
			output.append(templateHelper.fillTemplate(level, "default", props));
		} else {
			output.append(templateHelper.fillTemplate(level, "inpath", props));
		}
	}

	/**
	 * Counts the folder's direct children under the same filter; a parse or datasource error
	 * counts as 0.
	 */
	private int checkForSubItems(Datasource ds, RuleTree ruleTree, String folderid) throws NodeIllegalArgumentException, CMSUnavailableException {

		RuleTree parent = getElbedorPortletContext().createPortalRuleTree();

		try {
			parent.parse("object.folder_id == " + folderid);

			RuleTree fullTree = RuleTreeHelper.concat(ruleTree, parent, LogicalOperator.OPERATOR_AND);

			// This replaces the rule on the shared datasource. walktree therefore sets its own
			// rule again before each query, and it has already fetched its rows when this runs.
			ds.setRuleTree(fullTree);
			return ds.getCount2();
		} catch (ParserException e) {
			this.logger.error("Could not parse rule. Invalid folderid? [" + folderid + "]", e);
		} catch (DatasourceNotAvailableException e) {
			this.logger.error("Error while checking for sub items", e);
		}

		return 0;
	}

	/**
	 * Lists the children of folderid that pass the filter and renders each one. It recurses into
	 * items on the path, or into all items with forceOpen, while depth allows. It returns the
	 * number of rows fetched, which callers turn into hasSubItems.
	 */
	private int walktree(StringBuffer output, Datasource ds, RuleTree ruleTree, String folderid, String[] path,
			int level, int maxLevel, PortletURL url, TemplateHelper templateHelper, String sortby, int sortorder)
			throws NodeIllegalArgumentException, CMSUnavailableException {

		RuleTree parent = getElbedorPortletContext().createPortalRuleTree();

		try {
			parent.parse("object.folder_id == " + folderid);

			RuleTree fullTree = RuleTreeHelper.concat(ruleTree, parent, LogicalOperator.OPERATOR_AND);

			ds.setRuleTree(fullTree);

			DatasourceRecordSet recordSet = null;

			try {
				recordSet = ds.getResult(-1, -1, sortby, sortorder);
			} catch (DatasourceNotAvailableException e1) {
				this.logger.error("error while walking tree", e1);
			}

			if (recordSet == null)
				return 0;

			DatasourceRow row;
			Iterator it = recordSet.iterator();
			boolean hasSubItems = false;

			while (it.hasNext()) {
				row = (DatasourceRow) it.next();

				Object contentObj = row.toObject();

				if (contentObj instanceof ElbedorContentObject) {
					ElbedorContentObject contentObject = (ElbedorContentObject) contentObj;

					// An item is in the path only if it matches the path entry for its own level.
					boolean inPath = (level < path.length) ? contentObject.getContentId().equals(path[level]) : false;

					if (!doCheckForSubItems) {
						appendOutput(output, contentObject, url, level, templateHelper, inPath);
					}

					if (!inPath && !forceOpen) {
						if (doCheckForSubItems) {
							hasSubItems = checkForSubItems(ds, ruleTree, contentObject.getContentId()) > 0;
						}
					} else {
						// maxLevel 0 means unlimited. With maxLevel 2, level-0 items open (1 < 2)
						// but level-1 items do not (2 < 2 fails), and they get hasSubItems false
						// even when they have children.
						if ((maxLevel == 0) || (level + 1 < maxLevel)) {
							int subitems = walktree(output, ds, ruleTree, contentObject.getContentId(), path,
									level + 1, maxLevel, url, templateHelper, sortby, sortorder);

							hasSubItems = subitems > 0;
						} else {
							hasSubItems = false;
						}
					}

					if (doCheckForSubItems) {
						prependOutput(output, contentObject, url, level, templateHelper, inPath, hasSubItems);
					}
				}
			}

			// Counts every row, including rows that are not content objects and were not rendered.
			return recordSet.size();
		} catch (ParserException e) {
			this.logger.error("Could not parse rule. Invalid folderid? [" + folderid + "]", e);
		}

		return 0;
	}

	/**
	 * @param renderRequest
	 * @param renderResponse
	 * @throws PortletException
	 * @throws IOException
	 */
	protected void doView(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException, IOException {
		// The markup comes from the session rather than a return value, so a render without a
		// rebuild shows what the last getOutput stored for this session.
		if (getOutput) {
			getOutput();
		}
		StringBuffer content = (StringBuffer) renderRequest.getPortletSession().getAttribute("content");

		if (content != null)
			renderResponse.getWriter().println(content);
	}

	/*
	 * (non-Javadoc)
	 * @see com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet#getProperty(java.lang.String)
	 */
	@Override
	public Object getProperty(String key) {
		Object returnObject = super.getProperty(key);

		// Only "selectedfolder" is resolved here; the object is loaded from selectedFolderId, and
		// any failure falls back to the inherited value.
		if (key.equals("selectedfolder")) {
			try {
				ElbedorContentObject contentobject = ElbedorContentFactory.createContentObject(selectedFolderId, datasource.getHandlePool());

				ResolvableElbedorContentObject res = new ResolvableElbedorContentObject(contentobject);

				return res;
			} catch (Exception e) {
				this.logger.warn("loading property selectedFolderId failed", e);
				return returnObject;
			}
		} else {
			return returnObject;
		}
	}

	/**
	 * fetch the datasource from the portlet context
	 */
	@Override
	protected void onLoad() {
		super.onLoad();

		ElbedorPortletContext context = getElbedorPortletContext();

		// Must run before any click, property lookup or path calculation, since all of them use
		// this datasource's handle pool.
		datasource = context.getDatasource();
	}
}
