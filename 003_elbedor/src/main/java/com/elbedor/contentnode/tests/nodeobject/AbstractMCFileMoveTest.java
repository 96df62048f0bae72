package com.elbedor.contentnode.tests.nodeobject;

import static org.junit.Assert.assertEquals;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.ChannelStructure;
import com.elbedor.contentnode.testutils.ChannelStructure.Channel;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Base of the parameterized tests moving a file from a folder in a source node (master or
 * channel) into a folder in a target node, with the file possibly localized in a channel and the
 * target folder possibly excluded from or disinherited in channels. The variations are the same as
 * for pages ({@link AbstractMCPageMoveTest}).
 */
@GCNFeature(set = { Feature.MULTICHANNELLING })
public abstract class AbstractMCFileMoveTest {

	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/**
	 * Structure of masters and channels
	 */
	protected static ChannelStructure structure;

	/**
	 * Counter making names unique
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
		return AbstractMCPageMoveTest.data(differentFolder, targetExcluded);
	}

	/**
	 * Get the test variations for the target
	 * @param target target node
	 * @return test variations
	 */
	public static Collection<Object[]> data(Channel target) {
		return AbstractMCPageMoveTest.data(target);
	}

	/**
	 * Get the test variations for the target
	 * @param target target node
	 * @param differentFolder true to move into a different folder
	 * @param targetExcluded true to exclude the target folder from channels
	 * @return test variations
	 */
	public static Collection<Object[]> data(Channel target, boolean differentFolder, boolean targetExcluded) {
		return AbstractMCPageMoveTest.data(target, differentFolder, targetExcluded);
	}

	/**
	 * Create the structure of nodes
	 * @throws NodeException
	 */
	@BeforeClass
	public static void setupOnce() throws NodeException {
		testContext.getContext().getTransaction().commit();
		structure = new ChannelStructure();
	}

	/**
	 * Create an instance
	 * @param source source node
	 * @param target target node
	 * @param differentFolder true to move into a different folder
	 * @param localized node where the file is localized (NONE for none)
	 * @param targetExcluded true to exclude the target folder from channels
	 * @param targetDisinherited channels the target folder is disinherited in
	 */
	public AbstractMCFileMoveTest(Channel source, Channel target, boolean differentFolder, Channel localized, boolean targetExcluded,
			List<Channel> targetDisinherited) {
		this.source = source;
		this.target = target;
		this.differentFolder = differentFolder;
		this.localized = localized;
		this.targetExcluded = targetExcluded;
		this.targetDisinherited = targetDisinherited;
	}

	/**
	 * Create a folder in the node
	 * @param channel node
	 * @param name name prefix
	 * @return folder
	 * @throws NodeException
	 */
	protected Folder createFolder(Channel channel, String name) throws NodeException {
		Node master = structure.getNode(channel.isMainTree() ? Channel.MASTER : Channel.OTHERMASTER);
		Node node = channel.isMaster() ? null : structure.getNode(channel);
		return Trx.supply(() -> ContentNodeTestDataUtils.createFolder(master.getFolder(), name + (++counter), node));
	}

	/**
	 * Move the file into the folder of the target node and check where it is afterwards
	 * @throws NodeException
	 */
	@Test
	public void testMove() throws NodeException {
		Folder sourceFolder = createFolder(source, "Source");
		Folder created = differentFolder ? createFolder(target, "Target") : sourceFolder;
		Set<Node> disinherited = new HashSet<>();
		for (Channel c : targetDisinherited) {
			disinherited.add(structure.getNode(c));
		}
		Folder targetFolder = !targetExcluded && disinherited.isEmpty() ? created
				: Trx.supply(() -> ContentNodeTestDataUtils.update(created, f -> f.changeMultichannellingRestrictions(targetExcluded, disinherited, false)));
		Node sourceNode = source.isMaster() ? null : structure.getNode(source);
		File file = Trx.supply(() -> ContentNodeTestDataUtils.createFile(sourceFolder, "file" + counter + ".txt",
				("Contents of file " + counter).getBytes(StandardCharsets.UTF_8), sourceNode));
		if (localized != Channel.NONE) {
			Node localizationNode = structure.getNode(localized);
			Trx.supply(() -> ContentNodeTestDataUtils.localize(file, localizationNode));
		}
		Node targetNode = structure.getNode(target);
		File moved = Trx.supply(() -> ContentNodeTestDataUtils.update(file, f -> {
			f.setFolderId(targetFolder.getId());
			if (!target.isMaster()) {
				f.modifyChannelId(targetNode.getId());
			}
		}));
		Trx.operate(() -> {
			assertEquals("Folder of the moved file", targetFolder, moved.getFolder());
			assertEquals("Channel of the moved file", target.isMaster() ? null : targetNode, moved.getChannel());
			assertEquals("Excluded state of the moved file", false, moved.isExcluded());
		});
	}
}
