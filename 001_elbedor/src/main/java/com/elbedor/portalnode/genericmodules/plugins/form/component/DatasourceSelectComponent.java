/*
 * Builds the options of a select from objects in a datasource and maps the current value back to
 * option values. The init methods set the configuration. Each render fetches the objects matching
 * the expression, sorted if a sort attribute is set, and turns them into a value-to-label map that
 * it passes to initValueMap before the parent renders. getSelection reduces the result value,
 * whether one object or a collection, to value-attribute strings.
 */
package com.elbedor.portalnode.genericmodules.plugins.form.component;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.expressionparser.Expression;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.portalnode.genericmodules.plugins.form.RenderStyle;
import com.elbedor.portalnode.genericmodules.plugins.form.prefixer.Prefixer;
import com.elbedor.portalnode.genericmodules.plugins.form.render.FormRenderData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A selection of objects of a datasource: the options are the objects matching the rule, their
 * value attribute (default contentid) is the option value, their name attribute the label.
 */
public class DatasourceSelectComponent extends SelectComponent {

	private String datasource;

	private String nameAttribute = "name";

	private String valueAttribute = "contentid";

	private String sortBy;

	private int sortOrder = 1;

	private Expression expression;

	private ExpressionEvaluator expressionEvaluator;

	private int versionTimestamp = -1;

	/**
	 * Create an instance
	 * @param id id
	 */
	public DatasourceSelectComponent(String id) {
		super(id);
	}

	public void initDatasource(String datasource) {
		this.datasource = datasource;
	}

	public void initNameAttribute(String nameAttribute) {
		this.nameAttribute = nameAttribute;
	}

	public void initValueAttribute(String valueAttribute) {
		this.valueAttribute = valueAttribute;
	}

	public void initSortBy(String sortBy) {
		this.sortBy = sortBy;
	}

	/**
	 * @param sortOrder 1 = ascending, 2 = descending
	 */
	public void initSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void initExpression(Expression expression) {
		this.expression = expression;
	}

	public void initExpressionEvaluator(ExpressionEvaluator expressionEvaluator) {
		this.expressionEvaluator = expressionEvaluator;
	}

	/**
	 * @param versionTimestamp version of the shown object (-1 for the current one)
	 */
	public void setVersionTimestamp(int versionTimestamp) {
		this.versionTimestamp = versionTimestamp;
	}

	/**
	 * Selected objects count by their value attribute
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.SelectComponent#getSelection()
	 */
	public List getSelection() {
		Object value = getResultValue();

		// No result value means an empty selection.
		if (value == null) {
			return Collections.EMPTY_LIST;
		}
		List selection = new ArrayList();

		// A single value is wrapped so one object and a collection take the same loop; resolvable
		// elements give their value attribute, any other value is used as it is.
		for (Object o : value instanceof Collection ? (Collection) value : Collections.singletonList(value)) {
			selection.add(ObjectTransformer.getString(o instanceof Resolvable ? ((Resolvable) o).get(valueAttribute) : o, null));
		}
		return selection;
	}

	/**
	 * Load the options from the datasource, then render
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.SelectComponent#render(com.elbedor.portalnode.genericmodules.plugins.form.prefixer.Prefixer, com.elbedor.portalnode.genericmodules.plugins.form.RenderStyle)
	 */
	public FormRenderData render(Prefixer prefix, RenderStyle style) {
		Map options = new LinkedHashMap();
		Datasource ds = getDatasource(style, datasource);

		// Without a datasource or an expression the map stays empty, yet it is still passed to
		// initValueMap, so the select renders with no options.
		if (ds != null && expression != null) {
			try {
				DatasourceFilter filter = ds.createDatasourceFilter(expression);

				// Lets the filter resolve properties through the configured evaluator.
				if (expressionEvaluator != null) {
					filter.setCustomResolver(new PropertyResolver(expressionEvaluator));
				}
				// With no sort attribute the sorting argument is null.
				Datasource.Sorting[] sorting = sortBy != null ? new Datasource.Sorting[] { new Datasource.Sorting(sortBy, sortOrder) } : null;

				// Only the name and value attributes are requested, the two the loop reads.
				for (Iterator i = ds.getResult(filter, new String[] { nameAttribute, valueAttribute }, 0, -1, sorting).iterator(); i.hasNext();) {
					Resolvable object = (Resolvable) i.next();

					// The LinkedHashMap keeps the fetched order; a repeated value key replaces the
					// earlier label but keeps its position, and a null value becomes the key "".
					options.put(ObjectTransformer.getString(object.get(valueAttribute), ""), object.get(nameAttribute));
				}
			} catch (Exception e) {
				// Options put before the failure stay in the map and are rendered.
				getLogger().error("error while loading the options of " + getId(), e);
			}
		}
		initValueMap(options);
		return super.render(prefix, style);
	}
}
