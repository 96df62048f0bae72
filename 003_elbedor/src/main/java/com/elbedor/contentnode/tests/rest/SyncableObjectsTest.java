package com.elbedor.contentnode.tests.rest;

import static com.elbedor.contentnode.factory.Trx.supply;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.getPartType;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.update;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.ContentFile;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.ObjectTagContainer;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.Tag;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.UserGroup;
import com.elbedor.contentnode.object.parttype.FileURLPartType;
import com.elbedor.contentnode.object.parttype.ImageURLPartType;
import com.elbedor.contentnode.object.parttype.PageURLPartType;
import com.elbedor.contentnode.rest.model.ContentNodeItem;
import com.elbedor.contentnode.rest.model.request.PushToMasterRequest;
import com.elbedor.contentnode.rest.model.response.ReferencedSyncableObjectsListResponse;
import com.elbedor.contentnode.rest.model.response.ReferencedSyncableObjectsListResponse.SyncDependencies;
import com.elbedor.contentnode.rest.resource.impl.FileResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.ImageResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.PageResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.TemplateResourceImpl;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;
import com.elbedor.testutils.GenericTestUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.IOUtils;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Tests for the getSyncableObjects methods, checking if the API respects permissions/restrictions and if it identifies objects listed through direct dependency and through other objects reachable via dependency.
 */
@GCNFeature(set = { Feature.MULTICHANNELLING })
@RunWith(Parameterized.class)
public class SyncableObjectsTest {
	// The declaration order matters, because data() compares constants by ordinal. The order must
	// run from the master down to the deepest channel.
	enum Channel {
		Master, // master node
		Channel, // level 1 channel
		Subchannel // level 2 channel
	};

	@ClassRule
	public static DBTestContext testContext = new DBTestContext();
	private static byte[] imageData;

	private static UserGroup adminGroup;
	private static SystemUser testUser;

	private static Node master;
	private static Node channel;
	private static Node subchannel;

	private static Integer pageUrlConstructId;
	private static Integer fileUrlConstructId;
	private static Integer imageUrlConstructId;

	private static Template template;

	// These are filled once in setupOnce and shared by every parameter run and test method.
	private static Map<Channel, List<NodeObject>> objPropDependencies = new HashMap<>();

	private static Map<Channel, List<NodeObject>> contentDependencies = new HashMap<>();

	@Parameter(0)
	public PushToMasterRequest.Type type;

	@Parameter(1)
	public Channel srcChannel;

	@Parameter(2)
	public Channel dstChannel;

	@Parameters(name = "{index}: object type {0}, source channel {1}, target channel {2}")
	public static Collection<Object[]> data() throws Exception {
		Collection<Object[]> data = new ArrayList<>();
		for (PushToMasterRequest.Type type : Arrays.asList(PushToMasterRequest.Type.page)) {
			Channel[] channels = Channel.values();
			for (Channel src : channels) {
				// With the enum order Master, Channel, Subchannel, the source must come later than
				// the target. That gives three pairs per type: Channel to Master, Subchannel to
				// Master and Subchannel to Channel. Only page is listed, so the class runs three
				// parameter sets.
				for (Channel dst : channels) {
					// only run tests with dstChannel on a higher level than srcChannel
					if (src.compareTo(dst) > 0) {
						data.add(new Object[] {type, src, dst});
					}
				}
			}
		}
		return data;
	}

	@BeforeClass
	public static void setupOnce() throws NodeException, IOException {
		TransactionManager.getCurrentTransaction().commit();

		// The nodes form a chain from master to channel to subchannel, matching the levels of the
		// Channel enum. Each is created and committed in its own transaction.
		master = Trx.supply(() -> ContentNodeTestDataUtils.createNode("master", "master", "/master", null, false, false, false));
		channel = Trx.supply(() -> ContentNodeTestDataUtils.createChannel(master, "channel", "channel", "/channel"));
		subchannel = Trx.supply(() -> ContentNodeTestDataUtils.createChannel(channel, "subchannel", "subchannel", "/subchannel"));

		// create url construct for page tags
		pageUrlConstructId = supply(() -> {
			return ContentNodeTestDataUtils.createConstruct(master, PageURLPartType.class, "page", "target");
		});

		// create url construct for file tags
		fileUrlConstructId = supply(() -> {
			return ContentNodeTestDataUtils.createConstruct(master, FileURLPartType.class, "file", "target");
		});

		// create url construct for image tags
		imageUrlConstructId = supply(() -> {
			return ContentNodeTestDataUtils.createConstruct(master, ImageURLPartType.class, "image", "target");
		});

		// load test image
		try (InputStream in = GenericTestUtils.getPictureResource("blume.jpg")) {
			imageData = IOUtils.toByteArray(in);
		}

		// create object properties of all types
		Trx.operate(() -> {
			// Each of the four IDs gets the same three tag names. useInObjectProperty looks up
			// exactly "linkedPage", "linkedFile" and "linkedImage", so these names must stay in
			// step with it. The three constructs must already exist, which is why they are created
			// in earlier transactions.
			ContentNodeTestDataUtils.createObjectPropertyDefinition(10007, pageUrlConstructId, "linkedPage", "linkedPage");
			ContentNodeTestDataUtils.createObjectPropertyDefinition(10007, fileUrlConstructId, "linkedFile", "linkedFile");
			ContentNodeTestDataUtils.createObjectPropertyDefinition(10007, imageUrlConstructId, "linkedImage", "linkedImage");

			ContentNodeTestDataUtils.createObjectPropertyDefinition(10008, pageUrlConstructId, "linkedPage", "linkedPage");
			ContentNodeTestDataUtils.createObjectPropertyDefinition(10008, fileUrlConstructId, "linkedFile", "linkedFile");
			ContentNodeTestDataUtils.createObjectPropertyDefinition(10008, imageUrlConstructId, "linkedImage", "linkedImage");

			ContentNodeTestDataUtils.createObjectPropertyDefinition(10011, pageUrlConstructId, "linkedPage", "linkedPage");
			ContentNodeTestDataUtils.createObjectPropertyDefinition(10011, fileUrlConstructId, "linkedFile", "linkedFile");
			ContentNodeTestDataUtils.createObjectPropertyDefinition(10011, imageUrlConstructId, "linkedImage", "linkedImage");

			ContentNodeTestDataUtils.createObjectPropertyDefinition(10006, pageUrlConstructId, "linkedPage", "linkedPage");
			ContentNodeTestDataUtils.createObjectPropertyDefinition(10006, fileUrlConstructId, "linkedFile", "linkedFile");
			ContentNodeTestDataUtils.createObjectPropertyDefinition(10006, imageUrlConstructId, "linkedImage", "linkedImage");
		});

		/* creates a testUser in the admin group */
		try (Trx trx = new Trx()) {
			Transaction t = trx.getTransaction();
			// Group 2 must already exist, and the test user is created as a member of it.
			adminGroup = t.getObject(UserGroup.class, 2);
			Assert.assertNotNull("AdminGroup must exist", adminGroup);
			
			testUser = ContentNodeTestDataUtils.createSystemUser("test", "test", "", "test", "test", Arrays.asList(adminGroup));
			trx.success();
		}
		
		// create template to use in pages
		template = Trx.supply(() -> ContentNodeTestDataUtils.createTemplate(master.getFolder(), "Template"));

		// create dependencies for objects used as dependencies in object properties
		for (Channel c : Arrays.asList(Channel.Channel, Channel.Subchannel)) {
			Node node = c == Channel.Channel ? channel : subchannel;
			// Each channel gets one page, one file and one image. That is one dependency for each
			// URL construct kind, so no object property target is set twice.
			List<NodeObject> deps = Arrays.asList(
					Trx.supply(() -> ContentNodeTestDataUtils.createPage(node.getFolder(), template, "OP dependency in " + c, node)),
					Trx.supply(() -> ContentNodeTestDataUtils.createFile(node.getFolder(), "op-dependency-in-" + c + ".txt", "Testcontent".getBytes(), node)),
					Trx.supply(() -> ContentNodeTestDataUtils.createImage(node.getFolder(), "op-dependency-in-" + c + ".jpg", imageData, node)));
			objPropDependencies.put(c, deps);

			deps = Arrays.asList(
					Trx.supply(() -> ContentNodeTestDataUtils.createPage(node.getFolder(), template, "Content dependency in " + c, node)),
					Trx.supply(() -> ContentNodeTestDataUtils.createFile(node.getFolder(), "content-dependency-in-" + c + ".txt", "Testcontent".getBytes(), node)),
					Trx.supply(() -> ContentNodeTestDataUtils.createImage(node.getFolder(), "content-dependency-in-" + c + ".jpg", imageData, node)));
			contentDependencies.put(c, deps);
		}
	}

	/**
	 * Utility method for including a url construct pointing to the given page, file or image in the given page.
	 * If expectedPageIds is not null, the id of the used page will be added to the list.
	 * Respectively for an expectedFileIds/expectedImageIds list and the used file/image.
	 * 
	 * @param page page where to use the dependency
	 * @param used page, file or image to be used
	 * @param expectedPageIds ids of expected pages (can be null)
	 * @param expectedFileIds ids of expected files (can be null)
	 * @param expectedImageIds ids of expected images (can be null)
	 * @throws NodeException
	 */
	private static void useInContent(Page page, NodeObject used, Collection<Integer> expectedPageIds,
			Collection<Integer> expectedFileIds, Collection<Integer> expectedImageIds) throws NodeException {
		// The ID goes into the matching expected list before the target is set. An object that is
		// neither a Page nor a ContentFile throws without touching any list.
		if (used instanceof Page) {
			// Each call adds a new content tag, so several objects of the same kind can be used in
			// one page's content.
			Tag tag = page.getContent().addContentTag(pageUrlConstructId);
			if (expectedPageIds != null) {
				expectedPageIds.add(used.getId());
			}
			getPartType(PageURLPartType.class, tag, "target").setTargetPage((Page)used);
		} else if (used instanceof ContentFile) {
			// ContentFile is split on isImage. Images go to the image construct and the image ID
			// list, and other files go to the file construct and the file ID list.
			if (((ContentFile)used).isImage()) {
				Tag tag = page.getContent().addContentTag(imageUrlConstructId);
				if (expectedImageIds != null) {
					expectedImageIds.add(used.getId());
				}
				getPartType(ImageURLPartType.class, tag, "target").setTargetImage((ImageFile)used);
			} else {
				Tag tag = page.getContent().addContentTag(fileUrlConstructId);
				if (expectedFileIds != null) {
					expectedFileIds.add(used.getId());
				}
				getPartType(FileURLPartType.class, tag, "target").setTargetFile((File)used);
			}
		} else {
			throw new NodeException("Unexpected object type: " + used.getClass().getName());
		}
	}

	/**
	 * Utility method for including an url construct pointing to the given page, file or image in the given page.
	 * 
	 * @param page page where to use the dependency
	 * @param used page, file or image to be used
	 * @throws NodeException
	 */
	private static void useInContent(Page page, NodeObject used) throws NodeException {
		useInContent(page, used, null, null, null);
	}

	/**
	 * Utility method for including an object property pointing to the given page, file or image in the given object/page/file/image.<br>
	 * If expectedPageIds is not null, the id of the used page will be added to the list.<br>
	 * Respectively for an expectedFileIds/expectedImageIds list and the used file/image.
	 * 
	 * @param obj object with the object property
	 * @param used page, file or image to be used
	 * @param expectedPageIds ids of expected pages (can be null)
	 * @param expectedFileIds ids of expected files (can be null)
	 * @param expectedImageIds ids of expected images (can be null)
	 * @throws NodeException
	 */
	private static void useInObjectProperty(ObjectTagContainer obj, NodeObject used, Collection<Integer> expectedPageIds, Collection<Integer> expectedFileIds, Collection<Integer> expectedImageIds) throws NodeException {
		if (used instanceof Page) {
			if (expectedPageIds != null) {
				expectedPageIds.add(used.getId());
			}
			// obj must carry the object tags defined in setupOnce. Using a second object of the
			// same kind sets the same tag again, so it replaces the first target while both IDs
			// stay in the list.
			getPartType(PageURLPartType.class, obj.getObjectTag("linkedPage"), "target").setTargetPage((Page)used);
		} else if (used instanceof ContentFile) {
			if (((ContentFile)used).isImage()) {
				if (expectedImageIds != null) {
					expectedImageIds.add(used.getId());
				}
				getPartType(ImageURLPartType.class, obj.getObjectTag("linkedImage"), "target").setTargetImage((ImageFile)used);
			} else {
				if (expectedFileIds != null) {
					expectedFileIds.add(used.getId());
				}
				getPartType(FileURLPartType.class, obj.getObjectTag("linkedFile"), "target").setTargetFile((File)used);
			}
		} else {
			throw new NodeException("Unexpected object type: " + used.getClass().getName());
		}
	}

	/**
	 * Utility method for including an object property pointing to the given page, file or image in the given object/page/file/image.
	 * 
	 * @param obj object with the object property
	 * @param used page, file or image to be used
	 * @throws NodeException
	 */
	private static void useInObjectProperty(ObjectTagContainer obj, NodeObject used) throws NodeException {
		useInObjectProperty(obj, used, null, null, null);
	}

	/**
	 * Get the node as defined by the given channel
	 * 
	 * @param c channel
	 * @return node
	 * @throws NodeException
	 */
	private Node getNode(Channel c) throws NodeException {
		switch (c) {
			case Master:
				return master;
			case Channel:
				return channel;
			case Subchannel:
				return subchannel;
			default:
				throw new NodeException("Unexpected source channel: " + srcChannel);
		}
	}

	/**
	 * Create an object (page, file, etc. depending on the type) in the given channel
	 * 
	 * @param objChannel channel
	 * @return created object
	 * @throws NodeException
	 */
	private NodeObject createObject(Channel objChannel) throws NodeException {
		return supply(() -> {
			Node node = getNode(objChannel);
			Folder folder = node.getFolder();
			// A random UUID as the name keeps names unique. All parameter runs and test methods
			// create objects in the same node folders, which setupOnce creates once.
			String name = UUID.randomUUID().toString();
			switch (type) {
				case page:
					return ContentNodeTestDataUtils.createPage(folder, template, name, node);
				case file:
					return ContentNodeTestDataUtils.createFile(folder, name, "Test file contents".getBytes(), node);
				case image:
					return ContentNodeTestDataUtils.createImage(folder, name, imageData, node);
				case template:
					return ContentNodeTestDataUtils.createTemplate(folder, name, node);
				default:
					// Any type other than the four listed yields null.
					return null;
			}
		});
	}

	/**
	 * Create an object as defined by the srcChannel
	 * @return object
	 * @throws NodeException
	 */
	private NodeObject createObject() throws NodeException {
		return createObject(srcChannel);
	}

	/**
	 * Make a syncableObjects rest call for the object with given ID, using srcChannel as source and dstChannel as target
	 * 
	 * @param objId object id
	 * @return response
	 * @throws NodeException
	 */
	private ReferencedSyncableObjectsListResponse makeRequest(Integer objId) throws NodeException {
		switch(type) {
			case page:
				// The single object ID is sent with the srcChannel node as the source and the
				// dstChannel node as the target.
				return new PageResourceImpl().getSyncableObjects(Arrays.asList(objId), getNode(srcChannel).getId(), getNode(dstChannel).getId());
			case file:
				return new FileResourceImpl().getSyncableObjects(Arrays.asList(objId), getNode(srcChannel).getId(), getNode(dstChannel).getId());
			case image:
				return new ImageResourceImpl().getSyncableObjects(Arrays.asList(objId), getNode(srcChannel).getId(), getNode(dstChannel).getId());
			case template:
				return new TemplateResourceImpl().getSyncableObjects(Arrays.asList(objId), getNode(srcChannel).getId(), getNode(dstChannel).getId());
			default:
				throw new NodeException("Unexpected type: " + type);
		}
	}

	/**
	 * Check the given response for the expected page Ids, file Ids and image Ids
	 * @param rs response
	 * @param expectedPageIds expected page Ids
	 * @param expectedFileIds expected file Ids
	 * @param expectedImageIds expected image Ids
	 * @param expectedDeps expected dependencies (not checked)
	 */
	private void checkResponse(ReferencedSyncableObjectsListResponse rs, List<Integer> expectedPageIds, List<Integer> expectedFileIds, List<Integer> expectedImageIds, Map<ContentNodeItem.ItemType, SyncDependencies> expectedDeps) {
		// extract list of object IDs
		List<Integer> foundPages = rs.getPages().stream().map(p -> p.getId()).collect(Collectors.toList());
		List<Integer> foundFiles = rs.getFiles().stream().map(p -> p.getId()).collect(Collectors.toList());
		List<Integer> foundImages = rs.getImages().stream().map(p -> p.getId()).collect(Collectors.toList());

		// check if exactly the expected objects were received
		Assert.assertTrue("Expected page IDs: " + expectedPageIds.size() + ", found: " + foundPages.size(), new HashSet<>(foundPages).equals(new HashSet<>(expectedPageIds)));
		Assert.assertTrue("Expected file IDs: " + expectedFileIds.size() + ", found: " + foundFiles.size(), new HashSet<>(foundFiles).equals(new HashSet<>(expectedFileIds)));
		Assert.assertTrue("Expected image IDs: " + expectedImageIds.size() + ", found: " + foundImages.size(), new HashSet<>(foundImages).equals(new HashSet<>(expectedImageIds)));
	}

	/**
	 * Test dependencies through object properties and content tags.
	 * Create a new object in the source channel and use all possible dependencies in object properties and content tags.
	 * Then make a syncableObjects request and assert that the response contains all direct dependencies.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testDirectDependencyOnly() throws Exception {
		List<Integer> expectedPageIds = new ArrayList<>();
		List<Integer> expectedFileIds = new ArrayList<>();
		List<Integer> expectedImageIds = new ArrayList<>();
		Map<ContentNodeItem.ItemType, SyncDependencies> expectedDeps = new HashMap<>();

		// This uses srcChannel, so the object lives in the same node as the dependencies taken
		// from the maps.
		NodeObject obj = createObject();

		// use all existing dependency objects in object properties and content
		NodeObject using = Trx.supply(() -> update(obj, p -> {
			for (NodeObject dep : objPropDependencies.get(srcChannel)) {
				useInObjectProperty((ObjectTagContainer)p, dep, expectedPageIds, expectedFileIds, expectedImageIds);
			}

			// Content tags are added through a cast to Page, so content dependencies apply only to
			// the page type. Other types get object properties only.
			if (type == PushToMasterRequest.Type.page) {
				for (NodeObject dep : contentDependencies.get(srcChannel)) {
					useInContent((Page)p, dep, expectedPageIds, expectedFileIds, expectedImageIds);
				}
			}
		}));

		// check the response
		Trx.operate(() -> checkResponse(makeRequest(using.getId()), expectedPageIds, expectedFileIds, expectedImageIds, expectedDeps));
	}

	/**
	 * Test dependencies through object properties and content tags in a linked object.
	 * Create a new object and then use all existing objects through dependencies in object properties and content tags.
	 * Then use this object in a newly created object in the same source channel, directly in object properties/content.
	 * Make a syncableObjects request for the latter and assert that the response contains the directly used object.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testIndirectDepedency() throws Exception {
		List<Integer> expectedPageIds = new ArrayList<>();
		List<Integer> expectedFileIds = new ArrayList<>();
		List<Integer> expectedImageIds = new ArrayList<>();
		Map<ContentNodeItem.ItemType, SyncDependencies> expectedDeps = new HashMap<>();

		// create object
		NodeObject linked = createObject();

		// use all existing dependency objects in object properties and content
		NodeObject linkedWithDeps = Trx.supply(() -> ContentNodeTestDataUtils.update(linked, p -> {
			for (NodeObject dep : objPropDependencies.get(srcChannel)) {
				useInObjectProperty((ObjectTagContainer)p, dep, expectedPageIds, expectedFileIds, expectedImageIds);
			}

			// This matches the page-only content step in testDirectDependencyOnly.
			if (type == PushToMasterRequest.Type.page) {
				for (NodeObject dep : contentDependencies.get(srcChannel)) {
					useInContent((Page)p, dep, expectedPageIds, expectedFileIds, expectedImageIds);
				}
			}
		}));

		// expected dependencies for linked page
		Map<Integer, Integer> pageDeps = new HashMap<>();
		for (Integer pageId : expectedPageIds) {
			pageDeps.put(pageId, getNode(srcChannel).getId());
		}
		Map<Integer, Integer> fileDeps = new HashMap<>();
		for (Integer fileId : expectedFileIds) {
			fileDeps.put(fileId, getNode(srcChannel).getId());
		}
		Map<Integer, Integer> imageDeps = new HashMap<>();
		for (Integer imageId : expectedImageIds) {
			imageDeps.put(imageId, getNode(srcChannel).getId());
		}
		Map<ContentNodeItem.ItemType, Map<Integer, Integer>> deps = new HashMap<>();
		deps.put(ContentNodeItem.ItemType.page, pageDeps);
		deps.put(ContentNodeItem.ItemType.file, fileDeps);
		deps.put(ContentNodeItem.ItemType.image, imageDeps);
		SyncDependencies syncDeps = new SyncDependencies();
		syncDeps.put(linkedWithDeps.getId(), deps);
		// ItemType.valueOf takes the name of the request type, so every PushToMasterRequest.Type
		// used here needs an ItemType constant with the same name, or valueOf throws
		// IllegalArgumentException. The map goes to checkResponse, which does not check it.
		expectedDeps.put(ContentNodeItem.ItemType.valueOf(type.toString()), syncDeps);

		// clear expected object ids, as indirect dependencies should not be returned
		expectedPageIds.clear();
		expectedFileIds.clear();
		expectedImageIds.clear();

		// create object
		NodeObject obj = createObject();

		// use linked object in object property and content
		NodeObject using = Trx.supply(() -> ContentNodeTestDataUtils.update(obj, p -> {
			// For a page, the linked object's ID is added twice, once through the object property
			// and once through content. Duplicates do not matter to the set comparison in checkResponse.
			useInObjectProperty((ObjectTagContainer)p, linkedWithDeps, expectedPageIds, expectedFileIds, expectedImageIds);

			if (type == PushToMasterRequest.Type.page) {
				useInContent((Page)p, linkedWithDeps, expectedPageIds, expectedFileIds, expectedImageIds);
			}
		}));

		// check the response
		Trx.operate(() -> checkResponse(makeRequest(using.getId()), expectedPageIds, expectedFileIds, expectedImageIds, expectedDeps));
	}

	/**
	 * Test an object included in the target channel (through object property or url construct in the case of a page).
	 * Create an object in the target channel.
	 * Then create a second object in the source channel, using the object from the target channel in an object property.
	 * Make a syncableObjects request with the second object and assert that the response does not contain the first object.
	 * @throws Exception
	 */
	@Test
	public void testExistsInTarget() throws Exception {
		// create object in target channel
		NodeObject linked = createObject(dstChannel);

		List<Integer> expectedPageIds = new ArrayList<>();
		List<Integer> expectedFileIds = new ArrayList<>();
		List<Integer> expectedImageIds = new ArrayList<>();
		Map<ContentNodeItem.ItemType, SyncDependencies> expectedDeps = new HashMap<>();

		// create object in source channel
		NodeObject obj = createObject();

		NodeObject using = Trx.supply(() -> ContentNodeTestDataUtils.update(obj, p -> {
			// A page links the target object through a content tag, and other types through an
			// object property. The expected lists stay empty.
			if (type == PushToMasterRequest.Type.page) {
				// use object in page content
				useInContent((Page)p, linked);
			} else {
				// use object in object property
				useInObjectProperty((ObjectTagContainer)p, linked);
			}
		}));

		// check the response
		Trx.operate(() -> checkResponse(makeRequest(using.getId()), expectedPageIds, expectedFileIds, expectedImageIds, expectedDeps));
	}

	/**
	 * Test an object included in the target channel, more precisely an inherited object in a channel, which is not visible to the target channel.
	 * Create an object in the channel, localise it into the source channel, and then use the localised object in a new object, created in the source channel.
	 * Create a syncableObjects request and check that the received response does not contain the localised object.
	 * @throws Exception
	 */
	@Test
	public void testObscured() throws Exception {
		List<Integer> expectedPageIds = new ArrayList<>();
		List<Integer> expectedFileIds = new ArrayList<>();
		List<Integer> expectedImageIds = new ArrayList<>();
		Map<ContentNodeItem.ItemType, SyncDependencies> expectedDeps = new HashMap<>();

		// the test only applies to subchannel -> master
		if (srcChannel != Channel.Subchannel || dstChannel != Channel.Master) {
			return;
		}

		// create object in channel
		NodeObject masterObj = createObject(Channel.Channel);

		// make object editable in subchannel
		NodeObject localised;
		switch (type) {
		case page:
			localised = Trx.supply(() -> {
				return ContentNodeTestDataUtils.localize((Page)masterObj, getNode(srcChannel));
			});
			break;
		case file:
			localised = Trx.supply(() -> {
				return ContentNodeTestDataUtils.localize((File)masterObj, getNode(srcChannel));
			});
			break;
		case image:
			localised = Trx.supply(() -> {
				return ContentNodeTestDataUtils.localize((ImageFile)masterObj, getNode(srcChannel));
			});
			break;
		case template:
			localised = Trx.supply(() -> {
				return ContentNodeTestDataUtils.localize((Template)masterObj, getNode(srcChannel));
			});
			break;
		default:
			throw new Exception("Unexpected type: " + type);
		}

		// create new object in subchannel
		NodeObject obj = createObject();

		// use object from channel in subchannel object
		NodeObject using = Trx.supply(() -> ContentNodeTestDataUtils.update(obj, p -> {
			if (type == PushToMasterRequest.Type.page) {
				useInContent((Page)p, localised);
			} else {
				useInObjectProperty((ObjectTagContainer)p, localised);
			}
		}));

		// check the response
		Trx.operate(() -> checkResponse(makeRequest(using.getId()), expectedPageIds, expectedFileIds, expectedImageIds, expectedDeps));
	}

	/**
	 * Test the request for a user whose group is restricted to the source channel.
	 * Create two objects in the source channel, use the first one in the second one
	 * and make the syncableObjects request for the second object as the test user.
	 * @throws Exception
	 */
	@Test
	public void testNoPermission() throws Exception {
		List<Integer> expectedPageIds = new ArrayList<>();
		List<Integer> expectedFileIds = new ArrayList<>();
		List<Integer> expectedImageIds = new ArrayList<>();
		Map<ContentNodeItem.ItemType, SyncDependencies> expectedDeps = new HashMap<>();

		/* Restrict the test user to allow only the source channel. */ 
		try (Trx trx = new Trx()) {
			Transaction t = trx.getTransaction();
			
			// The third argument true is passed before the restrictions are changed. After save
			// the user is loaded again, so the static field holds the saved state.
			testUser = t.getObject(SystemUser.class, testUser.getId(), true);
			Set<Integer> nodeIds = new HashSet<>();
			nodeIds.add(master.getId());
			nodeIds.add(channel.getId());
			nodeIds.add(subchannel.getId());
			
			// Key 2 is the ID of the group loaded as adminGroup in setupOnce, which testUser
			// belongs to. Because testUser is shared, each parameter run replaces this entry, so
			// the restriction always names the current source node.
			testUser.getGroupNodeRestrictions().put(2, Collections.singleton(getNode(srcChannel).getId()));
			testUser.save();
	
			testUser = t.getObject(SystemUser.class, testUser.getId());
			trx.success();
		}
		
		// create objects in the source channel
		NodeObject linked = createObject();
		// Both objects are created in the source channel, which is the only node the test user is
		// allowed.
		NodeObject obj = createObject();

		// use the first object in the second object
		@SuppressWarnings("unchecked")
		NodeObject using = Trx.supply(() -> ContentNodeTestDataUtils.update(obj, o -> {
			if (type == PushToMasterRequest.Type.page) {
				useInContent((Page)o, linked);
			} else {
				useInObjectProperty((ObjectTagContainer)o, linked);
			}
		}));

		// check the response as the test user
		try (Trx trx = new Trx(null, ObjectTransformer.getInt(testUser.getId(), 0))) { 
			checkResponse(makeRequest(using.getId()), expectedPageIds, expectedFileIds, expectedImageIds, expectedDeps);
			trx.success();
		}
	}
}
