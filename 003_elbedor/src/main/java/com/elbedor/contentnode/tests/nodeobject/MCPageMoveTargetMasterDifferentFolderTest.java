package com.elbedor.contentnode.tests.nodeobject;

import com.elbedor.contentnode.testutils.ChannelStructure;

import java.util.Collection;
import java.util.List;

import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Testcase for moving pages to candidate folder from the candidate's master nodes.
 * The page will move from a source folder to a different target folder of the candidate.
 * The target structure will be a master node.
 */
@RunWith(value = Parameterized.class)
public class MCPageMoveTargetMasterDifferentFolderTest extends AbstractMCPageMoveTest {
	/**
	 * Constructor to instantiate the test
	 * @param source source structure
	 * @param target target structure
	 * @param differentFolder true if target folder must be a different folder, false if it must be the same 
	 * @param localized structure, where a page is localized (must be the source structure or one of its subchannels)
	 * @param targetExcluded true if the target structure must be excluded from the candidate's majority (meaningless for target structure = source structure)
	 * @param targetDisinherited list of disinherited structures
	 */
	public MCPageMoveTargetMasterDifferentFolderTest(ChannelStructure.Channel source, ChannelStructure.Channel target, boolean differentFolder, ChannelStructure.Channel localized, boolean targetExcluded, List<ChannelStructure.Channel> targetDisinherited) {
		// Every parameter goes to the superclass unchanged and in the order the report name lists
		// them.
		super(source, target, differentFolder, localized, targetExcluded, targetDisinherited);
	}

	/**
	 * {index} numbers the rows. {0} to {5} must follow the element order of each row returned by
	 * data().
	 */
	@Parameterized.Parameters(name = "{index}: source {0}, target {1}, different folder {2}, localized {3}, target excluded {4}, target disinherited {5}")
	public static Collection<Object[]> data() {
		// Differs from MCPageMoveTargetMasterTest only in the second argument and from the
		// target-excluded class only in the last, so the three MASTER classes cover three flag
		// combinations.
		return data(ChannelStructure.Channel.MASTER, true, false);
	}
}
