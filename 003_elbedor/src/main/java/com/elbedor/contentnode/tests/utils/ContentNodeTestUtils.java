package com.elbedor.contentnode.tests.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.connector.PortalConnectorFactory;
import com.elbedor.contentnode.etc.Consumer;
import com.elbedor.contentnode.etc.Function;
import com.elbedor.contentnode.etc.Supplier;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.UserGroup;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.contentnode.perm.TypePerms;
import com.elbedor.contentnode.rest.client.RestClient;
import com.elbedor.contentnode.rest.client.exceptions.RestException;
import com.elbedor.contentnode.rest.model.perm.PermType;
import com.elbedor.contentnode.testutils.RESTAppContext;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.publish.PublishQueue;
import com.elbedor.lib.datasource.mccr.MCCRDatasource;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.testutils.GenericTestUtils;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.client.WebTarget;

import org.apache.commons.lang3.tuple.Triple;
import org.json.JSONObject;

/**
 * Static assertions and helpers of the tests
 */
public class ContentNodeTestUtils {

	/**
	 * Classpath resource of the copy configuration of the node copy (bundle export/import)
	 */
	public final static String COPY_CONFIGURATION = "nodecopy/nodecopy.xml";

	/**
	 * Assert whether the page was written into the publish directory (host/node publish dir/folder publish dir/file name)
	 * @param pubDir publish directory
	 * @param page page
	 * @param node node published
	 * @param expected true if the file is expected to exist
	 * @throws NodeException
	 */
	public static void assertPublishFS(File pubDir, Page page, Node node, boolean expected) throws NodeException {
		Folder folder = page.getFolder();
		String path = String.join("/", node.getHost(), node.getPubDir(), folder.getPublishDir(), page.getFilename())
				.replaceAll("/+", "/");
		File file = new File(pubDir, path);
		assertEquals("Check whether " + page + " was written to " + file, expected, file.exists());
	}

	/**
	 * Assert the response code of a response
	 * @param response response
	 * @param code expected code
	 */
	public static void assertResponseCode(GenericResponse response, ResponseCode code) {
		assertNotNull("Response must not be null", response);
		assertNotNull("Response info must not be null", response.getResponseInfo());
		assertEquals("Response code (" + response.getResponseInfo().getResponseMessage() + ")", code, response.getResponseInfo().getResponseCode());
	}

	/**
	 * Assert that the response code of a response is OK
	 * @param response response
	 */
	public static void assertResponseCodeOk(GenericResponse response) {
		assertResponseCode(response, ResponseCode.OK);
	}

	/**
	 * Check whether two JSON objects are equal (same keys with equal values, in any order)
	 * @param a first object
	 * @param b second object
	 * @return true if equal
	 */
	public static boolean equal(JSONObject a, JSONObject b) {
		return a == null ? b == null : a.similar(b);
	}

	/**
	 * Get the copy configuration file of the node copy
	 * @return file
	 */
	public static File getCopyConfiguration() {
		URL url = ContentNodeTestUtils.class.getClassLoader().getResource(COPY_CONFIGURATION);

		try {
			return url != null ? new File(url.toURI()) : new File(COPY_CONFIGURATION);
		} catch (URISyntaxException e) {
			return new File(url.getPath());
		}
	}

	/**
	 * Set up the logging of the program for the tests
	 */
	public static void setupNodeLogger() {
		GenericTestUtils.initLog4j();
	}

	/**
	 * Wait until the next second starts (so that timestamps in seconds differ)
	 * @throws NodeException if interrupted while waiting
	 */
	public static void waitForNextSecond() throws NodeException {
		long now = System.currentTimeMillis();
		try {
			Thread.sleep(1000 - now % 1000 + 1);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new NodeException("Interrupted while waiting for the next second", e);
		}
	}

	/**
	 * Assert the number of objects of the class dirted (waiting to be published) for the node
	 * @param clazz object class
	 * @param node node
	 * @param expectedCount expected number
	 * @param <T> type
	 * @throws NodeException
	 */
	public static <T extends NodeObject> void assertDirtedObjects(Class<T> clazz, Node node, int expectedCount) throws NodeException {
		List<Integer> ids = PublishQueue.getDirtedObjectIds(clazz, false, node);
		assertEquals("Number of dirted " + clazz.getSimpleName() + " objects for " + node + " (" + ids + ")", expectedCount, ids.size());
	}

	/**
	 * Assert the objects of the class dirted (waiting to be published) for the node: exactly the expected ones
	 * @param clazz object class
	 * @param node node
	 * @param expected expected objects
	 * @param <T> type
	 * @throws NodeException
	 */
	@SafeVarargs
	public static <T extends NodeObject> void assertDirtedObjects(Class<T> clazz, Node node, T... expected) throws NodeException {
		List<Integer> ids = PublishQueue.getDirtedObjectIds(clazz, false, node);
		assertEquals("Dirted " + clazz.getSimpleName() + " objects for " + node, Arrays.stream(expected).map(NodeObject::getId).collect(Collectors.toSet()),
				new HashSet<>(ids));
	}

	/**
	 * Assert whether the object was published into the content repository of the node
	 * @param object object
	 * @param node node
	 * @param expected true if the object is expected in the content repository
	 * @throws NodeException
	 */
	public static void assertPublishCR(NodeObject object, Node node, boolean expected) throws NodeException {
		assertPublishCR(object, node, expected, null);
	}

	/**
	 * Assert whether the object was published into the content repository of the node, and check the published object
	 * @param object object
	 * @param node node
	 * @param expected true if the object is expected in the content repository
	 * @param check check of the published object (may be null)
	 * @throws NodeException
	 */
	public static void assertPublishCR(NodeObject object, Node node, boolean expected, Consumer<Resolvable> check) throws NodeException {
		ContentRepository cr = node.getContentRepository();
		assertNotNull(node + " must have a content repository", cr);
		Map<String, String> handle = new HashMap<>();
		handle.put("type", "jdbc");
		handle.put("driverClass", "com.mysql.cj.jdbc.Driver");
		handle.put("url", getCRSetting(cr, "url", "jdbc:mysql://localhost:3306/portal_cr?useUnicode=true&characterEncoding=UTF-8&sslMode=DISABLED"));
		handle.put("username", getCRSetting(cr, "username", "node"));
		handle.put("passwd", getCRSetting(cr, "password", "node"));
		// the objects are read as the publisher writes them: with the node as channel in multichannelling content repositories
		Datasource ds = PortalConnectorFactory.createMultichannellingDatasource(handle, new HashMap<String, String>());
		((MCCRDatasource) ds).setChannel(cr.isMultichannelling() ? node.getId() : 0);
		// files and images are published as files
		int objType = object instanceof com.elbedor.contentnode.object.File ? com.elbedor.contentnode.object.File.TYPE_FILE
				: TransactionManager.getCurrentTransaction().getTType(object.getClass());
		String contentId = objType + "." + object.getId();
		Resolvable published = PortalConnectorFactory.getContentObject(contentId, ds);
		if (!expected) {
			assertNull(object + " must not be published into " + cr, published);
			return;
		}
		assertNotNull(object + " must be published into " + cr, published);
		if (check != null) {
			check.accept(published);
		}
	}

	/**
	 * Get a connection setting of the content repository
	 * @param cr content repository
	 * @param name name of the setting (column of the content repository)
	 * @param defaultValue value if the repository has none (the local test database)
	 * @return setting
	 * @throws NodeException
	 */
	protected static String getCRSetting(ContentRepository cr, String name, String defaultValue) throws NodeException {
		String value = DBUtils.select("SELECT " + name + " FROM contentrepository WHERE id = ?", st -> st.setInt(1, cr.getId()),
				rs -> rs.next() ? rs.getString(1) : null);
		return value != null && !value.isEmpty() ? value : defaultValue;
	}

	/**
	 * Get the permission of the type or object with the bit (of the first permission type given)
	 * @param object type permission ({@link TypePerms}) or object
	 * @param perms permission types
	 * @return (object type, object id, bit)
	 * @throws NodeException
	 */
	public static Triple<Integer, Integer, Integer> perm(Object object, PermType... perms) throws NodeException {
		int bit = perms.length > 0 ? perms[0].getBit() : 0;
		if (object instanceof TypePerms) {
			return Triple.of(((TypePerms) object).type(), 1, bit);
		}
		NodeObject nodeObject = (NodeObject) object;
		return Triple.of(TransactionManager.getCurrentTransaction().getTType(nodeObject.getClass()), nodeObject.getId(), bit);
	}

	/**
	 * Assert that the action fails for the user without each of the permissions (throws or answers PERMISSION) and
	 * succeeds with all of them (the group gets only the given permissions)
	 * @param group group of the user
	 * @param user user
	 * @param action action
	 * @param perms required permissions (object type, object id, bit)
	 * @param <T> result
	 * @return result of the action with all permissions
	 * @throws NodeException
	 */
	@SafeVarargs
	public static <T> T assertRequiredPermissions(UserGroup group, SystemUser user, Supplier<T> action, Triple<Integer, Integer, Integer>... perms)
			throws NodeException {
		return assertRequiredPermissions(group, user, action, ResponseCode.OK, perms);
	}

	/**
	 * Assert that the action fails for the user without each of the permissions (throws or answers PERMISSION) and
	 * answers with the given code with all of them
	 * @param group group of the user
	 * @param user user
	 * @param action action
	 * @param code response code of the action with all permissions (for actions answering with a response)
	 * @param perms required permissions (object type, object id, bit)
	 * @param <T> result
	 * @return result of the action with all permissions
	 * @throws NodeException
	 */
	@SafeVarargs
	public static <T> T assertRequiredPermissions(UserGroup group, SystemUser user, Supplier<T> action, ResponseCode code,
			Triple<Integer, Integer, Integer>... perms) throws NodeException {
		for (int missing = 0; missing < perms.length; missing++) {
			grant(group, perms, missing);
			T result;
			try (Trx trx = new Trx(user)) {
				result = action.supply();
				trx.success();
			} catch (NodeException | RuntimeException e) {
				continue;
			}
			if (result instanceof GenericResponse) {
				assertResponseCode((GenericResponse) result, ResponseCode.PERMISSION);
			} else {
				fail("Action must fail without permission " + perms[missing]);
			}
		}
		grant(group, perms, -1);
		try (Trx trx = new Trx(user)) {
			T result = action.supply();
			if (result instanceof GenericResponse) {
				assertResponseCode((GenericResponse) result, code);
			}
			trx.success();
			return result;
		}
	}

	/**
	 * Assert that calling the method of the resource fails for the user without each of the permissions and succeeds with all of them
	 * @param group group of the user
	 * @param user user
	 * @param resource resource
	 * @param methodName method name
	 * @param paramTypes parameter types
	 * @param params parameters
	 * @param perms required permissions (object type, object id, bit)
	 * @throws NodeException
	 */
	@SafeVarargs
	public static void assertRequiredPermissions(UserGroup group, SystemUser user, Object resource, String methodName, Class<?>[] paramTypes,
			Object[] params, Triple<Integer, Integer, Integer>... perms) throws NodeException {
		assertRequiredPermissions(group, user, () -> {
			try {
				return resource.getClass().getMethod(methodName, paramTypes).invoke(resource, params);
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof NodeException) {
					throw (NodeException) e.getCause();
				}
				throw new NodeException("Error in " + methodName, e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot call " + methodName, e);
			}
		}, perms);
	}

	/**
	 * Give the group exactly the permissions (except one)
	 * @param group group
	 * @param perms permissions (object type, object id, bit)
	 * @param except index of the permission not to give (-1 for none)
	 * @throws NodeException
	 */
	protected static void grant(UserGroup group, Triple<Integer, Integer, Integer>[] perms, int except) throws NodeException {
		try (Trx trx = new Trx()) {
			DBUtils.executeUpdate("DELETE FROM perm WHERE usergroup_id = ?", group.getId());
			Map<Triple<Integer, Integer, Integer>, List<Integer>> bits = new HashMap<>();
			for (int i = 0; i < perms.length; i++) {
				bits.computeIfAbsent(Triple.of(perms[i].getLeft(), perms[i].getMiddle(), 0), k -> new ArrayList<>());
				if (i != except) {
					bits.get(Triple.of(perms[i].getLeft(), perms[i].getMiddle(), 0)).add(perms[i].getRight());
				}
			}
			for (Map.Entry<Triple<Integer, Integer, Integer>, List<Integer>> entry : bits.entrySet()) {
				String perm = new PermHandler.Permission(entry.getValue().stream().mapToInt(Integer::intValue).toArray()).toString();
				PermHandler.setPermissions(entry.getKey().getLeft(), entry.getKey().getMiddle(), Arrays.asList(group), perm);
			}
			trx.success();
		}
	}

	/**
	 * Assert that the REST call fails (response code PERMISSION) for the user without each of the permissions and succeeds with all of them
	 * @param group group of the user
	 * @param login login of the user
	 * @param password password of the user
	 * @param restContext context of the REST application
	 * @param action REST call on the base target of a session of the user
	 * @param perms required permissions (object type, object id, bit)
	 * @param <T> response
	 * @return response with all permissions
	 * @throws NodeException
	 */
	@SafeVarargs
	public static <T extends GenericResponse> T assertRequiredPermissions(UserGroup group, String login, String password, RESTAppContext restContext,
			Function<WebTarget, T> action, Triple<Integer, Integer, Integer>... perms) throws NodeException {
		for (int missing = 0; missing < perms.length; missing++) {
			grant(group, perms, missing);
			try {
				assertResponseCode(callRest(login, password, restContext, action), ResponseCode.PERMISSION);
			} catch (ForbiddenException e) {
				// the missing permission is answered with 403 (and the response code PERMISSION)
			}
		}
		grant(group, perms, -1);
		T result = callRest(login, password, restContext, action);
		assertResponseCodeOk(result);
		return result;
	}

	/**
	 * Log in to the REST application and do the call
	 * @param login login
	 * @param password password
	 * @param restContext context of the REST application
	 * @param action REST call
	 * @param <T> response
	 * @return response
	 * @throws NodeException
	 */
	protected static <T> T callRest(String login, String password, RESTAppContext restContext, Function<WebTarget, T> action) throws NodeException {
		RestClient client = new RestClient(restContext.getBaseUri());
		try {
			client.login(login, password);
			try {
				return action.apply(client.base());
			} finally {
				client.logout();
			}
		} catch (RestException e) {
			throw new NodeException("REST call as " + login + " failed", e);
		}
	}
}
