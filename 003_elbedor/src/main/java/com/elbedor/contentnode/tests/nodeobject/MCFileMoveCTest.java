package com.elbedor.contentnode.tests.nodeobject;

import com.elbedor.contentnode.testutils.ChannelStructure.Channel;

import java.util.Collection;
import java.util.List;

import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * JUnit builds one instance per row of data() and passes that row's six values to the constructor
 * in order.
 */
@RunWith(value = Parameterized.class)
public class MCFileMoveCTest extends AbstractMCFileMoveTest {

	/**
	 * Create an instance
	 * @param sourceChannel source channel
	 * @param targetChannel target channel
	 * @param differentFolders true if source and target live in different folders
	 * @param localized localized channel
	 * @param targetExcluded true if the target is excluded
	 * @param targetDisinherited disinherited channels of the target
	 */
	public MCFileMoveCTest(Channel sourceChannel, Channel targetChannel, boolean differentFolders, Channel localized, boolean targetExcluded,
			List<Channel> targetDisinherited) {
		super(sourceChannel, targetChannel, differentFolders, localized, targetExcluded, targetDisinherited);
	}

	/**
	 * The placeholders {0} to {5} follow the order of the constructor arguments.
	 */
	@Parameters(name = "{index}: source {0}, target {1}, different folder {2}, localized {3}, target excluded {4}, target disinherited {5}")
	public static Collection<Object[]> data() {
		// This class uses the flags (false, false). The A, B, C and D classes together pass all
		// four combinations.
		return data(false, false);
	}
}
