package com.elbedor.contentnode.tests.contentstaging;

import static com.elbedor.contentnode.tests.assertj.GCNAssertions.assertThat;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.tests.utils.Builder;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.util.Collections;

/**
 * Test cases for staging of multichannelled folders
 */
@GCNFeature(set = { Feature.CONTENT_STAGING, Feature.FORMS, Feature.MULTICHANNELLING, Feature.NICE_URLS })
public class FolderMultichannellingStagingTest extends AbstractMultichannellingContentStagingTest<Folder> {

	// Passes the folder class and the type name "folder" to the shared multichannelling staging
	// tests.
	public FolderMultichannellingStagingTest() {
		super(Folder.class, "folder");
	}

	/**
	 * Create a master object below given parent folder
	 * @param folder parent folder
	 * @return master object
	 * @throws NodeException
	 */
	@Override
	protected Folder createMasterObject(Folder folder) throws NodeException {
		return Builder.create(Folder.class, f -> {
			f.setMotherId(folder.getId());
			f.setName("Master Folder");
		}).build();
	}

	/**
	 * Localize the given master object into the current channel
	 * @param master master object
	 * @return localized object
	 * @throws NodeException
	 */
	@Override
	protected Folder localizeObject(Folder master) throws NodeException {
		// Localizes the master into the current channel inside a transaction and returns the
		// localized copy.
		return Trx.execute(m -> ContentNodeTestDataUtils.localize(m, channel), master);
	}

	/**
	 * Create a local object of the current channel in the parent folder
	 * @param folder parent folder
	 * @return local object
	 * @throws NodeException
	 */
	@Override
	protected Folder createLocalObject(Folder folder) throws NodeException {
		return Builder.create(Folder.class, f -> {
			f.setMotherId(folder.getId());
			// Binds the new folder to the channel without a master, so assertLocalObject expects
			// it to be a master that belongs to the channel.
			f.setChannelInfo(channel.getId(), null);

			f.setName("Master Folder");
		}).build();
	}

	/**
	 * Create an object that is excluded in the parent folder
	 * @param folder parent folder
	 * @return object
	 * @throws NodeException
	 */
	@Override
	protected Folder createExcludedObject(Folder folder) throws NodeException {
		// The master is built and saved first, then the restriction is applied in a second update.
		Folder object = createMasterObject(folder);
		// assertExcluded expects this folder to be excluded, disinherited in no channel and not
		// disinherited by default.
		return Builder
				.update(object, f -> f.changeMultichannellingRestrictions(true, Collections.emptySet(), false))
				.build();
	}

	/**
	 * Create an object that is disinherited from the given channel in the parent folder
	 * @param folder parent folder
	 * @return object
	 * @throws NodeException
	 */
	@Override
	protected Folder createDisinheritedObject(Folder folder) throws NodeException {
		Folder object = createMasterObject(folder);
		// assertDisinherited expects this folder to be not excluded and disinherited only in the
		// current channel.
		return Builder.update(object, f -> f.changeMultichannellingRestrictions(false, Collections.singleton(channel), false)).build();
	}

	/**
	 * Create an object that is disinherited by default in the parent folder
	 * @param folder parent folder
	 * @return object
	 * @throws NodeException
	 */
	@Override
	protected Folder createDefaultDisinherited(Folder folder) throws NodeException {
		Folder object = createMasterObject(folder);
		// assertDefaultDisinherited expects this folder to be not excluded, disinherited in no
		// channel and disinherited by default.
		return Builder.update(object, f -> f.setDisinheritDefault(true, false)).build();
	}

	/**
	 * Assert that the given object is a master object
	 * @param object object
	 * @param folder parent folder
	 * @throws NodeException
	 */
	@Override
	protected void assertMasterObject(Folder object, Folder folder) throws NodeException {
		// The master must still be inherited into the channel, or the channel would not see it
		// after staging.
		assertThat(object).as("Staged master folder").isNotNull().isMaster().isInheritedIn(channel).hasParent(folder);
	}

	/**
	 * Assert that the given object is a localized object
	 * @param masterObject master object
	 * @param localizedObject alleged localized object
	 * @param folder parent folder
	 * @throws NodeException
	 */
	@Override
	protected void assertLocalizedObject(Folder masterObject, Folder localizedObject, Folder folder) throws NodeException {
		assertThat(localizedObject)
			.as("Staged localized folder")
			.isNotNull()
			.isNotMaster()
			.hasChannel(channel)
			.hasMaster(masterObject)
			.hasParent(folder);
	}

	/**
	 * Assert that the given object is a local object
	 * @param object object
	 * @param channel channel
	 * @param folder parent folder
	 * @throws NodeException
	 */
	@Override
	protected void assertLocalObject(Folder object, Node channel, Folder folder) throws NodeException {
		// A local folder counts as a master while still belonging to the channel.
		assertThat(object)
				.as("Staged local folder")
				.isNotNull()
				.hasChannel(channel)
				.isMaster()
				.hasParent(folder);
	}

	/**
	 * Assert that the given object is excluded in its parent folder
	 * @param object object
	 * @throws NodeException
	 */
	@Override
	protected void assertExcluded(Folder object) throws NodeException {
		assertThat(object).as("Staged folder").isNotNull().isExcluded().isDisinheritedIn().isNotDisinheritedByDefault();
	}

	/**
	 * Assert that the given object is disinherited from the given channel in its parent folder
	 * @param object object
	 * @throws NodeException
	 */
	@Override
	protected void assertDisinherited(Folder object) throws NodeException {
		assertThat(object).as("Staged folder").isNotNull().isNotExcluded().isDisinheritedIn(channel).isNotDisinheritedByDefault();
	}

	/**
	 * Assert that the given object is disinherited by default
	 * @param object object
	 * @throws NodeException
	 */
	@Override
	protected void assertDefaultDisinherited(Folder object) throws NodeException {
		assertThat(object).as("Staged folder").isNotNull().isNotExcluded().isDisinheritedIn().isDisinheritedByDefault();
	}
}
