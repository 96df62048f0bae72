package com.elbedor.portalnode.portal;

import com.elbedor.portalnode.genericmodules.plugins.FormPlugin2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import javax.portlet.CacheControl;
import javax.portlet.PortletMode;
import javax.portlet.PortletURL;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceURL;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import org.w3c.dom.Element;

/**
 * The render response of a module. The output is collected in a buffer (for the layout
 * template) or written to a given stream (single and binary window states).
 */
public class ElbedorRenderResponse implements RenderResponse {

	/**
	 * id of the module
	 */
	protected String moduleId;

	/**
	 * id of the pbox
	 */
	protected String pboxId;

	/**
	 * URL of the portal
	 */
	protected String absoluteUrl;

	/**
	 * HTTP response
	 */
	protected HttpServletResponse servletResponse;

	/**
	 * append a timestamp to action URLs
	 */
	protected boolean appendTimestamp;

	private OutputStream out;

	private ByteArrayOutputStream buffer;

	private PrintWriter writer;

	private String contentType;

	private String characterEncoding = "UTF-8";

	private String title;

	private CacheControl cacheControl = new ElbedorCacheControl();

	private Map<String, String> properties = new HashMap<String, String>();

	/**
	 * Create a response writing into a buffer
	 * @param moduleId id of the module
	 * @param pboxId id of the pbox
	 * @param absoluteUrl URL of the portal
	 * @param servletResponse HTTP response
	 * @param appendTimestamp append a timestamp to action URLs
	 */
	public ElbedorRenderResponse(String moduleId, String pboxId, String absoluteUrl, HttpServletResponse servletResponse, boolean appendTimestamp) {
		this(moduleId, pboxId, absoluteUrl, servletResponse, null, appendTimestamp);
	}

	/**
	 * Create a response writing into the given stream
	 * @param moduleId id of the module
	 * @param pboxId id of the pbox
	 * @param absoluteUrl URL of the portal
	 * @param servletResponse HTTP response
	 * @param out stream to write to (null: write into a buffer)
	 * @param appendTimestamp append a timestamp to action URLs
	 */
	public ElbedorRenderResponse(String moduleId, String pboxId, String absoluteUrl, HttpServletResponse servletResponse, OutputStream out,
			boolean appendTimestamp) {
		this.moduleId = moduleId;
		this.pboxId = pboxId;
		this.absoluteUrl = absoluteUrl;
		this.servletResponse = servletResponse;
		this.appendTimestamp = appendTimestamp;
		if (out == null) {
			buffer = new ByteArrayOutputStream();
			this.out = buffer;
		} else {
			this.out = out;
		}
	}

	/**
	 * @return the buffered output as string
	 */
	public String getOutput() {
		if (writer != null) {
			writer.flush();
		}
		try {
			return buffer != null ? buffer.toString(characterEncoding) : "";
		} catch (UnsupportedEncodingException e) {
			return buffer.toString();
		}
	}

	/**
	 * @return a response for the same module and pbox that writes into a buffer
	 */
	public ElbedorRenderResponse createBufferedResponse() {
		return new ElbedorRenderResponse(moduleId, pboxId, absoluteUrl, servletResponse, appendTimestamp);
	}

	/**
	 * @param key property name
	 * @return value of a property set on this response (or null)
	 */
	public String getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * @return id of the pbox the module is rendered in
	 */
	public String getPBoxId() {
		return pboxId;
	}

	/**
	 * @return the title set by the module
	 */
	public String getTitle() {
		return title;
	}

	private ElbedorPortletURL createURL(int type) {
		ElbedorPortletURL url = new ElbedorPortletURL(type, moduleId, absoluteUrl, pboxId);
		url.setActionUrlAppendTimestamp(appendTimestamp);
		return url;
	}

	public PortletURL createRenderURL() {
		return createURL(ElbedorPortletURL.RENDER);
	}

	public PortletURL createActionURL() {
		ElbedorPortletURL url = createURL(ElbedorPortletURL.ACTION);

		// the render key that a form set last is sent back with the action (its double click protection checks it)
		url.setParameter(FormPlugin2.RENDERKEY, getProperty(FormPlugin2.RENDERKEY_PARAMETER));
		return url;
	}

	public ResourceURL createResourceURL() {
		return createURL(ElbedorPortletURL.RESOURCE);
	}

	public CacheControl getCacheControl() {
		return cacheControl;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String type) {
		this.contentType = type;
		if (buffer == null && servletResponse != null && !servletResponse.isCommitted()) {
			servletResponse.setContentType(type);
		}
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	/**
	 * Set the character encoding of the output
	 * @param charset encoding
	 */
	public void setCharacterEncoding(String charset) {
		this.characterEncoding = charset;
		if (buffer == null && servletResponse != null && !servletResponse.isCommitted()) {
			servletResponse.setCharacterEncoding(charset);
		}
	}

	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			writer = new PrintWriter(new OutputStreamWriter(out, characterEncoding));
		}
		return writer;
	}

	public Locale getLocale() {
		return servletResponse != null ? servletResponse.getLocale() : Locale.getDefault();
	}

	public void setBufferSize(int size) {
	}

	public int getBufferSize() {
		return buffer != null ? buffer.size() : 0;
	}

	public void flushBuffer() throws IOException {
		if (writer != null) {
			writer.flush();
		}
		out.flush();
	}

	public void resetBuffer() {
		if (writer != null) {
			writer.flush();
		}
		if (buffer != null) {
			buffer.reset();
		}
	}

	public boolean isCommitted() {
		return buffer == null && servletResponse != null && servletResponse.isCommitted();
	}

	public void reset() {
		resetBuffer();
	}

	public OutputStream getPortletOutputStream() throws IOException {
		return out;
	}

	public void addProperty(Cookie cookie) {
		if (servletResponse != null) {
			servletResponse.addCookie(cookie);
		}
	}

	public void addProperty(String key, Element element) {
	}

	public void addProperty(String key, String value) {
		properties.put(key, value);
		if (servletResponse != null && !servletResponse.isCommitted()) {
			servletResponse.addHeader(key, value);
		}
	}

	/**
	 * Add a header to the HTTP response
	 * @param name header name
	 * @param value header value
	 */
	public void addHeader(String name, String value) {
		addProperty(name, value);
	}

	public void setProperty(String key, String value) {
		properties.put(key, value);
		if (servletResponse != null && !servletResponse.isCommitted()) {
			if ("com.elbedor.portalnode.response.304".equals(key)) {
				// the full mode marks an unchanged binary: answer 304 without the content written so far
				servletResponse.resetBuffer();
				servletResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			} else {
				servletResponse.setHeader(key, value);
			}
		}
	}

	public String encodeURL(String path) {
		return servletResponse != null ? servletResponse.encodeURL(path) : path;
	}

	public String getNamespace() {
		return "elbedor_" + moduleId + "_";
	}

	public Element createElement(String tagName) {
		try {
			return javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement(tagName);
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setNextPossiblePortletModes(Collection<PortletMode> portletModes) {
	}

	/**
	 * Cache control of a response
	 */
	protected static class ElbedorCacheControl implements CacheControl {
		private int expirationTime = 0;

		private boolean publicScope = false;

		private String eTag;

		private boolean useCachedContent = false;

		public int getExpirationTime() {
			return expirationTime;
		}

		public void setExpirationTime(int time) {
			this.expirationTime = time;
		}

		public boolean isPublicScope() {
			return publicScope;
		}

		public void setPublicScope(boolean publicScope) {
			this.publicScope = publicScope;
		}

		public String getETag() {
			return eTag;
		}

		public void setETag(String token) {
			this.eTag = token;
		}

		public boolean useCachedContent() {
			return useCachedContent;
		}

		public void setUseCachedContent(boolean useCachedContent) {
			this.useCachedContent = useCachedContent;
		}
	}

	/**
	 * @param pluginId id of a plugin of the module
	 * @return a response for the plugin (its URLs address "module.plugin") that writes into a buffer
	 */
	public ElbedorRenderResponse createPluginResponse(String pluginId) {
		String module = moduleId.indexOf('.') >= 0 ? moduleId.substring(0, moduleId.indexOf('.')) : moduleId;

		return new ElbedorRenderResponse(module + "." + pluginId, pboxId, absoluteUrl, servletResponse, appendTimestamp);
	}
}
