/*
 * Serves nodes over REST under /node. It loads a node, updates selected settings, lists the
 * per-node features that exist or are active, activates a feature and returns configured node
 * settings. Each endpoint loads the node through MiscUtils.load, with view or edit permission
 * where needed, and turns EntityNotFoundException into a NOTFOUND response. An update copies only
 * the non-null fields of the request model onto a node instance fetched again from the
 * transaction, validates the default folders and then saves. Feature lists are first built as
 * models and then filtered, sorted and paged in memory by ListBuilder, using maps from attribute
 * names to getter functions.
 */
package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.MultichannellingFactory;
import com.elbedor.contentnode.i18n.I18NHelper;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.perm.PermHandler.ObjectPermission;
import com.elbedor.contentnode.rest.exceptions.EntityNotFoundException;
import com.elbedor.contentnode.rest.model.Node;
import com.elbedor.contentnode.rest.model.NodeFeature;
import com.elbedor.contentnode.rest.model.NodeFeatureModel;
import com.elbedor.contentnode.rest.model.request.NodeSaveRequest;
import com.elbedor.contentnode.rest.model.response.FeatureList;
import com.elbedor.contentnode.rest.model.response.FeatureModelList;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.NodeLoadResponse;
import com.elbedor.contentnode.rest.model.response.NodeSettingsResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.resource.NodeResource;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;
import com.elbedor.contentnode.rest.util.ListBuilder;
import com.elbedor.contentnode.rest.util.MiscUtils;
import com.elbedor.contentnode.rest.util.ModelBuilder;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.DefaultValue;

/**
 * Nodes of the content server
 */
@Path("/node")
public class NodeResourceImpl extends AuthenticatedContentNodeResource implements NodeResource {

	/**
	 * Load the node, which the user must be allowed to view
	 * @param id node id
	 * @return response with the node (NOTFOUND when it does not exist)
	 * @throws NodeException
	 */
	public NodeLoadResponse load(String id) throws NodeException {
		// Passes update=false, so view permission is enough.
		return get(id, false);
	}

	@Override
	@GET
	@Path("/{id}")
	public NodeLoadResponse get(@PathParam("id") String nodeId, @QueryParam("update") @DefaultValue("false") boolean update) throws NodeException {
		NodeLoadResponse response = new NodeLoadResponse();
		try {
			// With update=true edit permission is demanded, so a client can find out whether it
			// may change the node before editing it.
			com.elbedor.contentnode.object.Node object = MiscUtils.load(com.elbedor.contentnode.object.Node.class, nodeId,
					update ? ObjectPermission.edit : ObjectPermission.view);
			Node model = ModelBuilder.getNode(object);
			response.setNode(model);
			response.setResponseInfo(ResponseInfo.ok("Loaded node " + nodeId));
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
		}
		return response;
	}

	@Override
	@POST
	@Path("/{id}")
	public GenericResponse update(@PathParam("id") String nodeId, NodeSaveRequest request) throws NodeException {
		com.elbedor.contentnode.object.Node node;
		try {
			// The permission check happens on this first load, and the node is then fetched again
			// from the transaction by its id with true as the third argument. Only that second
			// instance receives the setters and save().
			node = MiscUtils.load(com.elbedor.contentnode.object.Node.class, nodeId, ObjectPermission.edit);
		} catch (EntityNotFoundException e) {
			// A missing node is reported twice, as a CRITICAL message and as a NOTFOUND response
			// code.
			return new GenericResponse(new Message(Message.Type.CRITICAL, e.getMessage()), new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
		}
		node = getTransaction().getObject(com.elbedor.contentnode.object.Node.class, node.getId(), true);
		Node model = request.getNode();
		// A request without a node model still reaches save() at the end, with no field changed.
		if (model != null) {
			// Each field is applied only when it is non-null, so omitted fields keep their stored
			// values, and none of them can be cleared to null through this endpoint.
			if (model.getHost() != null) {
				node.setHostname(model.getHost());
			}
			if (model.getPublishDir() != null) {
				node.setPublishDir(model.getPublishDir());
			}
			if (model.getBinaryPublishDir() != null) {
				node.setBinaryPublishDir(model.getBinaryPublishDir());
			}
			if (model.getPublishFs() != null) {
				node.setPublishFilesystem(model.getPublishFs());
			}
			if (model.getPublishContentMap() != null) {
				node.setPublishContentmap(model.getPublishContentMap());
			}
			if (model.getContentRepositoryId() != null) {
				node.setContentrepositoryId(model.getContentRepositoryId());
			}
			if (model.getOmitPageExtension() != null) {
				node.setOmitPageExtension(model.getOmitPageExtension());
			}
			if (model.getUrlRenderWayPages() != null) {
				node.setUrlRenderWayPages(model.getUrlRenderWayPages());
			}
			if (model.getUrlRenderWayFiles() != null) {
				node.setUrlRenderWayFiles(model.getUrlRenderWayFiles());
			}
			// default upload folders (0 resets to the root folder)
			for (boolean images : new boolean[] { false, true }) {
				Integer folderId = images ? model.getDefaultImageFolderId() : model.getDefaultFileFolderId();
				// A null id leaves that default folder unchanged.
				if (folderId == null) {
					continue;
				}
				// Zero skips the folder lookup and validation and is stored as it is.
				if (folderId != 0) {
					Folder folder = getTransaction().getObject(Folder.class, folderId);
					// folders of channels must be visible in the node
					if (folder == null || (folder.getChannelId() != 0 && !MultichannellingFactory.isVisibleInNode(node, folder))) {
						String message = I18NHelper.get("rest.node.invalid.folderid");
						// Returning here means save() is not reached, so changes set on the node
						// earlier in this call are not saved by it. That includes a file folder
						// set before an invalid image folder.
						return new GenericResponse(new Message(Message.Type.CRITICAL, message), new ResponseInfo(ResponseCode.INVALIDDATA, "node saving failed"));
					}
				}
				if (images) {
					node.setDefaultImageFolderId(folderId);
				} else {
					node.setDefaultFileFolderId(folderId);
				}
			}
		}
		node.save();
		return new GenericResponse(null, ResponseInfo.ok("Saved node " + nodeId));
	}

	@Override
	@GET
	@Path("/features")
	public FeatureModelList availableFeatures(@BeanParam FilterParameterBean filter, @BeanParam SortParameterBean sorting,
			@BeanParam PagingParameterBean paging) throws NodeException {
		// Lists every Feature whose isPerNode() is true, whether or not any node has it active.
		// Name and description come from the I18N keys feature.<name> and feature.<name>.help.
		List<NodeFeatureModel> models = new ArrayList<>();
		for (Feature feature : Feature.values()) {
			if (feature.isPerNode()) {
				NodeFeature nodeFeature = ModelBuilder.getFeature(feature);
				models.add(new NodeFeatureModel().setId(nodeFeature).setName(I18NHelper.get("feature." + nodeFeature.name()))
						.setDescription(I18NHelper.get("feature." + nodeFeature.name() + ".help")));
			}
		}
		Map<String, Function<NodeFeatureModel, Object>> sortAttributes = new LinkedHashMap<>();
		// Sorting by id uses the enum ordinal, that is the declaration order of NodeFeature, not
		// the name.
		sortAttributes.put("id", f -> f.getId().ordinal());
		sortAttributes.put("name", NodeFeatureModel::getName);
		sortAttributes.put("description", NodeFeatureModel::getDescription);
		// The filter matches against the enum name as well as the translated name and description.
		List<Function<NodeFeatureModel, Object>> filterAttributes = Arrays.asList(f -> f.getId().name(), NodeFeatureModel::getName,
				NodeFeatureModel::getDescription);
		// The identity mapper passes the models through unchanged. Filtering, sorting and paging
		// run in that order, so the page size counts the filtered and sorted list.
		return ListBuilder.from(models, (NodeFeatureModel f) -> f).filter(AttributeSorting.filter(filter, filterAttributes))
				.sort(AttributeSorting.comparator(sorting, sortAttributes)).page(paging).to(new FeatureModelList());
	}

	@Override
	@GET
	@Path("/{id}/features")
	public FeatureList features(@PathParam("id") String nodeId, @BeanParam FilterParameterBean filter, @BeanParam SortParameterBean sorting,
			@BeanParam PagingParameterBean paging) throws NodeException {
		com.elbedor.contentnode.object.Node node;
		try {
			// Loaded without a permission argument, unlike get, update and activateFeature.
			node = MiscUtils.load(com.elbedor.contentnode.object.Node.class, nodeId);
		} catch (EntityNotFoundException e) {
			FeatureList response = new FeatureList();
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
			return response;
		}
		List<NodeFeature> features = new ArrayList<>();
		// Only active features of this node that are also per-node are returned, and both sorting
		// and filtering use just the enum name.
		for (Feature feature : node.getFeatures()) {
			if (feature.isPerNode()) {
				features.add(ModelBuilder.getFeature(feature));
			}
		}
		Map<String, Function<NodeFeature, Object>> sortAttributes = new LinkedHashMap<>();
		sortAttributes.put("name", NodeFeature::name);
		List<Function<NodeFeature, Object>> filterAttributes = Arrays.asList(NodeFeature::name);
		return ListBuilder.from(features, (NodeFeature f) -> f).filter(AttributeSorting.filter(filter, filterAttributes))
				.sort(AttributeSorting.comparator(sorting, sortAttributes)).page(paging).to(new FeatureList());
	}

	@Override
	@POST
	@Path("/{id}/features/activate/{feature}")
	public GenericResponse activateFeature(@PathParam("id") String nodeId, @PathParam("feature") NodeFeature feature) throws NodeException {
		try {
			com.elbedor.contentnode.object.Node node = MiscUtils.load(com.elbedor.contentnode.object.Node.class, nodeId, ObjectPermission.edit);
			// Maps the REST enum to the internal Feature by name. A null result or a feature that
			// is not per-node is rejected with INVALIDDATA before the node is changed.
			Feature nodeFeature = Feature.getByName(feature.name());
			if (nodeFeature == null || !nodeFeature.isPerNode()) {
				return new GenericResponse(null, new ResponseInfo(ResponseCode.INVALIDDATA, "Feature " + feature + " cannot be activated per node"));
			}
			node.activateFeature(nodeFeature);
			return new GenericResponse(null, ResponseInfo.ok("Activated feature " + feature + " for node " + nodeId));
		} catch (EntityNotFoundException e) {
			return new GenericResponse(null, new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
		}
	}

	@Override
	@GET
	@Path("/{id}/settings")
	public NodeSettingsResponse settings(@PathParam("id") String nodeId) throws NodeException {
		NodeSettingsResponse response = new NodeSettingsResponse();
		try {
			// Loaded without a permission argument, so only the node's existence is checked here.
			com.elbedor.contentnode.object.Node node = MiscUtils.load(com.elbedor.contentnode.object.Node.class, nodeId);
			// the settings of nodes are configured in the map "node_settings", by node id or host name
			Map<?, ?> allSettings = NodeConfigRuntimeConfiguration.getPreferences().getPropertyMap("node_settings");
			// When no node_settings map is configured, the response is still OK, just without
			// data.
			if (allSettings != null) {
				// The node id, as a string, is tried before the host name, so an entry under "12"
				// wins over an entry under the host of node 12.
				Object settings = allSettings.get(String.valueOf(node.getId()));
				if (settings == null) {
					settings = allSettings.get(node.getHostname());
				}
				if (settings != null) {
					// Jackson converts the configured value, for example a nested map, into a
					// JsonNode tree. With no matching entry, data stays unset.
					response.setData(new ObjectMapper().convertValue(settings, com.fasterxml.jackson.databind.JsonNode.class));
				}
			}
			response.setResponseInfo(ResponseInfo.ok("Loaded settings of node " + nodeId));
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
		}
		return response;
	}
}
