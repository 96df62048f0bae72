/*
 * Supplies the file-specific hooks of the shared multichannelling staging test: each create method
 * builds a file named "testfile.txt" with the content "contents" in the given folder, as a master,
 * a localized copy, a channel-local file, or with one of three inheritance restrictions. Each
 * assert method checks the matching staged file's master or channel state, its parent and its
 * restriction flags. These methods use the inherited `channel` field unqualified, so that channel
 * must be set before they are called.
 */
package com.elbedor.contentnode.tests.contentstaging;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.tests.assertj.GCNAssertions;
import com.elbedor.contentnode.tests.utils.Builder;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.io.ByteArrayInputStream;
import java.util.Collections;

/**
 * Test case for staging of multichannelling files
 */
@GCNFeature(set = { Feature.CONTENT_STAGING, Feature.FORMS, Feature.MULTICHANNELLING, Feature.NICE_URLS })
public class FileMultichannellingStagingTest extends AbstractMultichannellingContentStagingTest<File> {

	public FileMultichannellingStagingTest() {
		super(File.class, "file");
	}

	@Override
	protected File createMasterObject(Folder folder) throws NodeException {
		return Builder.create(File.class, f -> {
			f.setFolderId(folder.getId());
			f.setName("testfile.txt");
			f.setFileStream(new ByteArrayInputStream("contents".getBytes()));
		}).build();
	}

	@Override
	protected File localizeObject(File master) throws NodeException {
		// Localization runs inside a transaction, with Trx.execute handing the master file in as
		// m.
		return Trx.execute(m -> ContentNodeTestDataUtils.localize(m, channel), master);
	}

	@Override
	protected File createLocalObject(Folder folder) throws NodeException {
		return Builder.create(File.class, f -> {
			f.setFolderId(folder.getId());
			f.setName("testfile.txt");
			f.setFileStream(new ByteArrayInputStream("contents".getBytes()));
			// Setting the channel id makes the new file belong to the channel instead of being
			// localized from a master, which assertLocalObject later checks with hasChannel plus
			// isMaster.
			f.setChannelInfo(channel.getId(), null);
		}).build();
	}

	@Override
	protected File createExcludedObject(Folder folder) throws NodeException {
		File object = createMasterObject(folder);
		// The first argument true is what assertExcluded checks as excluded, and the empty set
		// leaves no channel disinherited, matching isDisinheritedIn() with no arguments.
		return Builder.update(object, f -> f.changeMultichannellingRestrictions(true, Collections.emptySet(), false)).build();
	}

	@Override
	protected File createDisinheritedObject(Folder folder) throws NodeException {
		File object = createMasterObject(folder);
		// Not excluded, but disinherited only in the test channel, which is the state
		// assertDisinherited expects.
		return Builder.update(object, f -> f.changeMultichannellingRestrictions(false, Collections.singleton(channel), false)).build();
	}

	@Override
	protected File createDefaultDisinherited(Folder folder) throws NodeException {
		File object = createMasterObject(folder);
		// Default disinheritance is switched on without excluding the file, matching
		// isDisinheritedByDefault in assertDefaultDisinherited.
		return Builder.update(object, f -> f.setDisinheritDefault(true, false)).build();
	}

	@Override
	protected void assertMasterObject(File object, Folder folder) throws NodeException {
		GCNAssertions.assertThat(object)
			.as("Staged master file")
			.isNotNull()
			.isMaster()
			.isInheritedIn(channel)
			.hasParent(folder);
	}

	@Override
	protected void assertLocalizedObject(File masterObject, File localizedObject, Folder folder) throws NodeException {
		// A localized file is not a master, yet it must point back to the staged master and keep
		// the same parent folder.
		GCNAssertions.assertThat(localizedObject)
			.as("Staged localized file")
			.isNotNull()
			.isNotMaster()
			.hasChannel(channel)
			.hasMaster(masterObject)
			.hasParent(folder);
	}

	@Override
	protected void assertLocalObject(File object, Node channel, Folder folder) throws NodeException {
		GCNAssertions.assertThat(object)
			.as("Staged local file")
			.isNotNull()
			.hasChannel(channel)
			.isMaster()
			.hasParent(folder);
	}

	@Override
	protected void assertExcluded(File object) throws NodeException {
		GCNAssertions.assertThat(object)
			.as("Staged file")
			.isNotNull()
			.isExcluded()
			.isDisinheritedIn()
			.isNotDisinheritedByDefault();
	}

	@Override
	protected void assertDisinherited(File object) throws NodeException {
		GCNAssertions.assertThat(object)
			.as("Staged file")
			.isNotNull()
			.isNotExcluded()
			.isDisinheritedIn(channel)
			.isNotDisinheritedByDefault();
	}

	@Override
	protected void assertDefaultDisinherited(File object) throws NodeException {
		GCNAssertions.assertThat(object)
			.as("Staged file")
			.isNotNull()
			.isNotExcluded()
			.isDisinheritedIn()
			.isDisinheritedByDefault();
	}
}
