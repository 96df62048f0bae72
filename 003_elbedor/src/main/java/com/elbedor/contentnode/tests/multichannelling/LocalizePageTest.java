/*
 * Checks the state and version history of the copy LocalizePageCallable makes of a master page in
 * a channel. The master is either offline, published, or published and then modified. The helpers
 * create, publish, modify and localize each run in their own transaction, with the transaction
 * timestamp set to the given second count times 1000. This gives every step a known date, and each
 * helper returns the page as stored after that step. The assertions compare the copy's online and
 * modified flags and its versions with those dates.
 */
package com.elbedor.contentnode.tests.multichannelling;

import static com.elbedor.contentnode.factory.TransactionManager.getCurrentTransaction;
import static com.elbedor.contentnode.tests.assertj.GCNAssertions.assertThat;
import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.assertResponseOK;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.clear;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createChannel;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createNode;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createPage;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createTemplate;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.update;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.MultichannellingFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.job.LocalizePageCallable;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObjectVersion;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.testutils.DBTestContext;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Test cases for the {@link LocalizePageCallable}
 */
public class LocalizePageTest {

	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	private static Node node;
	private static Node channel;
	private static Template template;

	@BeforeClass
	public static void setupOnce() throws NodeException {
		// commit the current transaction of the test context
		testContext.getContext().getTransaction().commit();

		node = Trx.supply(() -> createNode());
		channel = Trx.supply(() -> createChannel(node, "Channel", "channel", "/"));
		template = Trx.supply(() -> createTemplate(node.getFolder(), "Template"));
	}

	/**
	 * Clears the channel and then the node before each test, so pages left by earlier tests, all
	 * named Master, are gone.
	 */
	@Before
	public void clean() throws NodeException {
		Trx.operate(() -> {
			clear(channel);
			clear(node);
		});
	}

	@Test
	public void testOffline() throws NodeException {
		Page masterPage = create(1);
		Page localizedCopy = localize(masterPage, 2);

		// Localized at second 2, so the expected single version 0.1 is current, unpublished and
		// dated 2.
		Trx.consume(m -> assertThat(localizedCopy).as("Localized Copy").isNotEqualTo(m).isOffline().isNotModified()
				.hasVersions(
				new NodeObjectVersion().setNumber("0.1").setCurrent(true).setPublished(false).setDate(2)), masterPage);
	}

	@Test
	public void testPublished() throws NodeException {
		Page masterPage = create(1);
		masterPage = publish(masterPage, 2);
		Page localizedCopy = localize(masterPage, 3);

		// Published at 2 and localized at 3, so the copy is online with one published version 1.0
		// dated 3.
		Trx.consume(m -> assertThat(localizedCopy).as("Localized Copy").isNotEqualTo(m).isOnline().isNotModified()
				.hasVersions(
				new NodeObjectVersion().setNumber("1.0").setCurrent(true).setPublished(true).setDate(3)), masterPage);
	}

	@Test
	public void testPublishedAndModified() throws NodeException {
		Page masterPage = create(1);
		masterPage = publish(masterPage, 2);
		masterPage = modify(masterPage, 3);
		Page localizedCopy = localize(masterPage, 4);

		// Master published at 2, modified at 3 and localized at 4. The copy is expected online and
		// modified, with a published 1.0 dated 4 and a current unpublished 1.1 dated 5.
		Trx.consume(m -> assertThat(localizedCopy).as("Localized Copy").isNotEqualTo(m).isOnline().isModified()
				.hasVersions(
				new NodeObjectVersion().setNumber("1.1").setCurrent(true).setPublished(false).setDate(5),
				new NodeObjectVersion().setNumber("1.0").setCurrent(false).setPublished(true).setDate(4)), masterPage);
	}

	/**
	 * Seconds become milliseconds; for example, timestamp 3 sets 3000 on the transaction.
	 */
	protected Page create(int timestamp) throws NodeException {
		return Trx.supply(t -> {
			t.setTimestamp(timestamp * 1000L);
			return createPage(node.getFolder(), template, "Master");
		});
	}

	protected Page publish(Page page, int timestamp) throws NodeException {
		return Trx.execute(p -> {
			TransactionManager.getCurrentTransaction().setTimestamp(timestamp * 1000L);
			return update(p, upd -> upd.publish());
		}, page);
	}

	/**
	 * Takes an editable copy, renames it, saves and unlocks it, and returns the reloaded page so
	 * callers see the stored change.
	 */
	protected Page modify(Page page, int timestamp) throws NodeException {
		return Trx.execute(p -> {
			Transaction t = getCurrentTransaction();
			t.setTimestamp(timestamp * 1000L);
			Page p2 = t.getObject(p, true);
			p2.setName(p2.getName() + " Modified");
			p2.save();
			p2.unlock();
			return p2.reload();
		}, page);
	}

	protected Page localize(Page page, int timestamp) throws NodeException {
		Trx.operate(t -> {
			t.setTimestamp(timestamp * 1000L);
			// Localizes the master into the channel with the flag true; the response must be OK.
			LocalizePageCallable callable = new LocalizePageCallable(page.getId(), channel.getId(), true);
			try {
				assertResponseOK(callable.call());
			} catch (NodeException e) {
				throw e;
			} catch (Exception e) {
				throw new NodeException(e);
			}
		});

		// Looked up in a new transaction after the localization committed; returns the page's
		// variant in the channel.
		return Trx.supply(() -> MultichannellingFactory.getChannelVariant(page, channel));
	}
}
