package com.elbedor.contentnode.activiti.session;

import com.elbedor.contentnode.activiti.authentication.GcnSessionSecretCredentials;
import com.elbedor.contentnode.rest.client.exceptions.RestException;
import com.elbedor.contentnode.rest.model.ContentNodeItem;
import com.elbedor.contentnode.rest.model.Group;
import com.elbedor.contentnode.rest.model.User;
import com.elbedor.contentnode.rest.model.response.GenericResponse;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Interface for accessing the REST API.
 */
public interface RestClientManager {

	/**
	 * Helper method to generate a MultivaluedMap from pairs of String-parameters
	 * @param queryAttr the array of query string, with each pair representing a query key and value, e.g. "page", "2"
	 * @return the MultivaluedMap representing the queryAttr array
	 */
	static MultivaluedMap<String, String> toMultiValueMap(String... queryAttr) {
		// Arguments are read in pairs as key, then value, and repeated keys collect their values.
		// For example, ("page", "2", "page", "3") gives page=[2, 3]. With an odd number of
		// arguments, the last key has no value and is dropped.
		MultivaluedMap<String, String> parameters = new MultivaluedHashMap<>();
		String key = null;

		for (String string : queryAttr) {
			if (key == null) {
				key = string;
			} else {
				parameters.add(key, string);
				key = null;
			}
		}

		return parameters;
	}

	/**
	 * Helper method to generate a MultivaluedMap from a Map of parameters.
	 * <strong>NOTE:</strong> This method does not operate strictly on String maps, but has some logic to generate Lists of String-Parameters if using an array or a java.util.Collection as value.
	 * @param parameters a Map of parameters, where the value can be an array or a {@link java.util.Collection} implementation, where in this case for each value in the array/collection an own query parameter is added
	 * @return the MultivaluedMap representing the given parameters
	 */
	static MultivaluedMap<String, String> toMultiValueMap(final Map<String, Object> parameters) {
		// Null values are skipped, so their key does not appear at all. String arrays and
		// collections expand into one entry per element, and any other value is added through
		// toString(). For example, {"id": ["1", "2"], "q": 5} gives id=[1, 2] and q=[5].
		MultivaluedMap<String, String> multiValueParameters = new MultivaluedHashMap<>();
		parameters.entrySet().forEach( e -> {
			Object value = e.getValue();
			if (value == null) return;
			Collection<?> coll = null;
			// Only String[] is expanded; an array of any other element type goes through
			// toString() as a single value.
			if (value instanceof String[]) {		// we have an array of Strings -> add each String as single parameter value
				coll = Arrays.asList((String[]) value);
			} else if (value instanceof Collection<?>) {	// collection -> add each object in the collection as single parameter value
				coll = (Collection<?>) value;
			}

			if (coll != null) {
				coll.forEach(o -> multiValueParameters.add(e.getKey(), o.toString()));
			} else {
				multiValueParameters.add(e.getKey(), value.toString());
			}
		});
		return multiValueParameters;
	}

	/**
	 * Get the response for the given request
	 * @param apiPath url of the get request
	 * @param queryParams parameters for the query
	 * @param clazz response class
	 * @return the unmarshalled response object
	 * @throws RestException thrown if the request fails
	 */
	<T extends GenericResponse> T get(List<String> apiPath, MultivaluedMap<String, String> queryParams,
			Class<T> clazz) throws RestException;

	/**
	 * Get the response for the given post request
	 * @param apiPath url of the post request
	 * @param queryParams parameters for the query
	 * @param entity body request
	 * @param clazz response class
	 * @return the unmarshalled response object
	 * @throws RestException thrown if the request fails
	 */
	<T extends GenericResponse> T post(List<String> apiPath, MultivaluedMap<String, String> queryParams, Object entity,
			Class<T> clazz) throws RestException;

	/**
	 * Get the response for the given post request
	 * @param apiPath url of the post request
	 * @param queryParams parameters for the query
	 * @param entity body request
	 * @param clazz response class
	 * @param type media type of the request
	 * @return the unmarshalled response object
	 * @throws RestException thrown if the request fails
	 */
	<T extends GenericResponse> T post(List<String> apiPath, MultivaluedMap<String, String> queryParams,
			Object entity, Class<T> clazz, MediaType type) throws RestException;

	/**
	 * Get the response for the given delete request
	 * @param apiPath url of the delete request
	 * @param queryParams parameters for the query
	 * @param clazz response class
	 * @return the unmarshalled response object
	 * @throws RestException thrown if the request fails
	 */
	<T extends GenericResponse> T delete(List<String> apiPath, MultivaluedMap<String, String> queryParams,
			Class<T> clazz) throws RestException;

	/**
	 * Authenticate with the given login and password
	 * @param login name
	 * @param password
	 * @return User object
	 * @throws RestException if the authentication fails
	 */
	User authenticate(String login, String password) throws RestException;
	/**
	 * Authenticates with session-secret credentials. ContentnodeUserManager.checkPassword treats a
	 * RestException from this call as rejected credentials and returns false.
	 */
	User authenticate(GcnSessionSecretCredentials credentials) throws RestException;


	/**
	 * Loads an ContentNodeItem from the REST API
	 * @param clazz the ContentNodeItem's clazz
	 * @param id the ID for the requested item
	 * @return The ContentNodeItem or null if not found
	 * @throws RestException if the request fails
	 */
	<T extends ContentNodeItem> T load(Class<T> clazz, String id) throws RestException;

	/**
	 * Loads an ContentNodeItem from the REST API
	 * @param clazz the ContentNodeItem's clazz
	 * @param id the ID for the requested item
	 * @param nodeId the nodeId
	 * @return The ContentNodeItem or null if not found
	 * @throws RestException if the request fails
	 */
	<T extends ContentNodeItem> T load(Class<T> clazz, String id, String nodeId) throws RestException;

	/**
	 * Loads an ContentNodeItem from the REST API
	 * @param clazz the ContentNodeItem's clazz
	 * @param id the ID for the requested item
	 * @param parameters the query attributes
	 * @return The ContentNodeItem or null if not found
	 * @throws RestException if the request fails
	 */
	<T extends ContentNodeItem> T load(Class<T> clazz, String id, MultivaluedMap<String, String> parameters) throws RestException;

	/**
	 * Loads an ContentNodeItem from the REST API
	 * @param clazz the ContentNodeItem's clazz
	 * @param id the ID for the requested item
	 * @param nodeId the nodeId
	 * @param parameters the query attributes
	 * @return The ContentNodeItem or null if not found
	 * @throws RestException if the request fails
	 */
	<T extends ContentNodeItem> T load(Class<T> clazz, String id, String nodeId, MultivaluedMap<String, String> parameters) throws RestException;

	/**
	 * Send a message to the given users and groups
	 * @param users users
	 * @param groups groups
	 * @param subject subject
	 * @param message message
	 * @throws RestException
	 */
	void msg(List<String> users, List<String> groups, String subject, List<String> message) throws RestException;

	/**
	 * Send a message to the given users
	 * @param recipients recipients
	 * @param subject subject
	 * @param message message
	 * @throws RestException
	 */
	void msgToUsers(List<String> recipients, String subject, List<String> message) throws RestException;

	/**
	 * Send a message to the given groups
	 * @param recipients recipients
	 * @param subject subject
	 * @param message message
	 * @throws RestException
	 */
	void msgToGroups(List<String> recipients, String subject, List<String> message) throws RestException;

	/**
	 * Get all users
	 * @return List of users
	 */
	List<User> getUsers() throws Exception;

	/**
	 * Get all groups
	 * @return List of groups
	 */
	List<Group> getGroups() throws Exception;

	/**
	 * Get type for given group
	 * @param group group
	 * @return group type
	 */
	String getGroupType(Group group);

	/**
	 * Check, whether the given group matches the provided group type
	 * @param group group
	 * @param groupType group type
	 * @return true for matching group types
	 */
	boolean isGroupType(Group group, String groupType);

	/**
	 * Check whether the given group matches one of the provided group types
	 * @param group group
	 * @param groupTypes List of group types
	 * @return true for matching group types
	 */
	boolean isGroupType(Group group, List<String> groupTypes);

	/**
	 * Get a pattern for "like" matching
	 * @param like like String
	 * @return Pattern
	 */
	Pattern getLikePattern(String like);
}
