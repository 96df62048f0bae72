package com.elbedor.contentnode.rest.util;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.object.UpdatePagesResult;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.rest.model.File;
import com.elbedor.contentnode.rest.model.Folder;
import com.elbedor.contentnode.rest.model.Image;
import com.elbedor.contentnode.rest.model.Node;
import com.elbedor.contentnode.rest.model.NodeFeature;
import com.elbedor.contentnode.rest.model.Overview;
import com.elbedor.contentnode.rest.model.Page;
import com.elbedor.contentnode.rest.model.PageStatus;
import com.elbedor.contentnode.rest.model.Property;
import com.elbedor.contentnode.rest.model.Reference;
import com.elbedor.contentnode.rest.model.Tag;
import com.elbedor.contentnode.rest.model.Template;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Transforms objects into their REST models
 */
public final class ModelBuilder {

	/**
	 * Get the REST model of the page
	 * @param page page
	 * @return REST model
	 */
	public static Page getPage(com.elbedor.contentnode.object.Page page) {
		Page model = new Page();
		model.setId(page.getId());
		model.setName(page.getName());
		return model;
	}

	/**
	 * Get the REST model of the page with its data and the requested references
	 * @param page page
	 * @param fillRefs references to fill ({@link Reference} constants or their names), may be null
	 * @return REST model
	 * @throws NodeException
	 */
	public static Page getPage(com.elbedor.contentnode.object.Page page, Collection<?> fillRefs) throws NodeException {
		Page model = getPage(page);
		model.setGlobalId(page.getGlobalId() != null ? page.getGlobalId().toString() : null);
		model.setFileName(page.getFilename());
		model.setDescription(page.getDescription());
		model.setTemplateId(page.getTemplateId());
		model.setFolderId(page.getFolderId());
		model.setContentSetId(page.getContentsetId());
		model.setPriority(page.getPriority());
		model.setOnline(page.isOnline());
		model.setModified(page.isModified());
		model.setPageStatus(page.isOnline() ? (page.isModified() ? PageStatus.edited : PageStatus.published)
				: (page.isPlanned() ? PageStatus.publishat : PageStatus.offline));
		ContentLanguage language = page.getLanguage();
		if (language != null) {
			model.setLanguage(language.getCode());
			model.setLanguageName(language.getName());
		}
		fillChannelInfo(page, model::setInherited, model::setMaster, model::setChannelId, model::setChannelSetId, model::setMasterNodeId);
		model.setStatus(page.getStatus());
		if (page.getFolder() != null) {
			model.setPath(page.getFullPublishPath(true));
			// the live URL: host and publish directory of the node, publish path and file name
			com.elbedor.contentnode.object.Node node = page.getChannel() != null ? page.getChannel() : page.getOwningNode();
			if (node != null && node.getHostname() != null) {
				model.setLiveUrl(node.getHostname() + ("/" + (node.getPublishDir() != null ? node.getPublishDir() : "") + "/" + model.getPath() + "/"
						+ (page.getFilename() != null ? page.getFilename() : "")).replaceAll("/+", "/"));
			}
		}

		if (has(fillRefs, Reference.LANGUAGEVARIANTS)) {
			Map<Integer, Page> variants = new LinkedHashMap<>();
			for (com.elbedor.contentnode.object.Page variant : page.getLanguageVariants(false)) {
				variants.put(variant.getLanguageId() != null ? variant.getLanguageId() : 0, getPage(variant, null));
			}
			model.setLanguageVariants(variants);
		}
		if (has(fillRefs, Reference.TEMPLATE) && page.getTemplate() != null) {
			model.setTemplate(getTemplate(page.getTemplate(), null));
		}
		if (has(fillRefs, Reference.FOLDER) && page.getFolder() != null) {
			model.setFolder(getFolder(page.getFolder()));
		}
		if (has(fillRefs, Reference.CONTENT_TAGS) || has(fillRefs, Reference.OBJECT_TAGS) || has(fillRefs, Reference.OBJECT_TAGS_VISIBLE)) {
			Map<String, Tag> tags = new LinkedHashMap<>();
			if (has(fillRefs, Reference.CONTENT_TAGS)) {
				for (ContentTag tag : page.getContentTags()) {
					tags.put(tag.getName(), getTag(tag, Tag.Type.CONTENTTAG));
				}
			}
			if (has(fillRefs, Reference.OBJECT_TAGS) || has(fillRefs, Reference.OBJECT_TAGS_VISIBLE)) {
				for (Map.Entry<String, ObjectTag> entry : page.getObjectTags().entrySet()) {
					tags.put("object." + entry.getKey(), getTag(entry.getValue(), Tag.Type.OBJECTTAG));
				}
			}
			model.setTags(tags);
		}
		return model;
	}

	/**
	 * Get the REST model of the folder
	 * @param folder folder
	 * @return REST model
	 * @throws NodeException
	 */
	public static Folder getFolder(com.elbedor.contentnode.object.Folder folder) throws NodeException {
		Folder model = new Folder();
		model.setId(folder.getId());
		model.setGlobalId(folder.getGlobalId() != null ? folder.getGlobalId().toString() : null);
		model.setName(folder.getName());
		model.setDescription(folder.getDescription());
		model.setPublishDir(folder.getPublishDir());
		model.setMotherId(folder.getMotherId());
		model.setNodeId(folder.getNode() != null ? folder.getNode().getId() : null);
		fillChannelInfo(folder, model::setInherited, model::setMaster, model::setChannelId, model::setChannelSetId, model::setMasterNodeId);
		Map<String, Tag> tags = new LinkedHashMap<>();
		for (Map.Entry<String, ObjectTag> entry : folder.getObjectTags().entrySet()) {
			tags.put("object." + entry.getKey(), getTag(entry.getValue(), Tag.Type.OBJECTTAG));
		}
		model.setTags(tags);
		return model;
	}

	/**
	 * Get the REST model of the file
	 * @param file file
	 * @return REST model
	 * @throws NodeException
	 */
	public static File getFile(com.elbedor.contentnode.object.File file) throws NodeException {
		File model = new File();
		fillFile(file, model);
		return model;
	}

	/**
	 * Get the REST model of the image
	 * @param image image
	 * @return REST model
	 * @throws NodeException
	 */
	public static Image getImage(ImageFile image) throws NodeException {
		Image model = new Image();
		fillFile(image, model);
		model.setSizeX(image.getSizeX());
		model.setSizeY(image.getSizeY());
		return model;
	}

	/**
	 * Get the REST model of the template
	 * @param template template
	 * @param fillRefs references to fill ({@link Reference} constants or their names), may be null
	 * @return REST model
	 * @throws NodeException
	 */
	public static Template getTemplate(com.elbedor.contentnode.object.Template template, Collection<?> fillRefs) throws NodeException {
		Template model = new Template();
		model.setId(template.getId());
		model.setGlobalId(template.getGlobalId() != null ? template.getGlobalId().toString() : null);
		model.setName(template.getName());
		model.setDescription(template.getDescription());
		model.setSource(template.getSource());
		model.setInherited(template.isInherited());
		model.setMaster(template.isMaster());
		model.setChannelId(template.getChannel() != null ? template.getChannel().getId() : 0);
		if (has(fillRefs, Reference.OBJECT_TAGS) || has(fillRefs, Reference.OBJECT_TAGS_VISIBLE)) {
			Map<String, Tag> tags = new LinkedHashMap<>();
			for (Map.Entry<String, ObjectTag> entry : template.getObjectTags().entrySet()) {
				tags.put("object." + entry.getKey(), getTag(entry.getValue(), Tag.Type.OBJECTTAG));
			}
			model.setObjectTags(tags);
		}
		if (has(fillRefs, Reference.TEMPLATE_TAGS)) {
			Map<String, Tag> tags = new LinkedHashMap<>();
			for (Map.Entry<String, TemplateTag> entry : template.getTags().entrySet()) {
				tags.put(entry.getKey(), getTag(entry.getValue(), Tag.Type.TEMPLATETAG));
			}
			model.setTemplateTags(tags);
		}
		return model;
	}

	/**
	 * Get the REST model of the node
	 * @param node node
	 * @return REST model
	 * @throws NodeException
	 */
	public static Node getNode(com.elbedor.contentnode.object.Node node) throws NodeException {
		Node model = new Node();
		model.setId(node.getId());
		model.setGlobalId(node.getGlobalId() != null ? node.getGlobalId().toString() : null);
		com.elbedor.contentnode.object.Folder root = node.getFolder();
		if (root != null) {
			model.setName(root.getName());
			model.setFolderId(root.getId());
		}
		model.setHost(node.getHostname());
		model.setPublishDir(node.getPublishDir());
		model.setBinaryPublishDir(node.getBinaryPublishDir());
		model.setPubDirSegment(node.isPubDirSegment());
		model.setHttps(node.isHttps());
		model.setPublishFs(node.doPublishFilesystem());
		model.setPublishContentMap(node.doPublishContentmap());
		model.setContentRepositoryId(node.getContentrepositoryId());
		model.setDefaultFileFolderId(node.getDefaultFileFolderId());
		model.setDefaultImageFolderId(node.getDefaultImageFolderId());
		model.setOmitPageExtension(node.isOmitPageExtension());
		model.setUrlRenderWayPages(node.getUrlRenderWayPages());
		model.setUrlRenderWayFiles(node.getUrlRenderWayFiles());
		// a master node is inherited from itself, a channel from its direct master; the master node is the topmost one
		model.setInheritedFromId(node.getMaster().getId());
		List<com.elbedor.contentnode.object.Node> masters = node.getMasterNodes();
		model.setMasterNodeId(masters.isEmpty() ? node.getId() : masters.get(masters.size() - 1).getId());
		List<Integer> languageIds = new ArrayList<>();
		for (ContentLanguage language : node.getLanguages()) {
			languageIds.add(language.getId());
		}
		model.setLanguagesId(languageIds);
		return model;
	}

	/**
	 * Get the REST model of the tag
	 * @param tag tag
	 * @param type type of the tag
	 * @return REST model
	 * @throws NodeException
	 */
	public static Tag getTag(com.elbedor.contentnode.object.Tag tag, Tag.Type type) throws NodeException {
		Tag model = new Tag();
		model.setId(tag.getId());
		model.setName(tag.getName());
		model.setConstructId(tag.getConstruct() != null ? tag.getConstruct().getId() : null);
		model.setActive(tag.isEnabled());
		model.setType(type);
		Map<String, Property> properties = new LinkedHashMap<>();
		for (Value value : tag.getValues()) {
			Property property = new Property();
			property.setId(value.getId());
			property.setPartId(value.getPartId());
			property.setStringValue(value.getValueText());
			properties.put(value.getPart() != null ? value.getPart().getKeyname() : String.valueOf(value.getPartId()), property);
		}
		model.setProperties(properties);
		return model;
	}

	/**
	 * Get the REST model of the feature
	 * @param feature feature
	 * @return REST model
	 */
	public static NodeFeature getFeature(Feature feature) {
		return NodeFeature.valueOf(feature.name().toLowerCase());
	}

	/**
	 * Get the REST model of the overview
	 * @param overview overview
	 * @return REST model
	 * @throws NodeException
	 */
	public static Overview getOverview(com.elbedor.contentnode.object.Overview overview) throws NodeException {
		Overview model = new Overview();
		switch (overview.getObjectType()) {
		case com.elbedor.contentnode.object.Page.TYPE_PAGE:
			model.setListType(Overview.ListType.PAGE);
			break;
		case com.elbedor.contentnode.object.Folder.TYPE_FOLDER:
			model.setListType(Overview.ListType.FOLDER);
			break;
		case com.elbedor.contentnode.object.File.TYPE_FILE:
			model.setListType(Overview.ListType.FILE);
			break;
		case ImageFile.TYPE_IMAGE:
			model.setListType(Overview.ListType.IMAGE);
			break;
		default:
			model.setListType(Overview.ListType.UNDEFINED);
			break;
		}
		Overview.SelectType[] selectTypes = { Overview.SelectType.UNDEFINED, Overview.SelectType.FOLDER, Overview.SelectType.MANUAL, Overview.SelectType.AUTO };
		model.setSelectType(overview.getSelectionType() >= 0 && overview.getSelectionType() < selectTypes.length ? selectTypes[overview.getSelectionType()]
				: Overview.SelectType.UNDEFINED);
		Overview.OrderBy[] orderBys = { Overview.OrderBy.UNDEFINED, Overview.OrderBy.ALPHABETICALLY, Overview.OrderBy.CDATE, Overview.OrderBy.EDATE,
				Overview.OrderBy.PDATE, Overview.OrderBy.FILESIZE, Overview.OrderBy.SELF, Overview.OrderBy.PRIORITY };
		model.setOrderBy(overview.getOrderKind() >= 0 && overview.getOrderKind() < orderBys.length ? orderBys[overview.getOrderKind()] : Overview.OrderBy.UNDEFINED);
		Overview.OrderDirection[] directions = { Overview.OrderDirection.UNDEFINED, Overview.OrderDirection.ASC, Overview.OrderDirection.DESC };
		model.setOrderDirection(overview.getOrderWay() >= 0 && overview.getOrderWay() < directions.length ? directions[overview.getOrderWay()]
				: Overview.OrderDirection.UNDEFINED);
		model.setMaxItems(overview.getMaxObjects());
		model.setRecursive(overview.doRecursion());
		List<Integer> selectedIds = new ArrayList<>();
		for (com.elbedor.contentnode.object.OverviewEntry entry : overview.getOverviewEntries()) {
			selectedIds.add(entry.getObjectId());
		}
		model.setSelectedItemIds(selectedIds);
		return model;
	}

	/**
	 * Add the messages of the operation result to the response
	 * @param result operation result
	 * @param response response
	 */
	public static void addMessagesFromOpResult(UpdatePagesResult result, GenericResponse response) {
		for (String message : result.getMessages()) {
			response.addMessage(new Message(Message.Type.WARNING, message));
		}
	}

	/**
	 * Fill the data of the file into the model
	 * @param file file
	 * @param model model
	 * @throws NodeException
	 */
	protected static void fillFile(com.elbedor.contentnode.object.File file, File model) throws NodeException {
		model.setId(file.getId());
		model.setGlobalId(file.getGlobalId() != null ? file.getGlobalId().toString() : null);
		model.setName(file.getName());
		model.setDescription(file.getDescription());
		model.setFileType(file.getFiletype());
		model.setFileSize(file.getFilesize());
		model.setFolderId(file.getFolder() != null ? file.getFolder().getId() : null);
		model.setOnline(file.isForceOnline());
		fillChannelInfo(file, model::setInherited, model::setMaster, model::setChannelId, null, model::setMasterNodeId);
	}

	/**
	 * Fill the multichannelling information of the object into its model
	 * @param object object
	 * @param inherited setter of the inherited flag
	 * @param master setter of the master flag
	 * @param channelId setter of the channel id
	 * @param channelSetId setter of the channelset id (may be null)
	 * @param masterNodeId setter of the master node id
	 * @throws NodeException
	 */
	protected static void fillChannelInfo(Object object, Setter<Boolean> inherited, Setter<Boolean> master, Setter<Integer> channelId,
			Setter<Integer> channelSetId, Setter<Integer> masterNodeId) throws NodeException {
		if (!(object instanceof LocalizableNodeObject)) {
			return;
		}
		LocalizableNodeObject<?> localizable = (LocalizableNodeObject<?>) object;
		com.elbedor.contentnode.object.Node channel = localizable.getChannel();
		inherited.set(localizable.isInherited());
		master.set(localizable.isMaster());
		channelId.set(channel != null ? channel.getId() : 0);
		if (channelSetId != null) {
			channelSetId.set(localizable.getChannelSetId(false));
		}
		if (channel != null) {
			List<com.elbedor.contentnode.object.Node> masters = channel.getMasterNodes();
			masterNodeId.set(masters.isEmpty() ? channel.getId() : masters.get(masters.size() - 1).getId());
		}
	}

	/**
	 * Check whether the reference is requested
	 * @param fillRefs requested references (may be null)
	 * @param ref reference
	 * @return true when requested
	 */
	protected static boolean has(Collection<?> fillRefs, Reference ref) {
		return fillRefs != null && (fillRefs.contains(ref) || fillRefs.contains(ref.name()));
	}

	/**
	 * Setter of a model attribute
	 * @param <T> type of the attribute
	 */
	@FunctionalInterface
	protected interface Setter<T> {
		/**
		 * Set the value
		 * @param value value
		 */
		void set(T value);
	}
}
