/*
 * Decides whether a tree relation applies to a mother object and how that relation's child objects
 * are ordered. init must be called first: it takes the view's expression evaluator and parses the
 * rule, or builds a rule from the mother object type. When a sort attribute is set, init also
 * derives an in-memory comparator and a datasource sorting spec from the same attribute and order.
 * matches evaluates the expression, sortCollection sorts a list in place, and getSorting hands the
 * order to a query.
 */
package com.elbedor.portalnode.genericmodules.object.generator;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.expressionparser.Expression;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.lib.etc.MiscUtils;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.DatasourceTreeComponentRelationImpl;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A DSTreeComponentRelation defines the relation between the type of the mother-object
 * and the object type of one icon-set for a tree-component
 */
public class DSTreeComponentRelation extends DatasourceTreeComponentRelationImpl {

	private Expression expression;

	private ExpressionEvaluator evaluator;

	private Comparator comparator;

	private Datasource.Sorting[] sorter;

	public void init(View view) {
		Logger logger = NodeLogger.getLogger(this.getClass());

		evaluator = view.getViewExpressionEvaluator();
		// A rule takes precedence over the mother object type; with neither, or on a parse error,
		// expression stays null and matches accepts every object.
		if (isSetRule()) {
			try {
				expression = ExpressionParser.getInstance().parse(getRule());
			} catch (ParserException e) {
				logger.error("error while initializing relation", e);
			}
		} else if (isSetMotherObjectType()) {
			logger.warn("Deprecated attribute {motherobjecttype} for a relation. Use <rule>object.obj_type == " + getMotherObjectType() + "</rule> instead.");
			try {
				expression = ExpressionParser.getInstance().parse("object.obj_type == " + getMotherObjectType());
			} catch (ParserException e) {
				logger.error("error while initializing relation", e);
			}
		}

		if (isSetSortby()) {
			// 1 = ascending, 2 = descending
			int sortOrder = 1;

			if (isSetSortorder()) {
				// Only DESC, in any case, gives 2; any other value gives ascending.
				sortOrder = getSortorder().equalsIgnoreCase("DESC") ? 2 : 1;
			}

			comparator = new RelationComparator(getSortby(), sortOrder);
			// Without sortby both stay null, so sortCollection does nothing and getSorting returns
			// null.
			sorter = new Datasource.Sorting[] {new Datasource.Sorting(getSortby(), sortOrder)};
		}
	}

	public boolean matches(Resolvable motherObject) {
		boolean result = true;

		if (expression != null) {
			try {
				result = evaluator.match(expression, motherObject);
			} catch (ExpressionParserException e) {
				NodeLogger.getNodeLogger(this.getClass()).error("Error while matching the object", e);
				// An evaluation error counts as no match.
				result = false;
			}
		}

		return result;
	}

	public void sortCollection(List relatedObjects) {
		if (comparator != null) {
			Collections.sort(relatedObjects, comparator);
		}
	}
	
	public Datasource.Sorting[] getSorting() {
		return sorter;
	}

	/**
	 * comparator used for sorting children of a tree node
	 * @see Comparator
	 */
	protected class RelationComparator implements Comparator {
		// 0 = no sorting, 1 = ascending, 2 = descending
		protected int sortOrder = 0;

		protected String sortBy = null;

		public RelationComparator(String sortBy, int sortOrder) {
			this.sortBy = sortBy;
			this.sortOrder = sortOrder;

			// Any other order becomes 0, which makes compare report every pair as equal.
			if (this.sortOrder != 1 && this.sortOrder != 2) {
				this.sortOrder = 0;
			}
		}

		public int compare(Object o1, Object o2) {
			// Pairs that are not both resolvable compare as equal; Collections.sort is stable, so
			// they keep their relative order.
			if ((o1 instanceof Resolvable) && (o2 instanceof Resolvable) && (sortOrder != 0) && (sortBy != null)) {
				Object v1 = ((Resolvable) o1).get(sortBy);
				Object v2 = ((Resolvable) o2).get(sortBy);
				
				switch (sortOrder) {
				case 1:
					return MiscUtils.compareObjects(v1, v2, true);

				case 2:
					// Descending swaps the arguments rather than negating the result.
					return MiscUtils.compareObjects(v2, v1, true);

				default:
					return 0;
				}
			} else {
				return 0;
			}
		}
	}
}
