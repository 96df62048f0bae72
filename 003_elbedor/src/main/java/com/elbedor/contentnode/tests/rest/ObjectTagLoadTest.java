package com.elbedor.contentnode.tests.rest;

import static com.elbedor.contentnode.factory.Trx.operate;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.create;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createConstruct;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createFile;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createFolder;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createImage;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createPage;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.update;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestUtils.assertResponseCodeOk;
import static com.elbedor.testutils.GenericTestUtils.getPictureResource;
import static java.lang.String.format;
import static java.util.Arrays.asList;
import static org.assertj.core.api.Assertions.assertThat;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.ObjectTagContainer;
import com.elbedor.contentnode.object.ObjectTagDefinition;
import com.elbedor.contentnode.object.ObjectTagDefinitionCategory;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.parttype.ShortTextPartType;
import com.elbedor.contentnode.rest.model.ObjectTag;
import com.elbedor.contentnode.rest.model.Tag;
import com.elbedor.contentnode.rest.model.Tag.Type;
import com.elbedor.contentnode.rest.model.response.FileLoadResponse;
import com.elbedor.contentnode.rest.model.response.FolderLoadResponse;
import com.elbedor.contentnode.rest.model.response.ImageLoadResponse;
import com.elbedor.contentnode.rest.model.response.PageLoadResponse;
import com.elbedor.contentnode.rest.model.response.TemplateLoadResponse;
import com.elbedor.contentnode.rest.resource.FileResource;
import com.elbedor.contentnode.rest.resource.FolderResource;
import com.elbedor.contentnode.rest.resource.ImageResource;
import com.elbedor.contentnode.rest.resource.PageResource;
import com.elbedor.contentnode.rest.resource.impl.FileResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.FolderResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.ImageResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.PageResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.TemplateResourceImpl;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Test cases for loading object tags of editables
 */
@GCNFeature(set = {Feature.MULTICHANNELLING})
public class ObjectTagLoadTest {
	// Key under which the embedded tag is stored in the container's map. The tag's own name, and
	// the one the assertions check, is "object.embedded".
	public static final String EMBEDDED_OBJECT_TAG_NAME = "embedded";

	/**
	 * Test context
	 */
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	private static Node node;
	private static Node channel;
	private static Node otherNode;
	// Shared by every definition and by the embedded tag, so every expected tag carries this
	// construct ID.
	private static Integer constructId;

	private static Template template;
	private static Page page;
	private static Folder folder;
	private static File file;
	private static File image;

	private static Template prefilledTemplate;
	private static Page prefilledPage;
	private static Folder prefilledFolder;
	private static File prefilledFile;
	private static File prefilledImage;

	private static Template prefilledTemplateChannel;
	private static Page prefilledPageChannel;
	private static Folder prefilledFolderChannel;
	private static File prefilledFileChannel;
	private static File prefilledImageChannel;

	@BeforeClass
	public static void setupOnce() throws Exception {
		// Commit the context's open transaction before the setup below, which runs each step in
		// its own Trx.
		testContext.getContext().getTransaction().commit();

		// clean up all object tag definitions
		Trx.operate(t -> {
			// Only definitions with obj_id = 0 are selected. Each definition's object tags are
			// deleted before the definition itself. Definitions left over from other tests would
			// show up as extra tags and break the containsOnly assertions.
			for (ObjectTagDefinition def : t.<ObjectTagDefinition> getObjects(ObjectTagDefinition.class, DBUtils.select("SELECT id FROM objtag WHERE obj_id = 0", DBUtils.IDS), true)) {
				for (com.elbedor.contentnode.object.ObjectTag tag : def.getObjectTags()) {
					tag.delete();
				}
				def.delete();
			}
		});

		// create node and channel
		node = Trx.supply(() -> ContentNodeTestDataUtils.createNode());
		// The channel belongs to node, so node-restricted definitions must also apply to objects
		// loaded in the channel.
		channel = Trx.supply(() -> ContentNodeTestDataUtils.createChannel(node, "channel", "channel", "/"));
		// A second, unrelated node, used only as a restriction target.
		otherNode = Trx.supply(() -> ContentNodeTestDataUtils.createNode());

		// create a template
		template = Trx.supply(() -> create(Template.class, t -> {
			t.setMlId(1);
			t.setName("Template");
			t.setSource("Template source");
			t.getFolders().add(node.getFolder());
		}));

		// create a construct
		constructId = Trx.supply(() -> createConstruct(node, ShortTextPartType.class, "construct", "part"));

		// create a page (not localized)
		page = Trx.supply(() -> createPage(node.getFolder(), template, "Page"));
		// create a folder (not localized)
		folder = Trx.supply(() -> createFolder(node.getFolder(), "Folder"));
		// create a file (not localized)
		file = Trx.supply(() -> createFile(node.getFolder(), "file.txt", "File contents".getBytes()));
		// create an image (not localized)
		byte[] imageData = IOUtils.toByteArray(getPictureResource("blume.jpg"));
		// imageData is read once and reused for the prefilled images below.
		image = Trx.supply(() -> createImage(node.getFolder(), "blume.jpg", imageData));

		// create a few object tag definitions
		ObjectTagDefinitionCategory cat1 = category("Cat 1", 3);
		ObjectTagDefinitionCategory cat2 = category("Cat 2", 2);
		ObjectTagDefinitionCategory cat3 = category("Cat 3", 1);
		// A HashSet is enough here: each definition is added once per type and only iterated,
		// never looked up.
		Set<ObjectTagDefinition> restricted = new HashSet<>();
		// Each of these five object types gets the same sixteen definitions, and counter restarts
		// at 0 per type, so names repeat across types. Cat 1 gets object.def0-3, Cat 2 gets
		// def4-7, Cat 3 gets def8-11 and no category gets def12-15.
		for (int type : asList(10007, 10002, 10008, 10011, 10006)) {
			int counter = 0;
			for (ObjectTagDefinitionCategory cat : asList(cat1, cat2, cat3, null)) {
				int index = counter++;
				// Within each category the four definitions cycle through fixed flags. Index 4k is
				// required only, 4k+1 inheritable only, 4k+2 neither but restricted to node, and
				// 4k+3 both, restricted to node and otherNode. Every restriction includes node, so
				// all sixteen must show up for objects of node and of its channel.
				def(cat, type, format("object.def%d", index), format("Object Tag %d", index), format("Description for Object Tag %d", index), true, false);
				index = counter++;
				def(cat, type, format("object.def%d", index), format("Object Tag %d", index), format("Description for Object Tag %d", index), false, true);
				index = counter++;
				def(cat, type, format("object.def%d", index), format("Object Tag %d", index), format("Description for Object Tag %d", index), false, false, node);
				index = counter++;
				def(cat, type, format("object.def%d", index), format("Object Tag %d", index), format("Description for Object Tag %d", index), true, true, node, otherNode);
			}
			// Every type except 10006 gets one extra definition named "object.restricted". It is
			// created without node restriction and collected here for the restriction step at the
			// end of setup.
			if (type != 10006) {
				restricted.add(def(null, type, "object.restricted", "Restricted Object Tag", "Description for Restricted Object Tag", false, false));
			}
		}

		// create prefilled entities
		// create a prefilled template
		prefilledTemplate = Trx.supply(
				() -> update(create(Template.class, t -> {
					t.setMlId(1);
					t.setName("Template");
					t.setSource("Template source");
					t.getFolders().add(node.getFolder());
				}), ObjectTagLoadTest::embedObjectTag));
		// create a prefilled page (not localized)
		prefilledPage = Trx.supply(() -> update(createPage(node.getFolder(), template, "Page"), ObjectTagLoadTest::embedObjectTag));
		// create a prefilled folder (not localized)
		prefilledFolder = Trx.supply(() -> update(createFolder(node.getFolder(), "Folder"), ObjectTagLoadTest::embedObjectTag));
		// create a prefilled file (not localized)
		prefilledFile = Trx.supply(() -> update(createFile(node.getFolder(), "file.txt", "File contents".getBytes()), ObjectTagLoadTest::embedObjectTag));
		// create a prefilled image (not localized)
		prefilledImage = Trx.supply(() -> update(createImage(node.getFolder(), "blume.jpg", imageData), ObjectTagLoadTest::embedObjectTag));

		// create channel localized prefilled entities
		// create a template
		prefilledTemplateChannel = Trx.supply(
				() -> update(create(Template.class, t -> {
					t.setMlId(1);
					t.setName("Template");
					t.setSource("Template source");
					t.getFolders().add(node.getFolder());
					// Unlike prefilledTemplate, this template is assigned to the channel, so the
					// channel load exercises a channel-local object.
					t.setChannelInfo(channel.getId(), null);
				}), ObjectTagLoadTest::embedObjectTag));
		// create a prefilled page (not localized)
		prefilledPageChannel = Trx.supply(() -> update(createPage(node.getFolder(), template, "Page", channel), ObjectTagLoadTest::embedObjectTag));
		// create a prefilled folder (not localized)
		prefilledFolderChannel = Trx.supply(() -> update(createFolder(node.getFolder(), "Folder", channel), ObjectTagLoadTest::embedObjectTag));
		// create a prefilled file (not localized)
		prefilledFileChannel = Trx
				.supply(() -> update(createFile(node.getFolder(), "file.txt", "File contents".getBytes(), channel), ObjectTagLoadTest::embedObjectTag));
		// create a prefilled image (not localized)
		prefilledImageChannel = Trx.supply(() -> update(createImage(node.getFolder(), "blume.jpg", imageData, channel), ObjectTagLoadTest::embedObjectTag));

		// The restriction to otherNode is added only after every test entity exists. otherNode is
		// then the only node for these definitions, so "object.restricted" must not appear in any
		// load below; none of the expected lists contain it.
		for (ObjectTagDefinition definition : restricted) {
			update(definition, upd -> upd.getNodes().add(otherNode));
		}
	}

	/**
	 * Create an object tag definition category with the given sort order.
	 * @param name name
	 * @param sortOrder sort order
	 * @return category with the given properties
	 * @throws NodeException
	 */
	protected static ObjectTagDefinitionCategory category(String name, int sortOrder) throws NodeException {
		return Trx.supply(() -> create(ObjectTagDefinitionCategory.class, cat -> {
			cat.setName(name, 1);
			cat.setSortorder(sortOrder);
		}));
	}

	/**
	 * Create an object tag definition with the given properties
	 * @param cat category (may be null)
	 * @param type type
	 * @param name object tag name
	 * @param displayName object tag display field
	 * @param description object tag description
	 * @param required object tag required field
	 * @param inheritable object tag inheritable field
	 * @param restricted nodes (optional), to which the object tag is restricted
	 * @return object tag definition
	 * @throws NodeException
	 */
	protected static ObjectTagDefinition def(ObjectTagDefinitionCategory cat, int type, String name, String displayName, String description, boolean required,
			boolean inheritable, Node... restricted) throws NodeException {
		return Trx.supply(() -> create(ObjectTagDefinition.class, def -> {
			// constructId must already be set in setupOnce before any def call; all definitions
			// share this one construct.
			def.getObjectTag().setConstructId(constructId);
			def.getObjectTag().setName(name);
			def.getObjectTag().setObjType(type);
			def.getObjectTag().setRequired(required);
			def.getObjectTag().setInheritable(inheritable);
			if (cat != null) {
				def.setCategoryId(cat.getId());
			}
			def.setName(displayName, 1);
			def.setDescription(description, 1);
			// With no nodes given, the definition stays unrestricted and applies in every node.
			if (restricted.length > 0) {
				def.getNodes().addAll(asList(restricted));
			}
		}));
	}

	/**
	 * Create an object tag with the given properties
	 * @param name object tag name
	 * @param displayName object tag display name
	 * @param description object tag description
	 * @param categoryName object tag category name
	 * @param constructId construct ID
	 * @param sortOrder sort order
	 * @param required required field
	 * @param inheritable inheritable field
	 * @return object tag
	 * @throws NodeException
	 */
	protected static ObjectTag tag(String name, String displayName, String description, String categoryName, int constructId, int sortOrder, boolean required,
			boolean inheritable) throws NodeException {
		ObjectTag tag = new ObjectTag();
		// Expected tags are inactive because setup never activates any object tag, including the
		// embedded one.
		tag.setActive(false);
		tag.setCategoryName(categoryName);
		tag.setConstructId(constructId);
		tag.setDescription(description);
		tag.setDisplayName(displayName);
		tag.setName(name);
		tag.setRequired(required);
		tag.setInheritable(inheritable);
		tag.setSortOrder(sortOrder);
		// Both expected factories mark tags as OBJECTTAG, since only object tags are created on
		// these objects.
		tag.setType(Type.OBJECTTAG);
		return tag;
	}

	/**
	 * Create an expected tag for the given name
	 * @param name tag name
	 * @param constructId construct ID
	 * @return tag
	 * @throws NodeException
	 */
	protected static Tag tag(String name, int constructId) throws NodeException {
		Tag tag = new Tag();
		tag.setActive(false);
		tag.setConstructId(constructId);
		tag.setName(name);
		tag.setType(Type.OBJECTTAG);
		return tag;
	}

	/**
	 * Create embedded object tags in the container
	 * @param container container
	 * @throws NodeException
	 */
	protected static void embedObjectTag(ObjectTagContainer container) throws NodeException {
		// This tag does not come from any definition created in setup. Prefilled containers
		// therefore expect exactly one tag more than the empty ones. The caller's update()
		// persists the container with the tag put in here.
		container.getObjectTags().put(EMBEDDED_OBJECT_TAG_NAME, create(com.elbedor.contentnode.object.ObjectTag.class, tag -> {
			tag.setConstructId(constructId);
			tag.setName("object.embedded");
		}, false));
	}

	/**
	 * Test loading the (empty) template in overview mode
	 * @throws NodeException
	 */
	@Test
	public void testLoadTemplate() throws NodeException {
		operate(() -> {
			// Template load without a node ID; the last flag selects overview (false) or full
			// (true) data.
			TemplateLoadResponse response = new TemplateResourceImpl().get(Integer.toString(template.getId()), null, true, false);
			assertResponseCodeOk(response);
			assertTags(response.getTemplate().getObjectTags().values());
		});
	}

	/**
	 * Test loading the (empty) template in full mode
	 * @throws NodeException
	 */
	@Test
	public void testLoadTemplateFull() throws NodeException {
		operate(() -> {
			TemplateLoadResponse response = new TemplateResourceImpl().get(Integer.toString(template.getId()), null, true, true);
			assertResponseCodeOk(response);
			assertTagsFull(response.getTemplate().getObjectTags().values());
		});
	}

	/**
	 * Test loading the prefilled template without channel
	 * @throws NodeException
	 */
	@Test
	public void testLoadPrefilledTemplate() throws NodeException {
		operate(() -> {
			// Node ID passed explicitly here, and channel.getId() in the channel variant, so both
			// contexts are compared against the same expected set.
			TemplateLoadResponse response = new TemplateResourceImpl().get(Integer.toString(prefilledTemplate.getId()), node.getId(), true, false);
			assertResponseCodeOk(response);
			assertTagsPrefilled(response.getTemplate().getObjectTags().values());
		});
	}

	/**
	 * Test loading the prefilled template in channel
	 * @throws NodeException
	 */
	@Test
	public void testLoadPrefilledTemplateChannel() throws NodeException {
		operate(() -> {
			TemplateLoadResponse response = new TemplateResourceImpl().get(Integer.toString(prefilledTemplateChannel.getId()), channel.getId(), true, false);
			assertResponseCodeOk(response);
			assertTagsPrefilled(response.getTemplate().getObjectTags().values());
		});
	}

	/**
	 * Test loading the page in overview mode
	 * @throws NodeException
	 */
	@Test
	public void testLoadPage() throws NodeException {
		operate(() -> {
			PageResource resource = new PageResourceImpl();
			PageLoadResponse response = resource.load(String.valueOf(page.getId()), true, false, false, false, false, false, false, false, false, false, null,
					null);
			assertResponseCodeOk(response);
			assertTags(response.getPage().getTags().values());
		});
	}

	/**
	 * Test loading the page in full mode
	 * @throws NodeException
	 */
	@Test
	public void testLoadPageFull() throws NodeException {
		operate(() -> {
			PageResource resource = new PageResourceImpl();
			// Same call as testLoadPage except for the tenth flag, which switches to full data.
			PageLoadResponse response = resource.load(String.valueOf(page.getId()), true, false, false, false, false, false, false, false, false, true, null,
					null);
			assertResponseCodeOk(response);
			assertTagsFull(response.getPage().getTags().values());
		});
	}

	/**
	 * Test loading the prefilled page without channel
	 * @throws NodeException
	 */
	@Test
	public void testLoadPrefilledPage() throws NodeException {
		operate(() -> {
			PageResource resource = new PageResourceImpl();
			PageLoadResponse response = resource.load(String.valueOf(prefilledPage.getId()), true, false, false, false, false, false, false, false, false, false, null,
					null);
			assertResponseCodeOk(response);
			assertTagsPrefilled(response.getPage().getTags().values());
		});
	}

	/**
	 * Test loading the prefilled page in channel
	 * @throws NodeException
	 */
	@Test
	public void testLoadPrefilledPageChannel() throws NodeException {
		operate(() -> {
			PageResource resource = new PageResourceImpl();
			PageLoadResponse response = resource.load(String.valueOf(prefilledPageChannel.getId()), true, false, false, false, false, false, false, false, false,
					false, channel.getId(), null);
			assertResponseCodeOk(response);
			assertTagsPrefilled(response.getPage().getTags().values());
		});
	}

	/**
	 * Test loading the folder in overview mode
	 * @throws NodeException
	 */
	@Test
	public void testLoadFolder() throws NodeException {
		operate(() -> {
			FolderResource resource = new FolderResourceImpl();
			FolderLoadResponse response = resource.load(String.valueOf(folder.getId()), true, false, false, null, null);
			assertResponseCodeOk(response);
			assertTags(response.getFolder().getTags().values());
		});
	}

	/**
	 * Test loading the folder in full mode
	 * @throws NodeException
	 */
	@Test
	public void testLoadFolderFull() throws NodeException {
		operate(() -> {
			FolderResource resource = new FolderResourceImpl();
			// The third flag switches the folder load to full data.
			FolderLoadResponse response = resource.load(String.valueOf(folder.getId()), true, false, true, null, null);
			assertResponseCodeOk(response);
			assertTagsFull(response.getFolder().getTags().values());
		});
	}

	/**
	 * Test loading the prefilled folder without channel
	 * @throws NodeException
	 */
	@Test
	public void testLoadPrefilledFolder() throws NodeException {
		operate(() -> {
			FolderResource resource = new FolderResourceImpl();
			FolderLoadResponse response = resource.load(String.valueOf(prefilledFolder.getId()), true, false, false, null, null);
			assertResponseCodeOk(response);
			assertTagsPrefilled(response.getFolder().getTags().values());
		});
	}

	/**
	 * Test loading the prefilled folder in channel
	 * @throws NodeException
	 */
	@Test
	public void testLoadPrefilledFolderChannel() throws NodeException {
		operate(() -> {
			FolderResource resource = new FolderResourceImpl();
			// Loaded in the channel context; the expected set is the same as without channel.
			FolderLoadResponse response = resource.load(String.valueOf(prefilledFolderChannel.getId()), true, false, false, channel.getId(), null);
			assertResponseCodeOk(response);
			assertTagsPrefilled(response.getFolder().getTags().values());
		});
	}

	/**
	 * Test loading the file in overview mode
	 * @throws NodeException
	 */
	@Test
	public void testLoadFile() throws NodeException {
		operate(() -> {
			FileResource resource = new FileResourceImpl();
			FileLoadResponse response = resource.load(String.valueOf(file.getId()), true, false, null, null);
			assertResponseCodeOk(response);
			assertTags(response.getFile().getTags().values());
		});
	}

	/**
	 * Test loading the file in full mode
	 * @throws NodeException
	 */
	@Test
	public void testLoadFileFull() throws NodeException {
		operate(() -> {
			FileResource resource = new FileResourceImpl();
			// The second flag switches the file load to full data.
			FileLoadResponse response = resource.load(String.valueOf(file.getId()), true, true, null, null);
			assertResponseCodeOk(response);
			assertTagsFull(response.getFile().getTags().values());
		});
	}

	/**
	 * Test loading the prefilled file without channel
	 * @throws NodeException
	 */
	@Test
	public void testLoadPrefilledFile() throws NodeException {
		operate(() -> {
			FileResource resource = new FileResourceImpl();
			FileLoadResponse response = resource.load(String.valueOf(prefilledFile.getId()), true, false, null, null);
			assertResponseCodeOk(response);
			assertTagsPrefilled(response.getFile().getTags().values());
		});
	}

	/**
	 * Test loading the prefilled file in channel
	 * @throws NodeException
	 */
	@Test
	public void testLoadPrefilledFileChannel() throws NodeException {
		operate(() -> {
			FileResource resource = new FileResourceImpl();
			FileLoadResponse response = resource.load(String.valueOf(prefilledFileChannel.getId()), true, false, channel.getId(), null);
			assertResponseCodeOk(response);
			assertTagsPrefilled(response.getFile().getTags().values());
		});
	}

	/**
	 * Test loading the image in overview mode
	 * @throws NodeException
	 */
	@Test
	public void testLoadImage() throws NodeException {
		operate(() -> {
			ImageResource resource = new ImageResourceImpl();
			ImageLoadResponse response = resource.load(String.valueOf(image.getId()), true, false, null, null);
			assertResponseCodeOk(response);
			assertTags(response.getImage().getTags().values());
		});
	}

	/**
	 * Test loading the image in full mode
	 * @throws NodeException
	 */
	@Test
	public void testLoadImageFull() throws NodeException {
		operate(() -> {
			ImageResource resource = new ImageResourceImpl();
			// The second flag switches the image load to full data.
			ImageLoadResponse response = resource.load(String.valueOf(image.getId()), true, true, null, null);
			assertResponseCodeOk(response);
			assertTagsFull(response.getImage().getTags().values());
		});
	}

	/**
	 * Test loading the prefilled image without channel
	 * @throws NodeException
	 */
	@Test
	public void testLoadPrefilledImage() throws NodeException {
		operate(() -> {
			ImageResource resource = new ImageResourceImpl();
			ImageLoadResponse response = resource.load(String.valueOf(prefilledImage.getId()), true, false, null, null);
			assertResponseCodeOk(response);
			assertTagsPrefilled(response.getImage().getTags().values());
		});
	}

	/**
	 * Test loading the prefilled image in channel
	 * @throws NodeException
	 */
	@Test
	public void testLoadPrefilledImageChannel() throws NodeException {
		operate(() -> {
			ImageResource resource = new ImageResourceImpl();
			ImageLoadResponse response = resource.load(String.valueOf(prefilledImageChannel.getId()), true, false, channel.getId(), null);
			assertResponseCodeOk(response);
			assertTagsPrefilled(response.getImage().getTags().values());
		});
	}

	/**
	 * Assert that all expected object tags with full data are in the collection
	 * @param tags collection of tags
	 * @throws NodeException
	 */
	protected void assertTagsFull(Collection<Tag> tags) throws NodeException {
		// Expected order follows category sort order, lowest first: Cat 3 (sortorder 1) gets 0-3,
		// Cat 2 gets 4-7, Cat 1 (sortorder 3) gets 8-11, and uncategorized comes last with 12-15.
		// Within a category, display names sort as strings, so "Object Tag 10" < "Object Tag 11" <
		// "Object Tag 8" < "Object Tag 9". containsOnly ignores element order, so the order is
		// only checked through each tag's sortOrder value. Any extra tag, such as a leftover or
		// restricted definition, fails the assertion.
		assertThat(tags).as("Object tags").usingElementComparatorIgnoringFields("id", "properties", "construct", "readOnly").containsOnly(
				tag("object.def10", "Object Tag 10", "Description for Object Tag 10", "Cat 3", constructId, 0, false, false),
				tag("object.def11", "Object Tag 11", "Description for Object Tag 11", "Cat 3", constructId, 1, true, true),
				tag("object.def8", "Object Tag 8", "Description for Object Tag 8", "Cat 3", constructId, 2, true, false),
				tag("object.def9", "Object Tag 9", "Description for Object Tag 9", "Cat 3", constructId, 3, false, true),
				tag("object.def4", "Object Tag 4", "Description for Object Tag 4", "Cat 2", constructId, 4, true, false),
				tag("object.def5", "Object Tag 5", "Description for Object Tag 5", "Cat 2", constructId, 5, false, true),
				tag("object.def6", "Object Tag 6", "Description for Object Tag 6", "Cat 2", constructId, 6, false, false),
				tag("object.def7", "Object Tag 7", "Description for Object Tag 7", "Cat 2", constructId, 7, true, true),
				tag("object.def0", "Object Tag 0", "Description for Object Tag 0", "Cat 1", constructId, 8, true, false),
				tag("object.def1", "Object Tag 1", "Description for Object Tag 1", "Cat 1", constructId, 9, false, true),
				tag("object.def2", "Object Tag 2", "Description for Object Tag 2", "Cat 1", constructId, 10, false, false),
				tag("object.def3", "Object Tag 3", "Description for Object Tag 3", "Cat 1", constructId, 11, true, true),
				tag("object.def12", "Object Tag 12", "Description for Object Tag 12", null, constructId, 12, true, false),
				tag("object.def13", "Object Tag 13", "Description for Object Tag 13", null, constructId, 13, false, true),
				tag("object.def14", "Object Tag 14", "Description for Object Tag 14", null, constructId, 14, false, false),
				tag("object.def15", "Object Tag 15", "Description for Object Tag 15", null, constructId, 15, true, true));
	}

	/**
	 * Assert that all expected tags are in the collection
	 * @param tags collection of tags
	 * @throws NodeException
	 */
	protected void assertTags(Collection<Tag> tags) throws NodeException {
		// Overview mode is only checked for name, construct ID, type and the inactive state.
		// Category, description, sort order and flags are left at their defaults on the expected
		// tags.
		assertThat(tags).as("Object tags").usingElementComparatorIgnoringFields("id", "properties", "construct").containsOnly(tag("object.def10", constructId),
				tag("object.def11", constructId), tag("object.def8", constructId), tag("object.def9", constructId), tag("object.def4", constructId),
				tag("object.def5", constructId), tag("object.def6", constructId), tag("object.def7", constructId), tag("object.def0", constructId),
				tag("object.def1", constructId), tag("object.def2", constructId), tag("object.def3", constructId), tag("object.def12", constructId),
				tag("object.def13", constructId), tag("object.def14", constructId), tag("object.def15", constructId));
	}

	/**
	 * Assert that all expected tags are in the collection
	 * @param tags collection of tags
	 * @throws NodeException
	 */
	protected void assertTagsPrefilled(Collection<Tag> tags) throws NodeException {
		// The sixteen definition tags plus the one tag embedded by embedObjectTag. Channel
		// variants expect exactly the same set as the node variants.
		assertThat(tags).as("Object tags").usingElementComparatorIgnoringFields("id", "properties", "construct").containsOnly(tag("object.def10", constructId),
				tag("object.def11", constructId), tag("object.def8", constructId), tag("object.def9", constructId), tag("object.def4", constructId),
				tag("object.def5", constructId), tag("object.def6", constructId), tag("object.def7", constructId), tag("object.def0", constructId),
				tag("object.def1", constructId), tag("object.def2", constructId), tag("object.def3", constructId), tag("object.def12", constructId),
				tag("object.def13", constructId), tag("object.def14", constructId), tag("object.def15", constructId),
				tag("object.embedded", constructId));
	}
}
