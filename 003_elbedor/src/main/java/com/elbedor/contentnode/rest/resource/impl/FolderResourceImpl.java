/*
 * Serves the /folder REST endpoints: loading, creating, saving and deleting folders, listing their
 * contents, counting objects per channel, pushing to master, unlocalizing and setting start pages.
 * The list endpoint collects child folders, optionally breadth-first through all descendants. It
 * filters them by wastebin, inheritance and edit permission, then filters, sorts and pages them
 * through ListBuilder. The legacy getFolders/getPages/getFiles/getImages endpoints convert their
 * legacy filter, sort and paging beans, delegate to the matching list method and copy the result
 * with legacy(). The older getFiles and getTemplates filter with matches() and build their
 * ordering and paging with sort() and paging(). getLocalizationInfo walks the channel chain from
 * the master down, calling count() once for each object type on each level.
 */
package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.ChannelTrx;
import com.elbedor.contentnode.factory.MultichannellingFactory;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.perm.PermHandler.ObjectPermission;
import com.elbedor.contentnode.rest.exceptions.EntityNotFoundException;
import com.elbedor.contentnode.rest.model.File;
import com.elbedor.contentnode.rest.model.Folder;
import com.elbedor.contentnode.rest.model.request.FolderCreateRequest;
import com.elbedor.contentnode.rest.model.request.FolderSaveRequest;
import com.elbedor.contentnode.rest.model.request.MultiPushToMasterRequest;
import com.elbedor.contentnode.rest.model.request.PushToMasterRequest;
import com.elbedor.contentnode.rest.model.request.StartpageRequest;
import com.elbedor.contentnode.rest.model.request.UnlocalizeRequest;
import com.elbedor.contentnode.rest.model.response.ChannelLocalizationInfo;
import com.elbedor.contentnode.rest.model.response.FileListResponse;
import com.elbedor.contentnode.rest.model.response.FolderListResponse;
import com.elbedor.contentnode.rest.model.response.FolderLoadResponse;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ImageListResponse;
import com.elbedor.contentnode.rest.model.response.AbstractLegacyListResponse;
import com.elbedor.contentnode.rest.model.response.AbstractListResponse;
import com.elbedor.contentnode.rest.model.response.LegacyFileListResponse;
import com.elbedor.contentnode.rest.model.response.LegacyFolderListResponse;
import com.elbedor.contentnode.rest.model.response.LegacyPageListResponse;
import com.elbedor.contentnode.rest.model.response.LocalizationInfo;
import com.elbedor.contentnode.rest.model.response.PageListResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.model.response.TemplateListResponse;
import com.elbedor.contentnode.rest.resource.FolderResource;
import com.elbedor.contentnode.rest.resource.parameter.EditableParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.FileListParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.FolderListParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.InFolderParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacyFilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacyPagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacySortParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PageListParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PublishableParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.WastebinParameterBean;
import com.elbedor.contentnode.rest.util.ListBuilder;
import com.elbedor.contentnode.rest.util.MiscUtils;
import com.elbedor.contentnode.rest.util.ModelBuilder;
import com.elbedor.contentnode.rest.util.PermissionFilter;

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
 * Folders of the content server
 */
@Path("/folder")
public class FolderResourceImpl extends AuthenticatedContentNodeResource implements FolderResource {

	/**
	 * Load the folder, which the user must be allowed to view
	 * @param id folder id
	 * @return response with the folder (NOTFOUND when it does not exist)
	 * @throws NodeException
	 */
	public FolderLoadResponse load(String id) throws NodeException {
		// Requests view permission only, without privileges, and with no channel node.
		return load(id, false, false, false, null, null);
	}

	@Override
	@GET
	@Path("/load/{id}")
	public FolderLoadResponse load(@PathParam("id") String id, @QueryParam("update") @DefaultValue("false") boolean update,
			@QueryParam("privileges") @DefaultValue("false") boolean privileges, @QueryParam("construct") @DefaultValue("false") boolean construct,
			@QueryParam("nodeId") Integer nodeId, @QueryParam("package") String stagingPackageName) throws NodeException {
		FolderLoadResponse response = new FolderLoadResponse();
		// The channel transaction for nodeId stays open only while the folder is loaded and
		// converted.
		try (ChannelTrx ctrx = channelTrx(nodeId)) {
			// update=true demands edit permission on the folder, otherwise view permission is
			// enough.
			com.elbedor.contentnode.object.Folder object = MiscUtils.load(com.elbedor.contentnode.object.Folder.class, id,
					update ? ObjectPermission.edit : ObjectPermission.view);
			// A node id of 0 counts as no node. Otherwise the node's channel variant is returned
			// when one exists, and the loaded folder when it has none.
			if (nodeId != null && nodeId != 0) {
				com.elbedor.contentnode.object.Folder variant = object.getChannelVariant(getTransaction().getObject(Node.class, nodeId));
				object = variant != null ? variant : object;
			}
			response.setFolder(ModelBuilder.getFolder(object));
			response.setResponseInfo(ResponseInfo.ok("Loaded folder with id { " + id + " } successfully"));
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
		}
		return response;
	}

	@Override
	@POST
	@Path("/create")
	public FolderLoadResponse create(FolderCreateRequest request) throws NodeException {
		FolderLoadResponse response = new FolderLoadResponse();
		com.elbedor.contentnode.object.Folder mother;
		try {
			// The mother folder must exist and be editable. If it is missing, NOTFOUND is returned
			// before anything is created.
			mother = MiscUtils.load(com.elbedor.contentnode.object.Folder.class, request.getMotherId(), ObjectPermission.edit);
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
			return response;
		}
		// The duplicate check runs only on request. It compares names exactly, case included,
		// against the child folders that inChannel keeps for the requested node; siblings without
		// a name never match.
		if (request.isFailOnDuplicate()) {
			for (com.elbedor.contentnode.object.Folder sibling : inChannel(mother.getChildFolders(), request.getNodeId())) {
				if (sibling.getName() != null && sibling.getName().equals(request.getName())) {
					response.setResponseInfo(new ResponseInfo(ResponseCode.INVALIDDATA, "A folder with name " + request.getName() + " already exists"));
					return response;
				}
			}
		}
		// The new folder exists only in the transaction until save(). Publish directory and
		// description are set only when the request gives them.
		com.elbedor.contentnode.object.Folder folder = getTransaction().createObject(com.elbedor.contentnode.object.Folder.class);
		folder.setMotherId(mother.getId());
		folder.setName(request.getName());
		if (request.getPublishDir() != null) {
			folder.setPublishDir(request.getPublishDir());
		}
		if (request.getDescription() != null) {
			folder.setDescription(request.getDescription());
		}
		Integer nodeId = request.getNodeId();
		// Channel info is set only when the node exists and is a channel. A node id of 0, an
		// unknown node or a non-channel node leaves the folder without channel info.
		if (nodeId != null && nodeId != 0) {
			Node node = getTransaction().getObject(Node.class, nodeId);
			if (node != null && node.isChannel()) {
				folder.setChannelInfo(nodeId, null);
			}
		}
		// After saving, the folder is fetched again by its new id, so the response model is built
		// from the transaction's object rather than from the instance that was filled in.
		folder.save();
		response.setFolder(ModelBuilder.getFolder(getTransaction().getObject(com.elbedor.contentnode.object.Folder.class, folder.getId())));
		response.setResponseInfo(ResponseInfo.ok("Created folder with id { " + folder.getId() + " }"));
		return response;
	}

	@Override
	@POST
	@Path("/save/{id}")
	public GenericResponse save(@PathParam("id") String id, FolderSaveRequest request) throws NodeException {
		com.elbedor.contentnode.object.Folder folder;
		try {
			// This load checks edit permission. The instance that is changed and saved is the one
			// fetched on the next line with the flag true.
			folder = MiscUtils.load(com.elbedor.contentnode.object.Folder.class, id, ObjectPermission.edit);
		} catch (EntityNotFoundException e) {
			return response(ResponseCode.NOTFOUND, e.getMessage());
		}
		folder = getTransaction().getObject(com.elbedor.contentnode.object.Folder.class, folder.getId(), true);
		Folder model = request.getFolder();
		// The folder model's name takes precedence over the request's own name. For example, model
		// name "A" with request name "B" gives "A", and when both are null the name stays
		// unchanged.
		String name = model != null && model.getName() != null ? model.getName() : request.getName();
		if (name != null) {
			folder.setName(name);
		}
		// Description, publish directory and tags are overwritten only when the model carries
		// them, so null fields leave the stored values alone.
		if (model != null && model.getDescription() != null) {
			folder.setDescription(model.getDescription());
		}
		if (model != null && model.getPublishDir() != null) {
			folder.setPublishDir(model.getPublishDir());
		}
		if (request.getMotherId() != null) {
			// The folder's current mother id is passed as the default value to
			// ObjectTransformer.getInteger.
			folder.setMotherId(ObjectTransformer.getInteger(request.getMotherId(), folder.getMotherId()));
		}
		if (model != null && model.getTags() != null) {
			setTagValues(folder, model.getTags());
		}
		folder.save();
		return response(ResponseCode.OK, "Saved folder with id { " + id + " }");
	}

	@Override
	@POST
	@Path("/delete/{id}")
	public GenericResponse delete(@PathParam("id") String id, @QueryParam("nodeId") Integer nodeId) throws NodeException {
		// Delegates to the generic inherited delete, typed to folders, passing the node id along.
		return delete(com.elbedor.contentnode.object.Folder.class, id, nodeId);
	}

	@Override
	@GET
	@Path("/folders")
	public FolderListResponse list(@BeanParam InFolderParameterBean inFolder, @BeanParam FolderListParameterBean folderListParams,
			@BeanParam FilterParameterBean filter, @BeanParam SortParameterBean sorting, @BeanParam PagingParameterBean paging,
			@BeanParam EditableParameterBean editableParams, @BeanParam WastebinParameterBean wastebinParams) throws NodeException {
		FolderListResponse response = new FolderListResponse();
		// The node id comes only from the folder list parameters. Without them the channel
		// transaction gets null and inChannel gets no node.
		Integer nodeId = folderListParams != null ? folderListParams.nodeId : null;
		try (ChannelTrx ctrx = channelTrx(nodeId)) {
			// The mother folder is loaded without a permission argument, and the mother itself is
			// not part of the result.
			com.elbedor.contentnode.object.Folder mother = MiscUtils.load(com.elbedor.contentnode.object.Folder.class, inFolder.folderId);
			// The child folders are copied into a new ArrayList because the recursive step below
			// appends to it.
			List<com.elbedor.contentnode.object.Folder> folders = new ArrayList<>(inChannel(mother.getChildFolders(), nodeId));
			if (inFolder.recursive) {
				// Breadth-first traversal: size() is read again on every pass, so appended
				// children are visited in turn. For example, mother children [A,B] with A having C
				// gives [A,B,C]; visiting C last adds C's children, if any.
				for (int i = 0; i < folders.size(); i++) {
					folders.addAll(inChannel(folders.get(i).getChildFolders(), nodeId));
				}
			}
			List<Folder> models = new ArrayList<>();
			for (com.elbedor.contentnode.object.Folder folder : folders) {
				// checkWastebin decides from the deleted flag and the wastebin parameters; when it
				// returns false the folder is skipped.
				if (!checkWastebin(folder.isDeleted(), wastebinParams)) {
					continue;
				}
				// The inheritance filter applies only when the inherited parameter is set. true
				// keeps only inherited folders and false keeps only the others.
				if (folderListParams != null && folderListParams.inherited != null && folderListParams.inherited != folder.isInherited()) {
					continue;
				}
				// With editable requested, folders the user cannot edit are dropped before
				// conversion, so they are also missing from the item count.
				if (editableParams != null && editableParams.editable && !PermissionFilter.check(folder, ObjectPermission.edit)) {
					continue;
				}
				models.add(ModelBuilder.getFolder(folder));
			}
			// Sorting accepts only the keys id, name and publishDir, while the text filter looks
			// at id, name and description.
			Map<String, Function<Folder, Object>> sortAttributes = new LinkedHashMap<>();
			sortAttributes.put("id", Folder::getId);
			sortAttributes.put("name", Folder::getName);
			sortAttributes.put("publishDir", Folder::getPublishDir);
			List<Function<Folder, Object>> filterAttributes = new ArrayList<>();
			filterAttributes.add(f -> f.getId());
			filterAttributes.add(Folder::getName);
			filterAttributes.add(Folder::getDescription);
			// The list is filtered first, then sorted and then paged, so paging counts only the
			// matching items; to(response) fills and returns the response.
			return ListBuilder.from(models, (Folder f) -> f).filter(AttributeSorting.filter(filter, filterAttributes))
					.sort(AttributeSorting.comparator(sorting, sortAttributes)).page(paging).to(response);
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
			return response;
		}
	}

	@Override
	@GET
	@Path("/getFolders/{id}")
	public LegacyFolderListResponse getFolders(@PathParam("id") String id, @QueryParam("recId") List<String> recursiveIds,
			@QueryParam("privileges") @DefaultValue("false") boolean addPrivileges, @BeanParam InFolderParameterBean inFolder,
			@BeanParam FolderListParameterBean folderListParams, @BeanParam LegacyFilterParameterBean filter, @BeanParam LegacySortParameterBean sorting,
			@BeanParam LegacyPagingParameterBean paging, @BeanParam EditableParameterBean editableParams, @BeanParam WastebinParameterBean wastebinParams)
			throws NodeException {
		// A folder id given as a query parameter wins over the one in the path.
		InFolderParameterBean folder = inFolder(inFolder, id);
		// Each legacy bean is converted to its current form, and an absent bean is passed on as
		// null.
		FolderListResponse list = list(folder, folderListParams, filter != null ? filter.toFilterParameterBean() : null,
				sorting != null ? sorting.toSortParameterBean() : null, paging != null ? paging.toPagingParameterBean() : null, editableParams,
				wastebinParams);
		// Response info, messages, counts and more-items flag come from the list; only the items
		// are set here, under the legacy name.
		LegacyFolderListResponse response = legacy(list, new LegacyFolderListResponse());
		response.setFolders(list.getItems());
		return response;
	}

	@Override
	@GET
	@Path("/getPages/{id}")
	public LegacyPageListResponse getPages(@PathParam("id") String id, @BeanParam InFolderParameterBean inFolder,
			@BeanParam PageListParameterBean pageListParams, @BeanParam LegacyFilterParameterBean filter, @BeanParam LegacySortParameterBean sorting,
			@BeanParam LegacyPagingParameterBean paging, @BeanParam PublishableParameterBean publishParams, @BeanParam WastebinParameterBean wastebinParams)
			throws NodeException {
		InFolderParameterBean folder = inFolder(inFolder, id);
		// Page listing goes through a freshly created PageResourceImpl instance with the converted
		// parameters.
		PageResourceImpl pageResource = new PageResourceImpl();
		PageListResponse list = pageResource.list(folder, pageListParams, filter != null ? filter.toFilterParameterBean() : null,
				sorting != null ? sorting.toSortParameterBean() : null, paging != null ? paging.toPagingParameterBean() : null, publishParams,
				wastebinParams);
		LegacyPageListResponse response = legacy(list, new LegacyPageListResponse());
		response.setPages(list.getItems());
		return response;
	}

	@Override
	@GET
	@Path("/getFiles/{id}")
	public LegacyFileListResponse getFiles(@PathParam("id") String id, @BeanParam InFolderParameterBean inFolder,
			@BeanParam FileListParameterBean fileListParams, @BeanParam LegacyFilterParameterBean filter, @BeanParam LegacySortParameterBean sorting,
			@BeanParam LegacyPagingParameterBean paging, @BeanParam EditableParameterBean editableParams, @BeanParam WastebinParameterBean wastebinParams)
			throws NodeException {
		InFolderParameterBean folder = inFolder(inFolder, id);
		// File listing goes through a freshly created FileResourceImpl instance with the converted
		// parameters.
		FileListResponse list = new FileResourceImpl().list(folder, fileListParams, filter != null ? filter.toFilterParameterBean() : null,
				sorting != null ? sorting.toSortParameterBean() : null, paging != null ? paging.toPagingParameterBean() : null, editableParams,
				wastebinParams);
		LegacyFileListResponse response = legacy(list, new LegacyFileListResponse());
		response.setFiles(list.getItems());
		return response;
	}

	@Override
	@GET
	@Path("/getImages/{id}")
	public LegacyFileListResponse getImages(@PathParam("id") String id, @BeanParam InFolderParameterBean inFolder,
			@BeanParam FileListParameterBean fileListParams, @BeanParam LegacyFilterParameterBean filter, @BeanParam LegacySortParameterBean sorting,
			@BeanParam LegacyPagingParameterBean paging, @BeanParam EditableParameterBean editableParams, @BeanParam WastebinParameterBean wastebinParams)
			throws NodeException {
		InFolderParameterBean folder = inFolder(inFolder, id);
		// Image listing goes through a freshly created ImageResourceImpl instance with the
		// converted parameters.
		ImageListResponse list = new ImageResourceImpl().list(folder, fileListParams, filter != null ? filter.toFilterParameterBean() : null,
				sorting != null ? sorting.toSortParameterBean() : null, paging != null ? paging.toPagingParameterBean() : null, editableParams,
				wastebinParams);
		LegacyFileListResponse response = legacy(list, new LegacyFileListResponse());
		// The image items are copied into a new list typed as File models to fit the legacy file
		// response; a null item list stays null.
		response.setFiles(list.getItems() != null ? new ArrayList<File>(list.getItems()) : null);
		return response;
	}

	@Override
	public FileListResponse getFiles(String id, Integer skipCount, Integer maxItems, Integer nodeId, String search, boolean recursive, String sortBy,
			String sortOrder, Boolean online, Boolean inherited, int createdSince, int editedSince, String creator, String editor) throws NodeException {
		FileListResponse response = new FileListResponse();
		// Runs in the node's channel transaction, so the inherited getFiles and the model
		// conversion resolve objects for that node.
		try (ChannelTrx ctrx = channelTrx(nodeId)) {
			// The older flat parameters are rebuilt into the parameter beans that the inherited
			// getFiles helper takes.
			InFolderParameterBean inFolder = new InFolderParameterBean().setFolderId(id).setRecursive(recursive);
			FileListParameterBean params = new FileListParameterBean().setNodeId(nodeId).setOnline(online);
			params.inherited = inherited;
			List<com.elbedor.contentnode.object.File> files = new ArrayList<>();
			for (com.elbedor.contentnode.object.File file : getFiles(inFolder, params, null, false)) {
				// Only files matching the name, date, creator and editor criteria are kept.
				if (matches(file, search, createdSince, editedSince, creator, editor)) {
					files.add(file);
				}
			}
			List<File> models = new ArrayList<>();
			for (com.elbedor.contentnode.object.File file : files) {
				models.add(ModelBuilder.getFile(file));
			}
			Map<String, Function<File, Object>> sortAttributes = new LinkedHashMap<>();
			sortAttributes.put("name", File::getName);
			sortAttributes.put("size", File::getFileSize);
			sortAttributes.put("type", File::getFileType);
			// Builds the sort string from the older parameters. sortOrder "desc" in any case gives
			// "-", anything else, null included, gives "+", and the default key is name; for
			// example sortBy "size" with "DESC" gives "-size".
			String sort = ("desc".equalsIgnoreCase(sortOrder) ? "-" : "+") + (sortBy != null ? sortBy : "name");
			// Sorting is limited to name, size and type. Paging comes from paging(), where a null
			// skip count becomes 0 and a null or non-positive maxItems means all items.
			ListBuilder.from(models, (File f) -> f).sort(AttributeSorting.comparator(sort(sort), sortAttributes)).page(paging(skipCount, maxItems))
					.to(response);
			// The paged items are also stored under the older files property of the response.
			response.setFiles(response.getItems());
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
		}
		return response;
	}

	@Override
	public TemplateListResponse getTemplates(String id, Integer nodeId, String search, boolean checkPermission, boolean recursive, String sortBy,
			String sortOrder, String creator, String editor, int createdSince, int editedSince, boolean reduce, String stagingPackageName, Integer skipCount,
			Integer maxItems) throws NodeException {
		TemplateListResponse response = new TemplateListResponse();
		try (ChannelTrx ctrx = channelTrx(nodeId)) {
			// The folder is loaded without a permission argument, and unlike the folder list it is
			// itself the first folder searched.
			com.elbedor.contentnode.object.Folder folder = MiscUtils.load(com.elbedor.contentnode.object.Folder.class, id);
			List<com.elbedor.contentnode.object.Folder> folders = new ArrayList<>();
			folders.add(folder);
			if (recursive) {
				// Same breadth-first traversal as in list, limited to subfolders that inChannel
				// keeps for the node.
				for (int i = 0; i < folders.size(); i++) {
					folders.addAll(inChannel(folders.get(i).getChildFolders(), nodeId));
				}
			}
			List<com.elbedor.contentnode.rest.model.Template> models = new ArrayList<>();
			// Remembers the template ids already returned. A template reachable from several
			// folders is listed once, with the first folder in traversal order as its folder id.
			List<Integer> added = new ArrayList<>();
			for (com.elbedor.contentnode.object.Folder f : folders) {
				// the templates linked to the folder are the masters, their localized copies share the channel set
				List<Template> variants = new ArrayList<>();
				// Every template linked to the folder is expanded into all objects whose ids
				// appear in its channel set. contains() skips a variant already collected for this
				// folder.
				for (Template template : f.getTemplates()) {
					for (Integer variantId : template.getChannelSet().values()) {
						Template variant = getTransaction().getObject(Template.class, variantId);
						if (variant != null && !variants.contains(variant)) {
							variants.add(variant);
						}
					}
				}
				// inChannel picks, out of the collected variants, those that apply to the
				// requested node.
				for (Template template : inChannel(variants, nodeId)) {
					if (added.contains(template.getId()) || !matches(template, search, createdSince, editedSince, creator, editor)
							|| (checkPermission && !PermissionFilter.check(f, ObjectPermission.view))) {
						continue;
					}
					added.add(template.getId());
					com.elbedor.contentnode.rest.model.Template model = ModelBuilder.getTemplate(template, null);
					model.setFolderId(f.getId());
					// With reduce the template source is cleared from the model.
					if (reduce) {
						model.setSource(null);
					}
					models.add(model);
				}
			}
			Map<String, Function<com.elbedor.contentnode.rest.model.Template, Object>> sortAttributes = new LinkedHashMap<>();
			sortAttributes.put("name", com.elbedor.contentnode.rest.model.Template::getName);
			sortAttributes.put("description", com.elbedor.contentnode.rest.model.Template::getDescription);
			// Same sort string rule as for files, but only name and description are sort keys.
			String sort = ("desc".equalsIgnoreCase(sortOrder) ? "-" : "+") + (sortBy != null ? sortBy : "name");
			ListBuilder.from(models, (com.elbedor.contentnode.rest.model.Template t) -> t).sort(AttributeSorting.comparator(sort(sort), sortAttributes))
					.page(paging(skipCount, maxItems)).to(response);
			response.setTemplates(response.getItems());
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
		}
		return response;
	}

	@Override
	@GET
	@Path("/localizationinfo/{id}")
	public LocalizationInfo getLocalizationInfo(@PathParam("id") String id, @QueryParam("channelId") Integer channelId,
			@QueryParam("recursive") @DefaultValue("false") boolean recursive) throws NodeException {
		LocalizationInfo response = new LocalizationInfo();
		com.elbedor.contentnode.object.Folder folder;
		try {
			// The folder is loaded without a permission argument; an unknown id yields NOTFOUND.
			folder = MiscUtils.load(com.elbedor.contentnode.object.Folder.class, id);
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
			return response;
		}
		// the folders (all variants) whose objects are counted
		List<Integer> folderIds = new ArrayList<>();
		folderIds.add(folder.getId());
		if (recursive) {
			// Breadth-first over ids straight from the database. The query has no channel
			// condition, so subfolders of every channel are included.
			for (int i = 0; i < folderIds.size(); i++) {
				int motherId = folderIds.get(i);
				folderIds.addAll(DBUtils.select("SELECT id FROM folder WHERE mother = ?", st -> st.setInt(1, motherId), DBUtils.IDLIST));
			}
		}
		// A null or 0 channel id is passed to getChannelChain as a null node.
		Node channel = channelId != null && channelId != 0 ? getTransaction().getObject(Node.class, channelId) : null;
		// The chain lists the node first and ends with 0 for the master node, as count() expects.
		List<Integer> chain = MultichannellingFactory.getChannelChain(channel);
		List<ChannelLocalizationInfo> infos = new ArrayList<>();
		// from the master node down to the channel
		for (int level = chain.size() - 1; level >= 0; level--) {
			// Each level gets the tail of the chain starting at that level's node. For chain
			// [7,3,0]: level 2 gives [0], level 1 gives [3,0] and level 0 gives [7,3,0], so the
			// infos run from master to channel.
			List<Integer> levelChain = chain.subList(level, chain.size());
			ChannelLocalizationInfo info = new ChannelLocalizationInfo();
			info.setChannelId(chain.get(level));
			info.setPage(count(Page.class, "SELECT id FROM page WHERE folder_id = ?", folderIds, levelChain));
			info.setFolder(count(com.elbedor.contentnode.object.Folder.class, "SELECT id FROM folder WHERE mother = ?", folderIds, levelChain));
			// Files and images come from the same table and are told apart by whether the file
			// type starts with "image/".
			info.setFile(count(com.elbedor.contentnode.object.File.class, "SELECT id FROM contentfile WHERE folder_id = ? AND filetype NOT LIKE 'image/%'",
					folderIds, levelChain));
			info.setImage(count(com.elbedor.contentnode.object.ImageFile.class, "SELECT id FROM contentfile WHERE folder_id = ? AND filetype LIKE 'image/%'",
					folderIds, levelChain));
			// Counts templates linked to the folder plus every template sharing a non-zero channel
			// set with one of them. UNION removes duplicates, and count() binds the folder id to
			// both placeholders.
			info.setTemplate(count(Template.class,
					"SELECT t2.id FROM template_folder tf, template t1, template t2 WHERE tf.folder_id = ? AND tf.template_id = t1.id AND t2.channelset_id = t1.channelset_id "
							+ "AND t1.channelset_id <> 0 UNION SELECT template_id FROM template_folder WHERE folder_id = ?",
					folderIds, levelChain));
			infos.add(info);
		}
		response.setChannels(infos);
		response.setResponseInfo(ResponseInfo.ok("Loaded localization info of folder with id { " + id + " }"));
		return response;
	}

	@Override
	@POST
	@Path("/push2master/{id}")
	public GenericResponse pushToMaster(@PathParam("id") Integer id, PushToMasterRequest request) throws NodeException {
		com.elbedor.contentnode.object.Folder folder;
		// The folder is loaded with edit permission inside the request channel's transaction. The
		// transaction closes before the push below runs.
		try (ChannelTrx ctrx = channelTrx(request.getChannelId())) {
			folder = MiscUtils.load(com.elbedor.contentnode.object.Folder.class, String.valueOf(id), ObjectPermission.edit);
		} catch (EntityNotFoundException e) {
			return response(ResponseCode.NOTFOUND, e.getMessage());
		}
		// An unknown master node gives NOTFOUND, and nothing has been pushed at that point.
		Node master = getTransaction().getObject(Node.class, request.getMasterId());
		if (master == null) {
			return response(ResponseCode.NOTFOUND, "Node " + request.getMasterId() + " does not exist");
		}
		pushToMaster(folder, master, request);
		return response(ResponseCode.OK, "Pushed folder with id { " + id + " } to master " + request.getMasterId());
	}

	@Override
	@POST
	@Path("/push2master")
	public GenericResponse pushToMaster(MultiPushToMasterRequest request) throws NodeException {
		// Stops at the first id whose push is not OK and returns that response. Folders pushed
		// before it stay pushed.
		for (Integer id : request.getIds()) {
			GenericResponse response = pushToMaster(id, request);
			if (response.getResponseInfo().getResponseCode() != ResponseCode.OK) {
				return response;
			}
		}
		// The success message counts the requested ids.
		return response(ResponseCode.OK, "Pushed " + request.getIds().size() + " folders to master " + request.getMasterId());
	}

	@Override
	@POST
	@Path("/unlocalize/{id}")
	public GenericResponse unlocalize(@PathParam("id") Integer id, UnlocalizeRequest request) throws NodeException {
		// A recursive request first unlocalizes the matching children, and only then the folder
		// itself.
		if (request.isRecursive()) {
			// the localized objects of the requested types in the folder are unlocalized too
			com.elbedor.contentnode.object.Folder folder = getTransaction().getObject(com.elbedor.contentnode.object.Folder.class, id);
			if (folder != null) {
				List<NodeObject> children = new ArrayList<>();
				List<String> types = new ArrayList<>();
				if (request.getTypes() != null) {
					// Type names come from the enum constants' name(). An empty or absent type
					// list selects folders, pages, files and images.
					request.getTypes().forEach(type -> types.add(type.name()));
				}
				if (types.isEmpty() || types.contains("folder")) {
					children.addAll(folder.getChildFolders());
				}
				if (types.isEmpty() || types.contains("page")) {
					children.addAll(folder.getPages());
				}
				if (types.isEmpty() || types.contains("file")) {
					children.addAll(folder.getFiles());
				}
				if (types.isEmpty() || types.contains("image")) {
					children.addAll(folder.getImages());
				}
				for (NodeObject child : children) {
					// Only children that are localized copies in the request's channel are
					// affected. Each is unlocalized through its master's id.
					if (child instanceof LocalizableNodeObject && ((LocalizableNodeObject<?>) child).getChannelId() == request.getChannelId()
							&& !((LocalizableNodeObject<?>) child).isMaster()) {
						Integer masterId = ((LocalizableNodeObject<?>) child).getMaster().getId();
						if (child instanceof com.elbedor.contentnode.object.Folder) {
							// Subfolders go through this method again, so a recursive request
							// descends through localized subfolders; other objects use the generic
							// inherited unlocalize.
							unlocalize(masterId, request);
						} else {
							unlocalize(child.getClass(), masterId, request);
						}
					}
				}
			}
		}
		// The folder itself is unlocalized last, after any children.
		return unlocalize(com.elbedor.contentnode.object.Folder.class, id, request);
	}

	@Override
	@POST
	@Path("/startpage/{id}")
	public GenericResponse setStartpage(@PathParam("id") String id, StartpageRequest request) throws NodeException {
		com.elbedor.contentnode.object.Folder folder;
		try {
			// The folder needs edit permission. The page is loaded only to prove it exists, so a
			// missing page yields NOTFOUND.
			folder = MiscUtils.load(com.elbedor.contentnode.object.Folder.class, id, ObjectPermission.edit);
			MiscUtils.load(Page.class, String.valueOf(request.getPageId()));
		} catch (EntityNotFoundException e) {
			return response(ResponseCode.NOTFOUND, e.getMessage());
		}
		// As in save, the folder is fetched again with the flag true before being changed.
		folder = getTransaction().getObject(com.elbedor.contentnode.object.Folder.class, folder.getId(), true);
		// the start page is the page referenced by the object property "startpage"
		ObjectTag startpage = folder.getObjectTag("startpage");
		// A start page can be set only when the folder has a "startpage" object tag with at least
		// one value; otherwise INVALIDDATA is returned.
		if (startpage == null || startpage.getValues().isEmpty()) {
			return response(ResponseCode.INVALIDDATA, "Folder " + id + " has no object property startpage");
		}
		// The first value of the tag receives the page reference.
		Value value = startpage.getValues().get(0);
		value.setValueRef(request.getPageId());
		value.save();
		// The value, the tag and then the folder are saved in that order, with the tag enabled
		// first.
		startpage.setEnabled(true);
		startpage.save();
		folder.save();
		return response(ResponseCode.OK, "Set start page of folder with id { " + id + " } to page " + request.getPageId());
	}

	/**
	 * Push the folder (and with a recursive request the localized objects of the requested types in it) to the master
	 * @param folder folder
	 * @param master master node
	 * @param request request
	 * @throws NodeException
	 */
	protected void pushToMaster(com.elbedor.contentnode.object.Folder folder, Node master, PushToMasterRequest request) throws NodeException {
		List<String> types = new ArrayList<>();
		if (request.getTypes() != null) {
			request.getTypes().forEach(type -> types.add(type.name()));
		}
		// Without recursion the folder is always pushed, whatever the types. With recursion it is
		// pushed only when no types are given or "folder" is among them.
		if (types.isEmpty() || types.contains("folder") || !request.isRecursive()) {
			folder.pushToMaster(master);
		}
		if (!request.isRecursive()) {
			return;
		}
		// Pages, files, images and templates of the requested types are collected; an empty type
		// list takes all four.
		List<LocalizableNodeObject<?>> children = new ArrayList<>();
		if (types.isEmpty() || types.contains("page")) {
			children.addAll(folder.getPages());
		}
		if (types.isEmpty() || types.contains("file")) {
			children.addAll(folder.getFiles());
		}
		if (types.isEmpty() || types.contains("image")) {
			children.addAll(folder.getImages());
		}
		if (types.isEmpty() || types.contains("template")) {
			children.addAll(folder.getTemplates());
		}
		for (LocalizableNodeObject<?> child : children) {
			// Only children belonging to the request's channel are pushed.
			if (child.getChannelId() == request.getChannelId()) {
				child.pushToMaster(master);
			}
		}
		// Descends into a subfolder when it belongs to the request's channel, when no types are
		// given, or when "folder" is not a requested type. For example, types ["page"] visits
		// every subfolder and pushes its pages but not the subfolders themselves.
		for (com.elbedor.contentnode.object.Folder child : folder.getChildFolders()) {
			if (child.getChannelId() == request.getChannelId() || types.isEmpty() || !types.contains("folder")) {
				pushToMaster(child, master, request);
			}
		}
	}

	/**
	 * Count the local, inherited and localized objects in the folders for the last node of the chain
	 * @param clazz class of the objects
	 * @param sql SQL selecting the ids of the objects (all variants) in a folder (the folder id is the parameter, given for every ?)
	 * @param folderIds folder ids
	 * @param chain channel chain: the node first, ending with 0 for the master node
	 * @return object count
	 * @throws NodeException
	 */
	protected ChannelLocalizationInfo.ObjectCount count(Class<? extends NodeObject> clazz, String sql, List<Integer> folderIds, List<Integer> chain)
			throws NodeException {
		// Only the chain's first element, the node whose numbers are wanted, is used below.
		int nodeId = chain.get(0);
		List<NodeObject> objects = new ArrayList<>();
		List<Integer> seen = new ArrayList<>();
		for (Integer folderId : folderIds) {
			// Every placeholder in the SQL is bound to the same folder id. The count is read from
			// the statement metadata, so the template query with two placeholders works as well.
			List<Integer> ids = DBUtils.select(sql, st -> {
				for (int i = 1; i <= st.getParameterMetaData().getParameterCount(); i++) {
					st.setInt(i, folderId);
				}
			}, DBUtils.IDLIST);
			for (Integer objectId : ids) {
				// seen drops ids returned for several folders, and ids that no longer resolve to
				// an object are skipped.
				if (!seen.contains(objectId)) {
					seen.add(objectId);
					NodeObject object = getTransaction().getObject(clazz, objectId);
					if (object != null) {
						objects.add(object);
					}
				}
			}
		}
		ChannelLocalizationInfo.ObjectCount count = new ChannelLocalizationInfo.ObjectCount();
		for (NodeObject object : objects) {
			LocalizableNodeObject<?> localizable = (LocalizableNodeObject<?>) object;
			// Objects stored for this node count as local when they are masters and as localized
			// otherwise. For node 3, a master with channel id 3 is local and a copy with channel
			// id 3 is localized.
			if (localizable.getChannelId() == nodeId) {
				if (localizable.isMaster()) {
					count.setLocal(count.getLocal() + 1);
				} else {
					count.setLocalized(count.getLocalized() + 1);
				}
			}
		}
		// Among the objects that inChannel keeps for the node, those stored for another channel id
		// count as inherited. For example, a master of node 0 seen in node 3 counts as inherited.
		for (NodeObject object : inChannel(objects, nodeId)) {
			if (((LocalizableNodeObject<?>) object).getChannelId() != nodeId) {
				count.setInherited(count.getInherited() + 1);
			}
		}
		return count;
	}

	/**
	 * Check whether the object matches the search criteria of the older list methods
	 * @param object object
	 * @param search part of the name (may be null)
	 * @param createdSince creation timestamp (0 for any)
	 * @param editedSince edit timestamp (0 for any)
	 * @param creator part of the creator's login (may be null)
	 * @param editor part of the editor's login (may be null)
	 * @return true when the object matches
	 * @throws NodeException
	 */
	protected boolean matches(com.elbedor.contentnode.object.AbstractContentObject object, String search, int createdSince, int editedSince, String creator,
			String editor) throws NodeException {
		// The name is read through LocalizableNodeObject, and when a search is given a null name
		// never matches.
		String name = ((LocalizableNodeObject<?>) object).getName();
		// Name search is a case-insensitive substring test; for example "logo" matches
		// "Company-LOGO.png".
		if (search != null && (name == null || !name.toLowerCase().contains(search.toLowerCase()))) {
			return false;
		}
		// A createdSince or editedSince of 0 or below disables that check; otherwise objects older
		// than the given int timestamp fail.
		if (createdSince > 0 && object.getCDate().getIntTimestamp() < createdSince) {
			return false;
		}
		if (editedSince > 0 && object.getEDate().getIntTimestamp() < editedSince) {
			return false;
		}
		// Creator and editor are each tested only when a search string for them is given.
		if (creator != null && !matchesLogin(object.getCreator(), creator)) {
			return false;
		}
		if (editor != null && !matchesLogin(object.getEditor(), editor)) {
			return false;
		}
		return true;
	}

	/**
	 * Check whether the login of the user contains the string
	 * @param user user (may be null)
	 * @param login part of the login
	 * @return true when it matches
	 */
	protected static boolean matchesLogin(SystemUser user, String login) {
		// A missing user or login never matches. Otherwise the test is a case-insensitive
		// substring test, so login must not be null.
		return user != null && user.getLogin() != null && user.getLogin().toLowerCase().contains(login.toLowerCase());
	}

	/**
	 * Make the sort parameter
	 * @param sort sort string
	 * @return sort parameter
	 */
	protected static SortParameterBean sort(String sort) {
		SortParameterBean sorting = new SortParameterBean();
		// The string carries the direction and key, such as "+name" or "-size", and is read by
		// AttributeSorting.comparator.
		sorting.sort = sort;
		return sorting;
	}

	/**
	 * Make the paging parameter from skip count and maximum number of items
	 * @param skipCount number of skipped items (may be null)
	 * @param maxItems maximum number of items (-1 or null for all)
	 * @return paging parameter
	 */
	protected static PagingParameterBean paging(Integer skipCount, Integer maxItems) {
		// The legacy bean does the conversion. For example, skipCount null and maxItems 0 become
		// skip count 0 and maxItems -1, which means all items.
		LegacyPagingParameterBean paging = new LegacyPagingParameterBean();
		paging.skipCount = skipCount != null ? skipCount : 0;
		paging.maxItems = maxItems != null && maxItems > 0 ? maxItems : -1;
		return paging.toPagingParameterBean();
	}

	/**
	 * Get the folder parameters of a legacy list: those given, with the folder id of the path when they name none
	 * @param inFolder folder parameters (may be null)
	 * @param id folder id of the path
	 * @return folder parameters
	 */
	protected static InFolderParameterBean inFolder(InFolderParameterBean inFolder, String id) {
		InFolderParameterBean folder = inFolder != null ? inFolder : new InFolderParameterBean();
		// A given bean is changed in place, and its own folder id, when set, wins over the path
		// id.
		if (folder.folderId == null) {
			folder.folderId = id;
		}
		return folder;
	}

	/**
	 * Fill a legacy list response from a list response: response info, messages, number of items and whether more follow
	 * @param list list response
	 * @param response legacy response (its objects are set by the caller)
	 * @return the legacy response
	 */
	protected static <R extends AbstractLegacyListResponse> R legacy(AbstractListResponse<?> list, R response) {
		// Copies response info, messages, item count and more-items flag. The items are left to
		// the caller because each legacy response stores them under a different setter.
		response.setResponseInfo(list.getResponseInfo());
		response.setMessages(list.getMessages());
		response.setNumItems(list.getNumItems());
		response.setHasMoreItems(list.isHasMoreItems());
		return response;
	}
}
