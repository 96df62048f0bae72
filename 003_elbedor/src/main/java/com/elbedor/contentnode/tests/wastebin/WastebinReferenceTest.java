/*
 * JUnit tests check which objects are marked dirty when objects referenced by a published page go
 * to the wastebin and are later restored. One class-level setup builds a node, four constructs and
 * a template that embeds one tag of each construct. Each test passes a lambda to one of three
 * shared scenarios (page, file or folder target), and the lambda wires the reference. Each
 * scenario then creates the objects, publishes, deletes, checks the dirt, publishes again,
 * restores, and checks the dirt again. Each step runs in its own Trx, marked successful before it
 * closes, so every step sees the previous one's changes.
 */
package com.elbedor.contentnode.tests.wastebin;

import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.factory.Wastebin;
import com.elbedor.contentnode.factory.WastebinFilter;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.parttype.FileURLPartType;
import com.elbedor.contentnode.object.parttype.OverviewPartType;
import com.elbedor.contentnode.object.parttype.PageTagPartType;
import com.elbedor.contentnode.object.parttype.PageURLPartType;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestUtils;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Test case for wastebin referenced objects
 */
@GCNFeature(set = { Feature.WASTEBIN, Feature.MULTICHANNELLING })
public class WastebinReferenceTest {
	/**
	 * Context
	 */
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/**
	 * Names for test data
	 */
	public static final String PARTNAME = "part";
	// Each tag name serves as the construct keyword, the template tag name and the "<node ...>"
	// placeholder in the template source, so all three stay consistent through this one constant.
	public static final String PAGEURL_TAGNAME = "pageurl";
	public static final String FILEURL_TAGNAME = "fileurl";
	public static final String PAGETAG_TAGNAME = "pagetag";
	public static final String OVERVIEW_TAGNAME = "overview";

	/**
	 * The node
	 */
	private static Node node;

	/**
	 * Construct ids
	 */
	private static int pageUrlConstructId;
	// The ids are kept so setup can build the template tags from them and reload the overview
	// construct for editing.
	private static int fileUrlConstructId;
	private static int pageTagConstructId;
	private static int overviewConstructId;

	/**
	 * Template for pages
	 */
	private static Template template;

	/**
	 * Setup the test data
	 * @throws Exception
	 */
	@BeforeClass
	public static void setupOnce() throws Exception {
		// All shared test data is created in one transaction that is marked successful at its end.
		try (Trx trx = new Trx()) {
			// the node
			node = ContentNodeTestDataUtils.createNode();

			// PageURL construct
			pageUrlConstructId = ContentNodeTestDataUtils.createConstruct(node, PageURLPartType.class, PAGEURL_TAGNAME, PARTNAME);

			// FileURL construct
			fileUrlConstructId = ContentNodeTestDataUtils.createConstruct(node, FileURLPartType.class, FILEURL_TAGNAME, PARTNAME);

			// PageTag construct
			pageTagConstructId = ContentNodeTestDataUtils.createConstruct(node, PageTagPartType.class, PAGETAG_TAGNAME, PARTNAME);

			// Overview construct
			overviewConstructId = ContentNodeTestDataUtils.createConstruct(node, OverviewPartType.class, OVERVIEW_TAGNAME, PARTNAME);
			// createConstruct returns only an id, so the construct is loaded again, with true as
			// the third argument, to get a copy whose part default can be changed.
			Construct editableConstruct = trx.getTransaction().getObject(Construct.class, overviewConstructId, true);
			// set the info of the overview part's default value
			editableConstruct.getParts().get(0).getDefaultValue().setInfo(1);
			// Without this save, the changed default value stays only on the editable copy.
			editableConstruct.save();

			// the template
			template = ContentNodeTestDataUtils.createTemplate(node.getFolder(),
					"<node " + PAGEURL_TAGNAME + "><node " + FILEURL_TAGNAME + "><node " + PAGETAG_TAGNAME + "><node " + OVERVIEW_TAGNAME + ">",
					"Template",
					ContentNodeTestDataUtils.createTemplateTag(pageUrlConstructId, PAGEURL_TAGNAME, true, false),
					ContentNodeTestDataUtils.createTemplateTag(fileUrlConstructId, FILEURL_TAGNAME, true, false),
					ContentNodeTestDataUtils.createTemplateTag(pageTagConstructId, PAGETAG_TAGNAME, true, false),
					ContentNodeTestDataUtils.createTemplateTag(overviewConstructId, OVERVIEW_TAGNAME, true, false));
			trx.success();
		}
	}

	@Test
	public void testPageUrl() throws Exception {
		// The source page's page URL part points straight at the target page.
		doPageTest((sourcePage, targetPage) -> {
			PageURLPartType part = ContentNodeTestDataUtils.getPartType(PageURLPartType.class, sourcePage.getContentTag(PAGEURL_TAGNAME), PARTNAME);
			part.setTargetPage(targetPage);
		});
	}

	@Test
	public void testFileUrl() throws Exception {
		doFileTest((sourcePage, targetFile) -> {
			// The file URL part of the source page points at the target file.
			FileURLPartType part = ContentNodeTestDataUtils.getPartType(FileURLPartType.class, sourcePage.getContentTag(FILEURL_TAGNAME), PARTNAME);
			part.setTargetFile(targetFile);
		});
	}

	@Test
	public void testPageTag() throws Exception {
		doPageTest((sourcePage, targetPage) -> {
			PageTagPartType part = ContentNodeTestDataUtils.getPartType(PageTagPartType.class, sourcePage.getContentTag(PAGETAG_TAGNAME), PARTNAME);
			// The page tag part references the target page's pageurl content tag, which exists
			// because the target page is built from the same shared template.
			part.setPageTag(targetPage, targetPage.getContentTag(PAGEURL_TAGNAME));
		});
	}

	@Test
	public void testPageOverviewDirect() throws Exception {
		doPageTest((sourcePage, targetPage) -> {
			// The direct variants pass 2 and put the target object itself in the selection list.
			// The from-folder variants pass 1 and list a folder instead.
			ContentNodeTestDataUtils.fillOverview(sourcePage.getContentTag(OVERVIEW_TAGNAME), PARTNAME, "<node page.name>", Page.class, 2, 0, 1, 1, false, Arrays.asList(targetPage));
		});
	}

	@Test
	public void testPageOverviewFromFolder() throws Exception {
		doPageTest((sourcePage, targetPage) -> {
			// The overview selects through the folder that holds the target page, not through the
			// page itself.
			ContentNodeTestDataUtils.fillOverview(sourcePage.getContentTag(OVERVIEW_TAGNAME), PARTNAME, "<node page.name>", Page.class, 1, 0, 1, 1, false, Arrays.asList(targetPage.getFolder()));
		});
	}

	@Test
	public void testFileOverviewDirect() throws Exception {
		doFileTest((sourcePage, targetFile) -> {
			ContentNodeTestDataUtils.fillOverview(sourcePage.getContentTag(OVERVIEW_TAGNAME), PARTNAME, "<node file.name>", File.class, 2, 0, 1, 1, false, Arrays.asList(targetFile));
		});
	}

	@Test
	public void testFileOverviewFromFolder() throws Exception {
		doFileTest((sourcePage, targetFile) -> {
			ContentNodeTestDataUtils.fillOverview(sourcePage.getContentTag(OVERVIEW_TAGNAME), PARTNAME, "<node file.name>", File.class, 1, 0, 1, 1, false, Arrays.asList(targetFile.getFolder()));
		});
	}

	@Test
	public void testFolderOverviewDirect() throws Exception {
		doFolderTest((sourcePage, targetfolder) -> {
			ContentNodeTestDataUtils.fillOverview(sourcePage.getContentTag(OVERVIEW_TAGNAME), PARTNAME, "<node folder.name>", Folder.class, 2, 0, 1, 1, false, Arrays.asList(targetfolder));
		});
	}

	@Test
	public void testFolderOverviewFromFolder() throws Exception {
		doFolderTest((sourcePage, targetfolder) -> {
			// getMother() is the outer folder created by doFolderTest, because the target folder
			// is created inside it.
			ContentNodeTestDataUtils.fillOverview(sourcePage.getContentTag(OVERVIEW_TAGNAME), PARTNAME, "<node folder.name>", Folder.class, 1, 0, 1, 1, false, Arrays.asList(targetfolder.getMother()));
		});
	}

	/**
	 * Interface for the code to set the references
	 */
	@FunctionalInterface
	protected static interface Consumer<T, U> {
		/**
		 * Unlike a standard two-argument consumer, apply declares Exception, so the lambdas may
		 * call part setters and data utilities that throw checked exceptions.
		 */
		void apply(T t, U u) throws Exception;
	}

	/**
	 * Do the page test: A source page that references a target page
	 * @param referencer consumer that sets the references
	 * @throws Exception
	 */
	protected void doPageTest(Consumer<Page, Page> referencer) throws Exception {
		// The variables are declared outside the transaction blocks because the same objects are
		// passed from one transaction to the next.
		Folder folder = null;
		Page targetPage = null;
		Page sourcePage = null;

		try (Trx trx = new Trx()) {
			// folder and target page
			folder = ContentNodeTestDataUtils.createFolder(node.getFolder(), "Folder");
			targetPage = ContentNodeTestDataUtils.createPage(folder, template, "target page");
			// The target page is published before the source page is created, so the reference
			// points at a published page.
			trx.getTransaction().getObject(targetPage, true).publish();

			// source page
			sourcePage = ContentNodeTestDataUtils.createPage(node.getFolder(), template, "source page");
			// The referencer works on this editable copy; save and publish below act on the same
			// instance.
			sourcePage = trx.getTransaction().getObject(sourcePage, true);

			// let the consumer set the references
			referencer.apply(sourcePage, targetPage);

			// save and publish
			sourcePage.save();
			sourcePage.publish();
			// The editable copy is swapped for a regular instance before the transaction closes;
			// the later dirt assertions receive this instance.
			sourcePage = trx.getTransaction().getObject(sourcePage);
			trx.success();
		}

		// run the publish process
		try (Trx trx = new Trx()) {
			// A publish run sits between the steps, so each dirt check follows a completed publish
			// run.
			testContext.publish(false);
			trx.success();
		}

		// delete folder and page
		try (Trx trx = new Trx()) {
			// The page is deleted before the folder that contains it; the restore step later shows
			// both can be brought back from the wastebin.
			targetPage.delete();
			folder.delete();
			trx.success();
		}

		// check dirtings
		try (Trx trx = new Trx()) {
			// Waiting for the dirt queue worker makes the assertion see the dirt caused by the
			// deletion, not the dirt from before it.
			testContext.waitForDirtqueueWorker();
			// Only the source page is expected here, because the deleted objects are in the
			// wastebin.
			ContentNodeTestUtils.assertDirtedObjects(Page.class, node, sourcePage);
			trx.success();
		}

		// run the publish process
		try (Trx trx = new Trx()) {
			testContext.publish(false);
			trx.success();
		}

		// restore the folder and the page
		try (Trx trx = new Trx(); WastebinFilter wastebin = Wastebin.INCLUDE.set()) {
			trx.getTransaction().getObject(folder).restore();
			// The object is fetched again after restore, so later steps hold the restored
			// instance.
			folder = trx.getTransaction().getObject(folder);
			trx.getTransaction().getObject(targetPage).restore();
			targetPage = trx.getTransaction().getObject(targetPage);
			trx.success();
		}

		// publish the target page
		try (Trx trx = new Trx()) {
			// After this publish, the check expects both pages dirted. The file and folder
			// scenarios have no publish between their restore and their check.
			trx.getTransaction().getObject(targetPage, true).publish();
			trx.success();
		}

		// check dirtings
		try (Trx trx = new Trx()) {
			testContext.waitForDirtqueueWorker();
			// The source page must be dirted again because its reference resolves once more.
			ContentNodeTestUtils.assertDirtedObjects(Page.class, node, sourcePage, targetPage);
			trx.success();
		}
	}

	/**
	 * Do the file test: A page that references a target file
	 * @param referencer consumer that sets the references
	 * @throws Exception
	 */
	protected void doFileTest(Consumer<Page, File> referencer) throws Exception {
		Folder folder = null;
		File targetFile = null;
		Page sourcePage = null;

		try (Trx trx = new Trx()) {
			// folder and target file
			folder = ContentNodeTestDataUtils.createFolder(node.getFolder(), "Folder");
			// Files are not published here; the file is only created inside the new folder.
			targetFile = ContentNodeTestDataUtils.createFile(folder, "testfile.txt", "Testfile Content".getBytes());

			// source page
			sourcePage = ContentNodeTestDataUtils.createPage(node.getFolder(), template, "source page");
			sourcePage = trx.getTransaction().getObject(sourcePage, true);

			// let the consumer set the references
			referencer.apply(sourcePage, targetFile);

			// save and publish
			sourcePage.save();
			// The page is saved before it is published, so the reference set by the lambda is part
			// of the published version.
			sourcePage.publish();
			sourcePage = trx.getTransaction().getObject(sourcePage);
			trx.success();
		}

		// run the publish process
		try (Trx trx = new Trx()) {
			testContext.publish(false);
			trx.success();
		}

		// delete folder and file
		try (Trx trx = new Trx()) {
			targetFile.delete();
			folder.delete();
			trx.success();
		}

		// check dirtings
		try (Trx trx = new Trx()) {
			testContext.waitForDirtqueueWorker();
			// As in the page scenario, only the source page is expected while its target file is
			// in the wastebin.
			ContentNodeTestUtils.assertDirtedObjects(Page.class, node, sourcePage);
			trx.success();
		}

		// run the publish process
		try (Trx trx = new Trx()) {
			testContext.publish(false);
			trx.success();
		}

		// restore the folder and the file
		try (Trx trx = new Trx(); WastebinFilter wastebin = Wastebin.INCLUDE.set()) {
			trx.getTransaction().getObject(folder).restore();
			folder = trx.getTransaction().getObject(folder);
			// The file is restored after its folder, the same order as in the page scenario.
			trx.getTransaction().getObject(targetFile).restore();
			targetFile = trx.getTransaction().getObject(targetFile);
			trx.success();
		}

		// check dirtings
		try (Trx trx = new Trx()) {
			testContext.waitForDirtqueueWorker();
			ContentNodeTestUtils.assertDirtedObjects(Page.class, node, sourcePage);
			// After the restore, the file itself is expected among the dirted files, along with
			// the source page among the pages.
			ContentNodeTestUtils.assertDirtedObjects(File.class, node, targetFile);
			trx.success();
		}
	}

	/**
	 * Do the folder test: A page that references a target folder
	 * @param referencer consumer that sets the references
	 * @throws Exception
	 */
	protected void doFolderTest(Consumer<Page, Folder> referencer) throws Exception {
		Folder folder = null;
		Folder targetFolder = null;
		Page sourcePage = null;

		try (Trx trx = new Trx()) {
			// folder and target folder
			folder = ContentNodeTestDataUtils.createFolder(node.getFolder(), "Folder");
			// The target folder is nested inside the first folder; both share the name "Folder"
			// but have different parents.
			targetFolder = ContentNodeTestDataUtils.createFolder(folder, "Folder");

			// source page
			sourcePage = ContentNodeTestDataUtils.createPage(node.getFolder(), template, "source page");
			sourcePage = trx.getTransaction().getObject(sourcePage, true);

			// let the consumer set the references
			referencer.apply(sourcePage, targetFolder);

			// save and publish
			sourcePage.save();
			sourcePage.publish();
			sourcePage = trx.getTransaction().getObject(sourcePage);
			trx.success();
		}

		// run the publish process
		try (Trx trx = new Trx()) {
			testContext.publish(false);
			trx.success();
		}

		// delete folder and target folder
		try (Trx trx = new Trx()) {
			// The child folder is deleted before its parent.
			targetFolder.delete();
			folder.delete();
			trx.success();
		}

		// check dirtings
		try (Trx trx = new Trx()) {
			testContext.waitForDirtqueueWorker();
			ContentNodeTestUtils.assertDirtedObjects(Page.class, node, sourcePage);
			trx.success();
		}

		// run the publish process
		try (Trx trx = new Trx()) {
			testContext.publish(false);
			trx.success();
		}

		// restore the folder and the target folder
		try (Trx trx = new Trx(); WastebinFilter wastebin = Wastebin.INCLUDE.set()) {
			trx.getTransaction().getObject(folder).restore();
			folder = trx.getTransaction().getObject(folder);
			// The target folder is restored after the outer folder that contains it.
			trx.getTransaction().getObject(targetFolder).restore();
			targetFolder = trx.getTransaction().getObject(targetFolder);
			trx.success();
		}

		// check dirtings
		try (Trx trx = new Trx()) {
			testContext.waitForDirtqueueWorker();
			ContentNodeTestUtils.assertDirtedObjects(Page.class, node, sourcePage);
			// Both restored folders are expected dirted, together with the source page checked on
			// the line before.
			ContentNodeTestUtils.assertDirtedObjects(Folder.class, node, targetFolder, folder);
			trx.success();
		}
	}
}
