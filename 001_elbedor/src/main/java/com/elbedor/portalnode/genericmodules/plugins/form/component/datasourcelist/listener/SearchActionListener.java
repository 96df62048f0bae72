package com.elbedor.portalnode.genericmodules.plugins.form.component.datasourcelist.listener;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.portalnode.event.ActionEvent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.DatasourceListComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.TextComponent;
import com.elbedor.portalnode.portal.event.ActionListener;

/**
 * Quick search of a list: filters the list to the objects whose quick search attributes contain
 * the entered text (an empty text removes the filter).
 */
public class SearchActionListener implements ActionListener {

	private DatasourceListComponent list;

	private TextComponent searchField;

	/**
	 * Create an instance
	 * @param list the list
	 * @param searchField search field
	 */
	public SearchActionListener(DatasourceListComponent list, TextComponent searchField) {
		this.list = list;
		this.searchField = searchField;
	}

	/**
	 * @see com.elbedor.portalnode.portal.event.ActionListener#onEvent(com.elbedor.api.portalnode.event.ActionEvent)
	 */
	public void onEvent(ActionEvent event) {
		String text = ObjectTransformer.getString(searchField.getResultValue(), "").trim();

		if (text.length() == 0) {
			list.setFilterRule(null);
			return;
		}
		String quoted = "\"%" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "%\"";
		StringBuilder rule = new StringBuilder();

		for (String attribute : list.getSettings().getQuickSearch().split(",")) {
			if (rule.length() > 0) {
				rule.append(" || ");
			}
			rule.append("object.").append(attribute.trim()).append(" LIKE ").append(quoted);
		}
		list.setFilterRule(rule.toString());
	}
}
