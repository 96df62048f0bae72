package com.elbedor.contentnode.servlets;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.aloha.AlohaRenderer;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.factory.url.DynamicUrlFactory;
import com.elbedor.contentnode.factory.url.StaticUrlFactory;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.lib.etc.NodeConfigManager;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.render.RenderResult;
import com.elbedor.lib.render.RenderType;
import com.elbedor.lib.render.RendererFactory;
import com.elbedor.lib.render.TemplateRenderer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * With this servlet you can render a template in the scope of a page, given by the realid of the page.
 * The result is returned as JSON containing the rendered content, the editables and the blocks.
 * 
 * @deprecated use the page rendering over REST
 *
 */
@Deprecated
public class AlohaTagServlet extends ContentNodeUserServlet {
	private static final long serialVersionUID = 2446685420176165040L;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbedor.contentnode.servlets.ContentNodeUserServlet#doGet(javax.servlet .http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse, com.elbedor.contentnode.factory.ContentNodeFactory,
	 * com.elbedor.lib.base.factory.Transaction)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response, final ContentNodeFactory factory,
			Transaction t) throws ServletException, IOException {
		NodePreferences nodePreferences = t.getNodeConfig().getDefaultPreferences();

		// check for a prefix prefix, if present, prepend it to the stag and webapp
		// prefix preferences
		boolean prefixSet = false;
		String prefix = ObjectTransformer.getString(request.getParameter("proxyprefix"), null);
		if (!StringUtils.isEmpty(prefix) && prefix.matches("(/[\\w.~%-]+)+/?")) {
			prefixSet = true;
			nodePreferences.setProperty("contentnode.global.config.stag_prefix", prefix + nodePreferences.getProperty("contentnode.global.config.stag_prefix"));
			nodePreferences.setProperty("contentnode.global.config.portletapp_prefix", prefix + nodePreferences.getProperty("contentnode.global.config.portletapp_prefix"));
		}

		// set to true if editor links have to be rendered, false if frontend links
		// have to be rendered
		boolean backendUrls = true;

		// check whether frontend links are requested or not
		if ("frontend".equals(ObjectTransformer.getString(request.getParameter("links"), null))) {
			backendUrls = false;
		}

		try {
			Integer pageId = ObjectTransformer.getInteger(request.getParameter("realid"), null);
			if (pageId == null) {
				response.setStatus(404);
				return;
			}

			String template = ObjectTransformer.getString(request.getParameter("template"), null);
			if (template == null) {
				response.setStatus(404);
				return;
			}
			String real = request.getParameter("real");
			int renderMode = 9;

			// In some cases we want to show the non dynamic state
			if (!"view".equals(real)) {
				renderMode = 8;
			}

			Page page = null;
			Folder folder = null;
			try {

				page = t.getObject(Page.class, pageId);
				if (page == null) {
					response.setStatus(404);
					return;
				}
				folder = page.getFolder();
				// use the content mime type as returned by the page when it is rendered
				// this is retrieved from the markup language of the template
				response.setContentType(page.getTemplate().getMarkupLanguage().getContentType());
			} catch (NodeException e) {
				halt("Could not load the page, probably you have provided an invalid pageId.", response);
				logger.error("Could not load Page with id { " + pageId + " }", e);
				return;
			}
			// the writer is taken after the content type is set, so that it writes in the content type's charset
			PrintWriter writer = response.getWriter();

			// Check the view priviledge on the page/template
			PermHandler permHandler = t.getPermHandler();
			boolean permission = permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER, folder.getId(), 11);
			if (!permission) {
				permission = permHandler.checkRolePermission(folder.getId(), Page.TYPE_PAGE_INTEGER, page.getLanguageId(), 10);
			}
			if (!permission) {
				halt("You don't have the permission to view this page.", response);
				// TODO i18n-fy message
				return;
			}

			try {
				NodePreferences preferences = NodeConfigManager.getConfiguration(factory.getConfigurationKey())
						.getDefaultPreferences();
				RenderType renderType = RenderType.getDefaultRenderType(preferences, renderMode, t.getSessionId(), 0);

				if (backendUrls) {
					renderType.setRenderUrlFactory(new DynamicUrlFactory(t.getSessionId()));

					// Use backend links in the templates (Aloha only)
					renderType.setParameter("aloha_links", "backend");
				} else {
					renderType.setRenderUrlFactory(new StaticUrlFactory(16, 16, null));

					// Use frontend links in the templates (Aloha only)
					renderType.setParameter("aloha_links", "frontend");
				}

				// Do not add script includes
				renderType.setParameter("add_script_includes", Boolean.FALSE);

				// Ensure that the aloha renderer is active
				renderType.addRenderer("aloha");

				// Set the language of the page
				renderType.setParameter("language", page.getLanguage());
				// update the transaction with the new render type
				t.setRenderType(renderType);

				// Now go and render the template
				RenderResult renderResult = new RenderResult();
				final TemplateRenderer renderer = RendererFactory.getRenderer(renderType.getDefaultRenderer());
				renderType.push(page);
				final String renderedTag;

				try {
					renderedTag = renderer.render(renderResult, template);
				} finally {
					renderType.pop();
				}

				// Assemble meta JSON information
				final ObjectMapper mapper = new ObjectMapper();
				final StringWriter sw = new StringWriter();
				try {
					final JsonGenerator jg = new JsonFactory().createJsonGenerator(sw);
					jg.useDefaultPrettyPrinter();
					ObjectNode responseObject = mapper.createObjectNode();
					responseObject.put("content", renderedTag);

					ArrayNode editablesNode = mapper.createArrayNode();
					List editables = AlohaRenderer.getEditables(renderResult, mapper);
					for (Object node : editables) {
						editablesNode.add((JsonNode) node);
					}
					responseObject.put("editables", editablesNode);

					ArrayNode blocksNode = mapper.createArrayNode();
					List blocks = AlohaRenderer.getBlocks(renderResult, mapper);
					for (Object node : blocks) {
						blocksNode.add((JsonNode) node);
					}
					responseObject.put("blocks", blocksNode);

					mapper.writeValue(jg, responseObject);

					writer.write(sw.toString());
					writer.close();
				} catch (Exception e) {
					throw new NodeException("Error while writing aloha settings", e);
				}
			} catch (Exception e) {
				halt("Error while rendering page", response);
				logger.error("Error while rendering template", e);
				return;
			}
		} finally {
			// remove the temporarily set prefixes
			if (prefixSet) {
				nodePreferences.unsetProperty("contentnode.global.config.stag_prefix");
				nodePreferences.unsetProperty("contentnode.global.config.portletapp_prefix");
			}
		}
	}
}
