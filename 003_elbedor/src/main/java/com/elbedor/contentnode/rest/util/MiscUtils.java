package com.elbedor.contentnode.rest.util;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.exception.FeatureRequiredException;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.i18n.I18NHelper;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.perm.PermHandler.ObjectPermission;
import com.elbedor.contentnode.rest.exceptions.EntityNotFoundException;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.resource.parameter.PermsParameterBean;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers of the REST resources
 */
public final class MiscUtils {

	/**
	 * Get the response for an unexpected server error
	 * @return response
	 */
	public static GenericResponse serverError() {
		return new GenericResponse(new Message(Message.Type.CRITICAL, I18NHelper.get("rest.general.error")),
				new ResponseInfo(ResponseCode.FAILURE, "Internal server error"));
	}

	/**
	 * Require the feature to be activated
	 * @param feature feature
	 * @throws NodeException when the feature is not activated
	 */
	public static void require(Feature feature) throws NodeException {
		if (!NodeConfigRuntimeConfiguration.isFeature(feature)) {
			throw new FeatureRequiredException(I18NHelper.get("feature.required", feature.toString()));
		}
	}

	/**
	 * Require the feature to be activated, and for per node features also activated for the node (table node_feature)
	 * @param feature feature
	 * @param node node
	 * @throws NodeException when the feature is not activated
	 */
	public static void require(Feature feature, Node node) throws NodeException {
		require(feature);
		if (feature.isPerNode() && node != null && !isFeature(feature, node.getId())) {
			throw new FeatureRequiredException(I18NHelper.get("feature.required.node", feature.toString(), String.valueOf(node.getId())));
		}
	}

	/**
	 * Check whether the per node feature is activated for the node
	 * @param feature feature
	 * @param nodeId node id
	 * @return true when activated
	 * @throws NodeException
	 */
	public static boolean isFeature(Feature feature, Integer nodeId) throws NodeException {
		return DBUtils.select("SELECT node_id FROM node_feature WHERE node_id = ? AND feature = ?", st -> {
			st.setInt(1, nodeId);
			st.setString(2, feature.toString());
		}, rs -> rs.next());
	}

	/**
	 * Load the object with the id, which the user may view
	 * @param clazz class
	 * @param id id
	 * @return object
	 * @throws NodeException when the object does not exist (404) or may not be viewed (403)
	 */
	public static <T extends NodeObject> T load(Class<T> clazz, String id) throws NodeException {
		return load(clazz, id, ObjectPermission.view);
	}

	/**
	 * Load the object with the id, checking the permission
	 * @param clazz class
	 * @param id id
	 * @param perm required permission
	 * @return object
	 * @throws NodeException when the object does not exist (404) or the permission is missing (403)
	 */
	public static <T extends NodeObject> T load(Class<T> clazz, String id, ObjectPermission perm) throws NodeException {
		Integer objectId = ObjectTransformer.getInteger(id, null);
		T object = objectId != null ? TransactionManager.getCurrentTransaction().getObject(clazz, objectId) : null;
		if (object == null) {
			throw new EntityNotFoundException(I18NHelper.get("object.notfound", clazz.getSimpleName(), String.valueOf(id)));
		}
		if (!PermissionFilter.check(object, perm)) {
			throw new InsufficientPrivilegesException(I18NHelper.get("object.nopermission", clazz.getSimpleName(), String.valueOf(id)));
		}
		return object;
	}

	/**
	 * Get the function that gives the permissions of the user on objects, when they are requested
	 * @param perms permission parameter
	 * @param permissions permissions to give
	 * @return function or null when the permissions are not requested
	 */
	public static ListBuilder.PermFunction permFunction(PermsParameterBean perms, ObjectPermission... permissions) {
		if (perms == null || !perms.privileges) {
			return null;
		}
		return object -> {
			Map<String, Boolean> result = new LinkedHashMap<>();
			for (ObjectPermission perm : permissions) {
				result.put(perm.name(), PermissionFilter.check(object, perm));
			}
			return result;
		};
	}
}
