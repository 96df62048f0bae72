package com.elbedor.contentnode.tests.nodeobject;

import static org.junit.Assert.assertEquals;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Disinheritable;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.ChannelStructure;
import com.elbedor.contentnode.testutils.ChannelStructure.Channel;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Base of the parameterized tests moving a page from a folder in a source node (master or
 * channel) into a folder in a target node, with the page possibly localized in a channel and the
 * target folder possibly excluded from or disinherited in channels
 */
@GCNFeature(set = { Feature.MULTICHANNELLING })
public abstract class AbstractMCPageMoveTest {

	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/**
	 * Structure of masters and channels
	 */
	protected static ChannelStructure structure;

	/**
	 * Template of the pages
	 */
	protected static Template template;

	/**
	 * Counter making folder names unique
	 */
	protected static int counter;

	protected Channel source;

	protected Channel target;

	protected boolean differentFolder;

	protected Channel localized;

	protected boolean targetExcluded;

	protected List<Channel> targetDisinherited;

	/**
	 * Get the test variations for all targets
	 * @param differentFolder true to move into a different folder
	 * @param targetExcluded true to exclude the target folder from channels
	 * @return test variations
	 */
	public static Collection<Object[]> data(boolean differentFolder, boolean targetExcluded) {
		Collection<Object[]> data = new ArrayList<>();
		for (Channel target : Channel.values()) {
			if (target != Channel.NONE) {
				data.addAll(data(target, differentFolder, targetExcluded));
			}
		}
		return data;
	}

	/**
	 * Get the test variations for the target, with same and different folders
	 * @param target target node
	 * @return test variations
	 */
	public static Collection<Object[]> data(Channel target) {
		Collection<Object[]> data = new ArrayList<>();
		data.addAll(data(target, false, false));
		data.addAll(data(target, true, false));
		return data;
	}

	/**
	 * Get the test variations for the target: every source of the target's tree, every localization
	 * (none, or in the source or one of its channels), and the target folder disinherited in nothing
	 * or in one channel of the target
	 * @param target target node
	 * @param differentFolder true to move into a different folder
	 * @param targetExcluded true to exclude the target folder from channels
	 * @return test variations
	 */
	public static Collection<Object[]> data(Channel target, boolean differentFolder, boolean targetExcluded) {
		Collection<Object[]> data = new ArrayList<>();
		List<Channel> tree = target.isMainTree() ? Channel.mainTree : Channel.otherTree;
		for (Channel source : tree) {
			if (!differentFolder && source != target) {
				// the same folder is only seen in one node
				continue;
			}
			List<Channel> localizations = new ArrayList<>();
			localizations.add(Channel.NONE);
			for (Channel c : tree) {
				if (c.channelOf(source)) {
					localizations.add(c);
				}
			}
			List<List<Channel>> disinheritings = new ArrayList<>();
			disinheritings.add(Collections.emptyList());
			for (Channel c : tree) {
				if (c.channelOf(target)) {
					disinheritings.add(Arrays.asList(c));
				}
			}
			for (Channel localized : localizations) {
				for (List<Channel> disinherited : disinheritings) {
					data.add(new Object[] { source, target, differentFolder, localized, targetExcluded, disinherited });
				}
			}
		}
		return data;
	}

	/**
	 * Create the structure of nodes and the template
	 * @throws NodeException
	 */
	@BeforeClass
	public static void setupOnce() throws NodeException {
		testContext.getContext().getTransaction().commit();
		structure = new ChannelStructure();
		Node master = structure.getNode(Channel.MASTER);
		Node otherMaster = structure.getNode(Channel.OTHERMASTER);
		template = Trx.supply(() -> ContentNodeTestDataUtils.createTemplate(master.getFolder(), "Template"));
		Trx.operate(() -> ContentNodeTestDataUtils.update(template, t -> {
			t.getFolders().add(otherMaster.getFolder());
		}));
	}

	/**
	 * Create an instance
	 * @param source source node
	 * @param target target node
	 * @param differentFolder true to move into a different folder
	 * @param localized node where the page is localized (NONE for none)
	 * @param targetExcluded true to exclude the target folder from channels
	 * @param targetDisinherited channels the target folder is disinherited in
	 */
	public AbstractMCPageMoveTest(Channel source, Channel target, boolean differentFolder, Channel localized, boolean targetExcluded,
			List<Channel> targetDisinherited) {
		this.source = source;
		this.target = target;
		this.differentFolder = differentFolder;
		this.localized = localized;
		this.targetExcluded = targetExcluded;
		this.targetDisinherited = targetDisinherited;
	}

	/**
	 * Get the root folder of the tree of the node
	 * @param channel node
	 * @return root folder of the master
	 * @throws NodeException
	 */
	protected Folder getRoot(Channel channel) throws NodeException {
		Node master = structure.getNode(channel.isMainTree() ? Channel.MASTER : Channel.OTHERMASTER);
		return Trx.supply(() -> master.getFolder());
	}

	/**
	 * Create a folder in the node
	 * @param channel node
	 * @param name name prefix
	 * @return folder
	 * @throws NodeException
	 */
	protected Folder createFolder(Channel channel, String name) throws NodeException {
		Folder root = getRoot(channel);
		Node node = channel.isMaster() ? null : structure.getNode(channel);
		return Trx.supply(() -> ContentNodeTestDataUtils.createFolder(root, name + (++counter), node));
	}

	/**
	 * Prepare the target folder: exclusion and disinheriting
	 * @param targetFolder target folder
	 * @return prepared folder
	 * @throws NodeException
	 */
	protected Folder prepareTarget(Folder targetFolder) throws NodeException {
		if (!targetExcluded && targetDisinherited.isEmpty()) {
			return targetFolder;
		}
		Set<Node> disinherited = new HashSet<>();
		for (Channel c : targetDisinherited) {
			disinherited.add(structure.getNode(c));
		}
		return Trx.supply(() -> ContentNodeTestDataUtils.update(targetFolder, f -> f.changeMultichannellingRestrictions(targetExcluded, disinherited, false)));
	}

	/**
	 * Move the page into the folder of the target node and check where it is afterwards
	 * @throws NodeException
	 */
	@Test
	public void testMove() throws NodeException {
		Folder sourceFolder = createFolder(source, "Source");
		Folder targetFolder = prepareTarget(differentFolder ? createFolder(target, "Target") : sourceFolder);
		Node sourceNode = source.isMaster() ? null : structure.getNode(source);
		Page page = Trx.supply(() -> ContentNodeTestDataUtils.createPage(sourceFolder, template, "Page" + counter, sourceNode));
		if (localized != Channel.NONE) {
			Node localizationNode = structure.getNode(localized);
			Trx.supply(() -> ContentNodeTestDataUtils.localize(page, localizationNode));
		}
		Node targetNode = structure.getNode(target);
		Page moved = Trx.supply(() -> ContentNodeTestDataUtils.update(page, p -> {
			p.setFolderId(targetFolder.getId());
			if (!target.isMaster()) {
				p.modifyChannelId(targetNode.getId());
			}
		}));
		Trx.operate(() -> {
			assertEquals("Folder of the moved page", targetFolder, moved.getFolder());
			assertEquals("Channel of the moved page", target.isMaster() ? null : targetNode, moved.getChannel());
			if (moved instanceof Disinheritable) {
				assertEquals("Excluded state of the moved page", false, ((Disinheritable<?>) moved).isExcluded());
			}
		});
	}
}
