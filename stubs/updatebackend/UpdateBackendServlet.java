/*
 * Stand-in for the update server of the product vendor (not served by any registry). It answers
 * the update check of the portal (UpdateChecker) on this machine: GET ?p=<product>&v=<version>
 * &b=<build>&h=<hardware checksum>&k=<licence serial> is answered with the line "1" when the
 * newest version/build it is configured with (init parameters newestVersion and newestBuild,
 * default 4 and 12213) is newer than the one sent, else "0".
 */
package updatebackend;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers update checks (see the comment at the top of the file).
 */
public class UpdateBackendServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private int number(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String product = req.getParameter("p");
		String version = req.getParameter("v");
		String build = req.getParameter("b");
		if (product == null || version == null || build == null) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "product, version and build are required");
			return;
		}
		int newestVersion = number(getInitParameter("newestVersion") != null ? getInitParameter("newestVersion") : "4");
		int newestBuild = number(getInitParameter("newestBuild") != null ? getInitParameter("newestBuild") : "12213");
		int sentVersion = number(version);
		int sentBuild = number(build);
		boolean newer = newestVersion > sentVersion || (newestVersion == sentVersion && newestBuild > sentBuild);
		log("update check of " + product + " " + version + "/" + build + ": " + (newer ? "update available" : "up to date"));
		resp.setContentType("text/plain; charset=UTF-8");
		resp.getWriter().write(newer ? "1\n" : "0\n");
	}
}
