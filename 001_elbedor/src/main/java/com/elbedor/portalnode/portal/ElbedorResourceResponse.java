package com.elbedor.portalnode.portal;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * The response of a module serving a resource: written directly to the HTTP response.
 */
public class ElbedorResourceResponse extends ElbedorRenderResponse implements ResourceResponse {

	/**
	 * Create an instance
	 * @param id id of the module
	 * @param pboxId id of the pbox
	 * @param absoluteUrl URL of the portal
	 * @param servletResponse HTTP response
	 * @param appendTimestamp append a timestamp to action URLs
	 * @throws IOException
	 */
	public ElbedorResourceResponse(String id, String pboxId, String absoluteUrl, final HttpServletResponse servletResponse, boolean appendTimestamp)
			throws IOException {
		super(id, pboxId, absoluteUrl, servletResponse, new OutputStream() {
			private OutputStream out;

			private OutputStream out() throws IOException {
				if (out == null) {
					out = servletResponse.getOutputStream();
				}
				return out;
			}

			public void write(int b) throws IOException {
				out().write(b);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				out().write(b, off, len);
			}

			public void flush() throws IOException {
				if (out != null) {
					out.flush();
				} else {
					servletResponse.flushBuffer();
				}
			}
		}, appendTimestamp);
	}

	/**
	 * The writer of the HTTP response, so that text reaches it without being flushed
	 * @see com.elbedor.portalnode.portal.ElbedorRenderResponse#getWriter()
	 */
	public PrintWriter getWriter() throws IOException {
		return servletResponse.getWriter();
	}

	/**
	 * The property {@link #HTTP_STATUS_CODE} sets the status of the HTTP response
	 * @see com.elbedor.portalnode.portal.ElbedorRenderResponse#setProperty(java.lang.String, java.lang.String)
	 */
	public void setProperty(String key, String value) {
		if (HTTP_STATUS_CODE.equals(key)) {
			servletResponse.setStatus(Integer.parseInt(value));
		} else {
			super.setProperty(key, value);
		}
	}

	public void setLocale(Locale locale) {
		servletResponse.setLocale(locale);
	}

	public void setContentLength(int length) {
		servletResponse.setContentLength(length);
	}
}
