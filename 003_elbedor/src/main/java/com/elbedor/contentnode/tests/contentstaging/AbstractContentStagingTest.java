/*
 * Provides a JUnit fixture for content staging tests, typed by the stageable object class under
 * test. A class rule supplies the database context. setupOnce commits that context's transaction,
 * initialises licensing, and creates one group and one user that all tests share. Before each
 * test, setup calls makeClean and then builds a staged node, a foreign node, a template linked to
 * both root folders, a construct with six parts, and four "object.reference" property definitions.
 * Helpers write and check a page reference inside an object's "reference" tag. They also map the
 * tested class to the permission triples for reading, updating or creating it.
 */
package com.elbedor.contentnode.tests.contentstaging;

import static com.elbedor.contentnode.factory.Trx.supply;
import static com.elbedor.contentnode.tests.utils.Builder.create;
import static com.elbedor.contentnode.tests.utils.Builder.update;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.getLanguage;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.getPartTypeId;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestUtils.perm;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Form;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.ObjectTagContainer;
import com.elbedor.contentnode.object.ObjectTagDefinition;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Part;
import com.elbedor.contentnode.object.StageableNodeObject;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.UserGroup;
import com.elbedor.contentnode.object.parttype.CmsFormPartType;
import com.elbedor.contentnode.object.parttype.FileURLPartType;
import com.elbedor.contentnode.object.parttype.FolderURLPartType;
import com.elbedor.contentnode.object.parttype.ImageURLPartType;
import com.elbedor.contentnode.object.parttype.NormalTextPartType;
import com.elbedor.contentnode.object.parttype.PageURLPartType;
import com.elbedor.contentnode.rest.model.perm.PermType;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestUtils;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.LicenseHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.Triple;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;

/**
 * Base class for UTs to test content staging
 */
public abstract class AbstractContentStagingTest<T extends StageableNodeObject> implements ContentStagingMethods {
	/**
	 * JSON Mapper as static variable for easy reuse
	 */
	public static ObjectMapper mapper = new ObjectMapper().configure(SerializationFeature.INDENT_OUTPUT, true);

	/**
	 * Static because JUnit applies a class rule once per test class, before setupOnce uses its
	 * context.
	 */
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/**
	 * Created once in setupOnce and shared by every test of the class, so tests must not depend on
	 * them being fresh.
	 */
	protected static UserGroup testGroup;
	protected static SystemUser testUser;
	/**
	 * Lets readItemPerm and createPerm choose permissions when no instance exists yet. It also
	 * serves as the class for loading objects by global id.
	 */
	protected Class<T> clazz;
	protected String type;
	/**
	 * Rebuilt before every test with German and English languages and the FORMS feature active.
	 */
	protected Node node;
	/**
	 * Second node, built without languages or the FORMS feature.
	 */
	protected Node foreign;
	protected Template template;
	protected Construct construct;
	protected ObjectTagDefinition folderObjProp;
	protected ObjectTagDefinition pageObjProp;
	protected ObjectTagDefinition fileObjProp;
	protected ObjectTagDefinition imageObjProp;
	protected Folder nodeRootFolder;

	@BeforeClass
	public static void setupOnce() throws Exception {
		// The test context's transaction is committed first. Each object below is then created
		// inside its own Trx.supply call.
		testContext.getContext().getTransaction().commit();
		LicenseHelper.init();
		testGroup = Trx.supply(() -> {
			return ContentNodeTestDataUtils.createUserGroup("Testgroup", 2);
		});
		testUser = Trx.supply(() -> {
			// Must come after the group is created, because the new user is assigned to testGroup.
			return ContentNodeTestDataUtils.createSystemUser("Tester", "Tester", null, "tester", "tester",
					Arrays.asList(testGroup));
		});
	}

	/**
	 * Create instance
	 * @param clazz tested object class
	 * @param type type name
	 */
	protected AbstractContentStagingTest(Class<T> clazz, String type) {
		this.clazz = clazz;
		this.type = type;
	}

	@Before
	public void setup() throws NodeException, IOException {
		// Runs before any object of this test is created.
		makeClean();
		node = create(Node.class, n -> {
			// doNotSave keeps the folder from being stored on its own. It is only handed to the
			// node as its root folder, and build() on the node stores both.
			Folder rootFolder = create(Folder.class, f -> {
				f.setName("Staged Node");
				f.setPublishDir("/");
			}).doNotSave().build();
			n.setFolder(rootFolder);
			n.setHostname("staged.node");
			n.setPublishDir("/");
			n.getLanguages().add(getLanguage("de"));
			n.getLanguages().add(getLanguage("en"));
		}).build();
		// Read inside a transaction. The next line replaces node with the object returned by the
		// update builder.
		nodeRootFolder = supply(() -> node.getFolder());
		// Only the staged node gets FORMS; foreign stays without it.
		node = update(node, n -> n.activateFeature(Feature.FORMS)).build();

		foreign = create(Node.class, n -> {
			Folder rootFolder = create(Folder.class, f -> {
				f.setName("Foreign Node");
				f.setPublishDir("/");
			}).doNotSave().build();
			n.setFolder(rootFolder);
			n.setHostname("foreign.node");
			n.setPublishDir("/");
		}).build();
		template = create(Template.class, t -> {
			t.setMlId(1);
			t.setName("Template");
			t.setSource("");
			// Linking the template to both root folders makes it available in the staged node and
			// in the foreign node.
			t.addFolder(node.getFolder());
			t.addFolder(foreign.getFolder());
		}).build();

		// The six parts are all editable and not hidden, with keynames page, folder, file, image,
		// form and normaltext. Each part is built with doNotSave and stored together with the
		// construct.
		construct = create(Construct.class, c -> {
			c.setName("Test Construct", 1);
			c.setKeyword("testconstruct");
			c.setIconName("bla.jpg");
			c.setAutoEnable(true);

			// Parts are added to the list returned by getParts before build() saves the construct.
			List<Part> parts = c.getParts();
			parts.add(create(Part.class, p -> {
				p.setEditable(1);
				p.setHidden(false);
				p.setKeyname("page");
				p.setPartTypeId(getPartTypeId(PageURLPartType.class));
			}).doNotSave().build());
			parts.add(create(Part.class, p -> {
				p.setEditable(1);
				p.setHidden(false);
				p.setKeyname("folder");
				p.setPartTypeId(getPartTypeId(FolderURLPartType.class));
			}).doNotSave().build());
			parts.add(create(Part.class, p -> {
				p.setEditable(1);
				p.setHidden(false);
				p.setKeyname("file");
				p.setPartTypeId(getPartTypeId(FileURLPartType.class));
			}).doNotSave().build());
			parts.add(create(Part.class, p -> {
				p.setEditable(1);
				p.setHidden(false);
				p.setKeyname("image");
				p.setPartTypeId(getPartTypeId(ImageURLPartType.class));
			}).doNotSave().build());
			parts.add(create(Part.class, p -> {
				p.setEditable(1);
				p.setHidden(false);
				p.setKeyname("form");
				p.setPartTypeId(getPartTypeId(CmsFormPartType.class));
			}).doNotSave().build());
			parts.add(create(Part.class, p -> {
				p.setEditable(1);
				p.setHidden(false);
				p.setKeyname("normaltext");
				p.setPartTypeId(getPartTypeId(NormalTextPartType.class));
			}).doNotSave().build());
		}).build();

		// All four definitions share the name "object.reference" and this construct, and differ
		// only in object type. The helpers below look up the tag as "reference", without the
		// prefix.
		folderObjProp = create(ObjectTagDefinition.class, o -> {
			ObjectTag tag = o.getObjectTag();
			tag.setConstructId(construct.getId());
			tag.setName("object.reference");
			tag.setObjType(Folder.TYPE_FOLDER);
		}).build();

		pageObjProp = create(ObjectTagDefinition.class, o -> {
			ObjectTag tag = o.getObjectTag();
			tag.setConstructId(construct.getId());
			tag.setName("object.reference");
			tag.setObjType(Page.TYPE_PAGE);
		}).build();

		fileObjProp = create(ObjectTagDefinition.class, o -> {
			ObjectTag tag = o.getObjectTag();
			tag.setConstructId(construct.getId());
			tag.setName("object.reference");
			tag.setObjType(File.TYPE_FILE);
		}).build();

		imageObjProp = create(ObjectTagDefinition.class, o -> {
			ObjectTag tag = o.getObjectTag();
			tag.setConstructId(construct.getId());
			tag.setName("object.reference");
			tag.setObjType(ImageFile.TYPE_IMAGE);
		}).build();
	}

	/**
	 * Sets the given reference into the given nodeobject
	 * @param object stageable nodeobject
	 * @param referencedPage referenced page
	 * @return updated object
	 * @throws NodeException
	 */
	protected T setPageReference(T object, Page referencedPage) throws NodeException {
		// Finds the "page" part of the object's "reference" tag and points it at the page and at
		// that page's node. The change is saved by build(), and the returned object is the updated
		// one. The cast requires T to be an ObjectTagContainer, and referencedPage must not be
		// null because getNode is called on it.
		return update(object, o -> {
			PageURLPartType partType = ContentNodeTestDataUtils.getPartType(PageURLPartType.class,
					((ObjectTagContainer) o).getObjectTag("reference"), "page");
			partType.setTargetPage(referencedPage);
			partType.setNode(referencedPage.getNode());
		}).build();
	}

	/**
	 * Checks the 'reference' part of the given object
	 * @param object stageable nodeobject instance
	 * @param referencedPage expected pageurl part value
	 * @throws NodeException
	 */
	protected void assertPageReference(T object, Page referencedPage) throws NodeException {
		// For a null referencedPage the expected node is null as well, so this can check a cleared
		// reference.
		assertThat(object).as("Staged object").isNotNull();
		assertThat(ContentNodeTestDataUtils.getPartType(PageURLPartType.class, ((ObjectTagContainer) object).getObjectTag("reference"), "page"))
				.as("Reference part").isNotNull()
				.hasFieldOrPropertyWithValue("targetPage", referencedPage)
				.hasFieldOrPropertyWithValue("node", referencedPage != null ? referencedPage.getNode() : null);
	}

	/**
	 * Get the {@link PermType}s that are necessary for reading an instance of the checked class
	 * @param instance instance of the same class
	 * @return permtypes
	 * @throws NodeException
	 * @see ContentNodeTestUtils#perm(Object, PermType...)
	 */
	protected Triple<Integer, Integer, Integer> readPerm(T instance) throws NodeException {
		// A folder is checked against its own read permission. A form needs viewform on its
		// parent, and any other type needs readitems on its parent. The parent is fetched inside a
		// transaction through Trx.execute.
		if (instance instanceof Folder) {
			return perm(instance, PermType.read);
		} else if (instance instanceof Form) {
			return perm(Trx.execute(obj -> obj.getParentObject(), instance), PermType.viewform);
		} else {
			return perm(Trx.execute(obj -> obj.getParentObject(), instance), PermType.readitems);
		}
	}

	/**
	 * Get the {@link PermType}s that are necessary for reading an instance of the checked class in the given folder
	 * @param folder folder to read the instance
	 * @return permtypes
	 * @throws NodeException
	 * @see ContentNodeTestUtils#perm(Object, PermType...)
	 */
	protected Triple<Integer, Integer, Integer> readItemPerm(Folder folder) throws NodeException {
		// Decided by clazz, not by an instance. For folder classes it returns null, so callers
		// must handle a null result.
		if (Folder.class.isAssignableFrom(clazz)) {
			return null;
		} else if (Form.class.isAssignableFrom(clazz)) {
			return perm(folder, PermType.viewform);
		} else {
			return perm(folder, PermType.readitems);
		}
	}

	/**
	 * Get the {@link PermType}s that are necessary for updating an instance of the checked class
	 * @param instance instance of the same class
	 * @return permtypes
	 * @throws NodeException
	 * @see ContentNodeTestUtils#perm(Object, PermType...)
	 */
	protected Triple<Integer, Integer, Integer> updatePerm(T instance) throws NodeException {
		// Same split as readPerm: updatefolder on the folder itself, updateform on a form's
		// parent, and updateitems on the parent of any other type.
		if (instance instanceof Folder) {
			return perm(instance, PermType.updatefolder);
		} else if (instance instanceof Form) {
			return perm(Trx.execute(obj -> obj.getParentObject(), instance), PermType.updateform);
		} else {
			return perm(Trx.execute(obj -> obj.getParentObject(), instance), PermType.updateitems);
		}
	}

	/**
	 * Get the {@link PermType}s that are necessary for creating an instance of the checked class
	 * @return permtypes
	 * @throws NodeException
	 * @see ContentNodeTestUtils#perm(Object, PermType...)
	 */
	protected Triple<Integer, Integer, Integer> createPerm(Folder folder) throws NodeException {
		// The folder is the container the new object would go into. The permission is create for
		// folders, createform for forms, and createitems otherwise.
		if (Folder.class.isAssignableFrom(clazz)) {
			return perm(folder, PermType.create);
		} else if (Form.class.isAssignableFrom(clazz)) {
			return perm(folder, PermType.createform);
		} else {
			return perm(folder, PermType.createitems);
		}
	}
}
