package com.elbedor.contentnode.tests.search;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Consumer;
import com.elbedor.contentnode.etc.Supplier;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.factory.Wastebin;
import com.elbedor.contentnode.factory.WastebinFilter;
import com.elbedor.contentnode.factory.object.FileOnlineStatus;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Form;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.search.IndexableNodeObject;
import com.elbedor.contentnode.object.search.Indexer;
import com.elbedor.contentnode.object.search.SearchIndex;
import com.elbedor.contentnode.perm.PermissionStore;
import com.elbedor.contentnode.rest.model.perm.PermType;
import com.elbedor.lib.etc.StringUtils;
import com.jayway.jsonpath.JsonPath;

import io.reactivex.Flowable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.junit.Assert;

public abstract class AbstractIndexerTest {

	/**
	 * Assemble the json of the object
	 * @param object object
	 * @param nodes expected Node objects for the object
	 * @return JsonNode
	 * @throws NodeException
	 */
	protected JsonNode body(NodeObject object, Node... nodes) throws NodeException {
		// Reload in its own committed transaction with the wastebin included, so that objects
		// already moved to the wastebin can still be reloaded. The body builders below each open
		// their own transaction.
		try (Trx trx = new Trx(); WastebinFilter wbf = new WastebinFilter(Wastebin.INCLUDE)) {
			object = object.reload();
			trx.success();
		}
		if (object instanceof Page) {
			return pageBody((Page) object, nodes);
		} else if (object instanceof Folder) {
			return folderBody((Folder) object, nodes);
		} else if (object instanceof File) {
			return fileBody((File) object, nodes);
		} else if (object instanceof Form) {
			return formBody((Form) object, nodes);
		} else {
			// Assert.fail throws, so the return below is never reached; it is there only to
			// satisfy the compiler.
			Assert.fail(String.format("Unexpected object %s", object));
			return null;
		}
	}

	/**
	 * Assemble the json of the page
	 * @param page page
	 * @param nodes expected Node objects for the page
	 * @return JsonNode
	 * @throws NodeException
	 */
	protected JsonNode pageBody(Page page, Node... nodes) throws NodeException {
		return Trx.supply(() -> {
			ObjectNode json = FakeElasticsearchResource.mapper.createObjectNode();

			json.put("id", page.getId());
			json.set("nodeId", FakeElasticsearchResource.createIntArray(Stream.of(nodes).map(Node::getId).collect(Collectors.toList())));
			json.put("folderId", page.getFolderId());
			json.put("name", page.getName());
			json.put("filename", page.getFilename());
			json.put("description", page.getDescription());
			json.set("content", FakeElasticsearchResource.mapper.createArrayNode());
			// "created" and "edited" use the custom date when one is set, otherwise the system
			// date. The system and custom dates are also written separately below.
			json.put("created", page.getCustomOrDefaultCDate().getIntTimestamp());
			json.put("creatorId", page.getCreator().getId());
			json.put("edited", page.getCustomOrDefaultEDate().getIntTimestamp());
			json.put("editorId", page.getEditor().getId());
			json.put("published", page.getPDate().getIntTimestamp());
			SystemUser publisher = page.getPublisher();
			if (publisher != null) {
				json.put("publisherId", publisher.getId());
			}
			json.put("templateId", page.getTemplate().getId());
			// An online page is expected to be online in every given node; an offline page gets an
			// empty array, not a missing attribute.
			if (page.isOnline()) {
				json.set("online", FakeElasticsearchResource.createIntArray(Stream.of(nodes).map(Node::getId).collect(Collectors.toList())));
			} else {
				json.set("online", FakeElasticsearchResource.mapper.createArrayNode());
			}
			json.put("queued", page.isQueued());
			json.put("modified", page.isModified());
			json.put("planned", page.isPlanned());
			// Timestamps of zero or less are written as JSON null, so the attribute is always
			// present. For example, an unset publish time of 0 gives "publishAt": null.
			setPositiveInt(json, "publishAt", page.getTimePub().getIntTimestamp());
			setPositiveInt(json, "offlineAt", page.getTimeOff().getIntTimestamp());
			setPositiveInt(json, "queuedPublishAt", page.getTimePubQueue().getIntTimestamp());
			setPositiveInt(json, "queuedOfflineAt", page.getTimeOffQueue().getIntTimestamp());
			setPositiveInt(json, "systemCreationDate", page.getCDate().getIntTimestamp());
			setPositiveInt(json, "customCreationDate", page.getCustomCDate().getIntTimestamp());
			setPositiveInt(json, "systemEditDate", page.getEDate().getIntTimestamp());
			setPositiveInt(json, "customEditDate", page.getCustomEDate().getIntTimestamp());
			json.put("deleted", page.isDeleted());
			json.set("niceUrl", FakeElasticsearchResource.createStringArray(page.getNiceAndAlternateUrls()));

			ArrayNode groupIdsArray = FakeElasticsearchResource.mapper.createArrayNode();
			for (Integer groupId : PermissionStore.getInstance().getGroupsWithPerm(10002,
					page.getFolderId(), PermType.readitems, 10007,
					ObjectTransformer.getInt(page.getLanguageId(), -1))) {
				groupIdsArray.add(groupId);
			}
			json.set("groupId", groupIdsArray);
			return json;
		});
	}

	/**
	 * Assemble the json of the folder
	 * @param folder folder
	 * @param nodes expected nodes for the folder
	 * @return JsonNode
	 * @throws NodeException
	 */
	protected JsonNode folderBody(Folder folder, Node... nodes) throws NodeException {
		return Trx.supply(() -> {
			ObjectNode json = FakeElasticsearchResource.mapper.createObjectNode();

			json.put("id", folder.getId());
			json.set("nodeId", FakeElasticsearchResource.createIntArray(Stream.of(nodes).map(Node::getId).collect(Collectors.toList())));
			json.put("folderId", folder.getMother().getId());
			json.put("name", folder.getName());
			json.put("description", folder.getDescription());
			json.put("created", folder.getCDate().getIntTimestamp());
			json.put("creatorId", folder.getCreator().getId());
			json.put("edited", folder.getEDate().getIntTimestamp());
			json.put("editorId", folder.getEditor().getId());
			json.put("systemCreationDate", folder.getCDate().getIntTimestamp());
			json.put("systemEditDate", folder.getEDate().getIntTimestamp());
			json.put("deleted", folder.isDeleted());
			ArrayNode groupIdsArray = FakeElasticsearchResource.mapper.createArrayNode();
			for (Integer groupId : PermissionStore.getInstance().getGroupsWithPerm(10002,
					folder.getId(), PermType.read, 10002, -1)) {
				groupIdsArray.add(groupId);
			}
			json.set("groupId", groupIdsArray);
			return json;
		});
	}

	/**
	 * Assemble the json of the file
	 * @param file file
	 * @param nodes expected nodes for the file
	 * @return JsonNode
	 * @throws NodeException
	 */
	protected JsonNode fileBody(File file, Node... nodes) throws NodeException {
		return Trx.supply(() -> {
			ObjectNode json = FakeElasticsearchResource.mapper.createObjectNode();

			json.put("id", file.getId());
			json.set("nodeId", FakeElasticsearchResource.createIntArray(Flowable.fromArray(nodes).map(Node::getId).toList().blockingGet()));
			// Unlike pages and forms, a file is online per node. Only the nodes for which
			// FileOnlineStatus reports it online are listed.
			json.set("online", FakeElasticsearchResource.createIntArray(Flowable.fromArray(nodes).filter(n -> FileOnlineStatus.isOnline(file, n)).map(Node::getId).toList().blockingGet()));
			json.put("folderId", file.getFolder().getId());
			json.put("name", file.getName());
			json.put("filename", file.getName());
			json.put("description", file.getDescription());
			// Only non-image files that are not zip archives get a content attribute. Lines 208 to
			// 209 expect it Base64 encoded (encode = true) in a single line (line length 0).
			if (!file.isImage() && !Objects.equals(file.getFiletype(), "application/zip")) {
				try (InputStream in = new Base64InputStream(file.getFileStream(), true, 0, null)) {
					json.put("content", StringUtils.readStream(in));
				} catch (IOException e) {
					throw new NodeException(e);
				}
			}
			json.put("created", file.getCDate().getIntTimestamp());
			json.put("creatorId", file.getCreator().getId());
			json.put("edited", file.getEDate().getIntTimestamp());
			json.put("editorId", file.getEditor().getId());
			json.put("mimetype", file.getFiletype());
			json.put("systemCreationDate", file.getCDate().getIntTimestamp());
			json.put("systemEditDate", file.getEDate().getIntTimestamp());
			json.put("deleted", file.isDeleted());
			json.set("niceUrl", FakeElasticsearchResource.createStringArray(file.getNiceAndAlternateUrls()));

			ArrayNode groupIdsArray = FakeElasticsearchResource.mapper.createArrayNode();
			for (Integer groupId : PermissionStore.getInstance().getGroupsWithPerm(10002,
					file.getFolder().getId(), PermType.readitems, file.getTType(), -1)) {
				groupIdsArray.add(groupId);
			}
			json.set("groupId", groupIdsArray);
			return json;
		});
	}

	/**
	 * Assemble the json of the form
	 * @param form form
	 * @param nodes expected nodes for the form
	 * @return JsonNode
	 * @throws NodeException
	 */
	protected JsonNode formBody(Form form, Node... nodes) throws NodeException {
		return Trx.supply(() -> {
			// Deleted forms are read with the wastebin included and all others with it excluded.
			// The filter stays active for every read while building the document.
			Wastebin wb = form.isDeleted() ? Wastebin.INCLUDE : Wastebin.EXCLUDE;
			try (WastebinFilter wbf = wb.set()) {
				ObjectNode json = FakeElasticsearchResource.mapper.createObjectNode();

				json.put("id", form.getId());
				json.set("nodeId", FakeElasticsearchResource.createIntArray(Stream.of(nodes).map(Node::getId).collect(Collectors.toList())));
				if (form.isOnline()) {
					json.set("online", FakeElasticsearchResource.createIntArray(Stream.of(nodes).map(Node::getId).collect(Collectors.toList())));
				} else {
					json.set("online", FakeElasticsearchResource.mapper.createArrayNode());
				}
				json.put("folderId", form.getFolder().getId());
				json.put("name", form.getName());
				json.put("description", form.getDescription());

				ArrayNode content = FakeElasticsearchResource.mapper.createArrayNode();
				// Content is taken for language "de", matching the genticscms_form_de index used
				// by path() and index().
				for (String string : form.getIndexableContent("de")) {
					content.add(string);
				}
				json.put("modified", form.isModified());
				json.put("planned", form.isPlanned());
				setPositiveInt(json, "publishAt", form.getTimePub().getIntTimestamp());
				setPositiveInt(json, "offlineAt", form.getTimeOff().getIntTimestamp());
				json.set("content", content);
				json.put("created", form.getCDate().getIntTimestamp());
				json.put("creatorId", form.getCreator().getId());
				json.put("edited", form.getEDate().getIntTimestamp());
				json.put("editorId", form.getEditor().getId());
				json.put("published", form.getPDate().getIntTimestamp());
				SystemUser publisher = form.getPublisher();
				if (publisher != null) {
					json.put("publisherId", publisher.getId());
				}
				json.put("systemCreationDate", form.getCDate().getIntTimestamp());
				json.put("systemEditDate", form.getEDate().getIntTimestamp());
				json.put("deleted", form.isDeleted());

				ArrayNode groupIdsArray = FakeElasticsearchResource.mapper.createArrayNode();
				for (Integer groupId : PermissionStore.getInstance().getGroupsWithPerm(10002,
						form.getFolder().getId(), PermType.viewform, 10050, -1)) {
					groupIdsArray.add(groupId);
				}
				json.set("groupId", groupIdsArray);
				return json;
			}
		});
	}

	/**
	 * Get the path in Elasticsearch for the given object (index/type/id)
	 * @param object object
	 * @return path
	 */
	protected String path(NodeObject object) {
		if (object instanceof Page) {
			// The path has the form index/type/id, for example "genticscms_page/page/42". Images
			// and other files go to different indices.
			return String.format("genticscms_page/page/%d", object.getId());
		} else if (object instanceof Folder) {
			return String.format("genticscms_folder/folder/%d", object.getId());
		} else if (object instanceof File) {
			if (((File) object).isImage()) {
				return String.format("genticscms_image/image/%d", object.getId());
			} else {
				return String.format("genticscms_file/file/%d", object.getId());
			}
		} else if (object instanceof Form) {
			return String.format("genticscms_form_de/form/%d", object.getId());
		} else {
			Assert.fail(String.format("Unexpected object %s", object));
			return null;
		}
	}

	/**
	 * Get the path of the index in Elasticsearch for the given object
	 * @param object object
	 * @return indexname
	 */
	protected String index(NodeObject object) {
		if (object instanceof Page) {
			return "genticscms_page";
		} else if (object instanceof Folder) {
			return "genticscms_folder";
		} else if (object instanceof File) {
			if (((File) object).isImage()) {
				return "genticscms_image";
			} else {
				return "genticscms_file";
			}
		} else if (object instanceof Form) {
			return "genticscms_form_de";
		} else {
			Assert.fail(String.format("Unexpected object %s", object));
			return null;
		}
	}

	/**
	 * Execute index test by starting the indexer, perform the test code, close the indexer and perform the assertions
	 * @param testCode code to execute for the test
	 * @param asserter assertions
	 * @param <T> result type of the test code
	 * @return result of the test code
	 * @throws NodeException
	 */
	protected <T> T indexTest(Supplier<T> testCode, Consumer<T> asserter) throws NodeException {
		return indexTest(testCode, asserter, true);
	}

	/**
	 * Execute index test by starting the indexer, perform the test code, close the indexer and perform the assertions
	 * @param testCode code to execute for the test
	 * @param asserter assertions
	 * @param clear true to clear the fake Elasticsearch store
	 * @param <T> result type of the test code
	 * @return result of the test code
	 * @throws NodeException
	 */
	protected <T> T indexTest(Supplier<T> testCode, Consumer<T> asserter, boolean clear) throws NodeException {
		// Passing clear = false keeps documents and requests from earlier runs. This lets a test
		// check incremental changes on top of a previous index state.
		if (clear) {
			FakeElasticsearchResource.clear();
		}
		Indexer.init();
		T result = null;
		// Shutdown runs in finally, so the indexer is stopped even when the test code throws. In
		// that case the exception propagates and the asserter is not run.
		try {
			result = testCode.supply();
		} finally {
			int timeout = 1;
			TimeUnit timeoutUnit = TimeUnit.HOURS;
			// Waits up to one hour for pending index operations to finish. The assertions
			// therefore only see the store after all queued work is done.
			assertThat(Indexer.shutdown(timeout, timeoutUnit))
					.as(String.format("Indexer was cleanly shut down within %d %s", timeout, timeoutUnit))
					.isTrue();
		}
		// Assertions run only after a successful shutdown, so they observe the final store
		// content.
		asserter.accept(result);
		return result;
	}

	/**
	 * Assert that the object is indexed and contains the given json data
	 * @param object object
	 * @param node json data
	 * @throws NodeException
	 */
	protected void assertIndexed(NodeObject object, JsonNode node) throws NodeException {
		String index = index(object);
		// A missing index yields an empty map and a missing id yields null. toSortedJson then
		// returns null, so the comparison with the expected string fails.
		String actual = toSortedJson(FakeElasticsearchResource.store.getOrDefault(index, Collections.emptyMap())
				.get(Integer.toString(object.getId())));
		String expected = toSortedJson(node);
		assertThat(actual).isEqualTo(expected);
	}

	/**
	 * Transform the given json tree by sorting entries in lists
	 * @param node json tree
	 * @return json data as string
	 * @throws NodeException
	 */
	protected String toSortedJson(JsonNode node) throws NodeException {
		if (node == null) {
			return null;
		}
		try {
			// Both sides go through the same normalisation. The TreeMap makes key order
			// irrelevant, and sorting makes top-level array order irrelevant. Nested objects and
			// arrays inside them are left unsorted.
			Map<String, Object> map = FakeElasticsearchResource.mapper.readValue(node.toString(), Map.class);
			map = new TreeMap<>(map);
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				Object value = entry.getValue();
				if (value instanceof List) {
					List list = (List) value;
					// Elements of each top-level list must be mutually comparable, such as all
					// numbers or all strings. Otherwise the sort throws.
					Collections.sort(list);
				}
			}
			return FakeElasticsearchResource.mapper.writeValueAsString(map);
		} catch (IOException e) {
			throw new NodeException(e);
		}
	}

	/**
	 * Assert that the object is not indexed
	 * @param object object
	 */
	protected void assertNotIndexed(NodeObject object) {
		String index = index(object);
		assertThat(FakeElasticsearchResource.store.getOrDefault(index, Collections.emptyMap()))
				.doesNotContainKey(Integer.toString(object.getId()));
	}

	/**
	 * Assert that the ids can be found in the online attribute in the expected JSON
	 * @param expected JSON data
	 * @param nodeId expected ids for the online attribute
	 */
	protected void assertOnline(JsonNode expected, Integer...nodeId) {
		// Reads the given JSON, usually the expected document, not the fake store. containsOnly
		// ignores order but allows no other ids.
		List<Integer> onlineIds = JsonPath.read(expected.toString(), "online");
		assertThat(onlineIds).as("object is online").containsOnly(nodeId);
	}

	/**
	 * Assert that the ids can be found in the groupId attribute in the expected JSON
	 * @param expected JSON data
	 * @param groupId expected group ids
	 */
	protected void assertGroupIds(JsonNode expected, Integer...groupId) {
		List<Integer> actual = JsonPath.read(expected.toString(), "groupId");
		// A subset check: groups other than the given ones may also be present.
		assertThat(actual).as("allowed group Ids").contains(groupId);
	}


	/**
	 * Assert that the ids can not be found in the groupId attribute in the expected JSON
	 * @param expected JSON data
	 * @param groupId group ids that must not be present in the json
	 */
	protected void assertNotGroupIds(JsonNode expected, Integer...groupId) {
		List<Integer> actual = JsonPath.read(expected.toString(), "groupId");
		// Fails if any one of the given ids is present.
		assertThat(actual).as("allowed group Ids").doesNotContain(groupId);
	}
	/**
	 * Set the given positive attribute to the json document
	 * @param json json document
	 * @param attribute attribute to set (if positive)
	 * @param value attribute value (set null if not positive, set the value if positive)
	 */
	protected void setPositiveInt(ObjectNode json, String attribute, int value) {
		// The key is always written: the value itself when greater than 0, otherwise JSON null.
		// For example, 1500000000 is stored as is, while 0 or -5 become null.
		if (value > 0) {
			json.put(attribute, value);
		} else {
			json.putNull(attribute);
		}
	}

	/**
	 * Get the object count of the index(es) for the given object
	 * @param object object
	 * @return object count
	 * @throws NodeException
	 */
	protected int getObjectCount(IndexableNodeObject object) throws NodeException {
		// Every index the object belongs to must report the same object count. The first index
		// supplies the value and the others are compared against it.
		Set<SearchIndex> indices = Indexer.getIndices(object);
		assertThat(indices).as(String.format("Indices for %s", object)).isNotEmpty();
		// -1 marks "no count read yet". Because of the non-empty assertion above, a passing call
		// never returns it.
		int objectCount = -1;
		for (SearchIndex searchIndex : indices) {
			if (objectCount >= 0) {
				assertThat(searchIndex.getObjectCount()).as(String.format("Object count of %s", searchIndex)).isEqualTo(objectCount);
			} else {
				objectCount = searchIndex.getObjectCount();
			}
		}
		return objectCount;
	}

	/**
	 * Fake Elasticsearch resource
	 */
	@Path("/")
	public static final class FakeElasticsearchResource {
		/**
		 * Mapper for serializing/deserializing json data
		 */
		public static ObjectMapper mapper = new ObjectMapper().configure(SerializationFeature.INDENT_OUTPUT, true);

		/**
		 * List of received request methods, paths and optional request bodies
		 */
		public static List<Triple<String, String, JsonNode>> requests = new ArrayList<>();

		/**
		 * Map for storage and retrieval of objects
		 */
		public static Map<String, Map<String, JsonNode>> store = new HashMap<>();

		/**
		 * URI info
		 */
		@Context
		UriInfo uriInfo;

		/**
		 * Create an Int array node with the given data
		 * @param dataCollection data collection
		 * @return ArrayNode
		 */
		public static ArrayNode createIntArray(Collection<Integer> dataCollection) {
			ArrayNode arrayNode = mapper.createArrayNode();
			// Each element is unboxed, so the collection must not contain null.
			for (int i : dataCollection) {
				arrayNode.add(i);
			}
			return arrayNode;
		}

		/**
		 * Create an String array node with the given data
		 * @param dataCollection data collection
		 * @return ArrayNode
		 */
		public static ArrayNode createStringArray(Collection<String> dataCollection) {
			ArrayNode arrayNode = mapper.createArrayNode();
			for (String string : dataCollection) {
				arrayNode.add(string);
			}
			return arrayNode;
		}

		/**
		 * Clear lists of requests and store
		 */
		public static void clear() {
			// The fields are static and shared by all resource instances and tests, so they must
			// be reset explicitly.
			requests.clear();
			store.clear();
		}

		/**
		 * Any HEAD request succeeds, so every existence check against the fake server reports the
		 * resource as present.
		 */
		@HEAD
		@Path("{path: .*}")
		public Response head(@PathParam("path") String path) {
			requests.add(Triple.of("HEAD", path, null));
			return Response.ok().build();
		}

		/**
		 * This is more specific than the catch-all paths, so JAX-RS prefers it. The answer has the
		 * shape {index: {mappings: {type: {properties: {}}}}}, which is an existing but empty
		 * mapping.
		 */
		@GET
		@Path("/{index}/_mapping/{type}")
		public Response getMapping(@PathParam("index") String index, @PathParam("type") String type) {
			requests.add(Triple.of("GET", uriInfo.getPath(), null));
			ObjectNode json = mapper.createObjectNode();
			ObjectNode indexObj = mapper.createObjectNode();
			json.set(index, indexObj);
			ObjectNode mappings = mapper.createObjectNode();
			indexObj.set("mappings", mappings);
			ObjectNode typeObj = mapper.createObjectNode();
			mappings.set(type, typeObj);
			ObjectNode properties = mapper.createObjectNode();
			typeObj.set("properties", properties);
			return Response.ok(json, MediaType.APPLICATION_JSON).build();
		}

		/**
		 * Mapping updates are only recorded; the store is not touched.
		 */
		@PUT
		@Path("/{index}/_mapping/{type}")
		public Response updateMapping(@PathParam("index") String index, @PathParam("type") String type, String body) throws Exception {
			requests.add(Triple.of("PUT", uriInfo.getPath(), mapper.readValue(body, JsonNode.class)));
			return Response.ok().build();
		}

		@POST
		@Path("/{index}/{type}/{id}/_update")
		public Response update(@PathParam("index") String index, @PathParam("type") String type, @PathParam("id") String id, String body) throws Exception {
			// An update for an id that is not stored yields 404 and is not recorded in requests.
			Map<String, JsonNode> indexStore = store.computeIfAbsent(index, k -> new HashMap<>());
			if (!indexStore.containsKey(id)) {
				return Response.status(Status.NOT_FOUND).build();
			}
			// Only the "doc" part of the body is applied. Its top-level fields replace those of
			// the stored document in place, and fields not mentioned are kept.
			JsonNode document = mapper.readValue(body, JsonNode.class).get("doc");
			ObjectNode stored = (ObjectNode) indexStore.get(id);
			Iterator<Map.Entry<String, JsonNode>> iterator = document.fields();
			while (iterator.hasNext()) {
				Map.Entry<String, JsonNode> entry = iterator.next();
				stored.set(entry.getKey(), entry.getValue());
			}
			indexStore.put(id, stored);
			requests.add(Triple.of("POST", uriInfo.getPath(), mapper.readValue(body, JsonNode.class)));
			return Response.ok().build();
		}

		/**
		 * Any other POST is recorded but not stored. The body must be JSON, otherwise parsing
		 * throws.
		 */
		@POST
		@Path("{path: .*}")
		public Response post(@PathParam("path") String path, String body) throws Exception {
			requests.add(Triple.of("POST", path, mapper.readValue(body, JsonNode.class)));
			return Response.ok().build();
		}

		@PUT
		@Path("{path: .*}")
		public Response put(@PathParam("path") String path, String body) throws Exception {
			JsonNode document = mapper.readValue(body, JsonNode.class);
			Pair<String, String> indexAndId = parsePath(path);
			String index = indexAndId.getLeft();
			String id = indexAndId.getRight();
			store.computeIfAbsent(index, k -> new HashMap<>()).put(id, document);
			requests.add(Triple.of("PUT", path, document));
			return Response.ok().build();
		}

		@DELETE
		@Path("{path: .*}")
		public Response delete(@PathParam("path") String path) throws Exception {
			Pair<String, String> indexAndId = parsePath(path);
			String index = indexAndId.getLeft();
			String id = indexAndId.getRight();
			store.computeIfAbsent(index, k -> new HashMap<>()).remove(id);
			requests.add(Triple.of("DELETE", path, null));
			return Response.ok().build();
		}

		/**
		 * Parse the path into index and id
		 * @param path path
		 * @return pair with index (left) and id (right)
		 * @throws Exception
		 */
		protected Pair<String, String> parsePath(String path) throws Exception {
			// The path must have exactly three segments, index/type/id. For example,
			// "genticscms_file/file/7" gives ("genticscms_file", "7"). Any other shape throws.
			String[] parts = path.split("/");
			if (parts.length == 3) {
				return Pair.of(parts[0], parts[2]);
			} else {
				throw new Exception(String.format("Unexpected path %s", path));
			}
		}
	}
}
