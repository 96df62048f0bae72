/*
 * An HttpServletResponse that keeps all output in an in-memory buffer and records only the status,
 * content type and locale. Header, cookie, length and encoding calls are ignored, and URL encoding
 * returns its input unchanged. Because isCommitted always returns false and the reset methods
 * clear the buffer without throwing, callers can reset this response at any time.
 */
package com.elbedor.portalnode.portlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Response used when the portal includes a servlet of a portlet application only for its side
 * effects (e.g. the invoker servlet creating a session): output is collected and dropped.
 */
public class DummyServletResponse implements HttpServletResponse {

	/**
	 * Both getOutputStream and getWriter write into this one buffer.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	private int status = SC_OK;

	private String contentType;

	private Locale locale = Locale.getDefault();

	public void addCookie(Cookie cookie) {
	}

	public boolean containsHeader(String name) {
		return false;
	}

	public String encodeURL(String url) {
		return url;
	}

	public String encodeRedirectURL(String url) {
		return url;
	}

	public String encodeUrl(String url) {
		return url;
	}

	public String encodeRedirectUrl(String url) {
		return url;
	}

	/**
	 * Only the code is recorded; the message is dropped and nothing is written.
	 */
	public void sendError(int sc, String msg) throws IOException {
		status = sc;
	}

	public void sendError(int sc) throws IOException {
		status = sc;
	}

	/**
	 * A redirect only sets status 302; the location is dropped.
	 */
	public void sendRedirect(String location) throws IOException {
		status = SC_FOUND;
	}

	public void setDateHeader(String name, long date) {
	}

	public void addDateHeader(String name, long date) {
	}

	public void setHeader(String name, String value) {
	}

	public void addHeader(String name, String value) {
	}

	public void setIntHeader(String name, int value) {
	}

	public void addIntHeader(String name, int value) {
	}

	public void setStatus(int sc) {
		status = sc;
	}

	public void setStatus(int sc, String sm) {
		status = sc;
	}

	public int getStatus() {
		return status;
	}

	public String getHeader(String name) {
		return null;
	}

	public Collection<String> getHeaders(String name) {
		return Collections.emptyList();
	}

	public Collection<String> getHeaderNames() {
		return Collections.emptyList();
	}

	public String getCharacterEncoding() {
		// Always UTF-8, matching the charset of getWriter; setCharacterEncoding does not change
		// it.
		return "UTF-8";
	}

	public String getContentType() {
		return contentType;
	}

	public ServletOutputStream getOutputStream() throws IOException {
		return new ServletOutputStream() {
			public void write(int b) {
				buffer.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener writeListener) {
			}
		};
	}

	public PrintWriter getWriter() throws IOException {
		// Returns a new PrintWriter on each call. The OutputStreamWriter buffers characters, so
		// text reaches the buffer only when the writer is flushed or closed.
		return new PrintWriter(new OutputStreamWriter(buffer, StandardCharsets.UTF_8));
	}

	public void setCharacterEncoding(String charset) {
	}

	public void setContentLength(int len) {
	}

	public void setContentLengthLong(long len) {
	}

	public void setContentType(String type) {
		contentType = type;
	}

	public void setBufferSize(int size) {
	}

	public int getBufferSize() {
		// Reports the number of bytes collected so far rather than a set capacity; setBufferSize
		// has no effect.
		return buffer.size();
	}

	public void flushBuffer() throws IOException {
	}

	public void resetBuffer() {
		buffer.reset();
	}

	public boolean isCommitted() {
		return false;
	}

	public void reset() {
		// Clears the output and sets the status back to 200, but keeps the content type and
		// locale.
		buffer.reset();
		status = SC_OK;
	}

	public void setLocale(Locale loc) {
		locale = loc;
	}

	public Locale getLocale() {
		return locale;
	}
}
