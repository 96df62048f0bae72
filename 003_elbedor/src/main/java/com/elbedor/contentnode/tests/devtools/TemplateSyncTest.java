/*
 * Checks that templates of a node and its channel are written into a devtools package directory
 * and read back from it. A class rule provides the database context. setupOnce commits a node, its
 * channel, two constructs and an object property once, and these persist for every test. setup
 * registers a fresh package under PACKAGE_NAME before each test and teardown removes it, so each
 * test starts with an empty package. Tests add templates through the synchronizer or the REST
 * package resource, then inspect files under the packages root or sync back with
 * syncAllFromFilesystem and check the database objects.
 */
package com.elbedor.contentnode.tests.devtools;

import static com.elbedor.contentnode.tests.assertj.GCNAssertions.assertThat;
import static com.elbedor.contentnode.tests.devtools.DevToolTestUtils.getGlobalId;
import static com.elbedor.contentnode.tests.devtools.DevToolTestUtils.getStructureFile;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createChannel;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createConstruct;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createFolder;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createNode;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createObjectPropertyDefinition;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.getPartType;
import static com.elbedor.testutils.infrastructure.TestEnvironment.getRandomHash;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.devtools.PackageObject;
import com.elbedor.contentnode.devtools.PackageSynchronizer;
import com.elbedor.contentnode.devtools.Synchronizer;
import com.elbedor.contentnode.devtools.model.DefaultValueModel;
import com.elbedor.contentnode.devtools.model.OverviewItemModel;
import com.elbedor.contentnode.devtools.model.OverviewModel;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.AbstractContentObject;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Overview;
import com.elbedor.contentnode.object.OverviewEntry;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Tag;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.parttype.HTMLPartType;
import com.elbedor.contentnode.object.parttype.OverviewPartType;
import com.elbedor.contentnode.object.parttype.ShortTextPartType;
import com.elbedor.contentnode.rest.model.Overview.ListType;
import com.elbedor.contentnode.rest.model.Overview.OrderBy;
import com.elbedor.contentnode.rest.model.Overview.OrderDirection;
import com.elbedor.contentnode.rest.model.Overview.SelectType;
import com.elbedor.contentnode.rest.resource.devtools.PackageResource;
import com.elbedor.contentnode.rest.resource.impl.devtools.PackageResourceImpl;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.io.File;
import java.util.Arrays;

import javax.ws.rs.WebApplicationException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;

/**
 * Tests for synchronizing templates with a devtools package
 */
@GCNFeature(set = { Feature.DEVTOOLS, Feature.MULTICHANNELLING })
public class TemplateSyncTest {
	/**
	 * Name of the package for syncing
	 */
	public final static String PACKAGE_NAME = "testpackage";

	// Shared database context for the whole class; setupOnce commits its transaction so the common
	// test data outlives single tests.
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	// Per-test context whose getPackagesRoot() is the base from which the tests build the expected
	// package file paths.
	@Rule
	public PackageSynchronizerContext syncContext = new PackageSynchronizerContext();

	/**
	 * Construct id of the overview construct
	 */
	private static Integer overviewConstructId;

	/**
	 * Main node
	 */
	protected static Node node;

	/**
	 * Channel of the main node
	 */
	protected static Node channel;

	/**
	 * Package synchronizer instance
	 */
	protected PackageSynchronizer pack;

	// Creates the shared data once: the node and its channel, an HTML construct carrying an object
	// property with keyword "test", and an overview construct whose part keyword "ds" the overview
	// tests rely on.
	@BeforeClass
	public static void setupOnce() throws NodeException {
		// setup default data: node having channel, construct, object property, overview construct
		// keep that data for all tests by committing
		Transaction t = testContext.getContext().getTransaction();
		// Any transaction the test context already holds is committed first, so the objects
		// created next through Trx calls are kept for all tests; when there is none, there is
		// nothing to commit.
		if (t != null) {
			t.commit();
		}

		// The node must exist first because the channel, both constructs and the object property
		// definition below all refer to it.
		node = Trx.supply(() -> createNode());
		channel = Trx.supply(() -> createChannel(node, "Channel", "channel", "/"));
		Integer constructId = Trx.supply(() -> createConstruct(node, HTMLPartType.class, "construct", "part"));
		// The object property keyword "test" and the construct's part keyword "part" determine the
		// objecttags/object.test/part.part.html path checked in testChangeObjectProperty.
		Trx.supply(() -> createObjectPropertyDefinition(10006, constructId, "Test OE", "test"));
		// Stored statically because the overview tests build template tags from this construct id;
		// its part keyword "ds" gives the part.ds.json file name.
		overviewConstructId = Trx.supply(() -> createConstruct(node, OverviewPartType.class, "overview", "ds"));
	}

	@Before
	public void setup() throws NodeException {
		// Registering the package by name before every test pairs with the removal in teardown, so
		// each test sees an empty package.
		Synchronizer.addPackage(PACKAGE_NAME);
		pack = Synchronizer.getPackage(PACKAGE_NAME);

		// Guards every test against a failed registration, which would otherwise surface later as
		// a NullPointerException on pack.
		assertThat(pack).as("package synchronizer").isNotNull();
	}

	// Removes the package registered in setup so the next test's addPackage starts from nothing.
	@After
	public void teardown() throws NodeException {
		// Remove the package
		Synchronizer.removePackage(PACKAGE_NAME);
	}

	/**
	 * Test adding a template from the master node and a localized copy.
	 *
	 * @throws Exception
	 */
	@Test
	public void testLocalizeAdded() throws Exception {
		// A random name keeps templates apart, since the node is shared and committed across all
		// tests.
		String templateName = getRandomHash(10);
		Template master = Trx.supply(() -> ContentNodeTestDataUtils.createTemplate(node.getFolder(), templateName));

		// synchronize
		Trx.operate(() -> pack.synchronize(master, true));

		// localize
		Template localized = Trx.execute(l -> ContentNodeTestDataUtils.localize(l, channel), master);

		// test individual parts
		Trx.operate(() -> {
			// master
			File masterStructure = getStructureFile(pack.getPackagePath().toFile(), master);
			// The master's structure file must exist and carry the master's global id.
			assertThat(masterStructure).as("Structure file of master").exists().isFile();
			assertThat(getGlobalId(masterStructure)).as("Sync'ed master globalId").isEqualTo(master.getGlobalId().toString());

			// localized
			File localizedStructure = getStructureFile(pack.getPackagePath().toFile(), localized);
			// The localized copy is never synchronized explicitly. The assertions expect it to get
			// its own structure file, distinct from the master's and carrying its own global id,
			// only because it was localized after the master joined the package.
			assertThat(localizedStructure).as("Structure file of localized").exists().isFile().isNotEqualTo(masterStructure);
			assertThat(getGlobalId(localizedStructure)).as("Sync'ed localized globalId").isEqualTo(localized.getGlobalId().toString());
		});
	}

	/**
	 * Test adding a master template, which already has a localized copy
	 *
	 * @throws Exception
	 */
	@Test
	public void testAddWithLocalizedCopy() throws Exception {
		// Here the localized copy exists before the master is added, unlike in testLocalizeAdded.
		String templateName = getRandomHash(10);
		Template master = Trx.supply(() -> ContentNodeTestDataUtils.createTemplate(node.getFolder(), templateName));
		Template localized = Trx.execute(l -> ContentNodeTestDataUtils.localize(l, channel), master);

		try (Trx trx = new Trx()) {
			// add the template to the filesystem
			PackageResource resource = new PackageResourceImpl();
			// Adds the template through the REST resource by the master's global id; trx.success()
			// lets the Trx commit when the try block closes.
			resource.addTemplate(PACKAGE_NAME, master.getGlobalId().toString());
			trx.success();
		}

		// Check whether the template has been added
		Trx.consume(t -> {
			// Only the master is listed as a package object, even though the localized copy still
			// gets its own structure file below.
			assertThat(pack.getObjects(Template.class)).as("Templates in package")
					.containsOnly(new PackageObject<>(t));
		}, master);

		// test individual parts
		Trx.operate(() -> {
			// master
			File masterStructure = getStructureFile(pack.getPackagePath().toFile(), master);

			assertThat(masterStructure).as("Structure file of master").exists().isFile();
			assertThat(getGlobalId(masterStructure)).as("Sync'ed master globalId").isEqualTo(master.getGlobalId().toString());

			// localized
			File localizedStructure = getStructureFile(pack.getPackagePath().toFile(), localized);

			// The structure file of the localized copy is expected even though only the master was
			// added.
			assertThat(localizedStructure).as("Structure file of localized").exists().isFile().isNotEqualTo(masterStructure);
			assertThat(getGlobalId(localizedStructure)).as("Sync'ed localized globalId").isEqualTo(localized.getGlobalId().toString());
		});
	}

	/**
	 * Test that adding a localized copy is not possible
	 *
	 * @throws Exception
	 */
	@Test(expected = WebApplicationException.class)
	public void testAddLocalizedCopy() throws Exception {
		// Adding by the localized copy's global id must throw WebApplicationException. The test
		// passes only if it is thrown, so trx.success() is never reached.
		String templateName = getRandomHash(10);
		Template master = Trx.supply(() -> ContentNodeTestDataUtils.createTemplate(node.getFolder(), templateName));
		Template localized = Trx.execute(l -> ContentNodeTestDataUtils.localize(l, channel), master);

		// add the template to the filesystem
		try (Trx trx = new Trx()) {
			// add the template to the filesystem
			PackageResource resource = new PackageResourceImpl();
			// This call is the one expected to throw.
			resource.addTemplate(PACKAGE_NAME, localized.getGlobalId().toString());
			trx.success();
		}
	}

	/**
	 * Test syncing a master template, that is local to a channel.
	 *
	 * @throws Exception
	 */
	@Test
	public void testAddLocalTemplate() throws Exception {
		String templateName = getRandomHash(10);
		// Passing the channel creates a master that exists only in that channel, not a localized
		// copy of a node template.
		Template localMaster = Trx.supply(() -> ContentNodeTestDataUtils.createTemplate(node.getFolder(), templateName, channel));

		try (Trx trx = new Trx()) {
			// add the template to the filesystem
			PackageResource resource = new PackageResourceImpl();
			// Unlike a localized copy, a channel-local master can be added directly by its global
			// id.
			resource.addTemplate(PACKAGE_NAME, localMaster.getGlobalId().toString());
			trx.success();
		}

		// test individual parts
		Trx.operate(() -> {
			// master
			File masterStructure = getStructureFile(pack.getPackagePath().toFile(), localMaster);

			assertThat(masterStructure).as("Structure file of master").exists().isFile();
			assertThat(getGlobalId(masterStructure)).as("Sync'ed master globalId").isEqualTo(localMaster.getGlobalId().toString());
		});
	}

	/**
	 * Test that adding a second template with the same name to the package fails.
	 *
	 * @throws Exception
	 */
	@Test
	public void testAddNameConflict() throws Exception {
		// Two templates with the same random name are placed in different folders, so both can
		// exist in the node but would clash inside the package.
		String folderName = getRandomHash(10);
		String templateName = getRandomHash(10);
		Folder folder = Trx.supply(() -> createFolder(node.getFolder(), folderName));
		Template template1 = Trx.supply(() -> ContentNodeTestDataUtils.createTemplate(node.getFolder(), templateName));
		Template template2 = Trx.supply(() -> ContentNodeTestDataUtils.createTemplate(folder, templateName));

		// check names
		Trx.operate(() -> assertThat(template1).as("Template 1").hasName(templateName));
		Trx.operate(() -> assertThat(template2).as("Template 2").hasName(templateName));

		// synchronize templates
		Trx.<NodeException> operate(() -> {
			// The first template is accepted; the second, with the same name, must throw
			// NodeException. fail() throws an AssertionError, which the catch does not swallow, so
			// a successful second add fails the test.
			pack.synchronize(template1, true);
			try {
				pack.synchronize(template2, true);
				fail(String.format("Adding %s to the package was expected to fail, but succeeded", template2));
			} catch (NodeException e) {
				// expected
			}
		});

		// check package
		Trx.operate(() -> {
			// After the rejected add, the package holds only the first template.
			assertThat(pack.getObjects(Template.class)).as("Templates in package").containsOnly(
					new PackageObject<>(template1));
		});
	}

	/**
	 * Test that renaming one template to a name, which is already used by another template in the package,
	 * keeps both templates in the package with their original directories
	 *
	 * @throws Exception
	 */
	@Test
	public void testRenameNameConflict() throws Exception {
		// Both templates start with different random names, so both can be synchronized without
		// conflict.
		String folderName = getRandomHash(10);
		String templateName1 = getRandomHash(10);
		String templateName2 = getRandomHash(10);
		Folder folder = Trx.supply(() -> createFolder(node.getFolder(), folderName));
		Template template1 = Trx.supply(() -> ContentNodeTestDataUtils.createTemplate(node.getFolder(), templateName1));
		Template template2 = Trx.supply(() -> ContentNodeTestDataUtils.createTemplate(folder, templateName2));

		// check names
		Trx.consume(t -> assertThat(t).as("Template 1").hasName(templateName1), template1);
		Trx.consume(t -> assertThat(t).as("Template 2").hasName(templateName2), template2);

		// synchronize templates
		Trx.<Template, Template, NodeException> consume((t1, t2) -> {
			// Both templates enter the package while their names still differ.
			pack.synchronize(t1, true);
			pack.synchronize(t2, true);
		}, template1, template2);

		// check package
		Trx.<Template, Template, NodeException> consume((t1, t2) -> {
			assertThat(pack.getObjects(Template.class)).as("Templates in package").containsOnly(new PackageObject<>(t1),
					new PackageObject<>(t2));
		}, template1, template2);

		// Renames template2 to template1's name after both are in the package; update returns the
		// changed object, which replaces the local reference.
		template2 = ContentNodeTestDataUtils.update(template2, t -> t.setName(templateName1));

		// check names
		Trx.consume(t -> assertThat(t).as("Template 1").hasName(templateName1), template1);
		Trx.consume(t -> assertThat(t).as("Template 2").hasName(templateName1), template2);

		// check package
		Trx.<Template, Template, NodeException> consume((t1, t2) -> {
			// The rename must not drop either template from the package.
			assertThat(pack.getObjects(Template.class)).as("Templates in package").containsOnly(new PackageObject<>(t1),
					new PackageObject<>(t2));
		}, template1, template2);

		// Checks the on-disk layout under the packages root:
		// packages/<PACKAGE_NAME>/templates/<template name>.
		File packageDir = new File(syncContext.getPackagesRoot(), PACKAGE_NAME);
		assertThat(packageDir).as("package directory").exists().isDirectory();
		File templatesDir = new File(packageDir, "templates");
		assertThat(templatesDir).as("templates directory").exists().isDirectory();
		File template1Dir = new File(templatesDir, templateName1);
		assertThat(template1Dir).as(String.format("directory for %s", template1)).exists().isDirectory();
		assertThat(getGlobalId(template1Dir)).as(String.format("Global ID found for %s", templateName1))
				.isEqualTo(template1.getGlobalId().toString());
		// template2's directory keeps its old name templateName2 after the rename, so the two
		// templates do not share one directory.
		File template2Dir = new File(templatesDir, templateName2);
		assertThat(template2Dir).as(String.format("directory for %s", template2)).exists().isDirectory();
		assertThat(getGlobalId(template2Dir)).as(String.format("Global ID found for %s", templateName2))
				.isEqualTo(template2.getGlobalId().toString());
	}

	/**
	 * Test that changing an object property of a synchronized template updates the part file in the package
	 *
	 * @throws Exception
	 */
	@Test
	public void testChangeObjectProperty() throws Exception {
		// A new template gets an object tag from the "test" property definition created in
		// setupOnce.
		String templateName = getRandomHash(10);
		Template template = Trx
				.supply(() -> ContentNodeTestDataUtils.createTemplate(node.getFolder(), templateName));

		// synchronize
		Trx.operate(() -> pack.synchronize(template, true));

		// check file
		File packageDir = new File(syncContext.getPackagesRoot(), PACKAGE_NAME);
		// The path is templates/<template name>/objecttags/object.test/part.part.html, built from
		// the object property keyword "test" and the part keyword "part".
		File templatesDir = new File(packageDir, "templates");
		File templateDir = new File(templatesDir, template.getName());
		File objectPropertiesDir = new File(templateDir, "objecttags");
		File objectPropDir = new File(objectPropertiesDir, "object.test");
		File partFile = new File(objectPropDir, "part.part.html");

		// The part has no text yet, so the synchronized file is expected to be empty.
		assertThat(partFile).as("Part File").exists().isFile().hasContent("");

		Trx.operate(() -> {
			// Sets the text of part "part" in the "test" object tag to "bla"; no further
			// synchronize call is made.
			ContentNodeTestDataUtils.update(template.getObjectTag("test"), t -> t.getValues().getByKeyname("part").setValueText("bla"));
		});

		// The part file must now hold "bla", written by the change alone.
		assertThat(partFile).as("Part File").exists().isFile().hasContent("bla");
	}

	/**
	 * Test that a failing synchronization from the filesystem leaves the template unlocked.
	 *
	 * @throws NodeException
	 */
	@Test
	public void testSyncError() throws NodeException {
		// disable synchronization for preparation for the test
		Synchronizer.disable();

		// create a construct and a template with a tag, which uses the construct
		Construct construct = Trx.supply(t -> t.getObject(Construct.class,
				createConstruct(node, ShortTextPartType.class, "short", "short")));
		// The id is extracted into a plain int so the template-creating lambda below can use it.
		int constructId = Trx.execute(AbstractContentObject::getId, construct);
		// The template gets one template tag "tag" built on the short-text construct, so its
		// package files refer to that construct.
		Template template = Trx.supply(() -> ContentNodeTestDataUtils.create(Template.class, t -> {
			t.setName("Template");
			t.setSource("");
			t.addFolder(node.getFolder());
			t.getTemplateTags().put("tag", ContentNodeTestDataUtils.create(TemplateTag.class, tag -> {
				tag.setConstructId(constructId);
				tag.setName("tag");
			}, false));
		}));

		// unlock the template
		Trx.consume(t -> t.unlock(), template);
		// Precondition: the template starts unlocked, so a lock found at the end can only come
		// from the failed sync.
		assertThat(Trx.<Template, Boolean> execute(t -> t.isLocked(), template)).as("Template is locked").isFalse();

		// add the template to the package
		Trx.consume(t -> pack.synchronize(t, true), template);

		// remove the tag from the template and delete the construct
		Trx.consume(t -> ContentNodeTestDataUtils.update(t, t2 -> t2.getTemplateTags().clear()), template);
		// After the tag is removed and its construct deleted, the package still holds the tag, but
		// the construct it refers to no longer exists, so syncing back from the files must fail.
		Trx.consume(t -> t.delete(), construct);

		// try to sync of all templates
		try {
			// Expected to throw NodeException. An AssertionError from fail() is not caught, so a
			// sync that succeeds still fails the test.
			Trx.operate(() -> {
				pack.syncAllFromFilesystem(Template.class);
			});
			fail("Sync was expected to fail");
		} catch (NodeException e) {
			// ok
		}

		// check that the template is not locked
		assertThat(Trx.<Template, Boolean> execute(t -> t.isLocked(), template)).as("Template is locked").isFalse();
		Trx.consume(t -> {
			// Reads the raw locked column directly from the template table instead of trusting the
			// object's state. A missing row yields -1, which fails the check against 0.
			int locked = DBUtils.select("SELECT locked FROM template WHERE id = ?", p -> {
				p.setInt(1, t.getId());
			}, rs -> {
				if (rs.next()) {
					return rs.getInt("locked");
				} else {
					return -1;
				}
			});

			// A stored value of 0 means no lock timestamp was left behind by the failed sync.
			assertThat(locked).as("Lock timestamp of template").isEqualTo(0);
		}, template);
	}

	/**
	 * Test that synchronizing all templates from the filesystem succeeds, when the package contains a local template.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testSyncLocalTemplateFromFilesystem() throws Exception {
		// A channel-local master, added through the REST resource, must not break a later sync of
		// all templates.
		String templateName = getRandomHash(10);
		Template localMaster = Trx.supply(() -> ContentNodeTestDataUtils.createTemplate(node.getFolder(), templateName, channel));

		try (Trx trx = new Trx()) {
			// add the template to the filesystem
			PackageResource resource = new PackageResourceImpl();
			resource.addTemplate(PACKAGE_NAME, localMaster.getGlobalId().toString());
			trx.success();
		}

		// sync all
		try {
			// Any NodeException is turned into a test failure that carries its message.
			Trx.operate(() -> pack.syncAllFromFilesystem(Template.class));
		} catch (NodeException e) {
			fail("Synchronization must succeed, but failed with: " + e.getMessage());
		}
	}

	/**
	 * Test that a localized copy, that does not exist, is synchronized from the package into its channel as a copy of its master
	 *
	 * @throws Exception
	 */
	@Test
	public void testSyncLocalizedCopyFromFilesystem() throws Exception {
		// The global id of the localized copy is saved first, because the copy is deleted below
		// and later looked up by that id.
		Template master = Trx.supply(() -> ContentNodeTestDataUtils.createTemplate(node.getFolder(), getRandomHash(10)));
		Template localized = Trx.execute(l -> ContentNodeTestDataUtils.localize(l, channel), master);
		String localizedId = Trx.supply(() -> localized.getGlobalId().toString());

		// Syncing the master writes the localized copy's files into the package as well, as the
		// earlier tests show.
		Trx.operate(() -> pack.synchronize(master, true));
		// Deleting the row with raw SQL removes the copy from the database while its package files
		// remain.
		Trx.operate(() -> DBUtils.executeUpdate("DELETE FROM template WHERE id = ?", localized.getId()));
		// Syncing back must recreate the missing copy from its files.
		Trx.operate(() -> pack.syncAllFromFilesystem(Template.class));

		Trx.operate(t -> {
			// The recreated object is found under its old global id.
			Template synced = t.getObject(Template.class, localizedId);

			// The copy must land in the channel as a localization of the original master.
			assertThat(synced.getChannelId()).as("Channel of the synchronized copy").isEqualTo(channel.getId());
			assertThat(synced.getMaster().getId()).as("Master of the synchronized copy").isEqualTo(master.getId());
		});
	}

	/**
	 * Test that an overview in a template tag is written to the package and changes in the file are synchronized back
	 *
	 * @throws Exception
	 */
	@Test
	public void testSyncOverviewTag() throws Exception {
		String templateName = getRandomHash(10);
		String tagName = "overview";
		// The root folder's global id is the one expected in the selection written to the file.
		String globalRootFolderId = Trx.supply(() -> node.getFolder().getGlobalId().toString());
		Folder folder = Trx.supply(() -> ContentNodeTestDataUtils.createFolder(node.getFolder(), "Folder"));
		String globalFolderId = Trx.supply(() -> folder.getGlobalId().toString());
		Template template = Trx.supply(() -> ContentNodeTestDataUtils.create(Template.class, tmpl -> {
			tmpl.setFolderId(node.getFolder().getId());
			tmpl.setName(templateName);
			tmpl.setSource("");
			tmpl.getTags().put(tagName, ContentNodeTestDataUtils.create(TemplateTag.class, tag -> {
				tag.setConstructId(overviewConstructId);
				tag.setEnabled(true);
				tag.setName(tagName);
			}, false));

			// Fills part "ds" with a page overview over the node's root folder; the expected model
			// below lists the values these arguments must produce, for example maxItems 3.
			ContentNodeTestDataUtils.fillOverview(tmpl.getTag(tagName), "ds", "<node page.name>", Page.class, 1, 3,
					2, 1, true, Arrays.asList(node.getFolder()));
		}));

		Trx.consume(t -> pack.synchronize(t, true), template);

		File packageDir = new File(syncContext.getPackagesRoot(), PACKAGE_NAME);
		File templatesDir = new File(packageDir, "templates");
		File templateDir = new File(templatesDir, template.getName());
		File tagsDir = new File(templateDir, "templatetags");
		File tagDir = new File(tagsDir, tagName);
		// Overview parts are stored as JSON files named part.<keyword>.json, here part.ds.json.
		File partFile = new File(tagDir, "part.ds.json");

		assertThat(partFile).as("Part File").exists().isFile();
		ObjectMapper mapper = new ObjectMapper();
		// Reads the file with Jackson, exactly as the package stores it.
		DefaultValueModel value = mapper.readValue(partFile, DefaultValueModel.class);

		// Selection items refer to objects by global id rather than local id, so the file stays
		// valid across systems.
		OverviewModel expected = new OverviewModel()
				.setSource("<node page.name>")
				.setListType(ListType.PAGE)
				.setSelectType(SelectType.FOLDER)
				.setMaxItems(3)
				.setOrderBy(OrderBy.CDATE)
				.setOrderDirection(OrderDirection.ASC)
				.setRecursive(true)
				.setSelection(Arrays.asList(new OverviewItemModel().setId(globalRootFolderId)));

		assertThat(value).as("Tag value").isNotNull();
		assertThat(value.getOverview()).as("Overview in tag value").isNotNull()
				.isEqualToComparingFieldByFieldRecursively(expected);

		// Every overview field is changed so that the sync back can be checked field by field.
		value.getOverview()
				.setSource("<node folder.name>").setListType(ListType.FOLDER).setSelectType(SelectType.MANUAL)
				.setMaxItems(5).setOrderBy(OrderBy.ALPHABETICALLY).setOrderDirection(OrderDirection.DESC)
				.setRecursive(false)
				.setSelection(Arrays.asList(
						new OverviewItemModel().setId(globalFolderId),
						new OverviewItemModel().setId(globalRootFolderId)));

		// Writes the changed model back into the package file, which the following
		// syncAllFromFilesystem must apply to exactly one template.
		mapper.writeValue(partFile, value);

		// synchronize now
		assertThat(Trx.<Integer> supply(() -> pack.syncAllFromFilesystem(Template.class))).as("Synchronized templates").isEqualTo(1);

		// check the tag
		template = Trx.execute(NodeObject::reload, template);

		// The reloaded tag must reflect the file: template text "<node folder.name>", object class
		// Folder, max 5 objects, non-recursive. The numeric selection and order fields are
		// compared against the stored codes.
		Trx.consume(t -> {
			Tag tag = t.getTag(tagName);
			Overview overview = getPartType(OverviewPartType.class, tag, "ds").getOverview();
			assertThat(overview).as("Overview").isNotNull().hasFieldOrPropertyWithValue("template", "<node folder.name>")
					.hasFieldOrPropertyWithValue("objectClass", Folder.class)
					.hasFieldOrPropertyWithValue("selectionType", 2).hasFieldOrPropertyWithValue("maxObjects", 5)
					.hasFieldOrPropertyWithValue("orderKind", 1).hasFieldOrPropertyWithValue("orderWay", 2);
			assertThat(overview.doRecursion()).isEqualTo(false);
			// containsExactly also checks the order: the root folder comes before Folder, even
			// though the file listed Folder first.
			assertThat(overview.getOverviewEntries().stream().map(OverviewEntry::getObjectId)).as("Overview entries")
					.containsExactly(node.getFolder().getId(), folder.getId());
		}, template);
	}

	/**
	 * Test synchronizing a template with an empty overview tag
	 *
	 * @throws Exception
	 */
	@Test
	public void testSyncEmptyOverview() throws Exception {
		// A template tag built on the overview construct without calling fillOverview leaves the
		// overview part unset.
		String templateName = getRandomHash(10);
		String tagName = "overview";
		Template template = Trx.supply(() -> ContentNodeTestDataUtils.create(Template.class, tmpl -> {
			tmpl.setFolderId(node.getFolder().getId());
			tmpl.setName(templateName);
			tmpl.setSource("");
			tmpl.getTags().put(tagName, ContentNodeTestDataUtils.create(TemplateTag.class, tag -> {
				tag.setConstructId(overviewConstructId);
				tag.setEnabled(true);
				tag.setName(tagName);
			}, false));
		}));

		Trx.consume(t -> pack.synchronize(t, true), template);

		File packageDir = new File(syncContext.getPackagesRoot(), PACKAGE_NAME);
		File templatesDir = new File(packageDir, "templates");
		File templateDir = new File(templatesDir, template.getName());
		File tagsDir = new File(templateDir, "templatetags");
		File tagDir = new File(tagsDir, tagName);
		File partFile = new File(tagDir, "part.ds.json");

		assertThat(partFile).as("Part File").exists().isFile();
		ObjectMapper mapper = new ObjectMapper();
		DefaultValueModel value = mapper.readValue(partFile, DefaultValueModel.class);

		// An OverviewModel with no fields set is the expected file content for the empty overview.
		OverviewModel expected = new OverviewModel();

		assertThat(value).as("Tag value").isNotNull();
		// The empty overview must still be written as an object, and syncing it back must count
		// exactly one template.
		assertThat(value.getOverview()).as("Overview in tag value").isNotNull()
				.isEqualToComparingFieldByFieldRecursively(expected);

		// synchronize now
		assertThat(Trx.<Integer> supply(() -> pack.syncAllFromFilesystem(Template.class))).as("Synchronized templates").isEqualTo(1);
	}
}
