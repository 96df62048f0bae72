package com.elbedor.lib.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A GET request to an URL, made on construction.
 */
public class HTTPRequest {

	private final static Pattern CHARSET = Pattern.compile("charset=([^;\\s]+)", Pattern.CASE_INSENSITIVE);

	private int status;

	private String content;

	/**
	 * Make the request
	 * @param url URL
	 * @throws IOException when the URL cannot be reached
	 */
	public HTTPRequest(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

		status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		if (in != null) {
			try {
				in.transferTo(out);
			} finally {
				in.close();
			}
		}
		Charset charset = StandardCharsets.UTF_8;
		String contentType = connection.getContentType();

		if (contentType != null) {
			Matcher m = CHARSET.matcher(contentType);

			if (m.find()) {
				charset = Charset.forName(m.group(1).replace("\"", ""));
			}
		}
		content = new String(out.toByteArray(), charset);
	}

	/**
	 * @return true if the response status is 2xx
	 */
	public boolean isOK() {
		return status >= 200 && status < 300;
	}

	/**
	 * @return the response status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @return the full body of the response
	 */
	public String getFullContent() {
		return content;
	}
}
