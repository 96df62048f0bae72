package com.elbedor.contentnode.tests.nodeobject;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.OpResult;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.tests.assertj.GCNAssertions;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Testcases for moving pages between folders of a master and its channel
 */
@GCNFeature(set = { Feature.MULTICHANNELLING, Feature.NICE_URLS })
public class PageMoveTest {
	// One database context for the whole class, so the static node, channel and template below
	// outlive single tests.
	@ClassRule
	public static DBTestContext context = new DBTestContext();

	private static Node node;

	private static Node channel;

	private static Template template;

	/**
	 * Create master, channel and template
	 * @throws NodeException
	 */
	@BeforeClass
	public static void setupOnce() throws NodeException {
		// Commit the context's open transaction before the Trx blocks below create the test
		// objects.
		context.getContext().getTransaction().commit();

		node = Trx.supply(() -> ContentNodeTestDataUtils.createNode());
		// The channel is created from the master node, so the node must exist first.
		channel = Trx.supply(() -> ContentNodeTestDataUtils.createChannel(node, "Channel", "channel", "/"));
		// The template sits in the master's root folder and is used by every page created in the
		// tests.
		template = Trx.supply(() -> ContentNodeTestDataUtils.createTemplate(node.getFolder(), "Template"));
	}

	/**
	 * Clear master and channel
	 * @throws NodeException
	 */
	@Before
	public void setup() throws NodeException {
		// Pages from earlier tests would act as obstructors, so both master and channel are
		// cleared before each test.
		Trx.operate(() -> ContentNodeTestDataUtils.clear(node));
		Trx.operate(() -> ContentNodeTestDataUtils.clear(channel));
	}

	/**
	 * Test that the move from a folder (in the channel) to another folder is allowed (without an obstructing page)
	 * @throws NodeException
	 */
	@Test
	public void testMoveFromLocalToInherited() throws NodeException {
		// Passing the channel makes the source folder local to the channel. The target below is
		// created without it and so belongs to the master.
		Folder source = Trx.supply(() -> ContentNodeTestDataUtils.createFolder(node.getFolder(), "Source", channel));
		Folder target = Trx.supply(() -> ContentNodeTestDataUtils.createFolder(node.getFolder(), "Target"));
		Page page = Trx.supply(() -> ContentNodeTestDataUtils.createPage(source, template, "Page", channel));

		// The move is done in the channel's scope. With nothing clashing in /target, the result
		// must be OK.
		OpResult result = Trx.supply(() -> page.move(target, channel.getId(), true));
		GCNAssertions.assertThat(result.isOK()).as("Moving succeeded").isTrue();
	}

	/**
	 * Test that the move from a folder (in the channel) to another folder is not allowed, if an obstructing page exists in the channel
	 * @throws NodeException
	 */
	@Test
	public void testMoveFromLocalToInheritedWithLocalObstructor() throws NodeException {
		Folder source = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Source");
			// Setting channel info makes this folder local to the channel while keeping its own
			// channel set id.
			f.setChannelInfo(channel.getId(), f.getChannelSetId());
			f.setPublishDir("/source");
		}));
		Folder target = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Target");
			f.setPublishDir("/target");
		}));
		// This folder is local to the channel and uses the same publish dir /target as the target
		// folder, so its pages share that publish path.
		Folder obstructionFolder = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Obstructor");
			f.setChannelInfo(channel.getId(), f.getChannelSetId());
			f.setPublishDir("/target");
		}));
		// create an obstructing page in the channel
		Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(obstructionFolder.getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			// A fixed filename in /target, which the moved page is expected to clash with.
			p.setFilename("page.html");
			p.setChannelInfo(channel.getId(), p.getChannelSetId());
		}));
		Page page = Trx.supply(() -> ContentNodeTestDataUtils.createPage(source, template, "Page", channel));

		// The move must fail because the channel already holds page.html under /target.
		OpResult result = Trx.supply(() -> page.move(target, channel.getId(), true));
		GCNAssertions.assertThat(result.isOK()).as("Moving succeeded").isFalse();
	}

	/**
	 * Test that the move from a folder (in the channel) to another folder is not allowed, if an obstructing page exists in the master
	 * @throws NodeException
	 */
	@Test
	public void testMoveFromLocalToInheritedWithInheritedObstructor() throws NodeException {
		Folder source = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Source");
			f.setChannelInfo(channel.getId(), f.getChannelSetId());
			f.setPublishDir("/source");
		}));
		Folder target = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Target");
			f.setPublishDir("/target");
		}));
		// Unlike the local obstructor case, this folder has no channel info. It lives in the
		// master and is inherited by the channel with publish dir /target.
		Folder obstructionFolder = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Obstructor");
			f.setPublishDir("/target");
		}));
		// create an obstructing page in the folder (in the master)
		Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(obstructionFolder.getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			p.setFilename("page.html");
		}));
		Page page = Trx.supply(() -> ContentNodeTestDataUtils.createPage(source, template, "Page", channel));

		// The move must fail even though the obstructor is in the master, because it is visible in
		// the channel scope.
		OpResult result = Trx.supply(() -> page.move(target, channel.getId(), true));
		GCNAssertions.assertThat(result.isOK()).as("Moving succeeded").isFalse();
	}
}
