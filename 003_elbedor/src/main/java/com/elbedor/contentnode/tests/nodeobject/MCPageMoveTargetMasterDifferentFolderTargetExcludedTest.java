package com.elbedor.contentnode.tests.nodeobject;

import com.elbedor.contentnode.testutils.ChannelStructure;

import java.util.Collection;
import java.util.List;

import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Testcase for moving pages to candidate folder from the candidate's master nodes.
 * The page will move from a source folder to a different target folder of the candidate.
 * The target structure will be excluded.
 */
@RunWith(value = Parameterized.class)
public class MCPageMoveTargetMasterDifferentFolderTargetExcludedTest extends AbstractMCPageMoveTest {
	/**
	 * Constructor to instantiate the test
	 * @param source source structure
	 * @param target target structure
	 * @param differentFolder true if target folder must be a different folder, false if it must be the same 
	 * @param localized structure, where a page is localized (must be the source structure or one of its subchannels)
	 * @param targetExcluded true if the target structure must be excluded from the candidate's majority (meaningless for target structure = source structure)
	 * @param targetDisinherited list of disinherited structures
	 */
	public MCPageMoveTargetMasterDifferentFolderTargetExcludedTest(ChannelStructure.Channel source, ChannelStructure.Channel target, boolean differentFolder, ChannelStructure.Channel localized, boolean targetExcluded, List<ChannelStructure.Channel> targetDisinherited) {
		super(source, target, differentFolder, localized, targetExcluded, targetDisinherited);
	}

	/**
	 * Placeholders {0} to {5} map, in order, to the six constructor parameters, so every row from
	 * data() must hold six elements in that order.
	 */
	@Parameterized.Parameters(name = "{index}: source {0}, target {1}, different folder {2}, localized {3}, target excluded {4}, target disinherited {5}")
	public static Collection<Object[]> data() {
		// Same channel and second flag as MCPageMoveTargetMasterDifferentFolderTest. Only the last
		// flag differs, and it is true here, matching the target-excluded case this class covers.
		return data(ChannelStructure.Channel.MASTER, true, true);
	}
}
