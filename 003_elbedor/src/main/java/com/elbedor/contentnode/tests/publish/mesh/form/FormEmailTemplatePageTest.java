/*
 * Checks that pages whose template uses the forms markup language (e-mail template pages) are
 * never written to the content repository or the publish directory and are never dirted, while an
 * otherwise identical normal page is. A class setup creates one node, finds the forms markup
 * language and builds one template with it and one without. The node and its content repository
 * are shared through static fields. Before each test the node is cleared and instant publishing is
 * switched off, so every test starts from empty pages and the same repository settings. Each test
 * then builds one page per template and compares how the two are treated.
 */
package com.elbedor.contentnode.tests.publish.mesh.form;

import static org.assertj.core.api.Assertions.assertThat;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.MarkupLanguage;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.publish.PublishQueue;
import com.elbedor.contentnode.publish.PublishQueue.Action;
import com.elbedor.contentnode.tests.utils.Builder;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestUtils;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;
import com.elbedor.contentnode.testutils.LicenseHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Test case for page checks and publishing with e-mail template pages
 */
@GCNFeature(
	set = {
		Feature.FORMS,
		Feature.MCCR,
		Feature.MULTICHANNELLING
	})
public class FormEmailTemplatePageTest {
	// Supplies the database test context, including the transaction, the publish directory and the
	// publish run used throughout the class.
	@ClassRule
	public static DBTestContext context = new DBTestContext();

	/**
	 * Node
	 */
	private static Node node;

	/**
	 * Content repository
	 */
	private static ContentRepository cr;

	/**
	 * E-Mail Template
	 */
	private static Template eMailTemplate;

	/**
	 * Normal Template
	 */
	private static Template normalTemplate;

	@BeforeClass
	public static void setupOnce() throws Exception {
		LicenseHelper.init();

		// Commits the context's own transaction before the setup opens its own transactions
		// through Trx.
		context.getContext().getTransaction().commit();

		// Looks up the id of the markup language whose feature column is "forms" and loads that
		// object; the assertion below stops the setup if no such markup language could be loaded.
		MarkupLanguage formsTemplateMarkupLanguage = Trx.supply(t -> t.getObject(MarkupLanguage.class, DBUtils.select("SELECT id FROM ml WHERE feature = ?", ps -> {
			ps.setString(1, "forms");
		}, DBUtils.firstInt("id"))));
		assertThat(formsTemplateMarkupLanguage).as("Forms e-mail template ml").isNotNull();

		// PublishTarget.BOTH lets the tests check the same page in the content repository and in
		// the publish directory.
		node = Trx.supply(() -> ContentNodeTestDataUtils.createNode("host", "Test Node", ContentNodeTestDataUtils.PublishTarget.BOTH, true, false));
		cr = Trx.supply(() -> node.getContentRepository());

		// The forms markup language id is the only difference from the normal template below, so
		// it alone decides which pages count as e-mail template pages.
		eMailTemplate = Builder.create(Template.class, t -> {
			t.setSource("");
			t.setName("E-Mail Template");
			t.addFolder(node.getFolder());
			t.setMlId(formsTemplateMarkupLanguage.getId());
		}).build();

		normalTemplate = Builder.create(Template.class, t -> {
			t.setSource("");
			t.setName("Normal Template");
			t.addFolder(node.getFolder());
		}).build();

		// Runs one publish process after the fixtures exist and marks the transaction successful
		// so its changes are kept.
		try (Trx trx = new Trx()) {
			context.publish(false);
			trx.success();
		}
	}

	@Before
	public void setup() throws NodeException {
		Trx.operate(() -> {
			ContentNodeTestDataUtils.clear(node);
		});

		// The shared repository is reset here because testInstantPublishing switches instant
		// publishing on, and that would otherwise carry over to later tests.
		cr = Builder.update(cr, u -> {
			u.setInstantPublishing(false);
		}).build();
	}

	@Test
	public void testInstantPublishing() throws NodeException {
		// With instant publishing on, publishing a page should reach the content repository
		// without a publish run, which is what the assertions below check.
		cr = Builder.update(cr, u -> {
			u.setInstantPublishing(true);
		}).build();

		Page eMailPage = Builder.create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(eMailTemplate.getId());
			p.setName("E-Mail Template Page");
		}).publish().build();

		Page normalPage = Builder.create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(normalTemplate.getId());
			p.setName("Normal Page");
		}).publish().build();

		Trx.operate(() -> {
			ContentNodeTestUtils.assertPublishCR(normalPage, node, true);
			// The e-mail page is expected to be absent even though it was published at the same
			// moment as the normal page.
			ContentNodeTestUtils.assertPublishCR(eMailPage, node, false);
		});
	}

	@Test
	public void testPublishProcess() throws Exception {
		// Instant publishing is off here, so nothing should be written until the explicit publish
		// run below.
		Page eMailPage = Builder.create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(eMailTemplate.getId());
			p.setName("E-Mail Template Page");
		}).publish().build();

		Page normalPage = Builder.create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(normalTemplate.getId());
			p.setName("Normal Page");
		}).publish().build();

		// call the checker and check whether the files do not exist
		Trx.operate(() -> {
			ContentNodeTestUtils.assertPublishCR(normalPage, node, false);
			ContentNodeTestUtils.assertPublishCR(eMailPage, node, false);
			ContentNodeTestUtils.assertPublishFS(context.getPubDir(), normalPage, node, false);
			ContentNodeTestUtils.assertPublishFS(context.getPubDir(), eMailPage, node, false);
		});

		// call the publisher and check whether the files exist
		try (Trx trx = new Trx()) {
			context.publish(false);
			trx.success();
		}

		// call the checker again and check whether the normal page exists, but not the e-mail page
		Trx.operate(() -> {
			ContentNodeTestUtils.assertPublishCR(normalPage, node, true);
			ContentNodeTestUtils.assertPublishCR(eMailPage, node, false);
			ContentNodeTestUtils.assertPublishFS(context.getPubDir(), normalPage, node, true);
			ContentNodeTestUtils.assertPublishFS(context.getPubDir(), eMailPage, node, false);
		});
	}

	/**
	 * Test dirting of e-mail template pages.
	 * Normal pages must be dirted, but not e-mail template pages
	 * @throws Exception
	 */
	@Test
	public void testDirting() throws Exception {
		Page eMailPage = Builder.create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(eMailTemplate.getId());
			p.setName("E-Mail Template Page");
		}).publish().build();

		Page normalPage = Builder.create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(normalTemplate.getId());
			p.setName("Normal Page");
		}).publish().build();

		Trx.operate(() -> {
			// Removes the page dirt entries left by creating and publishing the two pages, so the
			// next dirt call is the only source of entries.
			PublishQueue.undirtObjects(null, Page.TYPE_PAGE, null, -1, -1);
		});

		assertThat(Trx.supply(() -> PublishQueue.getDirtedObjectIds(Page.class, false, node))).as("Dirted page IDs").isEmpty();

		Trx.operate(() -> {
			// Dirts published pages for a dependency; of the two published pages, only the normal
			// one is expected in the dirted set.
			PublishQueue.dirtPublishedPages(null, null, -1, -1, Action.DEPENDENCY);
		});

		assertThat(Trx.supply(() -> PublishQueue.getDirtedObjectIds(Page.class, false, node))).as("Dirted page IDs").containsOnly(normalPage.getId());

		Trx.operate(() -> {
			PublishQueue.undirtObjects(null, Page.TYPE_PAGE, null, -1, -1);
		});

		assertThat(Trx.supply(() -> PublishQueue.getDirtedObjectIds(Page.class, false, node))).as("Dirted page IDs").isEmpty();

		// dirtObject returns the queue entries it created: at least one for the normal page, none
		// for the e-mail page, which also leaves the dirted set unchanged.
		assertThat(Trx.supply(() -> PublishQueue.dirtObject(normalPage, Action.DEPENDENCY, 0))).as("publish queue entries").isNotEmpty();
		assertThat(Trx.supply(() -> PublishQueue.getDirtedObjectIds(Page.class, false, node))).as("Dirted page IDs").containsOnly(normalPage.getId());

		assertThat(Trx.supply(() -> PublishQueue.dirtObject(eMailPage, Action.DEPENDENCY, 0))).as("publish queue entries").isEmpty();
		assertThat(Trx.supply(() -> PublishQueue.getDirtedObjectIds(Page.class, false, node))).as("Dirted page IDs").containsOnly(normalPage.getId());
	}
}
