/*
 * Runs a quick search over a tree's datasource when the search action fires. The trimmed text from
 * the search field becomes a LIKE rule on the configured attribute, combined with the tree's node
 * rule. The objects the datasource returns are stored on the tree as the paths to open. Errors
 * while getting the datasource, parsing or querying are logged and leave the tree's properties
 * unchanged.
 */
package com.elbedor.portalnode.genericmodules.plugins.form.component.tree;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.api.portalnode.event.ActionEvent;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.genericmodules.plugins.form.component.DatasourceTreeComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.TextComponent;
import com.elbedor.portalnode.portal.event.ActionListener;

import java.util.Collection;

/**
 * Quick search of a tree: finds the objects of the tree's datasource whose search attribute
 * (component property "searchattribute", default "name") contains the entered text and opens the
 * paths to them (tree property "openpath").
 */
public class TreeSearchActionListener implements ActionListener {

	private DatasourceTreeComponent tree;

	private TextComponent searchField;

	/**
	 * Create an instance
	 * @param tree the tree
	 * @param searchField search field
	 */
	public TreeSearchActionListener(DatasourceTreeComponent tree, TextComponent searchField) {
		this.tree = tree;
		this.searchField = searchField;
	}

	/**
	 * @see com.elbedor.portalnode.portal.event.ActionListener#onEvent(com.elbedor.api.portalnode.event.ActionEvent)
	 */
	public void onEvent(ActionEvent event) {
		// A null field value becomes "", so missing input ends the search below like blank input
		// does.
		String text = ObjectTransformer.getString(searchField.getResultValue(), "").trim();

		// Nothing is searched without a form, since the datasource is reached through the form's
		// portlet context.
		if (text.length() == 0 || tree.getForm() == null) {
			return;
		}
		String attribute = tree.getComponentProperty("searchattribute");

		if (StringUtils.isEmpty(attribute)) {
			attribute = "name";
		}
		// Backslashes are doubled before quotes are escaped; in the other order the backslash
		// added for a quote would be doubled too. The % on each side matches the text anywhere,
		// e.g. a"b gives "%a\"b%".
		String quoted = "\"%" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "%\"";
		String rule = "object." + attribute + " LIKE " + quoted;

		// The tree's node rule is ANDed in, so found objects must also pass it.
		if (!StringUtils.isEmpty(tree.getNodeRule())) {
			rule = "(" + rule + ") && (" + tree.getNodeRule() + ")";
		}
		try {
			String dsName = tree.getDatasourceName();
			// An empty datasource name falls back to the context's module datasource.
			Datasource ds = StringUtils.isEmpty(dsName) ? tree.getForm().getElbedorPortletContext().getDatasource()
					: tree.getForm().getElbedorPortletContext().getDatasource(dsName);

			if (ds == null) {
				return;
			}
			DatasourceFilter filter = ds.createDatasourceFilter(ExpressionParser.getInstance().parse(rule));

			filter.setCustomResolver(new PropertyResolver(tree.getExpressionEvaluator()));
			Collection found = ds.getResult(filter, null);

			// The found objects become the tree's open path, and the tree is flagged for reload.
			tree.setProperty("openpath", found);
			tree.setProperty("reload", Boolean.TRUE);
		} catch (Exception e) {
			NodeLogger.getNodeLogger(getClass()).error("Error while searching in the tree", e);
		}
	}
}
