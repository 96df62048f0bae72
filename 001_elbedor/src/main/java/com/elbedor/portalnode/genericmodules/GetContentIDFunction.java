/*
 * Implements the named expression function getContentID. evaluate reads the folder path, file name
 * and optional node id from its operands, takes the datasource of the module that
 * PortletRequestContext reports for the request, and passes them to getContentObject.
 * getContentObject builds a filter rule, binds the values under the name "data" and returns the
 * first matching object. The function then gives back that object's "contentid", or null when
 * nothing matches or the lookup fails.
 */
package com.elbedor.portalnode.genericmodules;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.expressionparser.EvaluationException;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.ExpressionQueryRequest;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.portlet.ElbedorPortlet;
import com.elbedor.lib.expressionparser.functions.AbstractFunction;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.portlet.PortletRequestContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Named function getContentID(pub_dir, filename[, node_id]) of the expression parser: the content
 * id of the object with that folder path and file name in the current module's datasource.
 */
public class GetContentIDFunction extends AbstractFunction {

	private final static NodeLogger logger = NodeLogger.getNodeLogger(GetContentIDFunction.class);

	/**
	 * Find the object with the given pub_dir (of its folder) and filename
	 * @param datasource datasource
	 * @param pubDir pub_dir of the folder
	 * @param fileName file name
	 * @param nodeId node id (0 for any node)
	 * @return the object or null
	 */
	public static Resolvable getContentObject(Datasource datasource, String pubDir, String fileName, int nodeId) {
		// A missing datasource, folder path or file name gives null before any rule is parsed or
		// query run.
		if (datasource == null || pubDir == null || fileName == null) {
			return null;
		}
		try {
			// The node condition is added only for a positive nodeId, so 0 or a negative id
			// matches objects of any node; for example, nodeId 5 appends "&& object.node_id ==
			// data.nodeid".
			String rule = "object.folder_id.pub_dir == data.pubdir && object.filename == data.filename"
					+ (nodeId > 0 ? " && object.node_id == data.nodeid" : "");
			DatasourceFilter filter = datasource.createDatasourceFilter(ExpressionParser.getInstance().parse(rule));
			Map data = new HashMap();

			data.put("pubdir", pubDir);
			data.put("filename", fileName);
			// nodeid is bound even when the rule has no node condition, so the same data map
			// serves both forms of the rule.
			data.put("nodeid", Integer.valueOf(nodeId));
			// The rule reads its values through the "data" resolvable rather than having them
			// pasted into the rule text.
			filter.addBaseResolvable("data", new com.elbedor.lib.base.MapResolver(data));
			Collection result = datasource.getResult(filter, null);

			// When several objects match, only the first one in the order getResult returns is
			// used.
			return result.isEmpty() ? null : (Resolvable) result.iterator().next();
		} catch (Exception e) {
			// Any failure in parsing, filtering or querying is logged and reported as null, the
			// same result as no match.
			logger.error("error while getting object {" + pubDir + fileName + "}", e);
			return null;
		}
	}

	/**
	 * @see com.elbedor.api.lib.expressionparser.functions.Function#getTypes()
	 */
	public int[] getTypes() {
		// Only the named-function call form is declared.
		return new int[] { TYPE_NAMEDFUNCTION };
	}

	/**
	 * @see com.elbedor.lib.expressionparser.functions.AbstractFunction#getName()
	 */
	public String getName() {
		return "getContentID";
	}

	/**
	 * @see com.elbedor.lib.expressionparser.functions.AbstractFunction#getMaxParameters()
	 */
	public int getMaxParameters() {
		return 3;
	}

	/**
	 * @see com.elbedor.api.lib.expressionparser.functions.Function#getExpectedValueType(int)
	 */
	public int getExpectedValueType(int type) throws ExpressionParserException {
		return ExpressionEvaluator.OBJECTTYPE_STRING;
	}

	/**
	 * @see com.elbedor.lib.expressionparser.functions.AbstractFunction#evaluate(int, com.elbedor.api.lib.expressionparser.ExpressionQueryRequest, com.elbedor.api.lib.expressionparser.EvaluableExpression[], int)
	 */
	public Object evaluate(int type, ExpressionQueryRequest request, EvaluableExpression[] operands, int expectedValueType)
			throws ExpressionParserException {
		String pubDir = ObjectTransformer.getString(operands[0].evaluate(request, ExpressionEvaluator.OBJECTTYPE_STRING), null);
		String fileName = ObjectTransformer.getString(operands[1].evaluate(request, ExpressionEvaluator.OBJECTTYPE_STRING), null);
		// The third operand is optional; when it is absent, or getInt cannot convert it, 0 is
		// used, which means any node.
		int nodeId = operands.length > 2 ? ObjectTransformer.getInt(operands[2].evaluate(request, ExpressionEvaluator.OBJECTTYPE_NUMBER), 0) : 0;
		ElbedorPortlet module = PortletRequestContext.getPortlet();

		// Without a module context there is no datasource to search, so evaluation fails with an
		// exception instead of returning null.
		if (module == null || module.getElbedorPortletContext() == null) {
			throw new EvaluationException("getContentID needs a module with a datasource");
		}
		Resolvable object = getContentObject(module.getElbedorPortletContext().getDatasource(), pubDir, fileName, nodeId);

		return object != null ? object.get("contentid") : null;
	}
}
