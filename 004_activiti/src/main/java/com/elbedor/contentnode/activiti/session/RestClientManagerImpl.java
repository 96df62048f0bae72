/*
 * Sends REST requests to a content server through a pool of clients logged in with the admin
 * credentials, and builds object loading, messaging, user and group lookups and session
 * authentication on top of them. Each get, post or delete borrows a client through
 * RestClientProvider, builds the target from path segments and query parameters, and logs the same
 * client in again and repeats the call when the server signals missing authentication. Users,
 * groups and group types are loaded in the background on an executor and shared as Futures, which
 * the synchronized refresh replaces when they are more than ten seconds old. Successful session
 * authentications are cached per sid and secret for one minute. Readers of the cached lists block
 * on the Futures until the background load completes.
 */
package com.elbedor.contentnode.activiti.session;

import com.elbedor.contentnode.activiti.Timing;
import com.elbedor.contentnode.activiti.authentication.GcnSessionSecretCredentials;
import com.elbedor.contentnode.activiti.i18n.TranslationManager;
import com.elbedor.contentnode.rest.client.RestClient;
import com.elbedor.contentnode.rest.client.exceptions.AuthRequiredRestException;
import com.elbedor.contentnode.rest.client.exceptions.NotFoundRestException;
import com.elbedor.contentnode.rest.client.exceptions.RestException;
import com.elbedor.contentnode.rest.model.ContentNodeItem;
import com.elbedor.contentnode.rest.model.File;
import com.elbedor.contentnode.rest.model.Folder;
import com.elbedor.contentnode.rest.model.Group;
import com.elbedor.contentnode.rest.model.Image;
import com.elbedor.contentnode.rest.model.Node;
import com.elbedor.contentnode.rest.model.Page;
import com.elbedor.contentnode.rest.model.User;
import com.elbedor.contentnode.rest.model.request.MessageSendRequest;
import com.elbedor.contentnode.rest.model.response.FileLoadResponse;
import com.elbedor.contentnode.rest.model.response.FolderLoadResponse;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.GroupsPermBitsResponse;
import com.elbedor.contentnode.rest.model.response.GroupsResponse;
import com.elbedor.contentnode.rest.model.response.ImageLoadResponse;
import com.elbedor.contentnode.rest.model.response.NodeLoadResponse;
import com.elbedor.contentnode.rest.model.response.PageLoadResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.UserListResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.activiti.engine.ActivitiException;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Rest client implementation
 * 
 */
public class RestClientManagerImpl implements RestClientManager {
	/**
	 * Age in ms (10,000) after which refresh submits new loads: a call at 0 s submits, a call at 9
	 * s reuses the Futures, a call at 11 s submits again.
	 */
	public static final long CACHE_TIME_MS = 10 * 1000;
	/**
	 * Lifetime in ms (60,000) of an authentication cache entry, counted from just before the
	 * server was asked.
	 */
	public static final long CACHE_AUTH_MS = 1 * 60 * 1000;

	/**
	 * Url to the rest server
	 */
	private String restUrl;

	/**
	 * Admin username
	 */
	private String username;

	/**
	 * Admin password
	 */
	private String password;

	/**
	 * The client pool
	 */
	private ObjectPool clientPool = new GenericObjectPool(new RestClientFactory(), 0, GenericObjectPool.WHEN_EXHAUSTED_GROW, 0, 10, false, false);

	/**
	 * Translation manager
	 */
	@Autowired
	protected TranslationManager translationManager;

	/**
	 * Cached users
	 */
	private Future<List<User>> cachedUsers;

	/**
	 * Cached groups
	 */
	private Future<List<Group>> cachedGroups;

	/**
	 * Cached group types
	 */
	private Future<Map<Integer, GroupType>> cachedGroupTypes;

	/**
	 * Timestamp of last refresh
	 */
	private long lastRefresh = 0;

	/**
	 * Executor service
	 */
	private ExecutorService exec = Executors.newCachedThreadPool();

	/**
	 * Cached authentications
	 */
	private Map<String, CachedAuth> cachedAuthentications = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Create instance with configuration
	 * 
	 * @param restUrl
	 *            rest server URL
	 * @param username
	 *            admin username
	 * @param password
	 *            admin password
	 */
	public RestClientManagerImpl(String restUrl, String username, String password) {
		// These credentials log in every pooled client in RestClientFactory, and log it in again
		// when a request reports missing authentication.
		this.restUrl = restUrl;
		this.username = username;
		this.password = password;
	}

	@Override
	public <T extends GenericResponse> T get(List<String> paths, MultivaluedMap<String, String> queryParams, Class<T> c) throws RestException {
		// The borrowed client was logged in when the pool created it, and try-with-resources
		// returns it to the pool even when a call throws.
		try (RestClientProvider provider = new RestClientProvider()) {
			T response = null;

			try {
				response = internalGet(provider.client, paths, queryParams, c);
			} catch (AuthRequiredRestException | NotAuthorizedException e) {
				// An expired session can surface as an exception; the same pooled client logs in
				// again and the call is repeated once, and a second failure propagates to the
				// caller.
				provider.client.login(username, password);
				response = internalGet(provider.client, paths, queryParams, c);
			}

			// The server can also report AUTHREQUIRED inside a normal response without throwing,
			// so this check can trigger one more login and call; either way the final response is
			// passed to the client's assertResponse.
			if (isAuthRequired(response)) {
				provider.client.login(username, password);
				response = internalGet(provider.client, paths, queryParams, c);
				provider.client.assertResponse(response);
			} else {
				provider.client.assertResponse(response);
			}

			return response;
		}
	}

	@Override
	public <T extends GenericResponse> T post(List<String> paths, MultivaluedMap<String, String> queryParams, Object postedEntity, Class<T> c)
			throws RestException {
		// Defaults the request body's media type to JSON.
		return post(paths, queryParams, postedEntity, c, MediaType.APPLICATION_JSON_TYPE);
	}

	@Override
	public <T extends GenericResponse> T post(List<String> paths, MultivaluedMap<String, String> queryParams, Object postedEntity, Class<T> c,
			MediaType requestMediaType) throws RestException {
		// Same borrow, re-login and repeat scheme as get; the entity is serialized again on every
		// repeat.
		try (RestClientProvider provider = new RestClientProvider()) {
			T response = null;

			try {
				response = internalPost(provider.client, paths, queryParams, postedEntity, c, requestMediaType);
			} catch (AuthRequiredRestException | NotAuthorizedException e) {
				provider.client.login(username, password);
				response = internalPost(provider.client, paths, queryParams, postedEntity, c, requestMediaType);
			}

			if (isAuthRequired(response)) {
				provider.client.login(username, password);
				response = internalPost(provider.client, paths, queryParams, postedEntity, c, requestMediaType);
				provider.client.assertResponse(response);
			} else {
				provider.client.assertResponse(response);
			}

			return response;
		}
	}

	@Override
	public <T extends GenericResponse> T delete(List<String> paths, MultivaluedMap<String, String> queryParams, Class<T> c) throws RestException {
		// Same borrow, re-login and repeat scheme as get, so a delete can reach the server more
		// than once.
		try (RestClientProvider provider = new RestClientProvider()) {
			T response = null;

			try {
				response = internalDelete(provider.client, paths, queryParams, c);
			} catch (AuthRequiredRestException | NotAuthorizedException e) {
				provider.client.login(username, password);
				response = internalDelete(provider.client, paths, queryParams, c);
			}

			if (isAuthRequired(response)) {
				provider.client.login(username, password);
				response = internalDelete(provider.client, paths, queryParams, c);
				provider.client.assertResponse(response);
			} else {
				provider.client.assertResponse(response);
			}

			return response;
		}
	}

	@Override
	public User authenticate(String sid, String sessionSecret) throws RestException {
		// cleanup the cached authentications
		purgeAuthenticationCached();

		// create the key
		StringBuilder cacheKey = new StringBuilder(sid);
		// The cache key is sid and secret concatenated without a separator, e.g. sid "12" and
		// secret "3ab" give "123ab". Expired entries have just been purged, so a hit below is
		// still valid.
		cacheKey.append(sessionSecret);

		// check the cache
		CachedAuth cachedAuth = cachedAuthentications.get(cacheKey.toString());
		// A cache hit skips the server call entirely.
		if (cachedAuth != null) {
			return cachedAuth.user;
		}

		// Expiry is measured from before the request, so a slow server shortens the effective
		// cache time.
		long now = System.currentTimeMillis();
		// A new, unpooled client is used, so the user's session never touches the admin clients in
		// the pool.
		RestClient authClient = new RestClient(restUrl);

		User user = authClient.authenticate(sid, sessionSecret);
		// Failed authentications are not cached, so the next call asks the server again.
		if (user != null) {
			// create a cache entry
			cachedAuth = new CachedAuth();
			cachedAuth.user = user;
			cachedAuth.expires = now + CACHE_AUTH_MS;
			// putIfAbsent keeps an entry that another thread stored for the same key in the
			// meantime.
			cachedAuthentications.putIfAbsent(cacheKey.toString(), cachedAuth);
		}
		return user;
	}

	@Override
	public User authenticate(GcnSessionSecretCredentials credentials) throws RestException {
		return authenticate(credentials.getSid(), credentials.getSessionSecret());
	}

	@Override
	public <T extends ContentNodeItem> T load(Class<T> c, String id) throws RestException {
		// The cast selects the overload taking a nodeId, which would otherwise be ambiguous with
		// the map overload.
		return load(c, id, (String) null);
	}

	@Override
	public <T extends ContentNodeItem> T load(Class<T> c, String id, MultivaluedMap<String, String> additionalParams) throws RestException {
		return load(c, id, null, additionalParams);
	}

	@Override
	public <T extends ContentNodeItem> T load(Class<T> c, String id, String nodeId) throws RestException {
		return load(c, id, nodeId, null);
	}

	@Override
	public <T extends ContentNodeItem> T load(Class<T> c, String id, String nodeId, MultivaluedMap<String, String> additionalParams)
			throws RestException {
		// When nodeId is set it is written into the caller's map, so a passed map is changed by
		// this call.
		MultivaluedMap<String, String> queryParams = additionalParams;

		if (nodeId != null) {
			if (queryParams == null) {
				queryParams = new MultivaluedHashMap<>();
			}
			queryParams.putSingle("nodeId", nodeId);
		}

		try {
			// The first matching isAssignableFrom branch wins, so a class assignable to more than
			// one of these types is loaded through the earlier endpoint.
			if (Image.class.isAssignableFrom(c)) {
				return (T) get(Arrays.asList("image", "load", id), queryParams, ImageLoadResponse.class).getImage();
			} else if (File.class.isAssignableFrom(c)) {
				return (T) get(Arrays.asList("file", "load", id), queryParams, FileLoadResponse.class).getFile();
			} else if (Node.class.isAssignableFrom(c)) {
				return (T) get(Arrays.asList("node", "load", id), queryParams, NodeLoadResponse.class).getNode();
			} else if (Folder.class.isAssignableFrom(c)) {
				return (T) get(Arrays.asList("folder", "load", id), queryParams, FolderLoadResponse.class).getFolder();
			} else if (Page.class.isAssignableFrom(c)) {
				return (T) get(Arrays.asList("page", "load", id), queryParams, PageLoadResponse.class).getPage();
			} else {
				// Any other class is rejected before a request is made.
				throw new ActivitiException("Cannot load object of " + c);
			}
		} catch (NotFoundRestException e) {
			// A missing object is reported as null rather than as an exception; other
			// RestExceptions propagate.
			return null;
		}
	}

	@Override
	public void msgToUsers(List<String> toUsers, String key, List<String> parameters) throws RestException {
		msg(toUsers, null, key, parameters);
	}

	@Override
	public void msgToGroups(List<String> toGroups, String key, List<String> parameters) throws RestException {
		msg(null, toGroups, key, parameters);
	}

	@Override
	public void msg(List<String> toUsers, List<String> toGroups, String key, List<String> parameters) throws RestException {
		MessageSendRequest request = new MessageSendRequest();
		if (toUsers != null) {
			// Recipient ids are parsed as integers, so a non-numeric id throws
			// NumberFormatException before anything is sent.
			request.setToUserId(toUsers.stream().map(s -> Integer.parseInt(s)).collect(Collectors.toList()));
		}
		if (toGroups != null) {
			request.setToGroupId(toGroups.stream().map(s -> Integer.parseInt(s)).collect(Collectors.toList()));
		}
		if (parameters != null) {
			// The text is translated for exactly the "de" and "en" locales, passing the parameters
			// as translation arguments, and the map is keyed by language code.
			request.setTranslations(Stream.of("de", "en").collect(Collectors.toMap(transCode -> transCode,
					transCode -> translationManager.translate(key, new Locale(transCode), parameters.toArray(new String[parameters.size()])))));
		} else {
			request.setTranslations(
					Stream.of("de", "en").collect(Collectors.toMap(transCode -> transCode, transCode -> translationManager.translate(key, new Locale(transCode)))));
		}
		// Sent through post, so it uses a pooled admin client and the re-login handling.
		post(Arrays.asList("msg", "send"), null, request, GenericResponse.class);
	}

	@Override
	public List<User> getUsers() throws Exception {
		refresh();
		// Future.get blocks until the background load finishes and rethrows its failure wrapped in
		// an ExecutionException.
		return cachedUsers.get();
	}

	@Override
	public List<Group> getGroups() throws Exception {
		refresh();
		return cachedGroups.get();
	}

	@Override
	public String getGroupType(Group group) {
		try {
			refresh();
			// Group types are keyed by group id; a group without an entry, or any failure in
			// refreshing or loading, yields "guest".
			GroupType type = cachedGroupTypes.get().get(group.getId());
			if (type == null) {
				return "guest";
			}
			return type.name();
		} catch (Exception e) {
			return "guest";
		}
	}

	@Override
	public boolean isGroupType(Group group, String testedType) {
		try {
			refresh();
			// is also accepts enclosed types, so an admin group tested for "user" returns true.
			GroupType type = cachedGroupTypes.get().get(group.getId());
			if (type == null) {
				return false;
			}
			return type.is(testedType);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean isGroupType(Group group, List<String> testedTypes) {
		try {
			refresh();
			GroupType type = cachedGroupTypes.get().get(group.getId());
			if (type == null) {
				return false;
			}
			// True if any tested type matches; an empty list gives false, and any failure while
			// loading also gives false.
			return testedTypes.stream().filter(testedType -> type.is(testedType)).findFirst().isPresent();
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public Pattern getLikePattern(String like) {
		if (like == null) {
			like = "";
		}
		// Backslash, dot, brackets, parentheses, plus and star are escaped first, then % becomes
		// .*; e.g. "a.b%" becomes "a\.b.*", which matches "A.Bcd" ignoring case. A null input
		// gives an empty pattern.
		return Pattern.compile(like.replaceAll("((\\\\)|(\\.)|(\\[)|(\\])|(\\()|(\\))|(\\+)|(\\*))", "\\\\$1").replaceAll("\\%", ".*"), Pattern.CASE_INSENSITIVE);
	}

	/**
	 * Perform rest get
	 * 
	 * @param client
	 *            client
	 * @param paths
	 *            paths
	 * @param queryParams
	 *            params
	 * @param c
	 *            result class
	 * @return result
	 * @throws RestException
	 */
	protected <T extends GenericResponse> T internalGet(RestClient client, List<String> paths, MultivaluedMap<String, String> queryParams, Class<T> c)
			throws RestException {
		// Each path element is appended as its own segment, e.g. ["user", "list"] gives
		// base/user/list.
		WebTarget res = client.base();

		if (paths != null) {
			for (String path : paths) {
				res = res.path(path);
			}
		}

		if (queryParams != null) {
			for (String key : queryParams.keySet()) {
				// All values of a key are added, producing a repeated query parameter when there
				// are several.
				res = res.queryParam(key, queryParams.get(key).toArray());
			}
		}

		// The response body is deserialized into the given response class.
		return res.request().get(c);
	}

	/**
	 * Perform rest post
	 * 
	 * @param client
	 *            client
	 * @param paths
	 *            paths
	 * @param queryParams
	 *            params
	 * @param postedEntity
	 *            posted object
	 * @param c
	 *            result class
	 * @param requestMediaType
	 *            request type
	 * @return result
	 * @throws RestException
	 */
	protected <T extends GenericResponse> T internalPost(RestClient client, List<String> paths, MultivaluedMap<String, String> queryParams, Object postedEntity,
			Class<T> c, MediaType requestMediaType) throws RestException {
		WebTarget res = client.base();

		if (paths != null) {
			for (String path : paths) {
				res = res.path(path);
			}
		}

		if (queryParams != null) {
			for (String key : queryParams.keySet()) {
				res = res.queryParam(key, queryParams.get(key).toArray());
			}
		}

		// The request media type sets both the Content-Type header and the entity encoding, while
		// the response is always requested as JSON.
		return res.request(requestMediaType).accept(MediaType.APPLICATION_JSON_TYPE).header(HttpHeaders.CONTENT_TYPE, requestMediaType)
				.post(Entity.entity(postedEntity, requestMediaType), c);
	}

	/**
	 * Perform rest delete
	 * 
	 * @param client
	 *            client
	 * @param paths
	 *            paths
	 * @param queryParams
	 *            params
	 * @param c
	 *            result class
	 * @return result
	 * @throws RestException
	 */
	protected <T extends GenericResponse> T internalDelete(RestClient client, List<String> paths, MultivaluedMap<String, String> queryParams, Class<T> c)
			throws RestException {
		WebTarget res = client.base();

		if (paths != null) {
			for (String path : paths) {
				res = res.path(path);
			}
		}

		if (queryParams != null) {
			for (String key : queryParams.keySet()) {
				res = res.queryParam(key, queryParams.get(key).toArray());
			}
		}

		// The delete response is requested as JSON and deserialized into the given class.
		return res.request().accept(MediaType.APPLICATION_JSON_TYPE).delete(c);
	}

	/**
	 * Refresh the cached values
	 */
	protected synchronized void refresh() {
		// Synchronized so concurrent callers see one set of Futures instead of each submitting its
		// own loads; a reload happens when any Future is missing or the last submission is over 10
		// s old.
		if (cachedUsers == null || cachedGroups == null || cachedGroupTypes == null || System.currentTimeMillis() - lastRefresh > CACHE_TIME_MS) {
			// The timestamp marks submission, not completion, so a slow load still counts as fresh
			// for 10 s.
			lastRefresh = System.currentTimeMillis();

			// The three loads run in parallel on the cached thread pool; each goes through get and
			// borrows its own pooled client, and callers already holding an older Future still
			// receive its result.
			cachedUsers = exec.submit(new Callable<List<User>>() {
				@Override
				public List<User> call() throws RestException {
					try (Timing t = Timing.info("Get users")) {
						MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
						// groups=true is sent with the user list request.
						queryParams.add("groups", "true");

						UserListResponse response = get(Arrays.asList("user", "list"), queryParams, UserListResponse.class);

						return response.getUsers();
					}
				}
			});

			cachedGroups = exec.submit(new Callable<List<Group>>() {
				@Override
				public List<Group> call() throws RestException {
					try (Timing t = Timing.info("Get groups")) {
						List<Group> flatList = new ArrayList<>();

						// The nested group tree is flattened with an empty prefix, so top-level
						// names start with "/".
						makeFlatList(get(Arrays.asList("group", "load"), null, GroupsResponse.class).getGroups(), flatList, "");

						return flatList;
					}
				}
			});

			cachedGroupTypes = exec.submit(new Callable<Map<Integer, GroupType>>() {
				@Override
				public Map<Integer, GroupType> call() throws Exception {
					try (Timing t = Timing.info("Get permissions")) {
						GroupsPermBitsResponse response = get(Arrays.asList("perm", "list", "110"), null, GroupsPermBitsResponse.class);

						// Each group id is mapped to the GroupType derived from its permission bit
						// string.
						return response.getGroups().entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> GroupType.get(e.getValue())));
					}
				}
			});
		}
	}

	/**
	 * Make a flat list of groups
	 * 
	 * @param nestedList
	 *            nested groups
	 * @param flatList
	 *            flat list
	 * @param prefix
	 *            name prefix
	 */
	protected void makeFlatList(List<Group> nestedList, List<Group> flatList, String prefix) {
		if (nestedList == null) {
			return;
		}
		if (prefix == null) {
			prefix = "";
		}

		// Parents are added before their children, and each copy keeps id, path name and
		// description but not the children; e.g. "Admins" with child "Editors" gives "/Admins"
		// then "/Admins/Editors".
		for (Group group : nestedList) {
			Group flatGroup = new Group();
			String name = prefix + "/" + group.getName();
			flatGroup.setId(group.getId());
			flatGroup.setName(name);
			flatGroup.setDescription(group.getDescription());

			flatList.add(flatGroup);
			makeFlatList(group.getChildren(), flatList, name);
		}
	}

	/**
	 * Clear the authentication cache
	 */
	protected void purgeAuthenticationCached() {
		long now = System.currentTimeMillis();
		// Entries whose expiry lies before now are dropped; one expiring exactly now is kept.
		cachedAuthentications.entrySet().removeIf(e -> e.getValue().expires < now);
	}

	/**
	 * Detect whether a response indicates a missing/invalid authentication
	 * 
	 * @param response
	 *            response
	 * @return true if re-authentication needed
	 */
	protected boolean isAuthRequired(GenericResponse response) {
		// A missing response or missing response info does not trigger a login and repeat; it goes
		// straight to assertResponse.
		if (response == null) {
			return false;
		}

		if (response.getResponseInfo() == null) {
			return false;
		}

		return response.getResponseInfo().getResponseCode() == ResponseCode.AUTHREQUIRED;
	}

	/**
	 * Rest client factory
	 * 
	 */
	protected class RestClientFactory implements PoolableObjectFactory {

		@Override
		public Object makeObject() throws Exception {
			// Every client the pool creates logs in as admin once, and the Timing block records
			// how long that takes.
			try (Timing t = Timing.info("Login")) {
				RestClient client = new RestClient(restUrl);
				client.login(username, password);
				return client;
			}
		}

		@Override
		public void destroyObject(Object obj) throws Exception {
			// Clients the pool discards are logged out on the server.
			if (obj instanceof RestClient) {
				((RestClient) obj).logout();
			}
		}

		@Override
		public boolean validateObject(Object obj) {
			// Every client passes validation; expired sessions are handled by the re-login in get,
			// post and delete instead.
			return true;
		}

		@Override
		public void activateObject(Object obj) throws Exception {
		}

		@Override
		public void passivateObject(Object obj) throws Exception {
		}

	}

	/**
	 * Provider that returns the RestClient to the pool automatically
	 */
	protected class RestClientProvider implements AutoCloseable {
		/**
		 * The rest client (if retrieved from pool successfully)
		 */
		protected RestClient client;

		/**
		 * Create instance. This will connect to the pool to retrieve the client
		 * 
		 * @throws RestException
		 */
		public RestClientProvider() throws RestException {
			try {
				// Any borrow failure, including a failed login in makeObject, is wrapped as a
				// RestException so callers handle a single type.
				client = (RestClient) clientPool.borrowObject();
			} catch (Exception e) {
				throw new RestException("Error while getting client from the pool", e);
			}
		}

		/**
		 * Close the resource by returning the client to the pool
		 */
		@Override
		public void close() {
			if (client != null) {
				try {
					// Failures while returning the client are swallowed, so closing never replaces
					// the request's result or exception.
					clientPool.returnObject(client);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Holder for cached authentication information
	 * 
	 */
	protected static class CachedAuth {
		/**
		 * Authenticated user
		 */
		protected User user;

		/**
		 * timestamp of expiry
		 */
		protected long expires;
	}

	/**
	 * Enum for group types
	 */
	protected static enum GroupType {
		/**
		 * Constructor arguments list the types each type also counts as: admin is also user and
		 * guest, user is also guest.
		 */
		guest, user(guest), admin(user, guest);

		/**
		 * Enclosed types are types that are also true with the type
		 */
		protected GroupType[] enclosed;

		/**
		 * Create instance with enclosed types
		 * 
		 * @param enclosed
		 *            enclosed types
		 */
		private GroupType(GroupType... enclosed) {
			// Without arguments the varargs array is empty, so guest encloses nothing.
			this.enclosed = enclosed;
		}

		/**
		 * Check whether the type is of the given type
		 * 
		 * @param testedType
		 *            type
		 * @return true if yes, false if not
		 */
		public boolean is(String testedType) {
			// Checks its own name and then the enclosed types recursively; e.g. user.is("guest")
			// is true, user.is("admin") is false.
			if (name().equals(testedType)) {
				return true;
			}

			if (enclosed != null) {
				for (GroupType type : enclosed) {
					if (type.is(testedType)) {
						return true;
					}
				}
			}

			return false;
		}

		/**
		 * Get the groupType for the given perms
		 * 
		 * @param permBits
		 *            perm bits
		 * @return group type
		 */
		public static GroupType get(String permBits) {
			// Character 0 selects user and character 2 then selects admin: "101" gives admin,
			// "100" gives user, "011" gives guest, and null gives guest.
			if (permBits == null) {
				return guest;
			}

			// check the bit for the role "user"
			if (permBits.charAt(0) == '1') {
				// check the bit for the role "admin"
				return permBits.charAt(2) == '1' ? admin : user;
			} else {
				return guest;
			}
		}
	}
}
