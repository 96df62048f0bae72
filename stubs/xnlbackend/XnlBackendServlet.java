/*
 * Stand-in for the XNL backend (a separate server of the content server that runs XNL
 * functions and is not served by any registry). It answers the calls of XNLFunction on this
 * machine: POST ?method=<package>.<function>.<function> with the form fields of the
 * parameters and "code"; the answer is the result XML whose return value is the code with every
 * <key>...</key> parameter element replaced by the parameter's value (URL-encoded). A parameter
 * "dependency" of the form "type.id" is reported as dependency of the rendered object.
 */
package xnlbackend;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers XNL function calls (see the comment at the top of the file).
 */
public class XnlBackendServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		req.setCharacterEncoding("UTF-8");
		Map<String, String[]> params = req.getParameterMap();
		String code = req.getParameter("code");

		resp.setContentType("text/xml; charset=UTF-8");
		resp.getWriter().write(answer(req.getParameter("method"), code != null ? code : "", params));
	}

	/**
	 * Compute the result XML of a call
	 * @param method called method
	 * @param code code of the call
	 * @param params form fields
	 * @return result XML
	 * @throws IOException
	 */
	public static String answer(String method, String code, Map<String, String[]> params) throws IOException {
		String value = code;

		for (Map.Entry<String, String[]> param : params.entrySet()) {
			if (!"code".equals(param.getKey()) && !"method".equals(param.getKey())) {
				value = value.replaceAll("(?s)<" + Pattern.quote(param.getKey()) + ">.*</" + Pattern.quote(param.getKey()) + ">",
						Matcher.quoteReplacement(param.getValue()[0]));
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><returnvalue>");

		xml.append(URLEncoder.encode(value, StandardCharsets.UTF_8.name())).append("</returnvalue>");
		xml.append("<infos><info type=\"info\" key=\"xnlbackend\"><text>called ").append(method != null ? method.replace("<", "") : "")
				.append("</text></info></infos><dependencies>");
		String[] dependency = params.get("dependency");

		if (dependency != null && dependency[0].matches("[0-9]+\\.[0-9]+")) {
			String[] typeAndId = dependency[0].split("\\.");

			xml.append("<dependency type=\"").append(typeAndId[0]).append("\" id=\"").append(typeAndId[1]).append("\" event=\"1\" ignore=\"0\"/>");
		}
		return xml.append("</dependencies></result>").toString();
	}
}
