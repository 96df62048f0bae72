package com.elbedor.lib.parser.tag.xnl;

import com.elbedor.lib.log.NodeLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for XNL tags in a text: every tag &lt;prefix:name&gt;code&lt;/prefix:name&gt; (or the
 * empty tag &lt;prefix:name/&gt;) is replaced by the result of the XNL function registered under
 * that name. One parser instance exists per tag prefix.
 */
public class XnlParser {

	private final static Map<String, XnlParser> INSTANCES = new ConcurrentHashMap<String, XnlParser>();

	private final static Map<String, Function> FUNCTIONS = new ConcurrentHashMap<String, Function>();

	private final static NodeLogger logger = NodeLogger.getNodeLogger(XnlParser.class);

	private Pattern tagPattern;

	private boolean showErrors;

	private boolean writeDependencies = true;

	private boolean evaluate = true;

	private XnlParser(String prefix) {
		String p = Pattern.quote(prefix);

		tagPattern = Pattern.compile("<" + p + ":([\\w.-]+)\\s*(?:/>|>(.*?)</" + p + ":\\1\\s*>)", Pattern.DOTALL);
	}

	/**
	 * Get the parser for a tag prefix
	 * @param prefix tag prefix (e.g. "pxnl")
	 * @return parser
	 */
	public static XnlParser getInstance(String prefix) {
		return INSTANCES.computeIfAbsent(prefix, XnlParser::new);
	}

	/**
	 * An XNL function (e.g. the invoke method of an XNLFunction of the XNL configuration)
	 */
	public interface Function {

		/**
		 * Evaluate the function
		 * @param code code of the tag
		 * @return result
		 * @throws Exception when the evaluation fails
		 */
		String invoke(String code) throws Exception;
	}

	/**
	 * Register an XNL function
	 * @param name tag name of the function
	 * @param function function
	 */
	public static void registerFunction(String name, Function function) {
		FUNCTIONS.put(name, function);
	}

	/**
	 * @param showErrors true to render errors into the output (as comment)
	 */
	public void setShowErrors(boolean showErrors) {
		this.showErrors = showErrors;
	}

	/**
	 * @param writeDependencies true if the functions shall write their dependencies
	 */
	public void setWriteDependencies(boolean writeDependencies) {
		this.writeDependencies = writeDependencies;
	}

	/**
	 * @param evaluate false to remove the tags without evaluating them
	 */
	public void setEvaluate(boolean evaluate) {
		this.evaluate = evaluate;
	}

	/**
	 * Replace the XNL tags in the text
	 * @param text text (may be null)
	 * @return text with the tags replaced
	 */
	public String parse(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = tagPattern.matcher(text);
		StringBuffer out = new StringBuffer();

		while (m.find()) {
			String name = m.group(1);
			String code = m.group(2) != null ? m.group(2) : "";
			String result = "";

			if (evaluate) {
				Function function = FUNCTIONS.get(name);

				try {
					if (function == null) {
						throw new IllegalArgumentException("unknown xnl function {" + name + "}");
					}
					result = function.invoke(code);
				} catch (Exception e) {
					logger.error("error while evaluating xnl function {" + name + "}" + (writeDependencies ? "" : " (without dependencies)"), e);
					result = showErrors ? "<!-- xnl error: " + (e.getMessage() != null ? e.getMessage() : e.toString()).replace("--", "- -") + " -->" : "";
				}
			}
			m.appendReplacement(out, Matcher.quoteReplacement(result));
		}
		m.appendTail(out);
		return out.toString();
	}
}
