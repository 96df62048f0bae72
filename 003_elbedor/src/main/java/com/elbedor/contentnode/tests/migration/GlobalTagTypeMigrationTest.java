/*
 * Runs a global tag type migration job against a fixed set of data and checks, for every parameter
 * combination, which objects were switched from the source construct to the target construct. The
 * data is three nodes (master, a channel of master, and an unrelated other node), templates, pages
 * and object property definitions, all built on the source construct. setUpTestData builds this
 * data in the current transaction. testMigration builds the request, runs the job, commits, fills
 * expectMigration and then calls the assertMigrated overloads, which read that map. The
 * LoggingPostProcessor record is reset before each run and queried at the end, so post processing
 * can be checked against migration.
 */
package com.elbedor.contentnode.tests.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.MultichannellingFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.migration.jobs.TagTypeMigrationJob;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.ObjectTagDefinition;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.parttype.HTMLPartType;
import com.elbedor.contentnode.rest.model.migration.MigrationPartMapping;
import com.elbedor.contentnode.rest.model.migration.MigrationPostProcessor;
import com.elbedor.contentnode.rest.model.migration.TagTypeMigrationMapping;
import com.elbedor.contentnode.rest.model.request.migration.TagTypeMigrationRequest;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.DBTestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Tests for migrating global tag types
 */
@RunWith(value = Parameterized.class)
public class GlobalTagTypeMigrationTest {

	/**
	 * One database context is shared by all parameterized runs, so each run's setUpTestData and
	 * cleanupTestData must leave it usable for the next run.
	 */
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/**
	 * Option whether to migrate pages
	 */
	protected boolean pages;

	/**
	 * Option whether to migrate templates
	 */
	protected boolean templates;

	/**
	 * Option whether to migrate object properties
	 */
	protected boolean objTagDefs;

	/**
	 * List of node restrictions (if empty: all nodes are handled)
	 */
	protected List<NodeRestriction> restriction;

	/**
	 * Option whether to use a post processor
	 */
	protected boolean postProcessor;

	/**
	 * Master node
	 */
	private Node master;

	/**
	 * Channel
	 */
	private Node channel;

	/**
	 * Other node (not related with master node)
	 */
	private Node other;

	/**
	 * Construct to migrate from
	 */
	private Construct sourceConstruct;

	/**
	 * Construct to migrate to (given mapping for source construct)
	 */
	private Construct targetConstruct;

	/**
	 * Object Property definition (global, all nodes)
	 */
	private ObjectTagDefinition oeAllNodes;

	/**
	 * Object Property definition for master node
	 */
	private ObjectTagDefinition oeMaster;

	/**
	 * Object Property definition for other node
	 */
	private ObjectTagDefinition oeOther;

	/**
	 * Object Property definition for master and other node
	 */
	private ObjectTagDefinition oeMasterOther;

	/**
	 * Template for master node
	 */
	private Template masterTemplate;

	/**
	 * Template for other node
	 */
	private Template otherTemplate;

	/**
	 * Template for both master node and other node
	 */
	private Template bothTemplate;

	/**
	 * Page for master node
	 */
	private Page masterPage;

	/**
	 * Template for channel
	 */
	private Template channelTemplate;

	/**
	 * Page for channel
	 */
	private Page channelPage;

	/**
	 * Page for other node
	 */
	private Page otherPage;

	/**
	 * Map to store whether we expect an object to be migrated
	 */
	private Map<NodeObject, Boolean> expectMigration;

	/**
	 * Get the test parameters
	 * @return combinations of pages, templates, object properties, node restrictions and post processor options
	 */
	@Parameterized.Parameters(name = "{index}: pages {0}, templates {1}, object properties {2}, nodes {3}, postprocessor {4}")
	public static Collection<Object[]> data() {
		// Builds 56 parameter sets: 7 non-empty combinations of the three handle flags × 4
		// restriction lists × 2 post processor settings.
		Collection<Object[]> data = new ArrayList<>();

		for (boolean pages : Arrays.asList(true, false)) {
			for (boolean templates : Arrays.asList(true, false)) {
				for (boolean objTagDefs : Arrays.asList(true, false)) {
					// The combination with pages, templates and object properties all false is
					// skipped, which leaves 7 of the 8 flag combinations.
					if (pages || templates || objTagDefs) {
						// The lists are typed List<?> here and reach the constructor as
						// List<NodeRestriction>. NodeRestriction.other never appears alone in a
						// list, so the other node is only handled when the list is empty.
						for (List<?> restriction : Arrays.asList(
								Collections.emptyList(),
								Arrays.asList(NodeRestriction.master),
								Arrays.asList(NodeRestriction.channel),
								Arrays.asList(NodeRestriction.master, NodeRestriction.channel))) {
							for (boolean postProcessor : Arrays.asList(true, false)) {
								// The array order must match the constructor parameters and the
								// {0}..{4} placeholders of the test name.
								data.add(new Object[] { pages, templates, objTagDefs, restriction, postProcessor });
							}
						}
					}
				}
			}
		}

		return data;
	}

	/**
	 * Create test instance
	 * @param pages whether to migrate pages
	 * @param templates whether to migrate templates
	 * @param objTagDefs whether to migrate object properties
	 * @param restriction node restrictions
	 * @param postProcessor whether to use a post processor
	 */
	public GlobalTagTypeMigrationTest(boolean pages, boolean templates, boolean objTagDefs, List<NodeRestriction> restriction,
			boolean postProcessor) {
		// These fields drive the request built in testMigration and the expectations computed by
		// isHandled.
		this.pages = pages;
		this.templates = templates;
		this.objTagDefs = objTagDefs;
		this.restriction = restriction;
		this.postProcessor = postProcessor;
	}

	/**
	 * Setup test data
	 * @throws Exception
	 */
	@Before
	public void setUpTestData() throws Exception {
		// The processed record is reset through the class, so it is state shared across runs;
		// without the reset, isProcessed could report objects from an earlier parameter run.
		LoggingPostProcessor.reset();

		// enable multichannelling in the first transaction
		Transaction t = TransactionManager.getCurrentTransaction();

		// The multichannelling feature is switched on in the node preferences before login, and
		// before createChannel is called further down.
		t.getNodeConfig().getDefaultPreferences().setFeature(Feature.MULTICHANNELLING.toString().toLowerCase(), true);

		testContext.getContext().login("node", "node");

		// The current transaction is fetched again after login rather than reusing the earlier
		// reference.
		t = TransactionManager.getCurrentTransaction();

		master = ContentNodeTestDataUtils.createNode("master", "Master Node", ContentNodeTestDataUtils.PublishTarget.NONE);
		channel = ContentNodeTestDataUtils.createChannel(master, "Channel", "channel", "/", ContentNodeTestDataUtils.PublishTarget.NONE);
		other = ContentNodeTestDataUtils.createNode("other", "Other Node", ContentNodeTestDataUtils.PublishTarget.NONE);

		// Both constructs use the HTML part type with a single part. testMigration maps part 0 of
		// one to part 0 of the other.
		sourceConstruct = t.getObject(Construct.class, ContentNodeTestDataUtils.createConstruct(master, HTMLPartType.class, "migratefrom", "part"));
		targetConstruct = t.getObject(Construct.class, ContentNodeTestDataUtils.createConstruct(master, HTMLPartType.class, "migrateto", "part"));

		// 10002 is the object type of folders
		oeAllNodes = ContentNodeTestDataUtils.createObjectTagDefinition("tomigrate_all", 10002, sourceConstruct.getId());
		// Each definition is limited to the nodes passed after the construct id. oeAllNodes gets
		// none, and assertMigrated(ObjectTagDefinition) treats an empty node list as applying to
		// all three folders.
		oeMaster = ContentNodeTestDataUtils.createObjectTagDefinition("tomigrate_master", 10002, sourceConstruct.getId(), master);
		oeOther = ContentNodeTestDataUtils.createObjectTagDefinition("tomigrate_other", 10002, sourceConstruct.getId(), other);
		oeMasterOther = ContentNodeTestDataUtils.createObjectTagDefinition("tomigrate_master_other", 10002, sourceConstruct.getId(), master, other);

		// save the folders
		for (Folder f : Arrays.asList(master.getFolder(), channel.getFolder(), other.getFolder())) {
			// Each folder is loaded as an editable copy, saved and committed after the definitions
			// exist. The later object tag checks assert that each folder of a matching node has
			// the tag.
			f = t.getObject(Folder.class, f.getId(), true);
			f.save();
			t.commit(false);
		}

		// create templates
		masterTemplate = ContentNodeTestDataUtils.createTemplate(master.getFolder(), "Master Template", "Master Template",
				ContentNodeTestDataUtils.createTemplateTag(sourceConstruct.getId(), "migrate1", false, false),
				ContentNodeTestDataUtils.createTemplateTag(sourceConstruct.getId(), "migrate2", true, false));

		// Each template gets the same two tags, which differ only in the first flag. Pages are
		// later checked for a content tag named migrate2, but never for migrate1.
		otherTemplate = ContentNodeTestDataUtils.createTemplate(other.getFolder(), "Other Template", "Other Template",
				ContentNodeTestDataUtils.createTemplateTag(sourceConstruct.getId(), "migrate1", false, false),
				ContentNodeTestDataUtils.createTemplateTag(sourceConstruct.getId(), "migrate2", true, false));

		bothTemplate = ContentNodeTestDataUtils.createTemplate(master.getFolder(), "Both Template", "Both Template",
				ContentNodeTestDataUtils.createTemplateTag(sourceConstruct.getId(), "migrate1", false, false),
				ContentNodeTestDataUtils.createTemplateTag(sourceConstruct.getId(), "migrate2", true, false));
		// The template is reloaded editable, linked to the other node's folder as well, and then
		// reloaded read-only after the commit. That link is why its expectation is
		// isHandled(master, other).
		bothTemplate = t.getObject(Template.class, bothTemplate.getId(), true);
		bothTemplate.addFolder(other.getFolder());
		bothTemplate.save();
		t.commit(false);
		bothTemplate = t.getObject(Template.class, bothTemplate.getId());

		// channelTemplate is the channel's localized copy of masterTemplate, so it belongs to the
		// channel restriction rather than to master.
		channelTemplate = ContentNodeTestDataUtils.localize(masterTemplate, channel);

		// create pages
		masterPage = ContentNodeTestDataUtils.createPage(master.getFolder(), masterTemplate, "Master Page");
		// A content tag from the source construct is added to the page. assertMigrated(Page) later
		// looks this tag up under the name migratefrom1.
		masterPage = t.getObject(Page.class, masterPage.getId(), true);
		masterPage.getContent().addContentTag(sourceConstruct.getId());
		masterPage.save();
		t.commit(false);
		masterPage = t.getObject(Page.class, masterPage.getId());
		// channelPage is localized only after the content tag was saved on masterPage.
		channelPage = ContentNodeTestDataUtils.localize(masterPage, channel);

		otherPage = ContentNodeTestDataUtils.createPage(other.getFolder(), otherTemplate, "Other Page");
		otherPage = t.getObject(Page.class, otherPage.getId(), true);
		otherPage.getContent().addContentTag(sourceConstruct.getId());
		otherPage.save();
		t.commit(false);
		otherPage = t.getObject(Page.class, otherPage.getId());
	}

	/**
	 * Cleanup test data
	 * @throws Exception
	 */
	@After
	public void cleanupTestData() throws Exception {
		// Deletion runs in its own Trx, and trx.success() marks it to be committed. The nodes go
		// first; the definitions and then the constructs follow, after the nodes whose templates
		// and pages used them.
		try (Trx trx = new Trx()) {
			// we can neglect checking for other objects, since those will be deleted along with the nodes/master templates
			other.delete();
			channel.delete();
			master.delete();
			oeAllNodes.delete();
			oeMasterOther.delete();
			oeOther.delete();
			oeMaster.delete();
			targetConstruct.delete();
			sourceConstruct.delete();
			trx.success();
		}
	}

	/**
	 * Perform the actual test
	 * 
	 * @throws Exception
	 */
	@Test
	public void testMigration() throws Exception {
		// A single tag type mapping goes from source to target, with one part mapping between the
		// only parts of the two constructs.
		TagTypeMigrationMapping mapping = new TagTypeMigrationMapping();
		mapping.setFromTagTypeId(sourceConstruct.getId());
		mapping.setToTagTypeId(targetConstruct.getId());
		MigrationPartMapping partMapping = new MigrationPartMapping();
		partMapping.setFromPartId(sourceConstruct.getParts().get(0).getId());
		partMapping.setToPartId(targetConstruct.getParts().get(0).getId());
		ArrayList<MigrationPartMapping> partMappings = new ArrayList<>();
		partMappings.add(partMapping);
		mapping.setPartMappings(partMappings);

		TagTypeMigrationRequest request = new TagTypeMigrationRequest();
		request.setType("global");
		ArrayList<TagTypeMigrationMapping> mappings = new ArrayList<>();
		mappings.add(mapping);
		request.setMappings(mappings);

		request.setHandleGlobalPages(pages);
		request.setHandleGlobalTemplates(templates);
		request.setHandleGlobalObjTagDefs(objTagDefs);

		// An empty id list means no restriction. The loop turns enum values into node ids; for
		// example, [master, channel] becomes [master id, channel id].
		request.setRestrictedNodeIds(new ArrayList<>());
		for (NodeRestriction r : restriction) {
			switch (r) {
			case master:
				request.getRestrictedNodeIds().add(master.getId());
				break;
			case channel:
				request.getRestrictedNodeIds().add(channel.getId());
				break;
			case other:
				request.getRestrictedNodeIds().add(other.getId());
				break;
			}
		}

		// The logging post processor is enabled by its class name only when the parameter asks for
		// it. Otherwise nothing is enabled, and no object may be reported as processed.
		if (postProcessor) {
			request.setEnabledPostProcessors(Arrays
					.asList(new MigrationPostProcessor(LoggingPostProcessor.class.getName(), Integer.valueOf(0))));
		}

		TagTypeMigrationJob job = new TagTypeMigrationJob();

		// Runs the job with up to 60 as its argument and requires that it finished in the
		// foreground. The first exception the job collected is then rethrown, so job errors fail
		// the test with their own stack trace.
		setJobParameter(job, request);
		assertTrue("TagTypeMigrationJob must finish in foreground", job.execute(60));
		List<Exception> exceptions = job.getExceptions();
		for (Exception e : exceptions) {
			throw e;
		}

		// The job's work is committed before a system user transaction is started. All further
		// reads and the assertions run in that new transaction.
		TransactionManager.getCurrentTransaction().commit();

		testContext.startSystemUserTransaction();
		// Each object maps to whether it should now use the target construct. For example, with
		// templates true and restriction [channel], only channelTemplate is true among the
		// templates. oeAllNodes ignores restrictions and just follows objTagDefs.
		expectMigration = new HashMap<>();
		expectMigration.put(masterTemplate, templates && isHandled(NodeRestriction.master));
		expectMigration.put(channelTemplate, templates && isHandled(NodeRestriction.channel));
		expectMigration.put(otherTemplate, templates && isHandled(NodeRestriction.other));
		expectMigration.put(bothTemplate, templates && isHandled(NodeRestriction.master, NodeRestriction.other));
		expectMigration.put(masterPage, pages && isHandled(NodeRestriction.master));
		expectMigration.put(channelPage, pages && isHandled(NodeRestriction.channel));
		expectMigration.put(otherPage, pages && isHandled(NodeRestriction.other));
		expectMigration.put(oeAllNodes, objTagDefs);
		expectMigration.put(oeMaster, objTagDefs && isHandled(NodeRestriction.master));
		expectMigration.put(oeMasterOther, objTagDefs && isHandled(NodeRestriction.master, NodeRestriction.other));
		expectMigration.put(oeOther, objTagDefs && isHandled(NodeRestriction.other));

		for (Template template : Arrays.asList(masterTemplate, channelTemplate, otherTemplate, bothTemplate)) {
			assertMigrated(template);
		}

		for (Page page : Arrays.asList(masterPage, channelPage, otherPage)) {
			assertMigrated(page);
		}

		for (ObjectTagDefinition objTagDef : Arrays.asList(oeAllNodes, oeMaster, oeMasterOther, oeOther)) {
			assertMigrated(objTagDef);
		}

		// Templates and pages must be post processed exactly when the post processor is enabled
		// and the object was expected to migrate. Definitions are covered through their folders
		// below.
		for (NodeObject object : Arrays.asList(masterTemplate, channelTemplate, otherTemplate, bothTemplate, masterPage, channelPage, otherPage)) {
			assertEquals("Check whether " + object + " was post processed", Boolean.valueOf(postProcessor && expectMigration.get(object).booleanValue()),
					Boolean.valueOf(LoggingPostProcessor.isProcessed(object)));
		}

		// A folder counts as post processed only if at least one of its object tags comes from a
		// definition expected to migrate. Tags whose definition is not in the map yield null,
		// which getBoolean turns into false.
		for (Folder f : Arrays.asList(master.getFolder(), channel.getFolder(), other.getFolder())) {
			boolean hasMigratedObjectTag = false;
			for (ObjectTag tag : f.getObjectTags().values()) {
				if (ObjectTransformer.getBoolean(expectMigration.get(tag.getDefinition()), false)) {
					hasMigratedObjectTag = true;
					break;
				}
			}
			assertEquals("Check whether " + f + " was post processed", Boolean.valueOf(postProcessor && hasMigratedObjectTag),
					Boolean.valueOf(LoggingPostProcessor.isProcessed(f)));
		}
	}

	/**
	 * Set job parameters
	 * 
	 * @param job job to be modified
	 * @param request request object
	 * @throws NodeException
	 */
	private void setJobParameter(TagTypeMigrationJob job, TagTypeMigrationRequest request) throws NodeException {
		// Copies the request fields into job parameters. The session id and user id come from the
		// current transaction; the session id must be non-null, which depends on the login done in
		// setup.
		job.addParameter("request", request);
		job.addParameter("type", request.getType());
		job.addParameter("objectIds", request.getObjectIds() != null ? new ArrayList<Integer>(request.getObjectIds()) : null);
		job.addParameter("handlePagesByTemplate", request.isHandlePagesByTemplate());
		job.addParameter("handleAllNodes", request.isHandleAllNodes());
		job.addParameter("preventTriggerEvent", request.isPreventTriggerEvent());
		Transaction t = TransactionManager.getCurrentTransaction();
		String sessionId = t.getSessionId();
		assertNotNull("SessionId must be set", sessionId);
		job.addParameter("sessionId", sessionId);
		job.addParameter("userId", t.getUserId());
	}

	/**
	 * Check whether a node restriction is going to be handled
	 * 
	 * @param nodes nodes that are relevant for an object
	 * @return true if it will be handled, false if not
	 */
	private boolean isHandled(NodeRestriction... nodes) {
		// if the request has no restrictions at all, all nodes are handled
		if (restriction.isEmpty()) {
			// With restriction [master], isHandled(master, other) is true; with [channel] it is
			// false. One matching node out of those given is enough.
			return true;
		} else {
			for (NodeRestriction node : nodes) {
				if (restriction.contains(node)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Assert that the page is migrated
	 * 
	 * @param page page to check
	 * @throws NodeException
	 */
	private void assertMigrated(Page page) throws NodeException {
		// Unboxing fails with a NullPointerException if the page was never put into
		// expectMigration.
		boolean expected = expectMigration.get(page).booleanValue();

		Transaction t = TransactionManager.getCurrentTransaction();

		// The page is reloaded by id so the tag's construct reflects the state after migration.
		page = t.getObject(Page.class, page.getId());
		ContentTag tag = page.getContentTag("migratefrom1");
		assertNotNull("Tag 'migratefrom1' must exist in page " + page, tag);
		if (expected) {
			assertTrue(page + " was expected to be migrated", targetConstruct.equals(tag.getConstruct()));
		} else {
			assertTrue(page + " was not expected to be migrated", sourceConstruct.equals(tag.getConstruct()));
		}
	}

	/**
	 * Assert that the template is migrated
	 * 
	 * @param template template to check
	 * @throws NodeException
	 */
	private void assertMigrated(Template template) throws NodeException {
		// The template and both of its tags must switch together: both target when expected, both
		// source otherwise.
		boolean expected = expectMigration.get(template).booleanValue();

		Transaction t = TransactionManager.getCurrentTransaction();

		template = t.getObject(Template.class, template.getId());
		TemplateTag migrate1 = template.getTemplateTag("migrate1");
		assertNotNull("Tag 'migrate1' must exist in template " + template, migrate1);

		TemplateTag migrate2 = template.getTemplateTag("migrate2");
		assertNotNull("Tag 'migrate2' must exist in template " + template, migrate2);

		if (expected) {
			assertTrue(template + " was expected to be migrated", targetConstruct.equals(migrate1.getConstruct()));
			assertTrue(template + " was expected to be migrated", targetConstruct.equals(migrate2.getConstruct()));
		} else {
			assertTrue(template + " was not expected to be migrated", sourceConstruct.equals(migrate1.getConstruct()));
			assertTrue(template + " was not expected to be migrated", sourceConstruct.equals(migrate2.getConstruct()));
		}

		// Only pages that are not channel-specific, or whose template's channel variant is this
		// template, are checked. A channel page is therefore checked only through its own channel
		// template.
		for (Page page : template.getPages()) {
			Node pageChannel = page.getChannel();
			if (pageChannel == null || template.equals(MultichannellingFactory.getChannelVariant(page.getTemplate(), channel))) {
				ContentTag tag = page.getContentTag("migrate2");
				assertNotNull("Tag 'migrate2' must exist in " + page, tag);
				// A page's migrate2 tag keeps the source construct only if neither the template
				// nor the page was expected to migrate. For example, with templates true, pages
				// false and restriction [master], masterPage's migrate2 still must use the target.
				if (!expected && expectMigration.get(page).booleanValue() == false) {
					assertTrue(page + " was not expected to be migrated", sourceConstruct.equals(tag.getConstruct()));
				} else {
					assertTrue(page + " was expected to be migrated", targetConstruct.equals(tag.getConstruct()));
				}
			}
		}
	}

	/**
	 * Assert that the object property is migrated
	 * 
	 * @param objTagDef objtagdef to check
	 * @throws NodeException
	 */
	private void assertMigrated(ObjectTagDefinition objTagDef) throws NodeException {
		// The definition is reloaded, and its own object tag must carry the expected construct
		// before the folders are checked.
		boolean expected = expectMigration.get(objTagDef).booleanValue();

		Transaction t = TransactionManager.getCurrentTransaction();

		objTagDef = t.getObject(ObjectTagDefinition.class, objTagDef.getId());
		List<Node> objTagDefNodes = objTagDef.getNodes();

		if (expected) {
			assertTrue(objTagDef + " was expected to be migrated", targetConstruct.equals(objTagDef.getObjectTag().getConstruct()));
		} else {
			assertTrue(objTagDef + " was not expected to be migrated", sourceConstruct.equals(objTagDef.getObjectTag().getConstruct()));
		}

		// The folder lookup uses the tag name without the "object." prefix, so the prefix is
		// stripped once if present.
		String name = objTagDef.getObjectTag().getName();
		if (name.startsWith("object.")) {
			name = name.substring("object.".length());
		}
		for (Folder f : Arrays.asList(master.getFolder(), channel.getFolder(), other.getFolder())) {
			// Only folders whose owning node is in the definition's node list are checked, or all
			// three folders when the list is empty. For example, oeOther checks only folders owned
			// by the other node.
			if (objTagDefNodes.isEmpty() || objTagDefNodes.contains(f.getOwningNode())) {
				ObjectTag tag = f.getObjectTag(name);
				assertNotNull(f + " is expected to have object tag " + name, tag);
				if (expected) {
					assertTrue("Object property" + objTagDef.getObjectTag().getName() + " of " + f + " was expected to be migrated",
							targetConstruct.equals(tag.getConstruct()));
				} else {
					assertTrue("Object property" + objTagDef.getObjectTag().getName() + " of " + f + " was not expected to be migrated",
							sourceConstruct.equals(tag.getConstruct()));
				}
			}
		}
	}

	/**
	 * Enum for different node restrictions
	 */
	public enum NodeRestriction {
		/**
		 * testMigration maps each value to the fixture node of the same name when it fills the
		 * restricted node ids.
		 */
		master, channel, other;
	}
}
