/*
 * Checks which nodes get dirted pages when a language variant of a page is created in a channel,
 * for every combination of two settings. One setting decides whether the German dependent page is
 * seen in the channel as inherited from the master or as a localized copy. The other decides
 * whether the English variant in the channel is a localized copy of a master page or a page
 * created locally in the channel. Setup builds a master node with German and English, a channel
 * with its own subchannel, and a side channel. It also adds a velocity template and publishes the
 * dependent page. The test then publishes, creates the channel variant and expects dirted pages
 * only in the channel and its subchannel.
 */
package com.elbedor.contentnode.tests.dirting;

import static com.elbedor.contentnode.tests.utils.ContentNodeTestUtils.assertDirtedObjects;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.PublishTarget;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.lib.db.SQLExecutor;
import com.elbedor.lib.util.FileUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

@RunWith(Parameterized.class)
public class MCLanguageVariantDirtingTest {
	@Rule
	public DBTestContext testContext = new DBTestContext();

	/**
	 * DependentPage indicates whether the dependent page is inherited from master node or
	 * whether it is localized.
	 */
	public enum DependentPage {
		/**
		 * INHERITED uses the master page itself in the channel; LOCALIZED makes a channel copy of
		 * it first.
		 */
		INHERITED, LOCALIZED
	}

	/**
	 * LanguageVariant indicates whether the language variant is
	 * localized from the master or locally created in the channel.
	 */
	public enum LanguageVariant {
		/**
		 * LOCALIZED first creates the English page in the master and copies it into the channel;
		 * LOCAL creates it in the channel only.
		 */
		LOCALIZED, LOCAL
	}

	/**
	 * The name pattern puts the run index and both enum values into each test name.
	 */
	@Parameters(name = "{index}: Dependent Page {0}, Language Variant {1}")
	public static Collection<Object[]> data() {
		Collection<Object[]> data = new ArrayList<>();

		// Nested loops over both enums give 2 × 2 = 4 parameter arrays, ordered by dependent page
		// first, for example {INHERITED, LOCALIZED}, then {INHERITED, LOCAL}.
		for (DependentPage dep : DependentPage.values()) {
			for (LanguageVariant langVar : LanguageVariant.values()) {
				data.add(new Object[] { dep, langVar });
			}
		}

		return data;
	}

	private DependentPage dep;
	private LanguageVariant langVar;

	// Structure
	private Node master;
	private Node channel;
	private Node subChannel;
	private Node sideChannel;

	// Content Language
	private ContentLanguage german;
	private ContentLanguage english;

	// Template and Page
	private Template template;
	private Page dependentPage;

	/**
	 * JUnit calls this once per parameter array from data(), so each instance runs one
	 * combination.
	 */
	public MCLanguageVariantDirtingTest(DependentPage dep, LanguageVariant langVar) {
		this.dep = dep;
		this.langVar = langVar;
	}

	@Before
	public void setup() throws Exception {
		// enable multichannelling feature
		testContext.getContext().getNodeConfig().getDefaultPreferences().setFeature(Feature.MULTICHANNELLING.toString().toLowerCase(), true);

		// fetch the ids of all languages
		Map<String, Integer> languageIds = new HashMap<>();
		// Maps each language code to its id, so the German and English languages can be looked up
		// by "de" and "en" below; a missing code yields null there.
		DBUtils.executeStatement("SELECT id, code FROM contentgroup", new SQLExecutor() {
			@Override
			public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
				while (rs.next()) {
					languageIds.put(rs.getString("code"), rs.getInt("id"));
				}
			}
		});

		// create master node
		Transaction t = TransactionManager.getCurrentTransaction();
		master = ContentNodeTestDataUtils.createNode("master", "Master", PublishTarget.NONE);

		// assign german and english to master
		german = t.getObject(ContentLanguage.class, languageIds.get("de"), true);
		// If the language lookup failed, the test fails here with a clear message instead of
		// later.
		Assert.assertNotNull("German language must exist", german);
		german.getNodes().add(master);
		german.save();
		t.commit(false);
		// The language is reloaded by id after the commit, so later code uses the stored state
		// that includes the node assignment.
		german = t.getObject(ContentLanguage.class, german.getId());
		english = t.getObject(ContentLanguage.class, languageIds.get("en"), true);
		Assert.assertNotNull("English language must exist", english);
		english.getNodes().add(master);
		english.save();
		t.commit(false);
		english = t.getObject(ContentLanguage.class, english.getId());

		channel = ContentNodeTestDataUtils.createChannel(master, "Channel", "channel", "/");
		// The subchannel hangs under the channel, so it inherits the channel's pages; the side
		// channel hangs directly under the master and does not.
		subChannel = ContentNodeTestDataUtils.createChannel(channel, "Subchannel", "subchannel", "/");
		sideChannel = ContentNodeTestDataUtils.createChannel(master, "Sidechannel", "sidechannel", "/");

		// Create velocity construct
		int vtlConstructId = ContentNodeTestDataUtils.createVelocityConstruct(master, "vtl", "vtl");

		// Create template
		template = t.createObject(Template.class);
		template.setName("Template");
		// The template source contains only the "vtl" tag, so every page on this template renders
		// through the velocity construct.
		template.setSource("<node vtl>");
		template.addFolder(master.getFolder());

		// add a template tag for the vtl
		TemplateTag templateTag = t.createObject(TemplateTag.class);
		templateTag.setConstructId(vtlConstructId);
		templateTag.setEnabled(true);
		templateTag.setName("vtl");
		templateTag.setPublic(true);
		template.getTemplateTags().put("vtl", templateTag);

		template.save();
		t.commit(false);

		// Create dependent page in the given language
		dependentPage = t.createObject(Page.class);
		dependentPage.setFolderId(master.getFolder().getId());
		dependentPage.setName("Dependent Page");
		dependentPage.setTemplateId(template.getId());
		dependentPage.setLanguage(german);

		// set the velocity template from the resource languageset.vm
		dependentPage.getContentTag("vtl").getValues().getByKeyname("template")
				.setValueText(FileUtil.stream2String(getClass().getResourceAsStream("languageset.vm"), "UTF-8"));

		dependentPage.save();
		dependentPage.publish();
		t.commit(false);
	}

	@Test
	public void testLanguageVariantCreation() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create the dependent page in channel (if required)
		Page dependentPageInChannel = dependentPage;
		// The localized copy shares the master page's channel set id, which marks it as the
		// channel's version of the same page.
		if (dep == DependentPage.LOCALIZED) {
			dependentPageInChannel = dependentPage.copy();
			dependentPageInChannel.setChannelInfo(channel.getId(), dependentPage.getChannelSetId());
			dependentPageInChannel.save();
			dependentPageInChannel.publish();
			t.commit(false);
		}

		// create the language variant in master
		Page langVariant = null;
		// The master variant gets the dependent page's contentset id, which makes it the English
		// variant of the German page; for LOCAL, langVariant stays null.
		if (langVar == LanguageVariant.LOCALIZED) {
			langVariant = t.createObject(Page.class);
			langVariant.setFolderId(master.getFolder().getId());
			langVariant.setName("Language Variant");
			langVariant.setTemplateId(template.getId());
			langVariant.setContentsetId(dependentPage.getContentsetId());
			langVariant.setLanguage(english);
			langVariant.save();
			langVariant.publish();
			t.commit(false);
		}

		// publish all changes and start a new transaction
		testContext.publish(false);
		t = testContext.startSystemUserTransaction();

		// create the language variant in channel (if required)
		Page langVariantInChannel = null;
		switch (langVar) {
		case LOCALIZED:
			// create localized
			langVariantInChannel = langVariant.copy();
			langVariantInChannel.setChannelInfo(channel.getId(), langVariant.getChannelSetId());
			langVariantInChannel.save();
			langVariantInChannel.publish();
			t.commit(false);
			break;
		case LOCAL:
			langVariantInChannel = t.createObject(Page.class);
			langVariantInChannel.setFolderId(master.getFolder().getId());
			langVariantInChannel.setName("Language Variant");
			langVariantInChannel.setTemplateId(template.getId());
			langVariantInChannel.setContentsetId(dependentPage.getContentsetId());
			// The page passes its own channel set id, so it becomes a page of the channel alone
			// with no master counterpart.
			langVariantInChannel.setChannelInfo(channel.getId(), langVariantInChannel.getChannelSetId());
			langVariantInChannel.setLanguage(english);
			langVariantInChannel.save();
			langVariantInChannel.publish();
			t.commit(false);
			break;
		}

		// Dirting runs in the background worker, so it must finish before the dirted objects are
		// checked.
		testContext.waitForDirtqueueWorker();

		// check dirted objects
		assertDirtedObjects(Page.class, master);
		assertDirtedObjects(Page.class, channel, dependentPageInChannel, langVariantInChannel);
		// The subchannel inherits from the channel and must see the same two pages dirted; the
		// side channel must see none.
		assertDirtedObjects(Page.class, subChannel, dependentPageInChannel, langVariantInChannel);
		assertDirtedObjects(Page.class, sideChannel);
	}
}
