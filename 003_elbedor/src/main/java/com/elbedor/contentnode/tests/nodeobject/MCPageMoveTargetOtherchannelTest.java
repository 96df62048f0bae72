package com.elbedor.contentnode.tests.nodeobject;

import com.elbedor.contentnode.testutils.ChannelStructure;

import java.util.Collection;
import java.util.List;

import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Testcase for moving pages to candidate folder from the candidate's non-master nodes.
 * The target structure will be a channel, which is no master node.
 */
@RunWith(value = Parameterized.class)
public class MCPageMoveTargetOtherchannelTest extends AbstractMCPageMoveTest {
	/**
	 * Constructor to instantiate the test
	 * @param source source structure
	 * @param target target structure
	 * @param differentFolder true if target folder must be a different folder, false if it must be the same 
	 * @param localized structure, where a page is localized (must be the source structure or one of its subchannels)
	 * @param targetExcluded true if the target structure must be excluded from the candidate's majority (meaningless for target structure = source structure)
	 * @param targetDisinherited list of disinherited structures
	 */
	public MCPageMoveTargetOtherchannelTest(ChannelStructure.Channel source, ChannelStructure.Channel target, boolean differentFolder, ChannelStructure.Channel localized, boolean targetExcluded, List<ChannelStructure.Channel> targetDisinherited) {
		super(source, target, differentFolder, localized, targetExcluded, targetDisinherited);
	}

	/**
	 * Each row from data() must give six elements in constructor order, since {0} to {5} name them
	 * in the report.
	 */
	@Parameterized.Parameters(name = "{index}: source {0}, target {1}, different folder {2}, localized {3}, target excluded {4}, target disinherited {5}")
	public static Collection<Object[]> data() {
		// Uses the one-argument data overload, unlike the MASTER classes, which add two boolean
		// flags. Only the channel passed here separates this class from the other non-master
		// target classes.
		return data(ChannelStructure.Channel.OTHERCHANNEL);
	}
}
