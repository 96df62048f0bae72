/*
 * Parameterized JUnit test that checks how folder publish directories and page and file filenames
 * are kept unique, on one node with pub_dir_segment on and one with it off. setupOnce creates both
 * nodes and a shared template once. data() yields every combination of the three flags, and
 * setup() empties both nodes before each run and picks node and otherNode. Each test builds
 * folders and objects from the flags, performs one operation, and compares the outcome with an
 * expectation computed from the same flags. Successful moves and setting changes are then checked
 * by assertDataConsistent, which walks every folder tree of both nodes.
 */
package com.elbedor.contentnode.tests.pubdirsegment;

import static org.assertj.core.api.Assertions.assertThat;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.ChannelTreeSegment;
import com.elbedor.contentnode.factory.ChannelTrx;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.factory.object.DisinheritUtils;
import com.elbedor.contentnode.factory.object.FolderFactory;
import com.elbedor.contentnode.factory.object.ObjectModificationException;
import com.elbedor.contentnode.object.ContentFile;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.OpResult;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Test cases for uniqueness of publish directories and filenames, with and without the pub_dir_segment feature
 */
@RunWith(value = Parameterized.class)
@GCNFeature(set = { Feature.PUB_DIR_SEGMENT, Feature.MULTICHANNELLING })
public class PubDirUniquenessTest {
	// Static class rule, so one database context serves every parameter run of every test in this
	// class.
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/**
	 * One node with pub_dir_segment feature
	 */
	private static Node nodeWithFeature;

	/**
	 * One node without pub_dir_segment feature
	 */
	private static Node nodeWithoutFeature;

	// Created in the node with the feature but used as the template for pages in both nodes.
	private static Template template;

	/**
	 * Current node
	 */
	private Node node;

	/**
	 * Other node
	 */
	private Node otherNode;

	// True makes node the pub_dir_segment node and otherNode the one without it; false swaps them.
	@Parameter(0)
	public boolean feature;

	// Meaning differs per test: mostly whether the two compared folders or objects share a parent
	// (or are the same folder), and in the cross-node moves whether colliding folders get equal
	// publish dirs.
	@Parameter(1)
	public boolean siblings;

	// True creates objects with the same filename in both compared folders, so a shared publish
	// path would also produce a filename clash.
	@Parameter(2)
	public boolean conflicts;

	/**
	 * Create the test data
	 * @throws NodeException
	 */
	@BeforeClass
	public static void setupOnce() throws NodeException {
		// Node, binary and root folder publish directories are emptied identically on both nodes,
		// so the nodes differ only in pub_dir_segment and hostname.
		nodeWithFeature = Trx.supply(() -> ContentNodeTestDataUtils.update(ContentNodeTestDataUtils.createNode(), n -> {
			n.setPubDirSegment(true);
			n.setPublishDir("");
			n.setBinaryPublishDir("");
			n.getFolder().setPublishDir("");

			n.setHostname("with");
		}));

		nodeWithoutFeature = Trx.supply(
				() -> ContentNodeTestDataUtils.update(ContentNodeTestDataUtils.createNode(), n -> {
					n.setPubDirSegment(false);
					n.setPublishDir("");
					n.setBinaryPublishDir("");
					n.getFolder().setPublishDir("");

					n.setHostname("without");
				}));

		// Runs after both nodes exist, because it needs the root folder of nodeWithFeature.
		template = Trx.supply(() -> ContentNodeTestDataUtils.createTemplate(nodeWithFeature.getFolder(), "Template"));
	}

	/**
	 * Get the test parameters
	 * @return test parameters
	 */
	@Parameters(name = "{index}: feature {0}, siblings {1}, conflicting files {2}")
	public static Collection<Object[]> data() {
		// Three nested loops over two values give 2 × 2 × 2 = 8 rows, from {true, true, true} to
		// {false, false, false}; column order matches the {0}, {1}, {2} placeholders in the name.
		Collection<Object[]> data = new ArrayList<>();

		for (boolean feature : Arrays.asList(true, false)) {
			for (boolean siblings : Arrays.asList(true, false)) {
				for (boolean conflicts : Arrays.asList(true, false)) {
					data.add(new Object[] { feature, siblings, conflicts });
				}
			}
		}

		return data;
	}

	/**
	 * Setup test data
	 * @throws NodeException
	 */
	@Before
	public void setup() throws NodeException {
		// empty nodes
		Trx.operate(t -> {
			// Tests reuse fixed publish dirs such as "a" and "mother", so folders left over from
			// an earlier run would cause unintended conflicts; every child folder of both roots is
			// loaded editable and deleted.
			for (Node n : Arrays.asList(nodeWithFeature, nodeWithoutFeature)) {
				for (Folder f : n.getFolder().getChildFolders()) {
					t.getObject(f, true).delete(true);
				}
			}
			// testChangeNodeSetting flips the setting, so both nodes are forced back to their
			// intended value before each run.
			ContentNodeTestDataUtils.update(nodeWithFeature, n -> n.setPubDirSegment(true));
			ContentNodeTestDataUtils.update(nodeWithoutFeature, n -> n.setPubDirSegment(false));
		});
		// Reloaded in a fresh transaction so the static fields hold the state after the deletions
		// and updates above.
		nodeWithFeature = Trx.supply(t -> t.getObject(nodeWithFeature));
		nodeWithoutFeature = Trx.supply(t -> t.getObject(nodeWithoutFeature));

		// Fails fast if cleanup left folders behind, which would skew every expectation below.
		Trx.operate(t -> {
			assertThat(nodeWithFeature.getFolder().getChildFolders()).as("List of folders in " + nodeWithFeature)
					.isEmpty();
			assertThat(nodeWithoutFeature.getFolder().getChildFolders()).as("List of folders in " + nodeWithoutFeature)
					.isEmpty();
		});

		// Everything the tests create goes below node; otherNode is only used as the target side
		// of cross-node moves.
		node = feature ? nodeWithFeature : nodeWithoutFeature;
		otherNode = feature ? nodeWithoutFeature : nodeWithFeature;
	}

	/**
	 * Test setting the publish directory of a folder
	 * @throws NodeException
	 */
	@Test
	public void testChangePubDir() throws NodeException {
		Folder mother1 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Mother 1");
			f.setPublishDir("mother1");
		}));
		// With siblings, mother2 is the same object as mother1, so folder1 and folder2 become
		// sibling folders.
		Folder mother2 = siblings ? mother1 : Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Mother 2");
			f.setPublishDir("mother2");
		}));

		Folder folder1 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(mother1.getId());
			f.setName("Folder 1");
			f.setPublishDir("a");
		}));
		Folder folder2 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(mother2.getId());
			f.setName("Folder 1");
			f.setPublishDir("b");
		}));

		// Both branches put a file into each folder; only the second filename differs, deciding
		// whether the two folders would publish clashing files.
		if (conflicts) {
			Trx.supply(
					() -> ContentNodeTestDataUtils.createFile(folder1, "file.txt", "Contents".getBytes()));
			Trx.supply(
					() -> ContentNodeTestDataUtils.createFile(folder2, "file.txt", "Contents".getBytes()));
		} else {
			Trx.supply(
					() -> ContentNodeTestDataUtils.createFile(folder1, "file.txt", "Contents".getBytes()));
			Trx.supply(
					() -> ContentNodeTestDataUtils.createFile(folder2, "otherfile.txt", "Contents".getBytes()));
		}

		// With the feature, a sibling's "a" is taken, so the new value becomes "a_1"; without
		// siblings "a" stays. Without the feature the stored value is "/a/" in every accepted
		// case, e.g. feature false, siblings true, conflicts false passes with "/a/".
		String expectedPubDir = feature ? (siblings ? "a_1" : "a") : "/a/";
		// Only the node without the feature rejects the change, and only when both folders hold
		// "file.txt"; the feature node resolves duplicates by renaming instead.
		boolean expectError = !feature && conflicts;

		try {
			// Assert.fail below throws an AssertionError, not an ObjectModificationException, so
			// an unexpected success is not swallowed by the catch.
			Trx.operate(() -> ContentNodeTestDataUtils.update(folder2, f -> f.setPublishDir("a")));

			if (expectError) {
				Assert.fail("We expected setting the pub dir to fail");
			}

			Trx.operate(t -> {
				assertThat(t.getObject(folder2).getPublishDir()).as("Changed publish directory")
						.isEqualTo(expectedPubDir);
			});
		} catch (ObjectModificationException e) {
			if (!expectError) {
				Assert.fail(String.format("We did not expect setting the pub dir to fail with %s", e.getMessage()));
			}
			// The rejection must name publishDir as the offending property.
			assertThat(e.getProperty()).as("Causing property").isEqualTo("publishDir");
		}
	}

	/**
	 * Test creating a page
	 * @throws NodeException
	 */
	@Test
	public void testCreatePage() throws NodeException {
		Folder folder1 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Folder 1");
			f.setPublishDir("a");
		}));
		// Here siblings means both pages share folder1; otherwise folder2 is a child of folder1
		// with the same segment "a".
		Folder folder2 = siblings ? folder1 : Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(folder1.getId());
			f.setName("Folder 2");
			f.setPublishDir("a");
		}));

		if (conflicts) {
			Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
				p.setFolderId(folder1.getId());
				p.setTemplateId(template.getId());
				p.setName("Conflict");
				p.setFilename("page.html");
			}));
		} else {
			Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
				p.setFolderId(folder1.getId());
				p.setTemplateId(template.getId());
				p.setName("No Conflict");
				p.setFilename("otherpage.html");
			}));
		}

		// The page under test always asks for "page.html", so only the earlier page can force a
		// rename.
		Page page = Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(folder2.getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			p.setFilename("page.html");
		}));

		// Rename cases: without the feature any conflict renames, e.g. feature false, siblings
		// false, conflicts true gives "page1.html" although the pages are in different folders;
		// with the feature only the same-folder case renames. Pages get "1" before the extension.
		String expectedFilename = ((!feature && conflicts) || (feature && siblings && conflicts)) ? "page1.html"
				: "page.html";

		Trx.operate(t -> {
			assertThat(t.getObject(page).getFilename()).as("Page filename").isEqualTo(expectedFilename);
		});
	}

	/**
	 * Test creating a file
	 * @throws NodeException
	 */
	@Test
	public void testCreateFile() throws NodeException {
		Folder folder1 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Folder 1");
			f.setPublishDir("a");
		}));
		// Same folder layout as testCreatePage, so the siblings flag again means same folder
		// versus child folder.
		Folder folder2 = siblings ? folder1 : Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(folder1.getId());
			f.setName("Folder 2");
			f.setPublishDir("a");
		}));

		if (conflicts) {
			Trx.supply(
					() -> ContentNodeTestDataUtils.createFile(folder1, "file.txt", "Contents".getBytes()));
		} else {
			Trx.supply(() -> ContentNodeTestDataUtils.createFile(folder1, "otherfile.txt", "Contents".getBytes()));
		}

		File file = Trx.supply(() -> ContentNodeTestDataUtils.createFile(folder2, "file.txt", "Contents".getBytes()));

		// Same rename cases as for pages, but files get "_1" before the extension, giving
		// "file_1.txt".
		String expectedFilename = ((!feature && conflicts) || (feature && siblings && conflicts)) ? "file_1.txt"
				: "file.txt";

		Trx.operate(t -> {
			assertThat(t.getObject(file).getFilename()).as("File filename").isEqualTo(expectedFilename);
		});
	}

	/**
	 * Test moving a folder
	 * @throws NodeException
	 */
	@Test
	public void testMoveFolder() throws NodeException {
		Folder folder1 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Folder 1");
			f.setPublishDir("a");
		}));
		Folder motherOf2 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Mother");
			f.setPublishDir("mother");
		}));
		Folder folder2 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(motherOf2.getId());
			f.setName("Folder 2");
			f.setPublishDir("a");
		}));

		// With siblings, folder1 is moved into motherOf2, next to folder2 which also uses "a";
		// otherwise into a new folder with no other children.
		Folder target = siblings ? motherOf2 : Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Other Mother");
			f.setPublishDir("othermother");
		}));

		if (conflicts) {
			Trx.supply(
					() -> ContentNodeTestDataUtils.createFile(folder1, "file.txt", "Contents".getBytes()));
			Trx.supply(
					() -> ContentNodeTestDataUtils.createFile(folder2, "file.txt", "Contents".getBytes()));
		}

		// Only the feature node refuses, because the segment "a" would be duplicated among
		// siblings; conflicts play no part, so for example feature false, siblings true, conflicts
		// true must succeed.
		boolean expectFailure = feature && siblings;

		// The folder is loaded editable before moving, and the outcome is read from the returned
		// OpResult rather than from an exception.
		OpResult result = Trx.supply(t -> t.getObject(folder1, true).move(target, 0));

		if (expectFailure) {
			assertThat(result.isOK()).isFalse();
		} else {
			assertThat(result.isOK()).isTrue();
			// After a successful move, the renamed or kept values on both nodes must still pass
			// the availability checks.
			assertDataConsistent();
		}
	}

	/**
	 * Test moving a folder cross-node
	 * @throws NodeException
	 */
	@Test
	public void testMoveFolderCrossNode() throws NodeException {
		Folder mother1 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Mother");
			f.setPublishDir("mother");
		}));
		Folder folder1 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(mother1.getId());
			f.setName("Folder 1");
			f.setPublishDir("a");
		}));
		Folder mother2 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(otherNode.getFolder().getId());
			f.setName("Mother");
			f.setPublishDir("mother");
		}));
		Folder folder2 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(mother2.getId());
			f.setName("Folder 2");
			f.setPublishDir(siblings ? "a" : "b");
		}));

		if (conflicts) {
			Trx.supply(
					() -> ContentNodeTestDataUtils.createFile(folder1, "file.txt", "Contents".getBytes()));
			Trx.supply(
					() -> ContentNodeTestDataUtils.createFile(folder2, "file.txt", "Contents".getBytes()));
		}

		// The target mother2 lies in otherNode, which has the feature exactly when feature is
		// false. Such a target rejects any equal segment, while a target without the feature
		// rejects only when "file.txt" also clashes, e.g. feature true, siblings true, conflicts
		// false succeeds.
		boolean expectFailure = (feature && siblings && conflicts) || (!feature && siblings);

		OpResult result = Trx.supply(t -> t.getObject(folder1, true).move(mother2, 0));

		if (expectFailure) {
			assertThat(result.isOK()).isFalse();
		} else {
			assertThat(result.isOK()).isTrue();
			assertDataConsistent();
		}
	}

	/**
	 * Test moving a folder structure cross-node
	 * @throws NodeException
	 */
	@Test
	public void testMoveFolderStructureCrossNode() throws NodeException {
		Folder mother1 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Mother");
			f.setPublishDir("mother");
		}));
		Folder folder1 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(mother1.getId());
			f.setName("Folder 1");
			f.setPublishDir("source");
		}));
		Folder folder1_1 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(folder1.getId());
			f.setName("Folder 1.1");
			f.setPublishDir("a");
		}));
		// Kept without a variable; only its publish dir matters, giving folder1 two children named
		// "a" when siblings is true.
		Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(folder1.getId());
			f.setName("Folder 1.2");
			f.setPublishDir(siblings ? "a" : "b");
		}));

		Folder mother2 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(otherNode.getFolder().getId());
			f.setName("Mother");
			f.setPublishDir("mother");
		}));
		Folder folder2 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(mother2.getId());
			f.setName("Folder 2");
			f.setPublishDir("target");
		}));
		Folder folder2_1 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(folder2.getId());
			f.setName("Folder 2.1");
			f.setPublishDir("a");
		}));
		Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(folder2.getId());
			f.setName("Folder 2.2");
			f.setPublishDir(siblings ? "a" : "b");
		}));

		if (conflicts) {
			Trx.supply(() -> ContentNodeTestDataUtils.createFile(folder1_1, "file.txt",
					"Contents".getBytes()));
			Trx.supply(() -> ContentNodeTestDataUtils.createFile(folder2_1, "file.txt",
					"Contents".getBytes()));
		}

		// For feature false the target node has the feature, so the moved subtree's own two "a"
		// children already fail, even without conflicts. For feature true the target lacks it, and
		// only the two "file.txt" files in folder1_1 and folder2_1 make it fail, whatever siblings
		// is.
		boolean expectFailure = (feature && conflicts) || (!feature && siblings);

		// Moving folder1 (segment "source") puts it beside folder2 (segment "target") in mother2,
		// carrying its whole child structure across nodes.
		OpResult result = Trx.supply(t -> t.getObject(folder1, true).move(mother2, 0));

		if (expectFailure) {
			assertThat(result.isOK()).isFalse();
		} else {
			assertThat(result.isOK()).isTrue();
			assertDataConsistent();
		}
	}

	/**
	 * Test changing the pub_dir_segment setting
	 * @throws NodeException
	 */
	@Test
	public void testChangeNodeSetting() throws NodeException {
		Folder mother1 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Mother 1");
			f.setPublishDir("mother1");
		}));

		Folder folder1 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(mother1.getId());
			f.setName("Folder 1");
			f.setPublishDir("a");
		}));

		Folder mother2 = siblings ? mother1 : Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Mother 2");
			f.setPublishDir("mother2");
		}));

		Folder folder2 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(mother2.getId());
			f.setName("Folder 2");
			f.setPublishDir("a");
		}));

		if (conflicts) {
			Trx.supply(
					() -> ContentNodeTestDataUtils.createFile(folder1, "file.txt", "Contents".getBytes()));
			Trx.supply(
					() -> ContentNodeTestDataUtils.createFile(folder2, "file.txt", "Contents".getBytes()));
		}

		// Only switching the setting on can fail, and only when two sibling folders share "a";
		// switching it off is expected to succeed even with clashing "file.txt" files.
		boolean expectFailure = !feature && siblings;

		try {
			// Toggles the current value and stores the returned node; setup() resets both nodes
			// before the next run.
			node = Trx.supply(() -> ContentNodeTestDataUtils.update(node, n -> n.setPubDirSegment(!n.isPubDirSegment())));
			if (expectFailure) {
				// An AssertionError from Assert.fail is not a NodeException, so it escapes the
				// catch below.
				Assert.fail("Changing to pub_dir_segments was expected to fail");
			}

			// Both static nodes are reloaded because assertDataConsistent reads them and their
			// setting has just changed.
			nodeWithFeature = Trx.supply(t -> t.getObject(nodeWithFeature));
			nodeWithoutFeature = Trx.supply(t -> t.getObject(nodeWithoutFeature));

			assertDataConsistent();
		} catch (NodeException e) {
			if (!expectFailure) {
				Assert.fail("Changing to pub_dir_segments unexpectedly failed");
			}
		}
	}

	/**
	 * Assert that the data of both nodes is consistent
	 * @throws NodeException
	 */
	protected void assertDataConsistent() throws NodeException {
		// Each node is walked inside its own ChannelTrx, closed by try-with-resources; root
		// folders themselves are not checked, only their descendants, recursively.
		Trx.operate(t -> {
			for (Node node : Arrays.asList(nodeWithFeature, nodeWithoutFeature)) {
				try (ChannelTrx cTrx = new ChannelTrx(node)) {
					for (Folder f : node.getFolder().getChildFolders()) {
						// The node's current pub_dir_segment flag decides which rules the folder
						// tree is checked against.
						assertDataConsistent(f, node.isPubDirSegment());
					}
				}
			}
		});
	}

	/**
	 * Assert data consistency for the given folder
	 * @param folder folder
	 * @param pubDirSegment true if the node has pub_dir_segment feature enabled
	 * @throws NodeException
	 */
	protected void assertDataConsistent(Folder folder, boolean pubDirSegment) throws NodeException {
		// asserting that folder name is available
		ChannelTreeSegment segment = new ChannelTreeSegment(folder, false);
		// Checks that the folder's name is available within the channel tree segment built from
		// the folder itself.
		assertThat(DisinheritUtils.isPropertyAvailable(folder, f -> ((Folder) f.getObject()).getName(), "name", segment))
				.as(String.format("Name available for %s", folder))
				.isTrue();

		// Publish dir availability is required only on feature nodes, since the other node accepts
		// duplicates when files don't clash. Then the stored publish dir must equal its
		// cleanPubDir form, so it is already in canonical form.
		if (pubDirSegment) {
			// asserting that folder pub dir is available
			assertThat(DisinheritUtils.isPropertyAvailable(folder,
					f -> ((Folder) f.getObject()).getPublishDir(), "pub_dir", segment)).as(String.format("PubDir available for %s", folder))
							.isTrue();
		}

		// assert that pub dir is formatted correctly
		assertThat(folder.getPublishDir()).as(String.format("PubDir of %s", folder))
				.isEqualTo(FolderFactory.cleanPubDir(folder.getPublishDir(), pubDirSegment, true));

		// asserting for each page that name and filename are available
		Collection<Page> pages = folder.getPages();
		// Each page gets its own segment, and its name and filename must both be available.
		for (Page page : pages) {
			segment = new ChannelTreeSegment(page, false);
			assertThat(DisinheritUtils.isPropertyAvailable(page, p -> ((Page) p.getObject()).getName(), "name", segment))
					.as(String.format("Name available for %s", page))
					.isTrue();
			assertThat(DisinheritUtils.isPropertyAvailable(page, p -> ((Page) p.getObject()).getFilename(),
					"filename", segment)).as(String.format("Filename available for %s", page))
							.isTrue();
		}

		// asserting for each file that the name is available
		Collection<File> files = folder.getFilesAndImages();
		// Files and images are checked by name only, read through ContentFile.
		for (File file : files) {
			segment = new ChannelTreeSegment(file, false);
			assertThat(DisinheritUtils.isPropertyAvailable(file, f -> ((ContentFile) f.getObject()).getName(), "name",
					segment)).as(String.format("Name available for %s", file)).isTrue();
		}

		// recursive call for children
		Collection<Folder> children = folder.getChildFolders();
		// Depth-first recursion keeps the node's flag, so every folder below a root is held to the
		// same rules.
		for (Folder child : children) {
			assertDataConsistent(child, pubDirSegment);
		}
	}
}
