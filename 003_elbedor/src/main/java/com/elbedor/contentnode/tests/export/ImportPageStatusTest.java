package com.elbedor.contentnode.tests.export;

import static com.elbedor.contentnode.factory.Trx.consume;
import static com.elbedor.contentnode.factory.Trx.execute;
import static com.elbedor.contentnode.factory.Trx.operate;
import static com.elbedor.contentnode.factory.Trx.supply;
import static com.elbedor.contentnode.tests.assertj.GCNAssertions.assertThat;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.clear;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createNode;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createPage;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createTemplate;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Consumer;
import com.elbedor.contentnode.export.BuildInformation;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictBehavior;
import com.elbedor.contentnode.export.ImportInformation;
import com.elbedor.contentnode.export.Included;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.contentnode.object.NodeObjectVersion;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.publish.CNWorkPhase;
import com.elbedor.contentnode.tests.utils.ContentNodeImportExportHelper;
import com.elbedor.contentnode.testutils.DBTestContext;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * This test class tests, whether the status of pages is imported correctly.
 * The page versions have associated dates, which are set to the timestamps set to the transaction.
 */
public class ImportPageStatusTest {

	/**
	 * Test context
	 */
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/**
	 * Helper
	 */
	public ContentNodeImportExportHelper importExportHelper;

	/**
	 * Test node
	 */
	private static Node node;

	/**
	 * Test template
	 */
	private static Template template;

	@BeforeClass
	public static void setupOnce() throws NodeException {
		// Commits the test context's transaction before the fixture is built in separate
		// transactions.
		testContext.getContext().getTransaction().commit();

		// create node
		node = supply(() -> createNode());
		// Node and template are static and shared by all tests. Only the node's content is cleared
		// between tests.
		template = supply(() -> createTemplate(node.getFolder(), "Template"));
	}

	@Before
	public void setup() throws NodeException {
		importExportHelper = new ContentNodeImportExportHelper(testContext);
	}

	@After
	public void clean() throws NodeException {
		// Keeps pages created by one test out of the next, so the name and version assertions only
		// see the current test's page.
		operate(() -> clear(node));
	}

	/**
	 * This tests creates the page at time 1, then exports and deletes the page and imports it again at time 2.
	 * The imported page must be offline, unmodified and have one version (current) offline.
	 * @throws NodeException
	 */
	@Test
	public void testCreateOffline() throws NodeException {
		// create the page
		Page page = create(1);

		// schedule to 2, export, delete and import
		Page imported = exportDeleteImport(page, 2);

		// assert imported page
		operate(() -> assertThat(imported).as("Imported page").isOffline().isNotModified().hasVersions(
				new NodeObjectVersion().setNumber("0.1").setCurrent(true).setPublished(false).setDate(2)));
	}

	/**
	 * This tests creates the page at time 1, then publishes it (at time 2) and exports and deletes the page (at time 3) and imports it again (also at time 3).
	 * The imported page must be online, unmodified and have one version (current) online.
	 * @throws NodeException
	 */
	@Test
	public void testCreatePublished() throws NodeException {
		// create the page
		Page page = create(1);

		// publish the page
		page = publish(page, 2);

		// export, delete and import (at time 3)
		Page imported = exportDeleteImport(page, 3);

		// assert imported page
		operate(() -> assertThat(imported).as("Imported page").isOnline().isNotModified().hasVersions(
				new NodeObjectVersion().setNumber("1.0").setCurrent(true).setPublished(true).setDate(3)));
	}

	/**
	 * This tests creates the page at time 1, then publishes it (at time 2), then modifies the page (time 3), exports it and deletes the page (at time 4) and imports it again (also at time 4).
	 * The imported page must be offline, unmodified and have one version (current, with the modification) offline.
	 * @throws NodeException
	 */
	@Test
	public void testCreatePublishedModified() throws NodeException {
		// create the page
		Page page = create(1);

		// publish the page
		page = publish(page, 2);

		// modify the page
		page = modify(page, 3);
		// Captured before export so the imported page can be compared with the modified name, not
		// the published one.
		String modifiedName = execute(Page::getName, page);

		// export, delete and import (at time 4)
		Page imported = exportDeleteImport(page, 4);

		// assert imported page
		operate(() -> assertThat(imported).as("Imported page").hasFieldOrPropertyWithValue("name", modifiedName).isOffline().isNotModified().hasVersions(
				new NodeObjectVersion().setNumber("0.1").setCurrent(true).setPublished(false).setDate(4)));
	}

	/**
	 * This tests creates the page at time 1, then plans publishing it at time 4 (when the transaction is at time 2), then exports it and deletes the page (at time 3) and imports it again (also at time 3).
	 * The imported page must be offline, unmodified, have one version (current, version 1.0, offline), but must also be planned to be published at time 4.
	 * @throws NodeException
	 */
	@Test
	public void testCreatePlanned() throws NodeException {
		// create the page
		Page page = create(1);

		// plan to publish the page
		page = planPublish(page, 2, 4);

		// export, delete and import (at time 3)
		Page imported = exportDeleteImport(page, 3);

		// assert imported page
		operate(() -> {
			// The planned publish creates version 1.0 without publishing it. The plan for 4 must
			// survive the import at 3, while the version is redated to 3.
			assertThat(imported).as("Imported page").isOffline().isNotModified().isPlanned().hasPublishAt(4, "1.0").hasVersions(
					new NodeObjectVersion().setNumber("1.0").setCurrent(true).setPublished(false).setDate(3));
		});
	}

	/**
	 * This tests creates the page at time 1, then plans publishing it at time 5 (when the transaction is at time 2), then modifies the page (time 3), exports it, and at time 4, deletes the page and imports it again (also at time 4).
	 * The imported page must be offline, unmodified, have one version (current, version 0.1, offline). The page must not be planned
	 * @throws NodeException
	 */
	@Test
	public void testCreatePlannedModified() throws NodeException {
		// create the page
		Page page = create(1);

		// plan to publish the page
		page = planPublish(page, 2, 5);

		// modify the page
		page = modify(page, 3);
		// Modifying after planning drops the plan, so the imported page is expected back at 0.1
		// and not planned.
		String modifiedName = execute(Page::getName, page);

		// export, delete and import (at time 4)
		Page imported = exportDeleteImport(page, 4);

		// assert imported page
		operate(() -> assertThat(imported).as("Imported page").hasFieldOrPropertyWithValue("name", modifiedName).isOffline().isNotModified().isNotPlanned().hasVersions(
				new NodeObjectVersion().setNumber("0.1").setCurrent(true).setPublished(false).setDate(4)));
	}

	/**
	 * This test does the following:
	 * <ol>
	 * <li>Create the page at timestamp 1</li>
	 * <li>Export it</li>
	 * <li>Modify the page at timestamp 2</li>
	 * <li>Publish the page at timestamp 3</li>
	 * <li>Import the page at timestamp 4</li>
	 * </ol>
	 * The imported page must be offline and modified, with the current version 1.1 (offline) dated at timestamp 4.
	 * @throws NodeException
	 */
	@Test
	public void testUpdateOffline() throws NodeException {
		// create the page
		Page page = create(1);
		// Name at export time. The overwrite import must restore it despite the later modify and
		// publish.
		String origName = execute(Page::getName, page);

		// export, modify, publish and import
		Page imported = exportModifyImport(page, 4, upd -> {
			// The return values are not used. Each helper fetches the page again from the
			// transaction, so passing the same reference to both steps still edits the latest
			// state.
			modify(upd, 2);
			publish(upd, 3);
		});

		// assert imported page
		operate(() -> assertThat(imported).as("Imported page").hasFieldOrPropertyWithValue("name", origName).isOffline().isModified().isNotPlanned().hasVersions(
				new NodeObjectVersion().setNumber("1.1").setCurrent(true).setPublished(false).setDate(4),
				new NodeObjectVersion().setNumber("1.0").setCurrent(false).setPublished(true).setDate(3),
				new NodeObjectVersion().setNumber("0.2").setCurrent(false).setPublished(false).setDate(2),
				new NodeObjectVersion().setNumber("0.1").setCurrent(false).setPublished(false).setDate(1)));
	}

	/**
	 * This test does the following:
	 * <ol>
	 * <li>Create the page at timestamp 1</li>
	 * <li>Publish it at timestamp 2</li>
	 * <li>Export it</li>
	 * <li>Modify the page at timestamp 3</li>
	 * <li>Publish the page at timestamp 4</li>
	 * <li>Import the page at timestamp 5</li>
	 * </ol>
	 * The imported page must be online and unmodified, with the current version 3.0 (online) dated at timestamp 5.
	 * @throws NodeException
	 */
	@Test
	public void testUpdatePublished() throws NodeException {
		// create the page
		Page page = create(1);

		// publish the page
		page = publish(page, 2);
		String origName = execute(Page::getName, page);

		// export, modify, publish and import
		Page imported = exportModifyImport(page, 5, upd -> {
			// Reassigning upd only changes the lambda parameter. The caller's page is not updated,
			// and the import result is found by global id instead.
			upd = modify(upd, 3);
			upd = publish(upd, 4);
		});

		// assert imported page
		operate(() -> assertThat(imported).as("Imported page").hasFieldOrPropertyWithValue("name", origName).isOnline().isNotModified().isNotPlanned().hasVersions(
				new NodeObjectVersion().setNumber("3.0").setCurrent(true).setPublished(true).setDate(5),
				new NodeObjectVersion().setNumber("2.0").setCurrent(false).setPublished(false).setDate(4),
				new NodeObjectVersion().setNumber("1.1").setCurrent(false).setPublished(false).setDate(3),
				new NodeObjectVersion().setNumber("1.0").setCurrent(false).setPublished(false).setDate(2),
				new NodeObjectVersion().setNumber("0.1").setCurrent(false).setPublished(false).setDate(1)));
	}

	/**
	 * This test does the following:
	 * <ol>
	 * <li>Create the page at timestamp 1</li>
	 * <li>Publish it at timestamp 2</li>
	 * <li>Modify the page at timestamp 3 <b>and save</b></li>
	 * <li>Export it</li>
	 * <li>Modify the page at timestamp 4</li>
	 * <li>Publish the page at timestamp 5</li>
	 * <li>Import the page at timestamp 6</li>
	 * </ol>
	 * The imported page must be online and modified, with the published version 2.0 and the current version 2.1 (offline) dated at timestamp 6.
	 * @throws NodeException
	 */
	@Test
	public void testUpdatePublishedModified() throws NodeException {
		// create the page
		Page page = create(1);

		// publish the page
		page = publish(page, 2);

		// modify the page
		page = modify(page, 3);
		// The saved modification is part of the export, so this name, not the one after the later
		// modify and publish, is what the import must restore.
		String modifiedName = execute(Page::getName, page);

		// export, modify, publish and import
		Page imported = exportModifyImport(page, 6, upd -> {
			upd = modify(upd, 4);
			upd = publish(upd, 5);
		});

		// assert imported page
		operate(() -> assertThat(imported).as("Imported page").hasFieldOrPropertyWithValue("name", modifiedName).isOnline().isModified().isNotPlanned().hasVersions(
				new NodeObjectVersion().setNumber("2.1").setCurrent(true).setPublished(false).setDate(6),
				new NodeObjectVersion().setNumber("2.0").setCurrent(false).setPublished(true).setDate(5),
				new NodeObjectVersion().setNumber("1.2").setCurrent(false).setPublished(false).setDate(4),
				new NodeObjectVersion().setNumber("1.1").setCurrent(false).setPublished(false).setDate(3),
				new NodeObjectVersion().setNumber("1.0").setCurrent(false).setPublished(false).setDate(2),
				new NodeObjectVersion().setNumber("0.1").setCurrent(false).setPublished(false).setDate(1)));
	}

	/**
	 * This test does the following:
	 * <ol>
	 * <li>Create the page at timestamp 1</li>
	 * <li>Schedule publishing at timestamp 10 (when the transaction is at timestamp 2)</li>
	 * <li>Export it</li>
	 * <li>Modify the page at timestamp 3</li>
	 * <li>Publish the page at timestamp 4</li>
	 * <li>Import the page at timestamp 5</li>
	 * </ol>
	 * The imported page must be offline and unmodified, with the current version 3.0, and must still be planned to be published at timestamp 10 with version 3.0.
	 * @throws NodeException
	 */
	@Test
	public void testUpdatePlanned() throws NodeException {
		// create the page
		Page page = create(1);

		// plan publishing
		page = planPublish(page, 2, 10);
		String origName = execute(Page::getName, page);

		// export, modify, publish and import
		Page imported = exportModifyImport(page, 5, upd -> {
			// These changes happen after the export. The import must restore the exported name and
			// plan while keeping 2.0 as the last published version.
			upd = modify(upd, 3);
			upd = publish(upd, 4);
		});

		// assert imported page
		operate(() -> assertThat(imported).as("Imported page").hasFieldOrPropertyWithValue("name", origName).isOffline().isNotModified().isPlanned().hasPublishAt(10, "3.0").hasVersions(
				new NodeObjectVersion().setNumber("3.0").setCurrent(true).setPublished(false).setDate(5),
				new NodeObjectVersion().setNumber("2.0").setCurrent(false).setPublished(true).setDate(4),
				new NodeObjectVersion().setNumber("1.1").setCurrent(false).setPublished(false).setDate(3),
				new NodeObjectVersion().setNumber("1.0").setCurrent(false).setPublished(false).setDate(2),
				new NodeObjectVersion().setNumber("0.1").setCurrent(false).setPublished(false).setDate(1)));
	}

	/**
	 * This test does the following:
	 * <ol>
	 * <li>Create the page at timestamp 1</li>
	 * <li>Schedule publishing at timestamp 10 (when the transaction is at 2)</li>
	 * <li>Modify the page at timestamp 3 <b>and save</b></li>
	 * <li>Export it</li>
	 * <li>Modify the page at timestamp 4</li>
	 * <li>Publish the page at timestamp 5</li>
	 * <li>Import the page at timestamp 6</li>
	 * </ol>
	 * The imported page must be offline and modified, with the published version 2.0 and the current version 2.1, and must not be planned.
	 * @throws NodeException
	 */
	@Test
	public void testUpdatePlannedModified() throws NodeException {
		// create the page
		Page page = create(1);

		// plan publishing
		page = planPublish(page, 2, 10);

		// modify the page
		page = modify(page, 3);
		String modifiedName = execute(Page::getName, page);

		// export, modify, publish and import
		Page imported = exportModifyImport(page, 6, upd -> {
			upd = modify(upd, 4);
			upd = publish(upd, 5);
		});

		// assert imported page
		operate(() -> assertThat(imported).as("Imported page").hasFieldOrPropertyWithValue("name", modifiedName).isOffline().isModified().isNotPlanned().hasVersions(
				new NodeObjectVersion().setNumber("2.1").setCurrent(true).setPublished(false).setDate(6),
				new NodeObjectVersion().setNumber("2.0").setCurrent(false).setPublished(true).setDate(5),
				new NodeObjectVersion().setNumber("1.2").setCurrent(false).setPublished(false).setDate(4),
				new NodeObjectVersion().setNumber("1.1").setCurrent(false).setPublished(false).setDate(3),
				new NodeObjectVersion().setNumber("1.0").setCurrent(false).setPublished(false).setDate(2),
				new NodeObjectVersion().setNumber("0.1").setCurrent(false).setPublished(false).setDate(1)));
	}

	/**
	 * Create the page at an arbitrary timestamp (when the transaction will have the given timestamp)
	 * @param timestamp transaction timestamp
	 * @return page (saved)
	 * @throws NodeException
	 */
	protected Page create(int timestamp) throws NodeException {
		return supply(t -> {
			// The transaction timestamp is in milliseconds, so timestamp 1 becomes 1000, which the
			// version assertions expect as date 1. The long literal makes the product a long, so
			// large values cannot overflow int.
			t.setTimestamp(timestamp * 1000l);
			return createPage(node.getFolder(), template, "Page");
		});
	}

	/**
	 * Publish the given page at an arbitrary timestamp (when the transaction will have the given timestamp)
	 * @param page page
	 * @param timestamp transaction timestamp
	 * @return page (saved)
	 * @throws NodeException
	 */
	protected Page publish(Page page, int timestamp) throws NodeException {
		return execute(p -> {
			Transaction t = TransactionManager.getCurrentTransaction();
			t.setTimestamp(timestamp * 1000l);
			Page upd = t.getObject(p, true);
			// Each helper prefixes the name, so every state has a distinct name, e.g. "Modified
			// Published Page". The name assertions rely on this to tell which state the import
			// restored.
			upd.setName("Published " + upd.getName());
			// Renaming and publishing in one transaction yields a single version. The asserted
			// histories go from 0.2 at timestamp 2 straight to 1.0 at timestamp 3, with no 0.3 for
			// the rename.
			upd.save(false);
			upd.publish();
			return upd.reload();
		}, page);
	}

	/**
	 * Plan publishing the page at an arbitrary timestamp (when the transaction will have the given timestamp).
	 * The page will be published at the given plannedTimestamp
	 * @param page page
	 * @param timestamp transaction timestamp
	 * @param plannedTimestamp timestamp when the page will be published
	 * @return page (saved)
	 * @throws NodeException
	 */
	protected Page planPublish(Page page, int timestamp, int plannedTimestamp) throws NodeException {
		return execute(p -> {
			Transaction t = TransactionManager.getCurrentTransaction();
			t.setTimestamp(timestamp * 1000l);
			Page upd = t.getObject(p, true);
			upd.setName("Planned " + upd.getName());
			upd.save(false);
			// Unlike the transaction timestamps, plannedTimestamp is passed unscaled, in the same
			// unit as the asserted dates. Planning at 10 is checked with hasPublishAt(10, "3.0").
			upd.publish(plannedTimestamp, null);
			return upd.reload();
		}, page);
	}

	/**
	 * Modify the page at an arbitrary timestamp (when the transaction will have the given timestamp)
	 * @param page page
	 * @param timestamp transaction timestamp
	 * @return page (saved)
	 * @throws NodeException
	 */
	protected Page modify(Page page, int timestamp) throws NodeException {
		return execute(p -> {
			Transaction t = TransactionManager.getCurrentTransaction();
			t.setTimestamp(timestamp * 1000l);
			Page upd = t.getObject(p, true);
			// Unlike in publish, this save produces its own version, e.g. 0.2 at timestamp 2 after
			// creation, or 1.1 at timestamp 3 after publishing at 2.
			upd.setName("Modified " + upd.getName());
			upd.save();
			return upd.reload();
		}, page);
	}

	/**
	 * Export the given page, delete the page and import it again with the given timestamp
	 * @param page page
	 * @param timestamp timestamp
	 * @return imported page
	 * @throws NodeException
	 */
	protected Page exportDeleteImport(Page page, int timestamp) throws NodeException {
		// take the global id with the page id (before it was deleted completely)
		GlobalId globalPageId = execute(NodeObject::getGlobalId, page);

		BuildInformation exportBuild = execute(p -> {
			return importExportHelper.exportData("Export the page",
					new Included(p));
		}, page);

		// delete and purge the page
		consume(p -> {
			p.delete(true);
		}, page);

		// import the data again
		operate(t -> {
			// Set before the import runs so the imported version is dated at this timestamp.
			t.setTimestamp(timestamp * 1000l);

			// Reads the archive written by the export above from the helper's output directory.
			ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
			// The page was deleted and purged before this import, so there is no existing page for
			// the conflict behavior to act on.
			Import theImport = new Import(info.getId(), 1, false,
					ImportConflictBehavior.ignore,
					new CNWorkPhase(null, "rootimport", "Importing"));
			theImport.invoke();
		});

		// get the imported page
		Page imported = supply(t -> {
			// The global id was taken before the purge and is the only handle to the page carried
			// across the export and import.
			return t.getObject(Page.class, globalPageId);
		});

		// assert imported page
		assertThat(imported).as("Imported page").isNotNull();
		return imported;
	}

	/**
	 * Export the given page, modify the page and import it again with the given timestamp.
	 * The modification is done by consuming the page, the modified page is expected to be saved.
	 * @param page page
	 * @param timestamp timestamp
	 * @return imported page
	 * @throws NodeException
	 */
	protected Page exportModifyImport(Page page, int timestamp, Consumer<Page> modificator) throws NodeException {
		// take the global id
		GlobalId globalPageId = execute(NodeObject::getGlobalId, page);

		BuildInformation exportBuild = execute(p -> {
			return importExportHelper.exportData("Export the page",
					new Included(p));
		}, page);

		// modify the page
		modificator.accept(page);

		// import the data again
		operate(t -> {
			t.setTimestamp(timestamp * 1000l);

			ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
			// Overwrite lets the exported state replace changes made after the export. The later
			// versions stay in the history, and the import adds a new current version dated at the
			// import timestamp, e.g. 3.0 at 5 after 2.0 at 4.
			Import theImport = new Import(info.getId(), 1, false,
					ImportConflictBehavior.overwrite,
					new CNWorkPhase(null, "rootimport", "Importing"));
			theImport.invoke();
		});

		// get the imported page
		Page imported = supply(t -> {
			return t.getObject(Page.class, globalPageId);
		});

		// assert imported page
		assertThat(imported).as("Imported page").isNotNull();
		return imported;
	}
}
