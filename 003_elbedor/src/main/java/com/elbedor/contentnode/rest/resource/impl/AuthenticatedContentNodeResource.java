package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.ChannelTrx;
import com.elbedor.contentnode.factory.MultichannellingFactory;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.ObjectTagContainer;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Tag;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.object.parttype.FileURLPartType;
import com.elbedor.contentnode.object.parttype.ImageURLPartType;
import com.elbedor.contentnode.object.parttype.PageURLPartType;
import com.elbedor.contentnode.object.parttype.PartType;
import com.elbedor.contentnode.perm.PermHandler.ObjectPermission;
import com.elbedor.contentnode.rest.exceptions.EntityNotFoundException;
import com.elbedor.contentnode.rest.filters.Authenticated;
import com.elbedor.contentnode.rest.model.ContentNodeItem;
import com.elbedor.contentnode.rest.model.request.UnlocalizeRequest;
import com.elbedor.contentnode.rest.model.response.AbstractListResponse;
import com.elbedor.contentnode.rest.resource.parameter.EditableParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;
import com.elbedor.contentnode.rest.util.ListBuilder;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.ReferencedSyncableObjectsListResponse;
import com.elbedor.contentnode.rest.model.response.ReferencedSyncableObjectsListResponse.SyncDependencies;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.resource.parameter.FileListParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.InFolderParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.WastebinParameterBean;
import com.elbedor.contentnode.rest.util.MiscUtils;
import com.elbedor.contentnode.rest.util.ModelBuilder;
import com.elbedor.contentnode.rest.util.PermissionFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Base of the resources that need an authenticated session: each request runs in the transaction
 * of the session's user, which the authentication filter makes current before the resource method
 * is called and finishes after it.
 */
@Authenticated
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public abstract class AuthenticatedContentNodeResource {
	/**
	 * Transaction set from outside (when the resource is used without a request), null to use the current transaction
	 */
	private Transaction transaction;

	/**
	 * Set the transaction in which the resource works: it becomes the current transaction of the thread
	 * @param transaction transaction
	 */
	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
		TransactionManager.setCurrentTransaction(transaction);
	}

	/**
	 * Get the transaction in which the resource works: the one set by {@link #setTransaction(Transaction)}, else the current one
	 * @return transaction
	 * @throws NodeException when there is no transaction
	 */
	public Transaction getTransaction() throws NodeException {
		return transaction != null ? transaction : TransactionManager.getCurrentTransaction();
	}

	/**
	 * Make a response
	 * @param code response code
	 * @param message response message (also added as message, unless the code is OK)
	 * @return response
	 */
	protected static GenericResponse response(ResponseCode code, String message) {
		return new GenericResponse(code == ResponseCode.OK ? null : new Message(Message.Type.CRITICAL, message), new ResponseInfo(code, message));
	}

	/**
	 * Delete the object in the node: an object inherited into a channel cannot be deleted there
	 * @param clazz class of the object
	 * @param id object id
	 * @param nodeId node (channel) id, may be null
	 * @return response
	 * @throws NodeException
	 */
	protected <T extends NodeObject> GenericResponse delete(Class<T> clazz, String id, Integer nodeId) throws NodeException {
		T object;
		try {
			object = MiscUtils.load(clazz, id, ObjectPermission.delete);
		} catch (EntityNotFoundException e) {
			return response(ResponseCode.NOTFOUND, e.getMessage());
		}
		if (nodeId != null && nodeId != 0 && object instanceof LocalizableNodeObject) {
			Node node = getTransaction().getObject(Node.class, nodeId);
			int channelId = ((LocalizableNodeObject<?>) object).getChannelId();
			if (node != null && node.isChannel() && channelId != nodeId) {
				return response(ResponseCode.FAILURE, clazz.getSimpleName() + " " + id + " is inherited into node " + nodeId + " and cannot be deleted there");
			}
		}
		object.delete();
		return response(ResponseCode.OK, "Deleted " + clazz.getSimpleName() + " " + id);
	}

	/**
	 * Remove the localized copy of the object in the channel of the request (the object itself is the master or the localized copy)
	 * @param clazz class of the object
	 * @param id object id
	 * @param request unlocalize request
	 * @return response
	 * @throws NodeException
	 */
	protected <T extends NodeObject> GenericResponse unlocalize(Class<T> clazz, Integer id, UnlocalizeRequest request) throws NodeException {
		T object = getTransaction().getObject(clazz, id);
		if (!(object instanceof LocalizableNodeObject)) {
			return response(ResponseCode.NOTFOUND, clazz.getSimpleName() + " " + id + " does not exist");
		}
		Map<Integer, Integer> channelSet = ((LocalizableNodeObject<?>) object).getChannelSet();
		Integer localizedId = channelSet.get(request.getChannelId());
		if (request.getChannelId() == 0 || localizedId == null) {
			return response(ResponseCode.OK, clazz.getSimpleName() + " " + id + " is not localized in channel " + request.getChannelId());
		}
		T localized = getTransaction().getObject(clazz, localizedId);
		if (localized instanceof LocalizableNodeObject && !((LocalizableNodeObject<?>) localized).isMaster()) {
			localized.delete();
		}
		return response(ResponseCode.OK, "Unlocalized " + clazz.getSimpleName() + " " + id + " in channel " + request.getChannelId());
	}

	/**
	 * Check whether an object with the deleted flag matches the wastebin parameter
	 * @param deleted true when the object is in the wastebin
	 * @param wastebin wastebin parameter (null excludes deleted objects)
	 * @return true when the object matches
	 */
	protected static boolean checkWastebin(boolean deleted, WastebinParameterBean wastebin) {
		WastebinParameterBean.WastebinSearch search = wastebin != null && wastebin.wastebinSearch != null ? wastebin.wastebinSearch
				: WastebinParameterBean.WastebinSearch.exclude;
		switch (search) {
		case include:
			return true;
		case only:
			return deleted;
		default:
			return !deleted;
		}
	}

	/**
	 * Get the objects as visible in the node: of every channel set the variant of the nearest node in the channel chain
	 * (objects of nodes outside the chain are not visible)
	 * @param objects objects (all variants)
	 * @param nodeId node (channel) id, null or 0 for the master node
	 * @return visible objects
	 * @throws NodeException
	 */
	protected <T extends NodeObject> List<T> inChannel(List<T> objects, Integer nodeId) throws NodeException {
		Node channel = nodeId != null && nodeId != 0 ? getTransaction().getObject(Node.class, nodeId) : null;
		List<Integer> chain = MultichannellingFactory.getChannelChain(channel != null && channel.isChannel() ? channel : null);
		Map<Object, T> visible = new LinkedHashMap<>();
		Map<Object, Integer> rank = new HashMap<>();
		for (T object : objects) {
			if (!(object instanceof LocalizableNodeObject)) {
				visible.put(object, object);
				continue;
			}
			LocalizableNodeObject<?> localizable = (LocalizableNodeObject<?>) object;
			int position = chain.indexOf(localizable.getChannelId());
			if (position < 0) {
				continue;
			}
			Integer channelSetId = localizable.getChannelSetId(false);
			Object key = channelSetId != null ? channelSetId : "id" + object.getId();
			if (!rank.containsKey(key) || position < rank.get(key)) {
				visible.put(key, object);
				rank.put(key, position);
			}
		}
		return new ArrayList<>(visible.values());
	}

	/**
	 * List the files or images in the folder (see {@link #getFiles(InFolderParameterBean, FileListParameterBean, WastebinParameterBean, boolean)})
	 * into the response: only those the user may edit, when asked for editable ones, filtered by id, name and description,
	 * sorted by id, name, fileSize or fileType, and paged
	 * @param response list response
	 * @param images true for images, false for other files
	 * @param model makes the model of a file
	 * @return the response
	 * @throws NodeException
	 */
	protected <T extends com.elbedor.contentnode.rest.model.File, R extends AbstractListResponse<T>> R listFiles(R response, boolean images,
			com.elbedor.contentnode.etc.Function<File, T> model, InFolderParameterBean inFolder, FileListParameterBean fileListParams, FilterParameterBean filter,
			SortParameterBean sorting, PagingParameterBean paging, EditableParameterBean editableParams, WastebinParameterBean wastebinParams) throws NodeException {
		try (ChannelTrx ctrx = channelTrx(fileListParams != null ? fileListParams.nodeId : null)) {
			List<T> models = new ArrayList<>();
			for (File file : getFiles(inFolder, fileListParams, wastebinParams, images)) {
				if (editableParams != null && editableParams.editable && !com.elbedor.contentnode.rest.util.PermissionFilter.check(file, ObjectPermission.edit)) {
					continue;
				}
				models.add(model.apply(file));
			}
			Map<String, java.util.function.Function<T, Object>> sortAttributes = new LinkedHashMap<>();
			sortAttributes.put("id", f -> f.getId());
			sortAttributes.put("name", f -> f.getName());
			sortAttributes.put("fileSize", f -> f.getFileSize());
			sortAttributes.put("fileType", f -> f.getFileType());
			List<java.util.function.Function<T, Object>> filterAttributes = new ArrayList<>();
			filterAttributes.add(f -> f.getId());
			filterAttributes.add(f -> f.getName());
			filterAttributes.add(f -> f.getDescription());
			return ListBuilder.from(models, (T f) -> f).filter(AttributeSorting.filter(filter, filterAttributes))
					.sort(AttributeSorting.comparator(sorting, sortAttributes)).page(paging).to(response);
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
			return response;
		}
	}

	/**
	 * Get the files or images in the folder (and its subfolders, when recursive), as visible in the node of the list parameters
	 * @param inFolder folder
	 * @param fileListParams file list parameters (may be null)
	 * @param wastebinParams wastebin parameters (may be null)
	 * @param images true for images, false for other files
	 * @return files or images
	 * @throws NodeException
	 */
	protected List<File> getFiles(InFolderParameterBean inFolder, FileListParameterBean fileListParams, WastebinParameterBean wastebinParams, boolean images)
			throws NodeException {
		Integer nodeId = fileListParams != null ? fileListParams.nodeId : null;
		Folder folder = MiscUtils.load(Folder.class, inFolder.folderId);
		List<Folder> folders = new ArrayList<>();
		folders.add(folder);
		if (inFolder.recursive) {
			for (int i = 0; i < folders.size(); i++) {
				for (Folder child : inChannel(folders.get(i).getChildFolders(), nodeId)) {
					if (PermissionFilter.check(child, ObjectPermission.view)) {
						folders.add(child);
					}
				}
			}
		}
		List<File> files = new ArrayList<>();
		for (Folder f : folders) {
			List<File> inFolderFiles = new ArrayList<>();
			if (images) {
				inFolderFiles.addAll(f.getImages());
			} else {
				inFolderFiles.addAll(f.getFiles());
			}
			for (File file : inChannel(inFolderFiles, nodeId)) {
				if (!checkWastebin(file.isDeleted(), wastebinParams)) {
					continue;
				}
				if (fileListParams != null && fileListParams.online != null && fileListParams.online != file.isForceOnline()) {
					continue;
				}
				if (fileListParams != null && fileListParams.inherited != null && fileListParams.inherited != file.isInherited()) {
					continue;
				}
				files.add(file);
			}
		}
		return files;
	}

	/**
	 * Get the pages, files and images, that the objects reference (in object properties and content tags) and that must be synchronized
	 * with them from the source node into the target node: those that are local or localized in the source node and not visible in the target node
	 * @param clazz class of the objects
	 * @param ids ids of the objects
	 * @param srcNodeId source node id
	 * @param dstNodeId target node id
	 * @return response with the referenced objects
	 * @throws NodeException
	 */
	protected <T extends NodeObject> ReferencedSyncableObjectsListResponse getSyncableObjects(Class<T> clazz, List<Integer> ids, Integer srcNodeId,
			Integer dstNodeId) throws NodeException {
		Node source = getTransaction().getObject(Node.class, srcNodeId);
		Node target = getTransaction().getObject(Node.class, dstNodeId);
		ReferencedSyncableObjectsListResponse response = new ReferencedSyncableObjectsListResponse();
		if (source == null || target == null) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, "Node " + (source == null ? srcNodeId : dstNodeId) + " does not exist"));
			return response;
		}
		int sourceChannelId = source.isChannel() ? source.getId() : 0;
		// nothing is syncable into a target node, that the user may not see
		boolean permitted = PermissionFilter.check(target, ObjectPermission.view);
		Map<Integer, NodeObject> pages = new LinkedHashMap<>();
		Map<Integer, NodeObject> files = new LinkedHashMap<>();
		Map<Integer, NodeObject> images = new LinkedHashMap<>();
		Map<ContentNodeItem.ItemType, SyncDependencies> dependencies = new HashMap<>();
		for (Integer id : ids) {
			T object = getTransaction().getObject(clazz, id);
			if (object == null || !permitted) {
				continue;
			}
			List<Tag> tags = new ArrayList<>();
			if (object instanceof ObjectTagContainer) {
				for (ObjectTag tag : ((ObjectTagContainer) object).getObjectTags().values()) {
					tags.add(tag);
				}
			}
			if (object instanceof Page) {
				for (ContentTag tag : ((Page) object).getContentTags()) {
					tags.add(tag);
				}
			}
			for (Tag tag : tags) {
				for (Value value : tag.getValues()) {
					PartType partType = value.getPartType();
					NodeObject referenced = partType instanceof PageURLPartType ? ((PageURLPartType) partType).getTargetPage()
							: partType instanceof ImageURLPartType ? ((ImageURLPartType) partType).getTargetImage()
									: partType instanceof FileURLPartType ? ((FileURLPartType) partType).getTargetFile() : null;
					// a localized copy is syncable only into a node, where a variant of it is visible (that it is pushed into)
					if (!(referenced instanceof LocalizableNodeObject) || ((LocalizableNodeObject<?>) referenced).getChannelId() != sourceChannelId
							|| MultichannellingFactory.isVisibleInNode(target, (LocalizableNodeObject<?>) referenced)
							|| !((LocalizableNodeObject<?>) referenced).isMaster() && MultichannellingFactory.getChannelVariant((LocalizableNodeObject<?>) referenced, target) == null) {
						continue;
					}
					// every file is loaded as ImageFile, so images are told by their file type
					ContentNodeItem.ItemType referencedType = referenced instanceof Page ? ContentNodeItem.ItemType.page
							: ((File) referenced).isImage() ? ContentNodeItem.ItemType.image : ContentNodeItem.ItemType.file;
					(referencedType == ContentNodeItem.ItemType.page ? pages : referencedType == ContentNodeItem.ItemType.image ? images : files)
							.put(referenced.getId(), referenced);
					ContentNodeItem.ItemType objectType = ContentNodeItem.ItemType.valueOf(clazz == ImageFile.class ? "image" : clazz.getSimpleName().toLowerCase());
					dependencies.computeIfAbsent(objectType, k -> new SyncDependencies()).computeIfAbsent(object.getId(), k -> new HashMap<>())
							.computeIfAbsent(referencedType, k -> new HashMap<>()).put(referenced.getId(), source.getId());
				}
			}
		}
		List<com.elbedor.contentnode.rest.model.Page> pageModels = new ArrayList<>();
		for (NodeObject page : pages.values()) {
			pageModels.add(ModelBuilder.getPage((Page) page, null));
		}
		List<com.elbedor.contentnode.rest.model.File> fileModels = new ArrayList<>();
		for (NodeObject file : files.values()) {
			fileModels.add(ModelBuilder.getFile((File) file));
		}
		List<com.elbedor.contentnode.rest.model.Image> imageModels = new ArrayList<>();
		for (NodeObject image : images.values()) {
			imageModels.add(ModelBuilder.getImage((ImageFile) image));
		}
		response.setPages(pageModels);
		response.setFiles(fileModels);
		response.setImages(imageModels);
		response.setDependencies(dependencies);
		response.setResponseInfo(ResponseInfo.ok("Found " + (pageModels.size() + fileModels.size() + imageModels.size()) + " syncable objects"));
		return response;
	}

	/**
	 * Set the channel of the transaction for the node: the node, when it is a channel, else no channel
	 * @param nodeId node id, may be null
	 * @return channel setting, to be closed
	 * @throws NodeException
	 */
	protected ChannelTrx channelTrx(Integer nodeId) throws NodeException {
		Node node = nodeId != null && nodeId != 0 ? getTransaction().getObject(Node.class, nodeId) : null;
		return new ChannelTrx(node != null && node.isChannel() ? node.getId() : null);
	}

	/**
	 * Set the active state and the values of the tags of the model into the tags of the object: names starting with "object."
	 * are object tags, the others content tags of pages
	 * @param object object
	 * @param tags tags of the model
	 * @throws NodeException
	 */
	protected void setTagValues(NodeObject object, Map<String, com.elbedor.contentnode.rest.model.Tag> tags) throws NodeException {
		for (Map.Entry<String, com.elbedor.contentnode.rest.model.Tag> entry : tags.entrySet()) {
			String name = entry.getKey();
			Tag tag = null;
			if (name.startsWith("object.") && object instanceof ObjectTagContainer) {
				tag = ((ObjectTagContainer) object).getObjectTag(name.substring("object.".length()));
			} else if (object instanceof Page) {
				tag = ((Page) object).getContentTag(name);
			}
			if (tag == null) {
				continue;
			}
			tag.setEnabled(entry.getValue().isActive());
			if (entry.getValue().getProperties() != null) {
				for (Map.Entry<String, com.elbedor.contentnode.rest.model.Property> property : entry.getValue().getProperties().entrySet()) {
					Value value = tag.getValues().getByKeyname(property.getKey());
					if (value != null && property.getValue().getStringValue() != null) {
						value.setValueText(property.getValue().getStringValue());
					}
				}
			}
			tag.save();
		}
	}
}
