/*
 * Serves pages over REST under /page. It loads, creates, copies, saves, previews, renders,
 * publishes, takes offline, translates, deletes and searches pages by live URL, and also lists
 * them, adds tags, restores versions and cancels editing. Most endpoints find the page through
 * getPage, which checks that it exists and then checks permission with PermissionFilter, and they
 * turn EntityNotFoundException into a NOTFOUND response. Editing endpoints fetch the page again
 * from the transaction with true as the third argument before changing and saving it. Many of them
 * open a ChannelTrx for the requested node, so that lookups happen in that channel. Rendering sets
 * the transaction's RenderType for a single ContentRenderer call and restores the previous one in
 * finally.
 */
package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.ChannelTrx;
import com.elbedor.contentnode.factory.MultichannellingFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.object.PageFactory;
import com.elbedor.contentnode.i18n.I18NHelper;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.PageVersion;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.parser.ContentRenderer;
import com.elbedor.contentnode.perm.PermHandler.ObjectPermission;
import com.elbedor.contentnode.rest.exceptions.EntityNotFoundException;
import com.elbedor.contentnode.rest.model.Property;
import com.elbedor.contentnode.rest.model.Reference;
import com.elbedor.contentnode.rest.model.Tag;
import com.elbedor.contentnode.rest.model.request.ContentTagCreateRequest;
import com.elbedor.contentnode.rest.model.request.LinksType;
import com.elbedor.contentnode.rest.model.request.PageCreateRequest;
import com.elbedor.contentnode.rest.model.request.PageOfflineRequest;
import com.elbedor.contentnode.rest.model.request.PagePreviewRequest;
import com.elbedor.contentnode.rest.model.request.PagePublishRequest;
import com.elbedor.contentnode.rest.model.request.PageSaveRequest;
import com.elbedor.contentnode.rest.model.request.UnlocalizeRequest;
import com.elbedor.contentnode.rest.model.request.page.PageCopyRequest;
import com.elbedor.contentnode.rest.model.request.page.TargetFolder;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ReferencedSyncableObjectsListResponse;
import com.elbedor.contentnode.rest.model.response.PageListResponse;
import com.elbedor.contentnode.rest.model.response.PageLoadResponse;
import com.elbedor.contentnode.rest.model.response.PagePreviewResponse;
import com.elbedor.contentnode.rest.model.response.PageRenderResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.model.response.TagCreateResponse;
import com.elbedor.contentnode.rest.model.response.page.PageCopyResponse;
import com.elbedor.contentnode.rest.resource.PageResource;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.InFolderParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PageListParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PublishableParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.WastebinParameterBean;
import com.elbedor.contentnode.rest.util.ListBuilder;
import com.elbedor.contentnode.rest.util.MiscUtils;
import com.elbedor.contentnode.rest.util.ModelBuilder;
import com.elbedor.contentnode.rest.util.PermissionFilter;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.render.RenderResult;
import com.elbedor.lib.render.RenderType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.ws.rs.BeanParam;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

/**
 * Access to pages for the REST resources, and the pages of the content server
 */
@Path("/page")
public class PageResourceImpl extends AuthenticatedContentNodeResource implements PageResource {

	/**
	 * Load the page, which the user must be allowed to view
	 * @param id page id
	 * @return response with the page (NOTFOUND when it does not exist)
	 * @throws NodeException
	 */
	public PageLoadResponse load(String id) throws NodeException {
		// Calls the full overload with every flag false and no node or package, so view permission
		// is enough and only content and object tags are included.
		return load(id, false, false, false, false, false, false, false, false, false, false, null, null);
	}

	/**
	 * Get the page with the id, checking the permission of the user on the page's folder
	 * @param id page id
	 * @param perm required permission
	 * @return page
	 * @throws NodeException when the page does not exist (404) or the permission is missing
	 */
	public static Page getPage(Integer id, ObjectPermission perm) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		// A null id skips the transaction lookup and is reported as not found, with the text
		// "null" in the message.
		Page page = id == null ? null : t.getObject(Page.class, id);
		if (page == null) {
			throw new EntityNotFoundException(I18NHelper.get("page.notfound", String.valueOf(id)));
		}
		// Existence is checked before permission, so a missing page always gives
		// EntityNotFoundException. The permission check is made on the page object with the
		// requested permission.
		if (!PermissionFilter.check(page, perm)) {
			throw new InsufficientPrivilegesException(I18NHelper.get("page.nopermission", String.valueOf(id)));
		}
		return page;
	}

	@Override
	@POST
	@Path("/create")
	public PageLoadResponse create(PageCreateRequest request) throws NodeException {
		PageLoadResponse response = new PageLoadResponse();
		Folder folder;
		try {
			// Creating a page needs edit permission on the target folder.
			folder = MiscUtils.load(Folder.class, request.getFolderId(), ObjectPermission.edit);
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
			return response;
		}
		Transaction t = getTransaction();
		Page page;
		if (request.getVariantId() != null) {
			// a page variant shares the content of the page
			Page original = getPage(request.getVariantId(), ObjectPermission.view);
			page = t.createObject(Page.class);
			page.setContentId(original.getContent().getId());
			page.setTemplateId(original.getTemplateId());
			page.setName(original.getName());
		} else {
			page = t.createObject(Page.class);
			Integer templateId = request.getTemplateId();
			// Without a template id the first template linked to the folder is used, so templates
			// [7, 9] give template 7. With none linked, the request fails before anything is
			// saved.
			if (templateId == null) {
				List<Template> templates = folder.getTemplates();
				if (templates.isEmpty()) {
					response.setResponseInfo(new ResponseInfo(ResponseCode.INVALIDDATA, "No template given and none linked to the folder"));
					return response;
				}
				templateId = templates.get(0).getId();
			}
			page.setTemplateId(templateId);
		}
		// Set after both branches, so a variant is also placed in the requested folder rather than
		// in the original's folder.
		page.setFolderId(folder.getId());
		// Request values override the name taken from a variant's original.
		if (request.getPageName() != null) {
			page.setName(request.getPageName());
		}
		if (request.getFileName() != null) {
			page.setFilename(request.getFileName());
		}
		if (request.getDescription() != null) {
			page.setDescription(request.getDescription());
		}
		if (request.getPriority() != null) {
			// ObjectTransformer.getInt is called with 1 as the fallback argument.
			page.setPriority(ObjectTransformer.getInt(request.getPriority(), 1));
		}
		if (request.getContentSetId() != null) {
			page.setContentsetId(request.getContentSetId());
		}
		if (request.getLanguage() != null) {
			// An unknown language code returns INVALIDDATA before save(), so no page is created.
			ContentLanguage language = getLanguage(request.getLanguage());
			if (language == null) {
				response.setResponseInfo(new ResponseInfo(ResponseCode.INVALIDDATA, "Unknown language " + request.getLanguage()));
				return response;
			}
			page.setLanguage(language);
		}
		Integer nodeId = request.getNodeId();
		// Channel info is set only when the node exists and is a channel. For a master node or an
		// unknown id, the page is created without it.
		if (nodeId != null && nodeId != 0) {
			Node node = t.getObject(Node.class, nodeId);
			if (node != null && node.isChannel()) {
				page.setChannelInfo(nodeId, null);
			}
		}
		page.save();
		// The page is read again through the id it received on save(), and the model is built
		// without extra references.
		response.setPage(ModelBuilder.getPage(t.getObject(Page.class, page.getId()), null));
		response.setResponseInfo(ResponseInfo.ok("Created page with id { " + page.getId() + " }"));
		return response;
	}

	@Override
	@POST
	@Path("/copy")
	public PageCopyResponse copy(PageCopyRequest request, @QueryParam("wait") @DefaultValue("0") long waitMs) throws NodeException {
		PageCopyResponse response = new PageCopyResponse();
		List<com.elbedor.contentnode.rest.model.Page> copies = new ArrayList<>();
		for (Integer sourceId : request.getSourcePageIds()) {
			Page source;
			// Each source is looked up in its own channel transaction for request.getNodeId(). The
			// copying below runs after that transaction is closed.
			try (ChannelTrx ctrx = channelTrx(request.getNodeId())) {
				source = getPage(sourceId, ObjectPermission.view);
			} catch (EntityNotFoundException e) {
				// A missing source ends the whole request with NOTFOUND. Copies already saved for
				// earlier sources stay saved, but they are not put into the response.
				response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
				return response;
			}
			// Every source is copied once into every target folder, so 2 sources and 3 folders
			// give 6 copies, all counted in the OK message.
			for (TargetFolder target : request.getTargetFolders()) {
				Folder folder;
				try {
					// A missing target folder also ends the request at this point, after the
					// copies made so far.
					folder = MiscUtils.load(Folder.class, String.valueOf(target.getId()), ObjectPermission.edit);
				} catch (EntityNotFoundException e) {
					response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
					return response;
				}
				Page copy = source.copy();
				copy.setFolderId(folder.getId());
				// A channel id of null or 0 leaves the copy without channel info.
				if (target.getChannelId() != null && target.getChannelId() != 0) {
					copy.setChannelInfo(target.getChannelId(), null);
				}
				copy.save();
				copies.add(ModelBuilder.getPage(copy, null));
			}
		}
		response.setPages(copies);
		response.setResponseInfo(ResponseInfo.ok("Copied " + copies.size() + " pages"));
		return response;
	}

	@Override
	@POST
	@Path("/save/{id}")
	public GenericResponse save(@PathParam("id") String id, PageSaveRequest request) throws NodeException {
		Page page;
		try {
			// A non-numeric id becomes the fallback null and is therefore reported as not found.
			// Once edit permission is confirmed, the page is fetched again with true for the
			// changes below.
			page = getTransaction().getObject(Page.class, getPage(ObjectTransformer.getInteger(id, null), ObjectPermission.edit).getId(), true);
		} catch (EntityNotFoundException e) {
			return response(ResponseCode.NOTFOUND, e.getMessage());
		}
		com.elbedor.contentnode.rest.model.Page model = request.getPage();
		if (model != null) {
			if (model.getName() != null) {
				page.setName(model.getName());
			}
			// An explicit file name wins. Without one, deriveFileName replaces the file name with
			// an empty string, and when neither applies the stored name is kept.
			if (model.getFileName() != null) {
				page.setFilename(model.getFileName());
			} else if (request.isDeriveFileName()) {
				page.setFilename("");
			}
			if (model.getDescription() != null) {
				page.setDescription(model.getDescription());
			}
			// Only positive priorities are applied; 0 or less leaves the stored priority as it is.
			if (model.getPriority() > 0) {
				page.setPriority(model.getPriority());
			}
			// setTemplateId is called only when the template id differs from the current one.
			if (model.getTemplateId() != null && !model.getTemplateId().equals(page.getTemplateId())) {
				page.setTemplateId(model.getTemplateId());
			}
			if (model.getTags() != null) {
				setTagValues(page, model.getTags());
			}
		}
		if (request.getDelete() != null) {
			// Tag names that do not exist on the page are ignored.
			for (String tagName : request.getDelete()) {
				ContentTag tag = page.getContentTag(tagName);
				if (tag != null) {
					tag.delete();
				}
			}
		}
		// Clearing the publish or offline time needs publish permission. This check comes after
		// the name, tag and deletion changes above, and on failure save() is not reached.
		if ((request.isClearPublishAt() || request.isClearOfflineAt()) && !PermissionFilter.check(page, ObjectPermission.publish)) {
			return response(ResponseCode.PERMISSION, I18NHelper.get("page.nopermission", id));
		}
		if (request.isClearPublishAt()) {
			page.clearTimePub();
		}
		if (request.isClearOfflineAt()) {
			page.clearTimeOff();
		}
		page.save();
		// Unlock happens only after the page was saved.
		if (request.isUnlock()) {
			page.unlock();
		}
		return response(ResponseCode.OK, "saved page with id { " + page.getId() + " }");
	}

	@Override
	public PageLoadResponse load(String id, boolean update, boolean template, boolean folder, boolean langvars, boolean pagevars, boolean workflow,
			boolean translationstatus, boolean versioninfo, Integer nodeId) throws NodeException {
		// Interface overload that passes false for disinherited and construct and no staging
		// package.
		return load(id, update, template, folder, langvars, pagevars, workflow, translationstatus, versioninfo, false, false, nodeId, null);
	}

	@Override
	@GET
	@Path("/load/{id}")
	public PageLoadResponse load(@PathParam("id") String id, @QueryParam("update") @DefaultValue("false") boolean update,
			@QueryParam("template") @DefaultValue("false") boolean template, @QueryParam("folder") @DefaultValue("false") boolean folder,
			@QueryParam("langvars") @DefaultValue("false") boolean langvars, @QueryParam("pagevars") @DefaultValue("false") boolean pagevars,
			@QueryParam("workflow") @DefaultValue("false") boolean workflow, @QueryParam("translationstatus") @DefaultValue("false") boolean translationstatus,
			@QueryParam("versioninfo") @DefaultValue("false") boolean versioninfo, @QueryParam("disinherited") @DefaultValue("false") boolean disinherited,
			@QueryParam("construct") @DefaultValue("false") boolean construct, @QueryParam("nodeId") Integer nodeId,
			@QueryParam("package") String stagingPackageName) throws NodeException {
		PageLoadResponse response = new PageLoadResponse();
		try (ChannelTrx ctrx = channelTrx(nodeId)) {
			// Permission is checked on the page as found in the channel context, before any
			// channel variant is swapped in.
			Page page = getPage(ObjectTransformer.getInteger(id, null), update ? ObjectPermission.edit : ObjectPermission.view);
			// With a node id other than 0, the node's channel variant replaces the page; a null
			// variant keeps the page that was loaded.
			if (nodeId != null && nodeId != 0) {
				Page variant = page.getChannelVariant(getTransaction().getObject(Node.class, nodeId));
				page = variant != null ? variant : page;
			}
			// Content and object tags are always included, while template, folder and language
			// variants are added only when asked for.
			List<Reference> refs = new ArrayList<>();
			refs.add(Reference.CONTENT_TAGS);
			refs.add(Reference.OBJECT_TAGS);
			if (template) {
				refs.add(Reference.TEMPLATE);
			}
			if (folder) {
				refs.add(Reference.FOLDER);
			}
			if (langvars) {
				refs.add(Reference.LANGUAGEVARIANTS);
			}
			response.setPage(ModelBuilder.getPage(page, refs));
			response.setResponseInfo(ResponseInfo.ok("Loaded page with id { " + id + " } successfully"));
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
		}
		return response;
	}

	@Override
	@GET
	public PageListResponse list(@BeanParam InFolderParameterBean inFolder, @BeanParam PageListParameterBean pageListParams,
			@BeanParam FilterParameterBean filter, @BeanParam SortParameterBean sorting, @BeanParam PagingParameterBean paging,
			@BeanParam PublishableParameterBean publishParams, @BeanParam WastebinParameterBean wastebinParams) throws NodeException {
		PageListResponse response = new PageListResponse();
		// When pageListParams is null, channelTrx gets null for the node.
		try (ChannelTrx ctrx = channelTrx(pageListParams != null ? pageListParams.nodeId : null)) {
			List<Page> pages = getPages(inFolder, pageListParams, publishParams, wastebinParams);
			List<com.elbedor.contentnode.rest.model.Page> models = new ArrayList<>();
			for (Page page : pages) {
				models.add(ModelBuilder.getPage(page, null));
			}
			Map<String, Function<com.elbedor.contentnode.rest.model.Page, Object>> sortAttributes = new LinkedHashMap<>();
			sortAttributes.put("id", com.elbedor.contentnode.rest.model.Page::getId);
			sortAttributes.put("name", com.elbedor.contentnode.rest.model.Page::getName);
			sortAttributes.put("fileName", com.elbedor.contentnode.rest.model.Page::getFileName);
			// Both "fileName" and "filename" sort by the file name, so either spelling works as
			// the sort attribute.
			sortAttributes.put("filename", com.elbedor.contentnode.rest.model.Page::getFileName);
			sortAttributes.put("priority", com.elbedor.contentnode.rest.model.Page::getPriority);
			// The filter looks at id, name, file name and description. Sorting also offers
			// priority, but not description.
			List<Function<com.elbedor.contentnode.rest.model.Page, Object>> filterAttributes = new ArrayList<>();
			filterAttributes.add(p -> p.getId());
			filterAttributes.add(com.elbedor.contentnode.rest.model.Page::getName);
			filterAttributes.add(com.elbedor.contentnode.rest.model.Page::getFileName);
			filterAttributes.add(com.elbedor.contentnode.rest.model.Page::getDescription);
			// Filtering, sorting and paging run in memory, after all matching pages were loaded
			// and turned into models.
			return ListBuilder.from(models, (com.elbedor.contentnode.rest.model.Page p) -> p).filter(AttributeSorting.filter(filter, filterAttributes))
					.sort(AttributeSorting.comparator(sorting, sortAttributes)).page(paging).to(response);
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
			return response;
		}
	}

	@Override
	@POST
	@Path("/preview")
	public PagePreviewResponse preview(PagePreviewRequest request) {
		PagePreviewResponse response = new PagePreviewResponse();
		// Unlike the other endpoints, which declare NodeException, this one logs any NodeException
		// from the preview and returns it as a FAILURE response.
		try {
			return preview(request, response);
		} catch (NodeException e) {
			NodeLogger.getNodeLogger(getClass()).error("Error while rendering the preview", e);
			response.setResponseInfo(new ResponseInfo(ResponseCode.FAILURE, "Error while rendering the preview: " + e.getMessage()));
			return response;
		}
	}

	/**
	 * Render the page of the request without saving it
	 * @param request request with the page
	 * @param response response to fill
	 * @return response with the preview
	 * @throws NodeException
	 */
	protected PagePreviewResponse preview(PagePreviewRequest request, PagePreviewResponse response) throws NodeException {
		// Both request and its page are dereferenced without a null check, and the page's id
		// selects the stored page.
		com.elbedor.contentnode.rest.model.Page model = request.getPage();
		Page page;
		try (ChannelTrx ctrx = channelTrx(request.getNodeId())) {
			// The page only needs view permission. The setters below act on the object returned by
			// copy(), which this method never saves.
			page = getPage(model.getId(), ObjectPermission.view).copy();
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
			return response;
		}
		// the copy gets the data of the model, but is not saved
		if (model.getName() != null) {
			page.setName(model.getName());
		}
		if (model.getTemplateId() != null) {
			page.setTemplateId(model.getTemplateId());
		}
		if (model.getTags() != null) {
			// Only tags that already exist on the copy are changed, and only through their string
			// values. Unknown tag names, unknown part key names and null string values are
			// skipped.
			for (Map.Entry<String, Tag> entry : model.getTags().entrySet()) {
				ContentTag tag = page.getContentTag(entry.getKey());
				if (tag != null && entry.getValue().getProperties() != null) {
					for (Map.Entry<String, Property> property : entry.getValue().getProperties().entrySet()) {
						Value value = tag.getValues().getByKeyname(property.getKey());
						if (value != null && property.getValue().getStringValue() != null) {
							value.setValueText(property.getValue().getStringValue());
						}
					}
				}
			}
		}
		Template template = page.getTemplate();
		// The preview always renders in EM_PREVIEW mode, and a page without a template renders an
		// empty source.
		response.setPreview(renderPage(page, template != null ? template.getSource() : "", RenderType.EM_PREVIEW, new RenderResult()));
		response.setResponseInfo(ResponseInfo.ok("Rendered page preview"));
		return response;
	}

	@Override
	public GenericResponse publish(String id, PagePublishRequest request) throws NodeException {
		// Passes no node id, so no channel is selected.
		return publish(id, null, request);
	}

	@Override
	@POST
	@Path("/publish/{id}")
	public GenericResponse publish(@PathParam("id") String id, @QueryParam("nodeId") Integer nodeId, PagePublishRequest request) throws NodeException {
		Page page;
		// Only the lookup runs inside the channel transaction; publishing below happens after it
		// is closed.
		try (ChannelTrx ctrx = channelTrx(nodeId)) {
			page = getTransaction().getObject(Page.class, getPage(ObjectTransformer.getInteger(id, null), ObjectPermission.edit).getId(), true);
		} catch (EntityNotFoundException e) {
			return response(ResponseCode.NOTFOUND, e.getMessage());
		}
		List<Page> pages = new ArrayList<>();
		pages.add(page);
		// With alllang, each language variant not already in the list is added, fetched again with
		// true. Whether a page counts as already listed depends on Page equality.
		if (request != null && request.isAlllang()) {
			for (Page variant : page.getLanguageVariants(false)) {
				if (!pages.contains(variant)) {
					pages.add(getTransaction().getObject(Page.class, variant.getId(), true));
				}
			}
		}
		for (Page toPublish : pages) {
			if (request != null && request.isClearPublishAt()) {
				toPublish.clearTimePub();
			}
			if (request != null && request.isClearOfflineAt()) {
				toPublish.clearTimeOff();
			}
			// Without a request, at is 0, which leads to publish() without a time.
			int at = request != null ? request.getAt() : 0;
			// Without publish permission, the current user id goes into pub_queue and the
			// requested time into time_pub_queue, and the page is saved instead of being
			// published.
			if (!PermissionFilter.check(toPublish, ObjectPermission.publish)) {
				// without the permission to publish, the publishing is queued for approval
				toPublish.setField("pub_queue", getTransaction().getUserId());
				toPublish.setField("time_pub_queue", at);
				toPublish.save();
			} else if (at > 0) {
				toPublish.publish(at, null);
			} else {
				toPublish.publish();
			}
			// Unlock applies to every page in the list, whether it was queued or published.
			if (request != null && request.isUnlock()) {
				toPublish.unlock();
			}
		}
		// The response is OK even when some or all pages were only queued.
		return response(ResponseCode.OK, "Published page with id { " + id + " }");
	}

	@Override
	@POST
	@Path("/takeOffline/{id}")
	public GenericResponse takeOffline(@PathParam("id") String id, PageOfflineRequest request) throws NodeException {
		Page page;
		try {
			// Unlike publish, no channel transaction is opened for this lookup.
			page = getTransaction().getObject(Page.class, getPage(ObjectTransformer.getInteger(id, null), ObjectPermission.edit).getId(), true);
		} catch (EntityNotFoundException e) {
			return response(ResponseCode.NOTFOUND, e.getMessage());
		}
		List<Page> pages = new ArrayList<>();
		pages.add(page);
		if (request != null && request.isAlllang()) {
			for (Page variant : page.getLanguageVariants(false)) {
				if (!pages.contains(variant)) {
					pages.add(getTransaction().getObject(Page.class, variant.getId(), true));
				}
			}
		}
		for (Page offline : pages) {
			// Without a request, at is 0, which leads to takeOffline() without a time.
			int at = request != null ? request.getAt() : 0;
			// Without publish permission, the user id and the time go into off_queue and
			// time_off_queue instead of the page being taken offline.
			if (!PermissionFilter.check(offline, ObjectPermission.publish)) {
				// without the permission to publish, taking offline is queued for approval
				offline.setField("off_queue", getTransaction().getUserId());
				offline.setField("time_off_queue", at);
				offline.save();
			} else if (at > 0) {
				offline.takeOffline(at);
			} else {
				offline.takeOffline();
			}
		}
		return response(ResponseCode.OK, "Page with id { " + id + " } taken offline");
	}

	@Override
	@GET
	@Path("/render/{id}")
	public PageRenderResponse render(@PathParam("id") String id, @QueryParam("nodeId") Integer nodeId, @QueryParam("template") String template,
			@QueryParam("edit") @DefaultValue("false") boolean editMode, @QueryParam("proxyprefix") String proxyprefix,
			@QueryParam("links") @DefaultValue("backend") LinksType linksType, @QueryParam("tagmap") @DefaultValue("false") boolean tagmap,
			@QueryParam("inherited") @DefaultValue("false") boolean inherited, @QueryParam("publish") @DefaultValue("false") boolean publish)
			throws NodeException {
		PageRenderResponse response = new PageRenderResponse();
		try (ChannelTrx ctrx = channelTrx(nodeId)) {
			Page page = getPage(ObjectTransformer.getInteger(id, null), ObjectPermission.view);
			if (nodeId != null && nodeId != 0) {
				Page variant = page.getChannelVariant(getTransaction().getObject(Node.class, nodeId));
				page = variant != null ? variant : page;
			}
			// publish takes precedence over edit, and with neither the preview mode is used.
			int renderMode = publish ? RenderType.EM_PUBLISH : (editMode ? RenderType.EM_EDIT : RenderType.EM_PREVIEW);
			long start = System.currentTimeMillis();
			RenderResult renderResult = new RenderResult();
			// A template query string replaces the template source, both for this page and, below,
			// for its master.
			String source = template != null ? template : (page.getTemplate() != null ? page.getTemplate().getSource() : "");
			response.setContent(renderPage(page, source, renderMode, renderResult));
			// Inherited content is rendered only for a page that is not a master, using the
			// master's own template unless a template string was given.
			if (inherited && !page.isMaster()) {
				Page master = page.getMaster();
				String masterSource = template != null ? template : (master.getTemplate() != null ? master.getTemplate().getSource() : "");
				response.setInheritedContent(renderPage(master, masterSource, renderMode, new RenderResult()));
			}
			// With tagmap, each content tag is rendered on its own from the source "<node NAME>",
			// in the same mode and with a fresh RenderResult, and is keyed by tag name.
			if (tagmap) {
				Map<String, String> properties = new LinkedHashMap<>();
				for (ContentTag tag : page.getContentTags()) {
					properties.put(tag.getName(), renderPage(page, "<node " + tag.getName() + ">", renderMode, new RenderResult()));
				}
				response.setProperties(properties);
			}
			// The time in milliseconds covers the page, master and tag rendering together.
			response.setTime(Long.toString(System.currentTimeMillis() - start));
			response.setResponseInfo(ResponseInfo.ok("Rendered page with id { " + id + " }"));
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
		}
		return response;
	}

	@Override
	@GET
	@Path("/search")
	public PageLoadResponse search(@QueryParam("update") @DefaultValue("false") boolean update, @QueryParam("template") @DefaultValue("false") boolean template,
			@QueryParam("folder") @DefaultValue("false") boolean folder, @QueryParam("langvars") @DefaultValue("false") boolean langvars,
			@QueryParam("pagevars") @DefaultValue("false") boolean pagevars, @QueryParam("workflow") @DefaultValue("false") boolean workflow,
			@QueryParam("translationstatus") @DefaultValue("false") boolean translationstatus,
			@QueryParam("versioninfo") @DefaultValue("false") boolean versioninfo, @QueryParam("disinherited") @DefaultValue("false") boolean disinherited,
			@QueryParam("nodeId") Integer nodeId, @QueryParam("liveUrl") String liveUrl) throws NodeException {
		PageLoadResponse response = new PageLoadResponse();
		if (liveUrl == null || liveUrl.isEmpty()) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.INVALIDDATA, "No live URL given"));
			return response;
		}
		// the live URL consists of the host of the node, the publish directories and the file name of the page
		String url = liveUrl.replaceFirst("^[a-zA-Z]+://", "");
		int slash = url.indexOf('/');
		String host = slash >= 0 ? url.substring(0, slash) : url;
		String path = slash >= 0 ? url.substring(slash) : "/";
		int lastSlash = path.lastIndexOf('/');
		String fileName = path.substring(lastSlash + 1);
		// The candidates are the ids of all pages with exactly this file name, in any node.
		List<Integer> candidates = DBUtils.select("SELECT id FROM page WHERE filename = ?", st -> st.setString(1, fileName), rs -> {
			List<Integer> ids = new ArrayList<>();
			while (rs.next()) {
				ids.add(rs.getInt("id"));
			}
			return ids;
		});
		// the page must be visible in a node with the host, its live URL is the node's publish directory, the publish path and the file name
		List<Node> nodes = getTransaction().getObjects(Node.class, DBUtils.select("SELECT id FROM node", DBUtils.IDLIST));
		for (Node node : nodes) {
			if (!host.equalsIgnoreCase(node.getHostname()) || (nodeId != null && !nodeId.equals(node.getId()))) {
				continue;
			}
			// Pages are looked at in the channel's context when the node is a channel; otherwise
			// channelTrx gets null.
			try (ChannelTrx ctrx = channelTrx(node.isChannel() ? node.getId() : null)) {
				for (Page page : getTransaction().getObjects(Page.class, candidates)) {
					if (!MultichannellingFactory.isVisibleInNode(node, page)) {
						continue;
					}
					// A null publish directory counts as empty. normalize collapses runs of
					// slashes and adds a leading one, so site//news/a.html and /site/news/a.html
					// compare equal.
					String pagePath = ObjectTransformer.getString(node.getPublishDir(), "") + "/" + page.getFullPublishPath(true) + page.getFilename();
					if (normalize(pagePath).equals(normalize(path))) {
						// The first match wins and is loaded with the matching node's id, which
						// again selects the channel and the variant in load.
						return load(String.valueOf(page.getId()), update, template, folder, langvars, pagevars, workflow, translationstatus, versioninfo,
								disinherited, false, node.getId(), null);
					}
				}
			}
		}
		response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, "No page found for " + liveUrl));
		return response;
	}

	@Override
	@POST
	@Path("/translate/{id}")
	public PageLoadResponse translate(@PathParam("id") Integer id, @QueryParam("language") String language,
			@QueryParam("locked") @DefaultValue("true") boolean locked, @QueryParam("channelId") Integer channelId) throws NodeException {
		PageLoadResponse response = new PageLoadResponse();
		try (ChannelTrx ctrx = channelTrx(channelId)) {
			// Returning an existing translation needs only view permission; creating one below
			// also needs edit permission.
			Page page = getPage(id, ObjectPermission.view);
			ContentLanguage contentLanguage = getLanguage(language);
			if (contentLanguage == null) {
				response.setResponseInfo(new ResponseInfo(ResponseCode.INVALIDDATA, "Unknown language " + language));
				return response;
			}
			Page translation = null;
			// There is no break, so if several variants have the requested language the last one
			// wins.
			for (Page variant : page.getLanguageVariants(false)) {
				if (contentLanguage.equals(variant.getLanguage())) {
					translation = variant;
				}
			}
			if (translation == null) {
				if (!PermissionFilter.check(page, ObjectPermission.edit)) {
					throw new InsufficientPrivilegesException(I18NHelper.get("page.nopermission", String.valueOf(id)));
				}
				// The source's content set id is read before copy() and set explicitly on the
				// copy. The copy's file name is set to an empty string, and a non-zero channelId
				// adds channel info before saving.
				Integer contentsetId = page.getContentsetId();
				translation = page.copy();
				translation.setLanguage(contentLanguage);
				translation.setContentsetId(contentsetId);
				translation.setFilename("");
				if (channelId != null && channelId != 0) {
					translation.setChannelInfo(channelId, null);
				}
				translation.save();
				// The translation is read again through the id it received on save().
				translation = getTransaction().getObject(Page.class, translation.getId());
			}
			response.setPage(ModelBuilder.getPage(translation, null));
			response.setResponseInfo(ResponseInfo.ok("Loaded translation of page with id { " + id + " } in language " + language));
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
		}
		return response;
	}

	@Override
	@POST
	@Path("/delete/{id}")
	public GenericResponse delete(@PathParam("id") String id, @QueryParam("nodeId") Integer nodeId) throws NodeException {
		return delete(Page.class, id, nodeId);
	}

	@Override
	@POST
	@Path("/newtag/{id}")
	public TagCreateResponse createTag(@PathParam("id") String id, @QueryParam("constructId") Integer constructId, @QueryParam("keyword") String keyword,
			ContentTagCreateRequest request) throws NodeException {
		TagCreateResponse response = new TagCreateResponse();
		Page page;
		try {
			page = getTransaction().getObject(Page.class, getPage(ObjectTransformer.getInteger(id, null), ObjectPermission.edit).getId(), true);
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
			return response;
		}
		// The construct comes from the query constructId, then from the request's construct id,
		// then from the keyword (query first, then request) looked up in the construct table. If
		// none of these gives an id, no tag is added.
		if (constructId == null && request != null) {
			constructId = request.getConstructId();
		}
		if (constructId == null) {
			String constructKeyword = keyword != null ? keyword : (request != null ? request.getKeyword() : null);
			constructId = DBUtils.select("SELECT id FROM construct WHERE keyword = ?", st -> st.setString(1, constructKeyword), DBUtils.firstInt("id"));
		}
		if (constructId == null) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.INVALIDDATA, "No construct given"));
			return response;
		}
		// The tag is added to the page's content object, which pages created as variants share
		// through their content id (see create).
		ContentTag tag = page.getContent().addContentTag(constructId);
		tag.setEnabled(true);
		if (request != null && request.getMagicValue() != null) {
			// the magic value is the value of the first part of the tag
			for (Value value : tag.getValues()) {
				value.setValueText(request.getMagicValue());
				break;
			}
		}
		// Only the tag is saved, not the page.
		tag.save();
		response.setTag(ModelBuilder.getTag(tag, Tag.Type.CONTENTTAG));
		response.setResponseInfo(ResponseInfo.ok("Created tag " + tag.getName() + " in page with id { " + id + " }"));
		return response;
	}

	@Override
	@POST
	@Path("/cancel/{id}")
	public GenericResponse cancel(@PathParam("id") Integer id, @QueryParam("nodeId") Integer nodeId) throws NodeException {
		Page page;
		try (ChannelTrx ctrx = channelTrx(nodeId)) {
			// The lookup needs only view permission, but restoreVersion checks edit permission
			// again on its own.
			page = getPage(id, ObjectPermission.view);
		} catch (EntityNotFoundException e) {
			return response(ResponseCode.NOTFOUND, e.getMessage());
		}
		List<PageVersion> versions = page.getPageVersions();
		if (!versions.isEmpty()) {
			// The last element of getPageVersions is taken as the version to go back to, and its
			// date is passed as an integer timestamp. The response of restoreVersion is not used.
			PageVersion last = versions.get(versions.size() - 1);
			restoreVersion(String.valueOf(id), last.getDate().getIntTimestamp());
		}
		// With no versions at all, cancelling only unlocks the page.
		page.unlock();
		return response(ResponseCode.OK, "Cancelled editing of page with id { " + id + " }");
	}

	@Override
	@POST
	@Path("/restore/{id}")
	public PageLoadResponse restoreVersion(@PathParam("id") String id, @QueryParam("version") Integer versionTimestamp) throws NodeException {
		PageLoadResponse response = new PageLoadResponse();
		Page page;
		try {
			page = getTransaction().getObject(Page.class, getPage(ObjectTransformer.getInteger(id, null), ObjectPermission.edit).getId(), true);
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
			return response;
		}
		// A null version and a false result from restorePageVersion both give NOTFOUND.
		if (versionTimestamp == null || !PageFactory.restorePageVersion(page, versionTimestamp)) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, "Version " + versionTimestamp + " of page " + id + " does not exist"));
			return response;
		}
		// the restored page becomes a new version
		page = getTransaction().getObject(Page.class, page.getId(), true);
		PageFactory.createPageVersion(page, false, null);
		PageFactory.recalculateModifiedFlag(page);
		response.setPage(ModelBuilder.getPage(page, null));
		response.setResponseInfo(ResponseInfo.ok("Restored version " + versionTimestamp + " of page with id { " + id + " }"));
		return response;
	}

	@Override
	@POST
	@Path("/unlocalize/{id}")
	public GenericResponse unlocalize(@PathParam("id") Integer id, UnlocalizeRequest request) throws NodeException {
		return unlocalize(Page.class, id, request);
	}

	/**
	 * Get the pages of the list request
	 * @param inFolder folder
	 * @param pageListParams page list parameters
	 * @param publishParams publish status parameters
	 * @param wastebinParams wastebin parameters
	 * @return pages
	 * @throws NodeException
	 */
	protected List<Page> getPages(InFolderParameterBean inFolder, PageListParameterBean pageListParams, PublishableParameterBean publishParams,
			WastebinParameterBean wastebinParams) throws NodeException {
		// The start folder is loaded without a permission argument.
		Folder folder = MiscUtils.load(Folder.class, inFolder.folderId);
		List<Folder> folders = new ArrayList<>();
		folders.add(folder);
		if (inFolder.recursive) {
			// Breadth-first: the list grows while it is walked by index, so children of added
			// folders are visited too. A child without view permission is skipped together with
			// everything below it.
			for (int i = 0; i < folders.size(); i++) {
				for (Folder child : folders.get(i).getChildFolders()) {
					if (PermissionFilter.check(child, ObjectPermission.view)) {
						folders.add(child);
					}
				}
			}
		}
		List<Page> pages = new ArrayList<>();
		for (Folder f : folders) {
			// Each folder's pages go through inChannel with the node id from the list parameters,
			// and then each page must also pass matches.
			for (Page page : inChannel(f.getPages(), pageListParams != null ? pageListParams.nodeId : null)) {
				if (!matches(page, pageListParams, publishParams, wastebinParams)) {
					continue;
				}
				pages.add(page);
			}
		}
		return pages;
	}

	/**
	 * Check whether the page matches the list parameters
	 * @param page page
	 * @param pageListParams page list parameters (may be null)
	 * @param publishParams publish status parameters (may be null)
	 * @param wastebinParams wastebin parameters (may be null)
	 * @return true when the page matches
	 * @throws NodeException
	 */
	protected boolean matches(Page page, PageListParameterBean pageListParams, PublishableParameterBean publishParams, WastebinParameterBean wastebinParams)
			throws NodeException {
		// The deleted state is checked against the wastebin parameters first; every other filter
		// applies only when its parameter is non-null.
		if (!checkWastebin(page.isDeleted(), wastebinParams)) {
			return false;
		}
		if (pageListParams != null) {
			if (pageListParams.inherited != null && pageListParams.inherited != page.isInherited()) {
				return false;
			}
			if (pageListParams.language != null) {
				ContentLanguage language = page.getLanguage();
				// A page without a language passes the language filter.
				if (language != null && !pageListParams.language.equals(language.getCode())) {
					return false;
				}
			}
			Template template = page.getTemplate();
			// The template's ml_id decides the include and exclude checks. A page without a
			// template has a null mlId, so it fails any include list that does not contain null
			// and passes any exclude list that does not contain null.
			Integer mlId = template != null ? ObjectTransformer.getInteger(template.getField("ml_id"), null) : null;
			if (pageListParams.includeMlIds != null && !pageListParams.includeMlIds.contains(mlId)) {
				return false;
			}
			if (pageListParams.excludeMlIds != null && pageListParams.excludeMlIds.contains(mlId)) {
				return false;
			}
		}
		if (publishParams != null) {
			// The online and modified filters compare the requested Boolean with the page's
			// current state.
			if (publishParams.online != null && publishParams.online != page.isOnline()) {
				return false;
			}
			if (publishParams.modified != null && publishParams.modified != page.isModified()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Render the template source for the page
	 * @param page page
	 * @param source template source
	 * @param editMode edit mode
	 * @param renderResult render result
	 * @return rendered content
	 * @throws NodeException
	 */
	protected String renderPage(Page page, String source, int editMode, RenderResult renderResult) throws NodeException {
		Transaction t = getTransaction();
		// The previous RenderType is restored, and the page popped, in finally. Consecutive calls,
		// as in render's tagmap loop, therefore each start from the same transaction state, even
		// after an exception.
		RenderType previous = t.getRenderType();
		RenderType renderType = RenderType.getDefaultRenderType(t.getNodeConfig().getDefaultPreferences(), editMode, t.getSessionId(), 0);
		t.setRenderType(renderType);
		renderType.push(page);
		try {
			// A null source is rendered as an empty string.
			return new ContentRenderer().render(renderResult, source != null ? source : "");
		} finally {
			renderType.pop();
			t.setRenderType(previous);
		}
	}

	/**
	 * Get the language with the code
	 * @param code language code
	 * @return language or null
	 * @throws NodeException
	 */
	protected ContentLanguage getLanguage(String code) throws NodeException {
		// Looks up the contentgroup row with this code. If no id comes back the result is null,
		// which create and translate answer with INVALIDDATA.
		Integer languageId = DBUtils.select("SELECT id FROM contentgroup WHERE code = ?", st -> st.setString(1, code), DBUtils.firstInt("id"));
		return languageId != null ? getTransaction().getObject(ContentLanguage.class, languageId) : null;
	}

	/**
	 * Normalize a path: no duplicate slashes
	 * @param path path
	 * @return normalized path
	 */
	protected static String normalize(String path) {
		// A slash is added in front, then runs of slashes are collapsed: "a//b" becomes "/a/b",
		// "/a/b" stays "/a/b", and a trailing slash is kept.
		return ("/" + path).replaceAll("/+", "/");
	}

	@Override
	@GET
	@Path("/syncableObjects")
	public ReferencedSyncableObjectsListResponse getSyncableObjects(@QueryParam("ids") List<Integer> ids, @QueryParam("srcNodeId") Integer srcNodeId,
			@QueryParam("dstNodeId") Integer dstNodeId) throws NodeException {
		// Uses the shared syncable-objects lookup with Page as the object class.
		return getSyncableObjects(Page.class, ids, srcNodeId, dstNodeId);
	}
}
