/*
 * Checks which form versions PurgeVersionsJob removes. Each test builds a version history by
 * running create, update, publish, plan or delete in separate transactions whose timestamps are
 * set to small second values. It asserts the history, runs the job with a cut-off in seconds,
 * reloads the form and asserts what is left. The one shared node is made once per class and
 * cleared after every test, so each test starts from the same node.
 */
package com.elbedor.contentnode.tests.versioning;

import static com.elbedor.contentnode.tests.assertj.GCNAssertions.assertThat;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.clear;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.create;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createNode;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.getLanguage;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.update;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.factory.Wastebin;
import com.elbedor.contentnode.factory.WastebinFilter;
import com.elbedor.contentnode.object.Form;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObjectVersion;
import com.elbedor.contentnode.scheduler.PurgeVersionsJob;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.PublishTarget;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Test cases for purging form versions
 */
@GCNFeature(set = { Feature.FORMS, Feature.WASTEBIN, Feature.MESH_CONTENTREPOSITORY })
public class FormPurgeVersionsTest {
	// Class rule supplying the database context; its transaction is used once in setup, and all
	// later work runs through Trx blocks.
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/**
	 * Node
	 */
	private static Node node;

	@BeforeClass
	public static void setupOnce() throws NodeException {
		// The context's transaction is committed before the Trx blocks, so its work is stored
		// before the node is created in separate transactions.
		Transaction t = testContext.getContext().getTransaction();
		t.commit();

		// create the node
		node = Trx.supply(() -> createNode("hostname", "Test Node", PublishTarget.NONE,
				getLanguage("de"), getLanguage("en")));
		// The forms feature is switched on for this node as well as through the class-level
		// feature set, so forms can be created in its folder.
		Trx.consume(n -> n.activateFeature(Feature.FORMS), node);
	}

	// Runs after every test so the forms from one test's history are not seen by the next test,
	// which reuses the same static node.
	@After
	public void clean() throws NodeException {
		Trx.operate(() -> clear(node));
	}

	/**
	 * Test purging versions of non-published forms
	 * @throws NodeException
	 */
	@Test
	public void testPurge() throws NodeException {
		// Each step uses its own transaction timestamp, so version dates follow the numbers
		// passed: 1, 2, 3 give versions 0.1, 0.2 and 0.3.
		Form form = createForm("Initial Version", 1);
		form = updateForm(form, "Version 2", 2);
		form = updateForm(form, "Version 3", 3);
		Trx.consume(f -> assertThat(f).hasVersions(
				new NodeObjectVersion().setNumber("0.3").setCurrent(true).setPublished(false).setDate(3),
				new NodeObjectVersion().setNumber("0.2").setCurrent(false).setPublished(false).setDate(2),
				new NodeObjectVersion().setNumber("0.1").setCurrent(false).setPublished(false).setDate(1)), form);

		// With a cut-off of 4 all three versions are older, yet only the current version 0.3 (date
		// 3) is expected to remain.
		Trx.operate(() -> runPurgeVersionsJob(4));
		// The form is reloaded in a new transaction so the assertion reads the versions as stored
		// after the job, not the state held before it.
		form = Trx.execute(f -> f.reload(), form);
		Trx.consume(f -> assertThat(f).hasVersions(
				new NodeObjectVersion().setNumber("0.3").setCurrent(true).setPublished(false).setDate(3)), form);
	}

	/**
	 * Test purging versions of forms, where some published version was present
	 * @throws NodeException
	 */
	@Test
	public void testPurgePublished() throws NodeException {
		Form form = createForm("Initial Version", 1);
		form = updateForm(form, "Version 2", 2);
		// Publishing at time 3 adds no version dated 3; the existing version dated 2 becomes the
		// published 1.0, and the later update makes 1.1.
		form = publishForm(form, 3);
		form = updateForm(form, "Version 3", 4);
		Trx.consume(f -> assertThat(f).hasVersions(
				new NodeObjectVersion().setNumber("1.1").setCurrent(true).setPublished(false).setDate(4),
				new NodeObjectVersion().setNumber("1.0").setCurrent(false).setPublished(true).setDate(2),
				new NodeObjectVersion().setNumber("0.1").setCurrent(false).setPublished(false).setDate(1)), form);

		// Cut-off 5 is past every version date, yet the published 1.0 is expected to survive along
		// with the current 1.1; only 0.1 goes.
		Trx.operate(() -> runPurgeVersionsJob(5));
		form = Trx.execute(f -> f.reload(), form);
		Trx.consume(f -> assertThat(f).hasVersions(
				new NodeObjectVersion().setNumber("1.1").setCurrent(true).setPublished(false).setDate(4),
				new NodeObjectVersion().setNumber("1.0").setCurrent(false).setPublished(true).setDate(2)), form);
	}

	/**
	 * Test purging versions of forms, where some version was planned for publishing
	 * @throws NodeException
	 */
	@Test
	public void testPurgePlanned() throws NodeException {
		Form form = createForm("Initial Version", 1);
		form = updateForm(form, "Version 2", 2);
		// The form is planned for time 10, later than the cut-off of 5 used below; the version
		// dated 2 becomes 1.0 without being marked published.
		form = planForm(form, 10, 3);
		form = updateForm(form, "Version 3", 4);
		Trx.consume(f -> assertThat(f).hasVersions(
				new NodeObjectVersion().setNumber("1.1").setCurrent(true).setPublished(false).setDate(4),
				new NodeObjectVersion().setNumber("1.0").setCurrent(false).setPublished(false).setDate(2),
				new NodeObjectVersion().setNumber("0.1").setCurrent(false).setPublished(false).setDate(1)), form);

		// The planned version 1.0 is expected to survive the purge even though it is neither
		// current nor published.
		Trx.operate(() -> runPurgeVersionsJob(5));
		form = Trx.execute(f -> f.reload(), form);
		Trx.consume(f -> assertThat(f).hasVersions(
				new NodeObjectVersion().setNumber("1.1").setCurrent(true).setPublished(false).setDate(4),
				new NodeObjectVersion().setNumber("1.0").setCurrent(false).setPublished(false).setDate(2)), form);
	}

	/**
	 * Test purging versions of deleted form
	 * @throws NodeException
	 */
	@Test
	public void testPurgeWastebin() throws NodeException {
		Form form = createForm("Initial Version", 1);
		form = updateForm(form, "Version 2", 2);
		form = updateForm(form, "Version 3", 3);
		// The form goes to the wastebin before the purge, to show that deleted forms are purged
		// too.
		deleteForm(form);
		Trx.consume(f -> assertThat(f).hasVersions(
				new NodeObjectVersion().setNumber("0.3").setCurrent(true).setPublished(false).setDate(3),
				new NodeObjectVersion().setNumber("0.2").setCurrent(false).setPublished(false).setDate(2),
				new NodeObjectVersion().setNumber("0.1").setCurrent(false).setPublished(false).setDate(1)), form);

		Trx.operate(() -> runPurgeVersionsJob(4));
		form = Trx.execute(f -> {
			// Without including the wastebin, reloading the deleted form would not find it, so the
			// filter is opened only around the reload.
			try (WastebinFilter wb = new WastebinFilter(Wastebin.INCLUDE)) {
				return f.reload();
			}
		}, form);
		Trx.consume(f -> assertThat(f).isDeleted().hasVersions(
			new NodeObjectVersion().setNumber("0.3").setCurrent(true).setPublished(false).setDate(3)), form);
	}

	/**
	 * Test purging only some versions of a form
	 * @throws NodeException
	 */
	@Test
	public void testPurgePartial() throws NodeException {
		Form form = createForm("Initial Version", 1);
		form = updateForm(form, "Version 2", 2);
		form = updateForm(form, "Version 3", 3);
		form = updateForm(form, "Version 4", 4);

		Trx.consume(f -> assertThat(f).hasVersions(
				new NodeObjectVersion().setNumber("0.4").setCurrent(true).setPublished(false).setDate(4),
				new NodeObjectVersion().setNumber("0.3").setCurrent(false).setPublished(false).setDate(3),
				new NodeObjectVersion().setNumber("0.2").setCurrent(false).setPublished(false).setDate(2),
				new NodeObjectVersion().setNumber("0.1").setCurrent(false).setPublished(false).setDate(1)), form);

		// With a cut-off of 3, versions dated 1 and 2 are removed, while 0.3, dated exactly 3, is
		// kept together with the current 0.4.
		Trx.operate(() -> runPurgeVersionsJob(3));

		form = Trx.execute(f -> f.reload(), form);
		Trx.consume(f -> assertThat(f).hasVersions(
				new NodeObjectVersion().setNumber("0.4").setCurrent(true).setPublished(false).setDate(4),
				new NodeObjectVersion().setNumber("0.3").setCurrent(false).setPublished(false).setDate(3)), form);
	}

	/**
	 * Create a form and return it
	 * @return form
	 * @throws NodeException
	 */
	protected Form createForm(String name, int timestamp) throws NodeException {
		return Trx.supply(t -> {
			// Seconds are turned into milliseconds with a long factor, so the product is computed
			// as a long; the asserted version dates are the seconds passed in.
			t.setTimestamp(timestamp * 1000L);

			return create(Form.class, f -> {
				f.setFolderId(node.getFolder().getId());
				f.setName(name);
			});
		});
	}

	/**
	 * Create a new version of the given form
	 * @param form form
	 * @return updated form
	 * @throws NodeException
	 */
	protected Form updateForm(Form form, String name, int timestamp) throws NodeException {
		return Trx.execute(f -> {
			// The transaction opened by Trx.execute is fetched here so its timestamp can be set
			// before the update stores a new version.
			Transaction t = TransactionManager.getCurrentTransaction();
			t.setTimestamp(timestamp * 1000L);

			// Renaming the form is the change that makes the update create a new version.
			return update(f, upd -> upd.setName(name));
		}, form);
	}

	/**
	 * Publish the given form
	 * @param form form
	 * @return published form
	 * @throws NodeException
	 */
	protected Form publishForm(Form form, int timestamp) throws NodeException {
		return Trx.execute(f -> {
			Transaction t = TransactionManager.getCurrentTransaction();
			t.setTimestamp(timestamp * 1000L);

			f.publish();
			return f;
		}, form);
	}

	/**
	 * Plan the given form for publishing at the given timestamp
	 * @param form form
	 * @param at timestamp (unix seconds) when to publish
	 * @return planned form
	 * @throws NodeException
	 */
	protected Form planForm(Form form, int at, int timestamp) throws NodeException {
		return Trx.execute(f -> {
			Transaction t = TransactionManager.getCurrentTransaction();
			t.setTimestamp(timestamp * 1000L);

			// The publish time is passed in seconds, unlike the transaction timestamp, which is
			// set in milliseconds.
			f.publish(at, false);
			return f;
		}, form);
	}

	/**
	 * Delete the given form
	 * @param form form
	 * @throws NodeException
	 */
	protected void deleteForm(Form form) throws NodeException {
		// Deletion runs in its own transaction, so it is committed before the purge job runs.
		Trx.consume(f -> f.delete(), form);
	}

	/**
	 * Run the PurgeVersionsJob for forms with the given unix timestamp
	 * @param purgeTimestamp purge timestamp
	 * @throws NodeException
	 */
	protected void runPurgeVersionsJob(int purgeTimestamp) throws NodeException {
		PurgeVersionsJob job = new PurgeVersionsJob();
		// The cut-off is passed in unix seconds, the same unit as the version dates asserted by
		// the tests.
		job.purgeForms(purgeTimestamp);
	}
}
