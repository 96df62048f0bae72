package com.elbedor.portalnode.genericmodules.plugins.form.component;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.DatasourceException;
import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.expressionparser.Expression;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.event.ActionEvent;
import com.elbedor.lib.base.CombinedResolvable;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.resolving.FilterableResolvable;
import com.elbedor.portalnode.genericmodules.object.actions.GenericPluggableActionContext;
import com.elbedor.portalnode.genericmodules.object.generator.ActionSequenceInvoker;
import com.elbedor.portalnode.genericmodules.object.generator.DSTreeComponentRelation;
import com.elbedor.portalnode.genericmodules.object.generator.PBoolean;
import com.elbedor.portalnode.genericmodules.object.generator.View;
import com.elbedor.portalnode.genericmodules.object.jaxb.Actions;
import com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPropertiesType;
import com.elbedor.portalnode.genericmodules.object.jaxb.DatasourceTreeComponentRelation;
import com.elbedor.portalnode.genericmodules.object.jaxb.DatasourceTreeNodeAction;
import com.elbedor.portalnode.genericmodules.object.jaxb.DatasourceTreeNodeActions;
import com.elbedor.portalnode.genericmodules.plugins.form.Form;
import com.elbedor.portalnode.genericmodules.plugins.form.FormActionListener;
import com.elbedor.portalnode.genericmodules.plugins.form.IllegalComponentIdException;
import com.elbedor.portalnode.genericmodules.plugins.form.RenderStyle;
import com.elbedor.portalnode.genericmodules.plugins.form.button.Button;
import com.elbedor.portalnode.genericmodules.plugins.form.button.DefaultButton;
import com.elbedor.portalnode.genericmodules.plugins.form.component.tree.ElbedorTreeNode;
import com.elbedor.portalnode.genericmodules.plugins.form.component.tree.ElbedorTreeNodeImpl;
import com.elbedor.portalnode.genericmodules.plugins.form.component.tree.ElbedorTreeRootNode;
import com.elbedor.portalnode.genericmodules.plugins.form.component.tree.ElbedorTreeRootNodeImpl;
import com.elbedor.portalnode.genericmodules.plugins.form.component.tree.NodeAction;
import com.elbedor.portalnode.genericmodules.plugins.form.component.tree.Paging;
import com.elbedor.portalnode.genericmodules.plugins.form.component.tree.TreeSearchActionListener;
import com.elbedor.portalnode.genericmodules.plugins.form.prefixer.Prefixer;
import com.elbedor.portalnode.genericmodules.plugins.form.render.FormRenderData;
import com.elbedor.portalnode.genericmodules.plugins.form.settings.FormBoolSettings;
import com.elbedor.portalnode.portlet.PortletRequestContext;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletURL;

/**
 * The datasource tree component
 */
public class DatasourceTreeComponent extends CollectionComponent implements
		ResultComponentInterface, FormActionListener {

	/**
	 * The action commands and parameter names used in generated URLs must match the ones
	 * onFormAction checks.
	 */
	private static final String NODEACTION_PERFORMED = "nodeaction_performed";

	private static final String OBJECT_IDENTIFIER = "OBJECT_ID";

	private static final String ACTION_IDENTIFIER = "ACTION_ID";

	/* saved datasource name */
	private String datasourceName;

	private String sessionDatasourceNameName;

	/* current relations for the tree */
	private DatasourceTreeComponentRelation[] relationsArray;

	/* the current root rule */
	private String rootRule;

	private String sessionRootRuleName;

	/* the current id attribute name for the subtree */
	private String idAttribute = "contentid";

	private String sessionIdAttributeName;

	/* current node rule for the subtree */
	private String nodeRule;

	private String sessionNodeRuleName;

	/* current expression evaluator */
	private ExpressionEvaluator expressionEvaluator;

	/* possible actions for nodes in the tree (flap does not appear here) */
	private DatasourceTreeNodeActions nodeActions;

	private Map nodeActionEnabledRules = new HashMap();

	private Map nodeActionVisibleRules = new HashMap();

	private Map nodeActionProperties = new HashMap();

	private View view;

	/* max recoursion deep in datasource */
	private Integer maxLevel = new Integer(-1);

	private String sessionMaxLevelName;

	/* true, if flapping is disabled */
	private FormBoolSettings bDisableFlapping = FormBoolSettings.FALSE;

	private String sessionDisableFlappingName;

	/*
	 * session property that signalize that the tree is invalidated (and should
	 * be reloaded on next render)
	 */
	private String sessionInvalidTreeName;

	/* attribute key for sorting */
	private String sortBy;

	private String sessionSortByName;

	/* numeric sort order (see parseSortOrder) */
	private Integer sortOrder = new Integer(1);

	private String sessionSortOrderName;

	/* current attributes to fill in root level */
	private String[] prefillAttributes;

	private String sessionPrefillAttributesName;

	/* if set to true, closed nodes are not rendered at all in tree generation */
	private FormBoolSettings hideClosedNodes = FormBoolSettings.FALSE;

	private String sessionHideClosedNodesName;

	/* current paging for first level */
	private ComponentPaging paging;

	private String sessionPagingName;

	/* paging selection box */
	private SelectComponent pagingSelectComponent;

	/* quick search panel */
	private SimpleQuickSearchComponent quickSearchComponent;
	
	/* current open nodes */
	private String sessionOpenNodesName;

	/* open all from this root */
	private String sessionOpenAllRootName;
	
	/* current full tree object (cached session dependend) */
	private String sessionFullTreeRootName;
	
	/* search tree (cached session dependend) */
	private String sessionSearchTreeName;

	private static final String ALLFLAPCLOSE_PERFORMED = "close_alltreenode";

	private static final String ALLFLAPOPEN_PERFORMED = "open_alltreenodes";

	private static final String FLAPCLOSE_PERFORMED = "close_treenode";

	private static final String FLAPOPEN_PERFORMED = "open_treenode";

	private static final String ACTION_PAGING = "pg";

	public DatasourceTreeComponent() {
		// Sub-components are created at construction, so the quick search exists before the first
		// render.
		generateSubComponents();
	}

	public DatasourceTreeComponent(String id) {
		super(id);
		generateSubComponents();
	}

	/**
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.CollectionComponent#initSessionPropertyNames()
	 */
	protected void initSessionPropertyNames() {
		super.initSessionPropertyNames();

		// Every setting has a session key. init methods set the configured default field, set
		// methods write a per-session override, and get methods read the override and fall back to
		// the field.
		sessionDisableFlappingName = getSessionPropertyName("disableFlapping");
		sessionRootRuleName = getSessionPropertyName("rootRule");
		sessionDatasourceNameName = getSessionPropertyName("datasourceName");
		sessionSortByName = getSessionPropertyName("sortBy");
		sessionSortOrderName = getSessionPropertyName("sortOrder");
		sessionNodeRuleName = getSessionPropertyName("nodeRule");
		sessionInvalidTreeName = getSessionPropertyName("invalidTree");
		sessionPagingName = getSessionPropertyName("paging");
		sessionSearchTreeName = getSessionPropertyName("searchTree");
		sessionMaxLevelName = getSessionPropertyName("maxLevel");
		sessionHideClosedNodesName = getSessionPropertyName("hideClosedNodes");
		sessionOpenNodesName = getSessionPropertyName("openNodes");
		sessionOpenAllRootName = getSessionPropertyName("openAllRoot");
		sessionFullTreeRootName = getSessionPropertyName("fullTreeRoot");
		sessionIdAttributeName = getSessionPropertyName("idAttribute");
		sessionPrefillAttributesName = getSessionPropertyName("prefillAttributes");
	}

	/**
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.AbstractBaseComponent#getPreferredFocusComponent()
	 */
	protected String getPreferredFocusComponent() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.Component#setDefaultValue(java.lang.Object)
	 */
	public void setDefaultValue(Object value) {
	// nothing to be done
	}

	public Object getResultValue() {
		List selectedItems = new Vector();

		return selectedItems;
	}

	/**
	 * get the current search tree
	 * 
	 * @return search tree
	 */
	protected Map getSearchTree() {
		// The id-to-node map is created lazily and stored in the session.
		Map searchTree = (Map) PortletRequestContext.getCustomizableObject(sessionSearchTreeName,
                null, Map.class);

		if (searchTree == null) {
			searchTree = new HashMap();
			PortletRequestContext.setCustomizableProperty(sessionSearchTreeName, null, searchTree);
		}

		return searchTree;
	}

	/**
	 * Get the current (response or partial response) tree
	 * 
	 * @return current tree
	 */
	protected ElbedorTreeNode getResponseTreeObject(Prefixer prefix, Datasource ds) {
		// The full tree lives in the session. It is rebuilt only when it is missing; an
		// invalidated tree is reopened in place.
		ElbedorTreeRootNode fullTreeRoot = getFullTreeRoot();

		if (fullTreeRoot == null) {
			fullTreeRoot = recreateTree(prefix, ds);

			// cache tree in sessionobject and create search tree
			setFullTreeRoot(fullTreeRoot);
			Map searchTree = getSearchTree();

			// The id-to-node map is cleared before refilling, so nodes that are no longer in the
			// tree can no longer be found by node actions.
			searchTree.clear();
			fillTreeHash(searchTree, fullTreeRoot);

			// check for flapping status and modify cached tree
			if (isDisabledFlapping()) {
				// set all nodes flapped open but not flaplinks enabled
				setTreeNodesFlappedOpen(fullTreeRoot, true);
				setTreeNodesFlappedEnabled(fullTreeRoot, false);
			}
		} else {
			// check if tree is invalidated and in this case reopen invalid
			// nodes
			if (isInvalidated()) {
				// The root passes level -1, so its children are handled at level 0, the same level
				// recreateTree gives the first layer. That keeps maxLevel limits consistent
				// between a rebuild and a reopen.
				reopenTree(fullTreeRoot, ds, prefix, -1, getPrefillAttributes());

				Map searchTree = getSearchTree();

				searchTree.clear();
				fillTreeHash(searchTree, fullTreeRoot);
			}
		}

		// do paging on a modified tree
		reperformPagingOnTree(fullTreeRoot, prefix);

		return fullTreeRoot;
	}

	/**
	 * 
	 * re-opens the tree after a write operation was performed
	 * 
	 * @param treeNode node to start from
	 * @param ds datasource to read from
	 * @param prefix current prefixer
	 * @param currentLevel current level
	 * @param prefillAttributes prefill of root object attributes
	 */
	private void reopenTree(ElbedorTreeNode treeNode, Datasource ds, Prefixer prefix,
			int currentLevel, String[] prefillAttributes) {
		boolean isOpen;

		// check if flapping is enabled
		if (isDisabledFlapping()) {
			isOpen = true;
		} else {
			ElbedorTreeRootNode fullTreeRoot = getFullTreeRoot();

			// The tree root always counts as open, so its first-level children are always walked.
			isOpen = isNodeOpen(treeNode) || (fullTreeRoot == treeNode);

			// A node that is now open but was built closed has no child nodes yet. Only that
			// node's subtree is fetched, and allNodes starts with just this node.
			if ((fullTreeRoot != treeNode) && !treeNode.isFlappedOpen() && isOpen &&
					!treeNode.isInitializedWithChildren()) {
				treeNode.setFlappedOpen(isOpen, false);

				Collection allNodes = new HashSet();

				allNodes.add(treeNode);

				// retrieve missing subnode layers
				connectToRelatedObjects(treeNode, ds, getRelations(), prefix, allNodes,
						currentLevel, false, prefillAttributes);
			} else {
				// do not flap open if we have this node in the tree
				treeNode.setFlappedOpen(isOpen, false);
			}
		}

		// Closed nodes are not descended into, but links are still recreated for every node that
		// is visited.
		if (isOpen) {
			// perform reopen on childs
			ElbedorTreeNode[] childs = treeNode.getChildren();

			for (int i = 0; i < childs.length; i++) {
				DatasourceTreeComponent.this.reopenTree(childs[i], ds, prefix, currentLevel + 1,
						prefillAttributes);
			}
		}

		// recreate all links on this node
		createLinks(treeNode, prefix);
	}

	/**
	 * Fill a searcj tree hash with the elements of a tree
	 * 
	 * @param searchTree search tree to fill
	 * @param node node of searched tree
	 */
	private void fillTreeHash(Map searchTree, ElbedorTreeNode node) {
		String id = (String) node.get(getIdAttribute());

		// The key is the node's id attribute value. When two nodes share an id, the one visited
		// later in depth-first order replaces the earlier one.
		searchTree.put(id, node);

		// do recursion
		ElbedorTreeNode[] childs = node.getChildren();

		if (childs != null) {
			for (int i = 0; i < childs.length; i++) {
				fillTreeHash(searchTree, childs[i]);
			}
		}
	}

	/**
	 * reperform paging on first layer
	 * 
	 * @param node current removable node
	 * @param prefix current prefixer
	 */
	private void reperformPagingOnTree(ElbedorTreeNode node, Prefixer prefix) {
		ComponentPaging paging = getPaging();

		// check for paging available
		if (paging == null) {
			return;
		}

		int pagingSize = getPagingSize();

		// A page size of 0 is the "All" entry of the page-size box, and an unset size gives -1,
		// so nothing is paged.
		if (pagingSize <= 0) {
			return;
		}

		// get first level
		ElbedorTreeNode[] childs = getFullTreeRoot().getChildren();

		// calculate paging
		int numPages = 0;
		int numItems = childs.length;

		// This is a ceiling division. For example, 25 items with page size 10 give 3 pages, and
		// the last page has 25 - 20 = 5 items.
		if (numItems % pagingSize == 0) {
			numPages = numItems / pagingSize;
		} else {
			numPages = (numItems / pagingSize) + 1;
		}

		int currentPage = 0;

		if (isSetCurrentPage()) {
			// current page is set, use this
			currentPage = this.getCurrentPage();
			// A requested page is clamped to the range 1..numPages; for example, page 7 of 3
			// becomes page 3. With no first-level items numPages is 0, so the current page becomes
			// 0 and the next call treats it as unset, which means page 1.
			if (currentPage < 1) {
				currentPage = 1;
			} else if (currentPage > numPages) {
				currentPage = numPages;
			}
		} else {
			// current page not is set, use first page
			currentPage = 1;
		}
		setCurrentSelectedPage(currentPage);

		// deactivate the nodes that are not on the current page
		int currentPageStart = (currentPage - 1) * pagingSize;
		int currentPageEnd = (currentPage * pagingSize) - 1;

		// create page links
		List pages = new Vector();

		Map pagingLinkInfo = new HashMap();

		for (int i = 1; i <= numPages; i++) {
			Paging.Page page = new Paging.Page();

			pagingLinkInfo.clear();
			pagingLinkInfo.put("p", new Integer(i));
			page.setLink((prefix.getActionUrl(ACTION_PAGING, this, pagingLinkInfo)).toString());

			page.setNumber(new Integer(i));
			page.setSize(new Integer((i < numPages) ? pagingSize
					: (numItems - ((i - 1) * pagingSize))));
			pages.add(page);
		}
		paging.setPages(pages);
		paging.setCurrent(new Integer(currentPage));

		for (int i = 0; i < childs.length; i++) {
			// Children outside the current page are hidden here. Children on the current page get
			// the same visibility that appendTreeLayer gives them.
			if ((i < currentPageStart) || (i > currentPageEnd)) {
				// deactivate node
				childs[i].setVisible(false);
			} else {
				childs[i].setVisible(!isHideClosedNodes() || isNodeOpen(childs[i]));
			}
		}
	}

	private int getCurrentPage() {
		ComponentPaging paging = getPaging();

		if (paging != null) {
			// A value of -1 means no page is set. isSetCurrentPage treats any value of 0 or below
			// as unset.
			return ObjectTransformer.getInt(paging.getCurrent(), -1);
		}

		return -1;
	}

	private void setCurrentSelectedPage(int page) {
		ComponentPaging paging = getPaging();

		if (paging != null) {
			paging.setCurrent(new Integer(page));
		}
	}

	private boolean isSetCurrentPage() {
		return getCurrentPage() > 0;
	}

	/**
	 * perform the node rule on a tree
	 * 
	 * @param node current node
	 * @param expression current node rule
	 * @return true, if node matches
	 */
	private boolean performNodeRuleOnTree(ElbedorTreeNode node, Expression expression)
			throws ExpressionParserException {
		Resolvable res = node.getUserObject();

		boolean matched = expressionEvaluator.match(expression, res);

		if (matched || node.isRootNode()) {
			ElbedorTreeNode[] childs = node.getChildren();

			if (childs != null) {
				for (int i = 0; i < childs.length; i++) {
					if (!performNodeRuleOnTree(childs[i], expression)) {
						// remove children that do not match the rule
						node.removeChild(childs[i]);
					}
				}
			}
		}

		return matched;
	}

	private boolean isInvalidated() {
		return PortletRequestContext.getCustomizableBooleanSettings(sessionInvalidTreeName,
                Boolean.FALSE);
	}

	private void invalidateTree() {
		PortletRequestContext
				.setCustomizableProperty(sessionInvalidTreeName, Boolean.FALSE, Boolean.TRUE);
	}

	private void validateTree() {
		PortletRequestContext.setCustomizableProperty(sessionInvalidTreeName, Boolean.FALSE,
				Boolean.FALSE);
	}

	private void setTreeNodesFlappedEnabled(ElbedorTreeNode node, boolean enabled) {
		node.setFlapEnabled(enabled);

		// perform recursion
		ElbedorTreeNode[] childs = node.getChildren();

		if (childs != null) {
			for (int i = 0; i < childs.length; i++) {
				setTreeNodesFlappedEnabled(childs[i], enabled);
			}
		}
	}

	private void setTreeNodesFlappedOpen(ElbedorTreeNode node, boolean open) {
		node.setFlappedOpen(open, false);

		// perform recursion
		ElbedorTreeNode[] childs = node.getChildren();

		if (childs != null) {
			for (int i = 0; i < childs.length; i++) {
				setTreeNodesFlappedOpen(childs[i], open);
			}
		}
	}
	
	/**
	 * Collect all flapped open nodes
	 * 
	 * @param startingNode starting node
	 * @param openNodes open nodes
	 * @param collectItems if true collect the items of the open nodes
	 */
	private void collectOpenNodes(ElbedorTreeNode startingNode,
			Collection openNodes, boolean collectItems) {
		if (startingNode == null) {
			return;
		}

		if (startingNode.isFlappedOpen()) {
			if (collectItems) {
				openNodes.add(startingNode.getObject());
			} else {
				openNodes.add(startingNode);
			}
		}

		// collect from child nodes also
		ElbedorTreeNode[] children = startingNode.getChildren();

		for (int i = 0; i < children.length; i++) {
			collectOpenNodes(children[i], openNodes, collectItems);
		}
	}

	/**
	 * Do a recreation of the whole tree. From database
	 * 
	 * @param prefix current prefixer
	 * @param ds current datasource
	 * @return the ElbedorTreeRootNode containing the complete tree
	 */
	private ElbedorTreeRootNode recreateTree(Prefixer prefix, Datasource ds) {
		ElbedorTreeRootNode rootNode = new ElbedorTreeRootNodeImpl();

		if (ds == null) {
            // Without a datasource an empty root is returned, and the invalid flag is left
            // unchanged.
            return rootNode;
        }

		try {
			DatasourceFilter rootRuleFilter = getRootRuleFilter(ds);

			Collection result = null;
			String sortBy = getSortBy();

			if (sortBy != null) {
				// Sorted retrieval asks for the whole result and sorts by the single sortBy
				// attribute, in the order returned by getSortOrder.
				result = ds.getResult(rootRuleFilter, getPrefillAttributes(), 0, -1, new Datasource.Sorting[] {
					new Datasource.Sorting(sortBy, getSortOrder())
				});
			} else {
				result = ds.getResult(rootRuleFilter, getPrefillAttributes());
			}

			ElbedorTreeNode[] resultArray = createTreeNodeLayerFromResult(result, ds, prefix, 0,
					true);

			// manually rebuild flapping
			for (int o = 0; o < resultArray.length; o++) {
				if (isNodeOpen(resultArray[o])) {
					resultArray[o].setFlappedOpen(true, false);
				}
			}

			appendTreeLayer(rootNode, resultArray);

			Collection allNodes = new HashSet();
			DatasourceTreeComponentRelation[] relations = getRelations();
			String idAttribute = getIdAttribute();
			String openAllRoot = getOpenAllRoot();
			String[] prefillAttributes = getPrefillAttributes();

			for (int i = 0; i < resultArray.length; i++) {
				ElbedorTreeNode resultNode = resultArray[i];

				allNodes.add(resultNode);
				// A first-level node starts open-all mode for its whole subtree when its id equals
				// the open-all root id.
				connectToRelatedObjects(resultNode, ds, relations, prefix, allNodes, 0,
						ObjectTransformer.getString(resultNode.getObject().get(idAttribute), "")
							.equals(openAllRoot), prefillAttributes);
			}

		} catch (Exception e) {
			// A failing query is only logged. The partially built, or empty, root is still
			// returned and the tree is marked valid.
			getLogger().error("Error while creating tree in DatasourceTreeComponent", e);
		}

		validateTree();

		rootNode.touch();
        
		return rootNode;
	}

	/**
	 * Check if the current level is valid compared with the maxLevel
	 * @param currentLevel current level
	 * @return true, if level is valid, false if not
	 */
	private boolean checkCurrentLevel(int currentLevel) {
		int maxLevel = getMaxLevel();
		
		// A negative maxLevel means there is no limit. With maxLevel 2, nodes at levels 0 and 1
		// get children attached, so the deepest nodes are at level 2. With maxLevel 0, only the
		// first layer is shown.
		return maxLevel < 0 || currentLevel < maxLevel;
	}
	
	private void connectToRelatedObjects(ElbedorTreeNode[] rootNodes, Datasource ds,
			DatasourceTreeComponentRelation[] relations, Prefixer prefix, Collection allNodes,
			int currentLevel, boolean openFromHere, String[] prefillAttributes) {
		String idAttribute = getIdAttribute();
		String openAllRoot = getOpenAllRoot();

		for (int i = 0; i < rootNodes.length; i++) {
			// Each node in the array is expanded at most once per build. Membership is decided by
			// ElbedorTreeNode equality within allNodes.
			if (!allNodes.contains(rootNodes[i])) {
				allNodes.add(rootNodes[i]);

				boolean localOpenFromHere = openFromHere;

				// Open-all mode is inherited from the parent. It also starts at any node whose id
				// equals the open-all root id.
				if (!localOpenFromHere && ObjectTransformer.getString(
						rootNodes[i].getObject().get(idAttribute), "").equals(openAllRoot)) {
					localOpenFromHere = true;
				}

				connectToRelatedObjects(rootNodes[i], ds, relations, prefix, allNodes, currentLevel,
						localOpenFromHere, prefillAttributes);
			}
		}
	}

	/**
	 * Recursive build the tree for one rootnode by searching for matching
	 * relations and add the child nodes to the root node
	 * 
	 * @param rootNode the node that will be added to the root
	 * @param relations the relations
	 * @param prefix current prefixer
	 * @param allNodes set of all nodes that are already connected before
	 * @param currentLevel current connecting deep
	 * @param openFromHere make all actually connected items flapped open
	 * @param prefillAttributes prefill attributes
	 */
	private void connectToRelatedObjects(ElbedorTreeNode rootNode, Datasource ds,
			DatasourceTreeComponentRelation[] relations, Prefixer prefix, Collection allNodes,
			int currentLevel, boolean openFromHere, String[] prefillAttributes) {
		if (relations == null) {
            return;
        }

		if (!checkCurrentLevel(currentLevel)) {
			// do not connect if max Level is exceeded
			return;
		}

		Resolvable object = rootNode.getUserObject();
		boolean hasnoderule = !(ObjectTransformer.isEmpty(getNodeRule()));

		for (int i = 0; i < relations.length; i++) {
			DatasourceTreeComponentRelation curRelation = relations[i];

			// Only DSTreeComponentRelation instances are used to build the tree. Other relation
			// types are skipped here.
			if (!(curRelation instanceof DSTreeComponentRelation)) {
				continue;
			}

			if (!((DSTreeComponentRelation) curRelation).matches(object)) {
				continue;
			}

			boolean wasfiltered = false;
			String attr = curRelation.getAttribute();
			Object relOb = null;

			// if datasource has to do the sorting, apply nodeRule and sorting
			// and query the datasource
			if (hasnoderule && (object instanceof FilterableResolvable) && !forceNoFilterableResolvable
					&& (((DSTreeComponentRelation) curRelation).getSorting() != null)) {
				try {
					DatasourceFilter filter = ((FilterableResolvable) object).getFiltered(attr,
							getNodeRule());

					// The custom resolver combines the expression evaluator with the filter's own
					// resolver, so the node rule can use properties from both.
					filter.setCustomResolver(new PropertyResolver(new CombinedResolvable(new Resolvable[] {
							expressionEvaluator, filter.getResolver()
					})));
					relOb = ds.getResult(filter, getPrefillAttributes(), 0, -1,
							((DSTreeComponentRelation) curRelation).getSorting());
					wasfiltered = true;
				} catch (DatasourceException e) {
					logger.error("Error while fetching result for relation.", e);
				}
			}

			if (relOb == null) {
                relOb = object.get(attr);
            }

			List relatedObjects = null;

			// The relation value is normalised to a List. A List is used as it is, any other
			// Collection is copied into a Vector, a single value is wrapped, and null gives an
			// empty list.
			if (relOb instanceof List) {
				relatedObjects = (List) relOb;
			} else if (relOb instanceof Collection) {
				relatedObjects = new Vector();
				relatedObjects.addAll((Collection) relOb);
			} else {
				relatedObjects = new Vector();
				if (relOb != null) {
                    relatedObjects.add(relOb);
                }
			}

			// apply the node rule
			try {
				Expression nodeRuleExpression = getNodeRuleExpression();

				// Post-filtering runs only when the datasource has not already applied the rule.
				// Elements that are not Resolvable are kept here and dropped later when nodes are
				// created.
				if (!wasfiltered && (nodeRuleExpression != null)) {
					// apply the node rule (if necessary) if only post-filtering was done
					Iterator iter = relatedObjects.iterator();

					while (iter.hasNext()) {
						Object element = iter.next();

						if (element instanceof Resolvable) {
							if (!expressionEvaluator.match(nodeRuleExpression,
									(Resolvable) element)) {
								iter.remove();
							}
						}
					}
				}
			} catch (Exception e) {
				logger.error("Error while applying noderule", e);
			}

			// Only open nodes get child nodes built. A closed node just records whether it has
			// children and prepares a count, which is why reopenTree fetches children later.
			if (rootNode.isFlappedOpen()) {
				if (!wasfiltered) {
					// sort collections using the specified comparator if it was
					// not filtered before using a sorting
					((DSTreeComponentRelation) curRelation).sortCollection(relatedObjects);
				}

				ElbedorTreeNode[] treeNodes = createTreeNodeLayerFromCollection(relatedObjects,
						prefix, currentLevel + 1, rootNode.isFlappedOpen());

				for (int o = 0; o < treeNodes.length; o++) {
					if (openFromHere) {
						// In open-all mode each new node's id is also added to the open list, so
						// the node stays open after later rebuilds.
						setNodeOpen(treeNodes[o].getObject(), false, false);
						treeNodes[o].setFlappedOpen(true, false);
					} else if (isNodeOpen(treeNodes[o])) {
                        treeNodes[o].setFlappedOpen(true, false);
                    }
				}

				appendTreeLayer(rootNode, treeNodes);

				// Deeper layers pass null prefill attributes.
				connectToRelatedObjects(treeNodes, ds, relations, prefix, allNodes,
						currentLevel + 1, openFromHere, null);
			} else {
				if (rootNode instanceof ElbedorTreeNodeImpl) {
					// hasChildren is only ever raised, never lowered. Once one relation finds
					// children, a later empty relation does not reset it.
					if (!rootNode.hasChildren()) {
                        ((ElbedorTreeNodeImpl) rootNode).setHasChildren(!ObjectTransformer
								.isEmpty(relatedObjects));
                    }
					((ElbedorTreeNodeImpl) rootNode).prepareCounting(this, ds);
				}
			}
		}
	}

	/**
	 * count all children of an object
	 * 
	 * @param rootObject root object to start with
	 * @param ds used datasource
	 * @param countDeep count nodes in 1st layer (false) or deep (true)
	 * @return the number of children
	 */
	public int countChildren(Resolvable rootObject, Datasource ds, boolean countDeep,
			Expression expression) throws ParserException, ExpressionParserException {
		// Each top-level count starts with an empty list of already counted ids.
		return countChildren(rootObject, ds, countDeep, expression, new Vector());
	}

	/**
	 * count all children of an object, using a list of objects, that are already
	 * counted)
	 * 
	 * @param rootObject root object to start with
	 * @param ds used datasource
	 * @param countDeep count nodes in 1st layer (false) or deep (true)
	 * @param alreadyCounted a list of already counted objects (by id sorted)
	 * @return the number of children
	 */
	protected int countChildren(Resolvable rootObject, Datasource ds, boolean countDeep,
			Expression expression, List alreadyCounted) throws ParserException,
			ExpressionParserException {
		DatasourceTreeComponentRelation[] relations = getRelations();
		int totalCount = 0;
		String idAttribute = getIdAttribute();

		if (relations != null) {
			for (int i = 0; i < relations.length; i++) {
				// convertToList keeps only Resolvables that match both the node rule and the given
				// expression.
				List objects = convertToList(rootObject.get(relations[i].getAttribute()), expression);

				if (countDeep) {
					// perform recoursive children list count
					Iterator iter = objects.iterator();

					while (iter.hasNext()) {
						Resolvable relatedObject = (Resolvable) iter.next();

						// Every related object adds one to the count. Only objects whose id has
						// not been counted before in this walk are descended into, which prevents
						// endless loops on cyclic relations.
						totalCount++;

						Object id = relatedObject.get(idAttribute);
						// alreadyCounted is kept sorted by id through the binarySearch insert
						// point, so ids must be mutually comparable. For example, a result of -3
						// inserts at index 2.
						int insertPoint = Collections.binarySearch(alreadyCounted, id);

						if (insertPoint < 0) {
							// perform count only when this object is not
							// counted
							// already before in this recurssion to avoid count
							// mixups or endless loops
							alreadyCounted.add((-insertPoint) - 1, id);

							totalCount += countChildren(relatedObject, ds, countDeep, expression,
									alreadyCounted);
						}
					}
				} else {
					totalCount += objects.size();
				}
			}
		}

		return totalCount;
	}

	/**
	 * Append a layer to the tree
	 * 
	 * @param rootNode parent node to append
	 * @param treeNodes nodes of the current layer
	 */
	private void appendTreeLayer(ElbedorTreeNode rootNode, ElbedorTreeNode[] treeNodes) {
		boolean hideClosedNodesValue = isHideClosedNodes();

		for (int i = 0; i < treeNodes.length; i++) {
			rootNode.add(treeNodes[i]);
			// A node is visible unless closed nodes are hidden and this node is not open.
			treeNodes[i].setVisible(!hideClosedNodesValue || isNodeOpen(treeNodes[i]));
		}
	}

	/**
	 * create a layer from a result (rootNodes)
	 * 
	 * @param result set of Resolvables
	 * @param prefix current prefixer
	 * @return an array of ElbedorTreeNodes
	 */
	private ElbedorTreeNode[] createTreeNodeLayerFromResult(Collection result, Datasource ds,
			Prefixer prefix, int currentLevel, boolean createLinks) {
		int resSize = result.size();
		ElbedorTreeNode[] resultArray = new ElbedorTreeNode[resSize];
		int i = 0;
		Iterator rootObjects = result.iterator();

		while (rootObjects.hasNext()) {
			Object object = rootObjects.next();

			if (object instanceof Resolvable) {
				ElbedorTreeNode node = new ElbedorTreeNodeImpl(((Resolvable) object), currentLevel,
						(i == 0), !rootObjects.hasNext(), i + 1);

				if (createLinks) {
					createLinks(node, prefix);
				}

				resultArray[i] = node;
				i++;
			}
		}

		return resultArray;
	}

	/**
	 * Get the configured properties of a node action (cached by action id)
	 * 
	 * @param action node action
	 * @return map of property ids to values
	 */
	private Map getNodeActionProperties(DatasourceTreeNodeAction action) {
		if (!action.isSetProperties()) {
            return Collections.EMPTY_MAP;
        }

		Map propertiesMap = null;

		// Properties are built once per action id and then served from the cache.
		if (!nodeActionProperties.containsKey(action.getId())) {
			propertiesMap = new HashMap();

			ComponentPropertiesType.PropertyType[] propertyTypes = action.getProperties().getPropertyList();

			for (int i = 0; i < propertyTypes.length; i++) {
				propertiesMap.put(propertyTypes[i].getId(), propertyTypes[i].getValue());
			}
			nodeActionProperties.put(action.getId(), propertiesMap);
		} else {
			propertiesMap = (Map) nodeActionProperties.get(action.getId());
		}

		return propertiesMap;
	}

	/**
	 * Create links on a datasource
	 * 
	 * @param node datasource node
	 * @param prefix current prefixer
	 */
	private void createLinks(ElbedorTreeNode node, Prefixer prefix) {
		// Flap links and node actions are reset first, so calling this again during reopenTree
		// does not duplicate actions.
		resetFlappingLinks(node, prefix);
		node.resetNodeActions();

		if (nodeActions != null) {
			DatasourceTreeNodeAction[] nodeActionArray = nodeActions.getNodeActions();
			String defaultAction = nodeActions.getDefaultAction();

			// A missing default action becomes an empty string, so the equals call below cannot
			// fail on null.
			if (defaultAction == null) {
				defaultAction = "";
			}

			// add actions
			if ((nodeActionArray != null) && (nodeActionArray.length > 0)) {
				String idAttribute = getIdAttribute();

				for (int i = 0; i < nodeActionArray.length; i++) {
					DatasourceTreeNodeAction action = nodeActionArray[i];
					String actionId = action.getId();
					HashMap valueMap = new HashMap();

					valueMap.put(ACTION_IDENTIFIER, actionId);
					// The action URL carries the action id and the node's id attribute value.
					// onFormAction reads both back under the same parameter names.
					valueMap.put(OBJECT_IDENTIFIER, node.get(idAttribute));

					PortletURL actionUrl = prefix.getActionUrl(NODEACTION_PERFORMED, this, valueMap);

					NodeAction nodeAction = new NodeAction(action.getId(), i18n(action.getLabel()),
							actionUrl, (PBoolean) nodeActionEnabledRules.get(action.getId()),
							(PBoolean) nodeActionVisibleRules.get(action.getId()),
							getNodeActionProperties(action));

					if (defaultAction.equals(actionId)) {
						node.setDefaultActionLink(actionUrl);
					}
					node.addNodeAction(nodeAction);
				}
			}
		}
	}

	/**
	 * If flapping is not disabled, set the flap open, all open, flap close and
	 * all close links on the node
	 * 
	 * @param node the current node
	 * @param prefix the current prefixer
	 */
	private void resetFlappingLinks(ElbedorTreeNode node, Prefixer prefix) {
		// No flap links are set when flapping is disabled.
		if (!isDisabledFlapping()) {
			HashMap flapMap = new HashMap();

			flapMap.put(OBJECT_IDENTIFIER, node.get(getIdAttribute()));

			node.setFlapLinkOpen(prefix.getActionUrl(FLAPOPEN_PERFORMED, this, flapMap));
			node.setFlapLinkAllOpen(prefix.getActionUrl(ALLFLAPOPEN_PERFORMED, this, flapMap));
			node.setFlapLinkClose(prefix.getActionUrl(FLAPCLOSE_PERFORMED, this, flapMap));
			node.setFlapLinkAllClose(prefix.getActionUrl(ALLFLAPCLOSE_PERFORMED, this, flapMap));
		}
	}

	/**
	 * Create an array of elbedor nodes from a collection
	 * 
	 * @param col collection to transform to nodes
	 * @param prefix current prefixer
	 * @return an array of ElbedorTreeNodes
	 */
	private ElbedorTreeNode[] createTreeNodeLayerFromCollection(Collection col, Prefixer prefix,
			int currentLevel, boolean createLinks) {
		int numCounter = 1;
		List retList = new Vector();
		Iterator iter = col.iterator();

		while (iter.hasNext()) {
			Object next = iter.next();

			// Null elements are not skipped. They become nodes whose object is null.
			if ((next != null) && !(next instanceof Resolvable)) {
				logger.warn("Ignoring related object that is not a resolvable");
				continue;
			}

			Resolvable element = (Resolvable) next;
			ElbedorTreeNode node = new ElbedorTreeNodeImpl(element, currentLevel, (numCounter == 1),
					!iter.hasNext(), numCounter);

			retList.add(node);

			if (createLinks) {
				createLinks(node, prefix);
			}
			numCounter++;
		}

		return (ElbedorTreeNode[]) retList.toArray(new ElbedorTreeNode[retList
				.size()]);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.Component#clear()
	 */
	public void clear() {
	}

	private void generateSubComponents() {
		try {
			// add quick search capapilities
			// add the search form field
			TextComponent searchField = new TextComponent(i18n("Search"), 30);

			searchField.initClassName("quicksearch");

			// add the search button
			Button searchButton = new DefaultButton(i18n("Search"));

			searchButton
					.addListener("onSubmit", new TreeSearchActionListener(this, searchField));
			ButtonComponent searchButtonComp = new ButtonComponent(searchButton);

			searchButtonComp.initClassName("quicksearch");
			quickSearchComponent = new SimpleQuickSearchComponent(searchField, searchButtonComp);
			// The class name is taken at construction time. initClassName later passes any new
			// class name on to the sub-components.
			quickSearchComponent.initClassName(getClassName());

			setComponent("quicksearch", quickSearchComponent);
			setComponent("quicksearchbutton", searchButtonComp);
			setComponent("quicksearchfield", searchField);
		} catch (IllegalComponentIdException ex) {
			getLogger().error("cannot create quicksearch for DatasourceTreeComponent", ex);
		}
	}

	/**
	 * set class name
	 * 
	 * @param className new class name for component
	 */
	public void initClassName(String className) {
		super.initClassName(className);
		// Both sub-components may be absent. The paging box exists only after initPaging, and only
		// when custom sizes are configured.
		if (quickSearchComponent != null) {
            quickSearchComponent.initClassName(className);
        }
		if (pagingSelectComponent != null) {
            pagingSelectComponent.initClassName(className);
        }
	}

	private void generatePagingComponent() {
		if (paging == null) {
            return;
        }

		// Without configured custom sizes, no page-size box is created.
		List customSizes = paging.getCustomsizes();

		if ((customSizes == null) || (customSizes.size() == 0)) {
            return;
        }

		// create the paging selection box
		pagingSelectComponent = new SelectComponent();
		pagingSelectComponent.initLabel(i18n("Page size"));

		// A TreeMap sorts the sizes ascending and keeps each one once, and 0 is labelled "All".
		// For example, [20, 0, 10, 20] gives the entries 0 ("All"), 10 and 20. Values that cannot
		// be read as integers are skipped.
		Map entries = new TreeMap();
		Iterator iterator = customSizes.iterator();

		while (iterator.hasNext()) {
			Integer size = ObjectTransformer.getInteger(iterator.next(), null);

			if ((size != null) && !entries.containsKey(size)) {
				if (size.intValue() == 0) {
					entries.put(size, "All");
				} else {
					entries.put(size, size);
				}
			}
		}

		pagingSelectComponent.initValueMap(entries);
		// The box starts at the configured page size.
		pagingSelectComponent.setDefaultValue(paging.getSize());

		// register paging box to the form
		try {
			setComponent("pagingsizeselect", pagingSelectComponent);
		} catch (IllegalComponentIdException e) {
			logger.warn("Illegal Compont Id.", e);
		}
	}

	/**
	 * get the current paging size Mostly equivalent to getPaging().getSize()
	 * 
	 * @return the current number of items on one page
	 */
	private int getPagingSize() {
		ComponentPaging paging = getPaging();

		if ((paging != null) && paging.isSetSize()) {
            return paging.getSize().intValue();
        }

		return -1;
	}

	/**
	 * set the current paging size
	 * 
	 * @param defaultSize number of items on one page
	 */
	public void setPagingSize(int defaultSize) {
		ComponentPaging paging = getPaging();

		if (paging != null) {
            paging.setSize(new Integer(defaultSize));
        }
	}

	/**
	 * The configured paging serves as the template for each session's copy, and the page-size box
	 * is built from it once.
	 */
	public void initPaging(ComponentPaging paging) {
		// save loaded paging
		this.paging = paging;

		// ... and create java paging component
		generatePagingComponent();
	}

	public ComponentPaging getPaging() {
		// Each session works on its own clone of the configured paging, so page changes never
		// touch the configured object. If cloning is unsupported, null is returned and the tree is
		// not paged.
		ComponentPaging paging = (ComponentPaging) PortletRequestContext.getCustomizableObject(
				sessionPagingName, null, ComponentPaging.class);

		// create a custom paging object
		if ((paging == null) && (this.paging != null)) {
			try {
				paging = (ComponentPaging) this.paging.clone();

				PortletRequestContext.setCustomizableProperty(sessionPagingName, null, paging);
			} catch (CloneNotSupportedException ignored) {
            }
		}

		return paging;
	}

	/**
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.FormActionListener#onFormAction(com.elbedor.portalnode.genericmodules.plugins.form.Form,
	 *      com.elbedor.api.portalnode.event.ActionEvent, javax.portlet.ActionRequest,
	 *      javax.portlet.ActionResponse)
	 */
	public void onFormAction(Form form, ActionEvent event, ActionRequest actionRequest,
			ActionResponse actionResponse) {
		String actionCommand = event.getActionCommand();

		if (actionCommand.equals(NODEACTION_PERFORMED)) {
			// a node action was performed
			String actionId = (String) event.getParameter(ACTION_IDENTIFIER);
			String objectId = (String) event.getParameter(OBJECT_IDENTIFIER);

			// search node in tree by object id and retrieve object
			ElbedorTreeNode node = searchInTree(objectId);
			Resolvable object = null;

			if (node != null) {
				object = node.getUserObject();
			}

			DatasourceTreeNodeAction foundAction = getActionById(actionId);
			Actions actionContainer = foundAction.getActionContainer();
			boolean actionsSuccessful = false;

			// Only an ActionSequenceInvoker container runs. The tree is flagged invalid after the
			// sequence, whatever its outcome, and onSubmit fires only on success.
			if (actionContainer instanceof ActionSequenceInvoker) {
				GenericPluggableActionContext pluggableActionContext = new GenericPluggableActionContext(
						view.getModule(), view, this, view.getEventBroker(), view.getModule()
								.getPortletRequest());

				pluggableActionContext.addAdditionalActionData("object", object);
				actionsSuccessful = ((ActionSequenceInvoker) actionContainer).invokeSequence(
						pluggableActionContext, actionRequest, actionResponse);
				invalidateTree();
			}

			if (actionsSuccessful) {
				triggerEvent("onSubmit", event);
			}
		} else if (actionCommand.equals(FLAPCLOSE_PERFORMED)) {
			String objectId = (String) event.getParameter(OBJECT_IDENTIFIER);

			// Closing removes just this id. Removing from a sorted list keeps it sorted.
			getOpenNodes().remove(objectId);
			invalidateTree();
		} else if (actionCommand.equals(ALLFLAPCLOSE_PERFORMED)) {
			String objectId = (String) event.getParameter(OBJECT_IDENTIFIER);

			// Closing all removes this node's id and the ids of its open descendants from the
			// open list.
			ElbedorTreeNode closeNode = searchInTree(objectId);

			if (closeNode != null) {
				Collection openSubNodes = new Vector();

				collectOpenNodes(closeNode, openSubNodes, false);
				Iterator iter = openSubNodes.iterator();

				while (iter.hasNext()) {
					ElbedorTreeNode subNode = (ElbedorTreeNode) iter.next();

					getOpenNodes().remove(ObjectTransformer.getString(subNode.get(getIdAttribute()), null));
				}
			}
			getOpenNodes().remove(objectId);
			invalidateTree();
		} else if (actionCommand.equals(ALLFLAPOPEN_PERFORMED)) {
			String objectId = (String) event.getParameter(OBJECT_IDENTIFIER);

			// Open-all marks the node open and records it as the open-all root. The next build
			// (the tree is built anew) then opens every descendant, and render clears the root
			// again.
			setNodeOpen(objectId, false, false);
			setOpenAllRoot(objectId);
			setFullTreeRoot(null);
		} else if (actionCommand.equals(FLAPOPEN_PERFORMED)) {
			String objectId = (String) event.getParameter(OBJECT_IDENTIFIER);

			setNodeOpen(objectId, false, false);
		} else if (ACTION_PAGING.equals(event.getActionCommand())) {
			// perform paging
			String newPage = (String) event.getParameter("p");

			if (newPage != null) {
				try {
					// The page from the URL is stored as it is. Out-of-range values are clamped
					// when paging is next applied.
					setCurrentSelectedPage(Integer.parseInt(newPage));
				} catch (NumberFormatException e) {
					getLogger().error("cannot set new page", e);
				}
			}
		}
	}

	/**
	 * Search the tree for an object by id
	 * 
	 * @param objectId id to search for
	 * @return the first ElbedorTreeNode containing the matching node or null if
	 *         none found
	 */
	private ElbedorTreeNode searchInTree(String objectId) {
		Map searchTree = getSearchTree();

		return (ElbedorTreeNode) searchTree.get(objectId);
	}

	/**
	 * Search the tree for an object by id
	 * 
	 * @param treeObject tree object to search from
	 * @param objectId id to search for
	 * @return the first ElbedorTreeNode containing the matching node or null if
	 *         none found
	 */
	private ElbedorTreeNode getFromTreeNodeById(ElbedorTreeNode treeObject, String objectId) {
		ElbedorTreeNode retNode = null;
		ElbedorTreeNode[] childs = treeObject.getChildren();

		if (childs != null) {
			String idAttribute = getIdAttribute();

			for (int i = 0; (i < childs.length) && (retNode == null); i++) {
				if (childs[i].get(idAttribute).equals(objectId)) {
					retNode = childs[i];
				} else {
					retNode = getFromTreeNodeById(childs[i], objectId);
				}
			}
		}

		return retNode;
	}

	/**
	 * Find a (configured) Action by an id
	 * 
	 * @param actionId id to search for
	 * @return the DatasourceTreeNodeAction with the specified id or null if
	 *         none found
	 */
	private DatasourceTreeNodeAction getActionById(String actionId) {
		DatasourceTreeNodeAction foundAction = null;
		DatasourceTreeNodeAction[] actionArrary = nodeActions.getNodeActions();

		if (actionArrary != null) {
			for (int i = 0; (i < actionArrary.length) && (foundAction == null); i++) {
				String curActId = actionArrary[i].getId();

				if ((curActId != null) && !"".equals(curActId) && curActId.equals(actionId)) {
					foundAction = actionArrary[i];
				}
			}
		}

		return foundAction;
	}

	/**
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.render.Renderable#render(com.elbedor.portalnode.genericmodules.plugins.form.prefixer.Prefixer,
	 *      com.elbedor.portalnode.genericmodules.plugins.form.RenderStyle)
	 */
	public FormRenderData render(Prefixer prefix, RenderStyle style) {
		String datasourceName = getDatasourceName();
		Datasource ds = getDatasource(style, datasourceName);
		// The cached tree is read before the datasource check. If the datasource has changed, it
		// is discarded below.
		ElbedorTreeRootNode fullTreeRoot = getFullTreeRoot();

		if (ds == null) {
			if (datasourceName != null) {
				logger.error("Error while rendering component {" + getId() + "}. Configured "
						+ "datasource {" + datasourceName + "} could not be found.");
			} else {
				logger.error("Error while rendering component {" + getId() + "}. No datasource "
						+ "configured and default datasource could not be found");
			}
		} else {
			// The cached tree is thrown away when none exists yet or when the datasource reports a
			// change since the tree's creation timestamp. The tree is also flagged invalid here,
			// so getResponseTreeObject rebuilds it from the datasource instead of reopening stale
			// nodes.
			if (fullTreeRoot == null || ds.hasChanged(fullTreeRoot.getCreationTimestamp())) {
				// datasource has changed or we do not have a disconnected
				// tree so we reperform the query to pre-initial all
				// datastructures
				invalidateTree();
				setFullTreeRoot(null);
			}
		}

		FormRenderData renderData = getRenderData("list", style);

		if (ds != null) {
			// The quick search renders under its own prefixer, so its field names stay separate
			// from the tree's.
			Prefixer prefixStr = prefix.getPrefixer("quicksearch");
			FormRenderData quickSearchRender = quickSearchComponent.render(prefixStr, style);

			renderData.put("quicksearch", quickSearchRender);

			// populate renderdata object with tree root
			ElbedorTreeNode tree = getResponseTreeObject(prefix, ds);

			renderData.put("tree", tree);

			// pass paging settings to the engine
			if (pagingSelectComponent != null) {
				renderData.put("pagingsizeselect", pagingSelectComponent.render(prefix
						.getPrefixer("pagingsizeselect"), style));
			}

			ComponentPaging paging = getPaging();

			// Paging data is passed on only for a positive page size. The "All" size of 0 shows no
			// paging.
			if (paging != null && paging.isSetSize() && paging.getSize().intValue() > 0) {
				renderData.put("paging", paging);
			}
		}

		// clear open treeroot
		setOpenAllRoot(null);

		return renderData;
	}

	/**
	 * initialize the datasource name
	 * 
	 * @param datasource name of datasource
	 */
	public void initDatasourceName(String datasource) {
		this.datasourceName = datasource;
	}

	/**
	 * set the datasource name
	 * @param datasource name of datasource
	 */
	public void setDatasourceName(String datasource) {
		PortletRequestContext.setCustomizableProperty(sessionDatasourceNameName, this.datasourceName, datasource);
	}

	/**
	 * get the name of the datasource
	 * 
	 * @return current datasource name
	 */
	public String getDatasourceName() {
		return PortletRequestContext.getCustomizableString(sessionDatasourceNameName, this.datasourceName);
	}

	/**
	 * set the disableFlapping
	 * 
	 * @param disableFlapping true for flapping is disabled, false: flapping is
	 *        enabled
	 */
	public void initDisableFlapping(FormBoolSettings disableFlapping) {
		// save configured value here (influences startup state)
		this.bDisableFlapping = disableFlapping;
	}

	/**
	 * set the disableFlapping
	 * 
	 * @param disableFlapping FormBoolSettings if flapping is disabled
	 */
	public void setDisableFlapping(FormBoolSettings disableFlapping) {
		PortletRequestContext.setCustomizableProperty(sessionDisableFlappingName, this.bDisableFlapping, disableFlapping);
	}

	/**
	 * get the disableFlapping-value
	 * 
	 * @return true if flapping is disabled
	 */
	protected boolean isDisabledFlapping() {
		return PortletRequestContext.getCustomizableFormBoolSettings(sessionDisableFlappingName, this.bDisableFlapping).getBoolValue(this);
	}

	/**
	 * Set the relations array for the tree
	 * 
	 * @param relations relations array
	 */
	public void setRelations(DatasourceTreeComponentRelation[] relations) {
		relationsArray = relations;
	}

	/**
	 * Get the relations for the tree
	 * 
	 * @return an array containing all relations
	 */
	protected DatasourceTreeComponentRelation[] getRelations() {
		return relationsArray;
	}

	/**
	 * initialize the root rule filter
	 * 
	 * @param rootRule filtering rule
	 */
	public void initRootRule(String rootRule) {
		this.rootRule = rootRule;
	}
	
	/**
	 * set the root rule filter
	 * 
	 * @param rootRule filtering rule
	 */
	public void setRootRule(String rootRule) {
		PortletRequestContext.setCustomizableProperty(sessionRootRuleName, this.rootRule, rootRule);
	}

	/**
	 * Retrieve the string root rule
	 * 
	 * @return root rule string
	 */
	protected String getRootRule() {
		String rule = PortletRequestContext.getCustomizableString(sessionRootRuleName, this.rootRule);

		// A missing root rule becomes an empty string, which getRootRuleFilter treats as no rule.
		return (rule == null) ? "" : rule;
	}

	/**
	 * get the root rule filter
	 * 
	 * @return the filter rule expression
	 */
	protected DatasourceFilter getRootRuleFilter(Datasource ds) throws ExpressionParserException, ParserException {
		String rootRule = getRootRule();
		String nodeRule = getNodeRule();

		// The extra 10 characters leave room for the parentheses and " && ". For example, root
		// rule a with node rule b gives "(a) && (b)", and either rule alone gives just "(a)" or
		// "(b)".
		StringBuffer completeRule = new StringBuffer((rootRule != null ? rootRule.length() : 0) + (nodeRule != null ? nodeRule.length() : 0) + 10);
		
		if (!StringUtils.isEmpty(rootRule)) {
			completeRule.append("(").append(rootRule).append(")");
		}
		if (!StringUtils.isEmpty(nodeRule)) {
			if (completeRule.length() > 0) {
				completeRule.append(" && ");
			}
			completeRule.append("(").append(nodeRule).append(")");
		}
		if (completeRule.length() == 0) {
			// an empty string will be a syntax error when parsing
			completeRule.append("true");
		}
		
		DatasourceFilter filter = ds.createDatasourceFilter(ExpressionParser.getInstance().parse(completeRule.toString()));
		// Rule properties are resolved through the expression evaluator.
		filter.setCustomResolver(new PropertyResolver(expressionEvaluator));
		return filter;
	}

	/**
	 * get the node rule expression compiled
	 * 
	 * @return current node rule expression
	 */
	protected Expression getNodeRuleExpression() throws ParserException {
		String nodeRule = getNodeRule();
		
		// An empty node rule means no filtering, so null is returned.
		if (StringUtils.isEmpty(nodeRule)) {
			return null;
		}
		return ExpressionParser.getInstance().parse(nodeRule);
	}

	/**
	 * initialize the actions for datasource nodes
	 * 
	 * @param actions actions to set
	 */
	public void setNodeActions(DatasourceTreeNodeActions actions, View view) {
		this.nodeActions = actions;
		nodeActionEnabledRules.clear();
		nodeActionVisibleRules.clear();
		if (nodeActions != null) {
			DatasourceTreeNodeAction[] nodeActionsArray = nodeActions.getNodeActions();

			for (int i = 0; i < nodeActionsArray.length; i++) {
				if (nodeActionsArray[i].isSetEnabled()) {
					try {
						Object enabled = nodeActionsArray[i].getEnabled();

						// Only PBoolean enabled and visible rules are kept. They are initialised
						// with the view, and a failure during setup is logged and that rule is
						// skipped.
						if (enabled instanceof PBoolean) {
							((PBoolean) enabled).init(view);
							nodeActionEnabledRules.put(nodeActionsArray[i].getId(), enabled);
						}
					} catch (Exception e) {
						logger.error("error while creating ruletree for nodeaction '"
								+ nodeActionsArray[i].getId() + "'", e);
					}
				}
				if (nodeActionsArray[i].isSetVisible()) {
					try {
						Object visible = nodeActionsArray[i].getVisible();

						if (visible instanceof PBoolean) {
							((PBoolean) visible).init(view);
							nodeActionVisibleRules.put(nodeActionsArray[i].getId(), visible);
						}
					} catch (Exception e) {
						logger.error("error while creating ruletree for nodeaction '"
								+ nodeActionsArray[i].getId() + "'", e);
					}
				}
			}
		}
	}

	public void setParentView(View view) {
		this.view = view;
	}

	/**
	 * initialize the name of the attribute to sort by
	 * 
	 * @param sortBy sortby next
	 */
	public void initSortBy(String sortBy) {
		this.sortBy = sortBy;
	}

	/**
	 * set the name of the attribute to sort by
	 * 
	 * @param sortBy sortby next
	 */
	public void setSortBy(String sortBy) {
		PortletRequestContext.setCustomizableProperty(sessionSortByName, this.sortBy, sortBy);
	}

	/**
	 * get the name of the attribute to sort by
	 * 
	 * @return sortby next
	 */
	public String getSortBy() {
		return PortletRequestContext.getCustomizableString(sessionSortByName, this.sortBy);
	}

	/**
	 * initialize the sort order
	 * 
	 * @param sortOrder current sort order
	 */
	public void initSortOrder(String sortOrder) {
		this.sortOrder = parseSortOrder(sortOrder);
	}

	/**
	 * initialize the prefill attributes
	 * 
	 * @param prefillAttributes list of prefill attributes
	 */
	public void initPrefillAttributes(String[] prefillAttributes) {
		this.prefillAttributes = prefillAttributes;
	}

	/**
	 * set the sort order
	 * 
	 * @param sortOrder textual sort order to set
	 */
	public void setSortOrder(String sortOrder) {
		PortletRequestContext.setCustomizableProperty(sessionSortOrderName, this.sortOrder, parseSortOrder(sortOrder));
	}

	/**
	 * get the number representation of the sort order
	 * 
	 * @return sort order
	 */
	public int getSortOrder() {
		return PortletRequestContext.getCustomizableInteger(sessionSortOrderName, this.sortOrder);
	}

	/**
	 * get the current prefill attributes
	 * 
	 * @return array containing all prefill attributes
	 */
	public String[] getPrefillAttributes() {
		return (String[]) PortletRequestContext.getCustomizableObject(sessionPrefillAttributesName, this.prefillAttributes, List.class);
	}
	
	/**
	 * set the current prefill attributes
	 * 
	 * @param prefillAttributes prefill attributes to use
	 */
	public void setPrefillAttributes(String[] prefillAttributes) {
		PortletRequestContext.setCustomizableProperty(sessionPrefillAttributesName, this.prefillAttributes, prefillAttributes);
	}
	
	/**
	 * parse a textual sort order
	 * 
	 * @param sortOrder current sort order
	 * @return the number representation of the sort order (2: desc, 1: asc, 0: other)
	 */
	protected Integer parseSortOrder(String sortOrder) {
		// get the integer for the sort order
		if ("desc".equalsIgnoreCase(sortOrder)) {
			// An unknown or null sort order maps to 0. getProperty reports any value other than 2
			// as "asc".
			return new Integer(2);
		} else if ("asc".equalsIgnoreCase(sortOrder)) {
			return new Integer(1);
		}
		// sortorder is not known
		return new Integer(0);
	}
	
	/**
	 * Set the node filter rule
	 * 
	 * @param nodeRule node filter rule
	 */
	public void initNodeRule(String nodeRule) {
		this.nodeRule = nodeRule;
	}

	/**
	 * get the current node rule
	 * 
	 * @return current node rule
	 */
	public String getNodeRule() {
		return PortletRequestContext.getCustomizableString(sessionNodeRuleName, this.nodeRule);
	}

	/**
	 * set the current node rule
	 * 
	 * @param nodeRule node rule to be set
	 */
	public void setNodeRule(String nodeRule) {
		PortletRequestContext.setCustomizableProperty(sessionNodeRuleName, this.nodeRule, nodeRule);
		// Changing the node rule only flags the tree invalid. The cached tree is reopened rather
		// than rebuilt, unlike sortby and sortorder, which drop it.
		invalidateTree();
	}

	/**
	 * set the expression evaluator current evaluator
	 * 
	 * @param expressionEvaluator current expression evaluatior
	 */
	public void setExpressionEvaluator(ExpressionEvaluator expressionEvaluator) {
		this.expressionEvaluator = expressionEvaluator;
	}

	/**
	 * Get the current evaluationtree
	 * 
	 * @return current expression evaluator
	 */
	public ExpressionEvaluator getExpressionEvaluator() {
		return this.expressionEvaluator;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.Component#setVersionTimestamp(int)
	 */
	public void setVersionTimestamp(int versionTimestamp) {
	// not need at this component
	}

	/**
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.AbstractBaseComponent#getProperty(java.lang.String)
	 */
	public Object getProperty(String key) {
		if ("open".equals(key)) {
			// A copy of the open-id list is returned.
			return new Vector(getOpenNodes());
		}
		if ("sortby".equals(key)) {
			return getSortBy();
		}

		if ("sortorder".equals(key)) {
			return (getSortOrder() == 2) ? "desc" : "asc";
		}

		return super.getProperty(key);
	}

	private void rebuildTree() {
		// drop the cached tree so it is rebuilt
		setFullTreeRoot(null);
		// Dropping the cached tree forces recreateTree on the next render.
		invalidateTree();
	}

	/**
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.AbstractBaseComponent#setProperty(java.lang.String,
	 *      java.lang.Object)
	 */
	public boolean setProperty(String name, Object value) throws InsufficientPrivilegesException {
		if ("open".equals(name)) {
			// "open" replaces the open set. "openpath" adds to it and also opens the parents,
			// forcing the walk.
			getOpenNodes().clear();
			// nodes can be represented by strings (ids) or collecitons of
			// strings/resolvables
			setNodesOpen(value, false, false);
			return true;
		} else if ("openpath".equals(name)) {
			// nodes can be represented by strings (ids) or collecitons of
			// strings/resolvables
			setNodesOpen(value, true, true);
			return true;
		} else if ("reload".equals(name)) {
			// rebuild the tree
			rebuildTree();
			return true;
		} else if ("sortby".equals(name)) {
			// rebuild the tree
			setSortBy(ObjectTransformer.getString(value, null));
			rebuildTree();
			return true;
		} else if ("sortorder".equals(name)) {
			// rebuild the tree
			setSortOrder(ObjectTransformer.getString(value, null));
			rebuildTree();
			return true;
		} else {
			return super.setProperty(name, value);
		}
	}

	/**
	 * Recursively set all nodes into the list of open nodes
	 * 
	 * @param startingNode starting node
	 * @param openNodes open nodes
	 * @return true if at least one node is flapped open below or this node, false
	 *         if not
	 */
	protected boolean setOpenNodes(ElbedorTreeNode startingNode, List openNodes) {
		if (startingNode == null) {
			return false;
		}
		// An empty open list closes only this node, using the second flag true, and does not
		// descend into its children.
		if (ObjectTransformer.isEmpty(openNodes)) {
			// node should not be open
			startingNode.setFlappedOpen(false, true);
			return false;
		}

		boolean nodeIsOpen = false;
		boolean oneChildOpen = false;

		// do flapping on child nodes
		ElbedorTreeNode[] children = startingNode.getChildren();

		for (int i = 0; i < children.length; i++) {
			// The |= operator visits every child, so all subtrees get their open state set even
			// after one child is found open.
			oneChildOpen |= setOpenNodes(children[i], openNodes);
		}

		if (oneChildOpen) {
			// a child is open, so open this node
			nodeIsOpen = true;
		} else {
			// else check the id of this node
			Object id = startingNode.getObject() != null ? startingNode.getObject().get(getIdAttribute()) : null;

			if (id != null) {
				// An open descendant forces this node open. Otherwise the node's own id must be
				// found in the sorted open list.
				nodeIsOpen = Collections.binarySearch(openNodes, id) >= 0;
			}
		}

		// open/close this node
		if (nodeIsOpen) {
			startingNode.setFlappedOpen(true, false);
		} else {
			startingNode.setFlappedOpen(false, false);
		}
		return nodeIsOpen;
	}

	/**
	 * get the id attribute
	 * 
	 * @return name of the id attribute
	 */
	public String getIdAttribute() {
		return PortletRequestContext.getCustomizableString(sessionIdAttributeName, this.idAttribute);
	}

	/**
	 * set the name of the id attribute
	 * 
	 * @param idAttribute name of id attribute to set
	 */
	public void setIdAttribute(String idAttribute) {
		PortletRequestContext.setCustomizableProperty(sessionIdAttributeName, this.idAttribute, idAttribute);
	}

	/**
	 * set the id attribute on startup
	 * @param idAttribute id attribute to set
	 */
	public void initIdAttribute(String idAttribute) {
		// A null id attribute falls back to contentid.
		this.idAttribute = (idAttribute != null) ? idAttribute : "contentid";
	}
	
	/**
	 * get hideClosedNodes flag
	 * 
	 * @return true, if only entries that are opened shall be rendered, false
	 *         if not
	 */
	public boolean isHideClosedNodes() {
		return PortletRequestContext.getCustomizableFormBoolSettings(sessionHideClosedNodesName, hideClosedNodes).getBoolValue(this);
	}
	
	/**
	 * set hide closed nodes on startup
	 * @param hideClosedNodes new hideClosedNodes flag value
	 */
	public void initHideClosedNodes(FormBoolSettings hideClosedNodes) {
		this.hideClosedNodes = (hideClosedNodes != null) ? hideClosedNodes : FormBoolSettings.FALSE;
	}
	
	/**
	 * set the hideClosedNodes
	 * 
	 * @param hideClosedNodes new hideClosedNodes flag value
	 */
	public void setHideClosedNodes(FormBoolSettings hideClosedNodes) {
		PortletRequestContext.setCustomizableProperty(sessionHideClosedNodesName, this.hideClosedNodes, hideClosedNodes);
	}
	
	/**
	 * get max Level
	 * 
	 * @return max level of recoursion deep
	 */
	public int getMaxLevel() {
		return PortletRequestContext.getCustomizableInteger(sessionMaxLevelName, this.maxLevel);
	}
	
	/**
	 * set max level
	 * 
	 * @param maxLevel
	 *            max level of recoursion deep (negative means unlimited)
	 */
	public void initMaxLevel(int maxLevel) {
		this.maxLevel = new Integer(maxLevel);
	}
	
	/**
	 * set max level
	 * 
	 * @param maxLevel
	 *            max level of recoursion deep (negative means unlimited)
	 */
	public void setMaxLevel(int maxLevel) {
		PortletRequestContext.setCustomizableProperty(sessionMaxLevelName, this.maxLevel, new Integer(maxLevel));
	}
		
	/**
	 * get the sorted list of ids of the open nodes
	 * @return list of open node ids
	 */
	protected List getOpenNodes() {
		// The open-node list holds ids and must stay sorted. Every insert uses the binarySearch
		// insert point, and isNodeOpen and setOpenNodes look ids up with binarySearch, so
		// appending out of order would make lookups miss.
		List openNodes = (List) PortletRequestContext.getCustomizableObject(sessionOpenNodesName, null, List.class);
		if (openNodes == null) {
			openNodes = new Vector();
			PortletRequestContext.setCustomizableProperty(sessionOpenNodesName, null, openNodes);
		}
		return openNodes;
	}
	
	/**
	 * get the id of the root from which all nodes are opened
	 * 
	 * @return id of the root that to open all childs
	 */
	protected String getOpenAllRoot() {
		return PortletRequestContext.getCustomizableString(sessionOpenAllRootName, null);
	}
	
	/**
	 * set the id of the root from which all nodes are opened
	 * 
	 * @param openAllRoot
	 *            root id of element to open
	 */
	protected void setOpenAllRoot(String openAllRoot) {
		PortletRequestContext.setCustomizableProperty(sessionOpenAllRootName, null, openAllRoot);
	}
	
	/**
	 * Method checks if the given node is open.
	 * 
	 * @param node to check
	 * @return true if the node is open
	 */
	protected boolean isNodeOpen(ElbedorTreeNode node) {
		// With flapping disabled, every node counts as open.
		if (isDisabledFlapping()) {
			// flapping disabled = every node is open
			return true;
		}
		if (node != null) {
			Object object = node.getObject();
			
			if (object instanceof Resolvable) {
				Object id = ((Resolvable) object).get(getIdAttribute());
				
				if (id != null) {
					// Ids are compared as strings, matching the string ids stored in the open
					// list.
					return isNodeOpen(id.toString());
				}
			}
		}
		return false;
	}
	
	/**
	 * Method checks if the node with the given id is open
	 * 
	 * @param id id of the node to check
	 * @return true if the node is open
	 */
	protected boolean isNodeOpen(String id) {
		return (Collections.binarySearch(getOpenNodes(), id) >= 0);
	}
	
	/**
	 * Set the node with the given id open
	 * 
	 * @param id id of the node to open
	 * @param openParents true to open all parent node
	 * @param forceOpen true to force opening of parent nodes
	 */
	protected void setNodeOpen(String id, boolean openParents, boolean forceOpen) {
		boolean nodeOpened = false;
		List openNodes = getOpenNodes();
		// A negative result gives the insert position that keeps the list sorted. For example,
		// with list [a, c], searching b returns -2, so b is inserted at index 1.
		int listIndex = Collections.binarySearch(openNodes, id);

		if (listIndex < 0) {
			openNodes.add((-listIndex) - 1, id);
			nodeOpened = true;
		}
		
		// maybe also open all parents
		if (openParents && (nodeOpened || forceOpen)) {
			Resolvable resolvable = null;
			DatasourceTreeComponentRelation[] relations = getRelations();
			String idAttribute = getIdAttribute();
			
			for (int i = 0; i < relations.length; i++) {
				// Only relations with a reverse attribute can lead from a node to its parents.
				// With an id alone, the object is obtained through WriteableDatasource.create
				// using just the id, so other datasource types cannot open parents here.
				if (relations[i].isSetReverseAttribute()) {
					if (resolvable == null) {
						Datasource ds = getDatasource((RenderStyle) null, getDatasourceName());

						if (ds instanceof WriteableDatasource) {
							Map objectParams = new HashMap();

							objectParams.put(idAttribute, id);
							try {
								resolvable = ((WriteableDatasource) ds).create(objectParams);
							} catch (DatasourceException e) {
								logger.error("Error while fetching object from datasource", e);
							}
						}
					}
					if (resolvable != null) {
						setNodesOpen(resolvable.get(relations[i].getReverseAttribute()), openParents, forceOpen);
					}
				}
			}
		}
		// Opening by id flags the cached tree invalid, so the next render reopens it and flaps the
		// node open.
		invalidateTree();
	}
	
	/**
	 * Set the node of the given object open
	 * 
	 * @param resolvable object of the node to open
	 * @param openParents true to open all parent node
	 * @param forceOpen true to force opening of parent nodes
	 */
	protected void setNodeOpen(Resolvable resolvable, boolean openParents, boolean forceOpen) {
		// Objects without an id cannot be tracked as open and are ignored.
		String id = ObjectTransformer.getString(resolvable.get(getIdAttribute()), null);
		
		if (ObjectTransformer.isEmpty(id)) {
			// cannot find out id
			return;
		}
		
		boolean nodeOpened = false;
		List openNodes = getOpenNodes();
		int listIndex = Collections.binarySearch(openNodes, id);
		
		if (listIndex < 0) {
			openNodes.add((-listIndex) - 1, id);
			nodeOpened = true;
		}
		
		// maybe also open all parents
		if (openParents && (nodeOpened || forceOpen)) {
			DatasourceTreeComponentRelation[] relations = getRelations();
			
			for (int i = 0; i < relations.length; i++) {
				if (relations[i].isSetReverseAttribute()) {
					setNodesOpen(resolvable.get(relations[i].getReverseAttribute()), openParents, forceOpen);
				}
			}
		}
	}
	
	/**
	 * Set a node or a collection of nodes open
	 * 
	 * @param nodes node or collection of nodes
	 * @param openParents true to open all parent node
	 * @param forceOpen true to force opening of parent nodes
	 */
	protected void setNodesOpen(Object nodes, boolean openParents, boolean forceOpen) {
		// Nested collections are handled recursively, and Resolvables are opened through their id
		// attribute. Any other non-empty value is used as an id through toString, and empty values
		// are ignored.
		if (nodes instanceof Collection) {
			Iterator iter = ((Collection) nodes).iterator();
			
			while (iter.hasNext()) {
				setNodesOpen(iter.next(), openParents, forceOpen);
			}
		} else if (nodes instanceof Resolvable) {
			setNodeOpen((Resolvable) nodes, openParents, forceOpen);
		} else if (!ObjectTransformer.isEmpty(nodes)) {
			setNodeOpen(nodes.toString(), openParents, forceOpen);
		}
	}
	
	/**
	 * Convert the given object into a list of Resolvables
	 * 
	 * @param object object to convert
	 * @param expression apply expression to object(s)
	 * @return the resulting list of objects
	 */
	private List convertToList(Object object, Expression expression) throws ParserException,
			ExpressionParserException {
		List resultValue = new Vector();
		Expression nodeExpression = getNodeRuleExpression();

		if (object instanceof Collection) {
			Iterator iter = ((Collection) object).iterator();

			while (iter.hasNext()) {
				Object element = iter.next();

				if ((element instanceof Resolvable) &&
						objectMatches((Resolvable) element, nodeExpression, expression)) {
					resultValue.add(element);
				}
			}
		} else if ((object instanceof Resolvable) &&
				objectMatches((Resolvable) object, nodeExpression, expression)) {
			resultValue.add(object);
		}

		return resultValue;
	}
	
	/**
	 * Get the stored full tree root object
	 * 
	 * @return the tree
	 */
	protected ElbedorTreeRootNode getFullTreeRoot() {
		return (ElbedorTreeRootNode) PortletRequestContext.getCustomizableObject(sessionFullTreeRootName, null, ElbedorTreeRootNode.class);
	}
	
	/**
	 * Set the full tree root (due recreation)
	 * 
	 * @param rootNode full tree root to store
	 */
	protected void setFullTreeRoot(ElbedorTreeRootNode rootNode) {
		PortletRequestContext.setCustomizableProperty(sessionFullTreeRootName, null,
				rootNode);
	}
	
	private boolean objectMatches(Resolvable resolvable, Expression expression1,
			Expression expression2) throws ExpressionParserException {
		// A null expression places no constraint, so an object matches only when both given
		// expressions accept it.
		return ((expression1 == null) || expressionEvaluator.match(expression1, resolvable)) &&
				((expression2 == null) || expressionEvaluator.match(expression2, resolvable));
	}
	
	/**
	 * If true, related objects are never fetched filtered via FilterableResolvable
	 */
	private boolean forceNoFilterableResolvable = ObjectTransformer.getBoolean(System.getProperty(DatasourceTreeComponent.class.getName()+".forcenofilterableresolvable"), false);
}
