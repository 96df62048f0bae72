/*
 * Loads the contents of a URL and hands back its status, content type and decoded text as response
 * parameters. Entries of an optional "headers" map become request properties, and the status is
 * read next; a status of 400 or above ends the action with a feedback message. Otherwise the whole
 * body is buffered and decoded with the charset named in the Content-Type, or UTF-8. Any
 * IOException on the way is logged and its message becomes the feedback.
 */
package com.elbedor.portalnode.genericmodules.object.actions;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.portalnode.action.GenericPluggableAction;
import com.elbedor.api.portalnode.action.PluggableActionException;
import com.elbedor.api.portalnode.action.PluggableActionRequest;
import com.elbedor.api.portalnode.action.PluggableActionResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Action that loads the contents of an URL (GET). Parameters: url, headers (optional map of
 * request headers). Results: content (the text, decoded with the charset of the response,
 * default UTF-8), contenttype, status.
 */
public class URLLoaderAction extends GenericPluggableAction {

	/**
	 * Captures the charset token up to a ";" or whitespace; for "text/html;
	 * charset=\"ISO-8859-1\"" it captures "\"ISO-8859-1\"", whose quotes are stripped before the
	 * lookup.
	 */
	private final static Pattern CHARSET = Pattern.compile("charset=([^;\\s]+)", Pattern.CASE_INSENSITIVE);

	/**
	 * @see com.elbedor.api.portalnode.action.GenericPluggableAction#processAction(com.elbedor.api.portalnode.action.PluggableActionRequest, com.elbedor.api.portalnode.action.PluggableActionResponse)
	 */
	public boolean processAction(PluggableActionRequest request, PluggableActionResponse response) throws PluggableActionException {
		if (!assertRequiredParametersSet(request, new String[] { "url" })) {
			response.setFeedbackMessage("no url given");
			return false;
		}
		String url = ObjectTransformer.getString(request.getParameter("url"), null);

		try {
			URLConnection connection = new URL(url).openConnection();
			Object headers = request.getParameter("headers");

			if (headers instanceof Map) {
				for (Iterator i = ((Map) headers).entrySet().iterator(); i.hasNext();) {
					Map.Entry entry = (Map.Entry) i.next();

					connection.setRequestProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
				}
			}
			// getResponseCode connects, so the headers must be set before this line. Non-HTTP
			// connections such as file URLs have no status and count as 200.
			int status = connection instanceof HttpURLConnection ? ((HttpURLConnection) connection).getResponseCode() : 200;

			// Set before the check so callers also see a failing status, e.g. 404, next to the
			// feedback message.
			response.setParameter("status", Integer.valueOf(status));
			if (status >= 400) {
				response.setFeedbackMessage("loading " + url + " failed with status " + status);
				return false;
			}
			// The whole body is buffered before decoding so that a multibyte character split
			// across reads is decoded intact.
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			try (InputStream in = connection.getInputStream()) {
				in.transferTo(out);
			}
			String contentType = connection.getContentType();
			Charset charset = StandardCharsets.UTF_8;

			if (contentType != null) {
				Matcher m = CHARSET.matcher(contentType);

				if (m.find()) {
					try {
						// Charset.forName throws IllegalCharsetNameException or
						// UnsupportedCharsetException, both IllegalArgumentException subclasses
						// caught below.
						charset = Charset.forName(m.group(1).replace("\"", ""));
					} catch (IllegalArgumentException e) {
						// unknown or malformed charset name, keep UTF-8
					}
				}
			}
			response.setParameter("contenttype", contentType);
			response.setParameter("content", new String(out.toByteArray(), charset));
			return true;
		} catch (IOException e) {
			// Also catches MalformedURLException from a bad url parameter, since it is an
			// IOException.
			logger.error("error while loading " + url, e);
			response.setFeedbackMessage(e.getLocalizedMessage());
			return false;
		}
	}
}
