/*
 * Abstract JUnit base for staging tests of objects that can be inherited, localized or kept local
 * across the channels of a node. Setup builds a channel, a sub-channel under it and a side
 * channel, all under the test node. Each test follows the same cycle: create objects through the
 * abstract factory hooks, record their global ids, add them to a content package, delete them,
 * import the package, and reload by global id. The abstract assertion hooks then check the
 * restored objects. Subclasses supply the object type, the type name sent to the staging resource,
 * and every create and assert step.
 */
package com.elbedor.contentnode.tests.contentstaging;

import static com.elbedor.contentnode.tests.assertj.GCNAssertions.assertThat;
import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.assertResponseOK;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.contentnode.object.StageableChanneledNodeObject;
import com.elbedor.contentnode.rest.resource.impl.ContentStagingResourceImpl;
import com.elbedor.contentnode.tests.utils.Builder;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/**
 * Basic abstract test case for testing multichannelling content staging.
 * @param <T> type of the staged objects
 */
public abstract class AbstractMultichannellingContentStagingTest<T extends StageableChanneledNodeObject>
		extends AbstractContentStagingTest<T> {
	/**
	 * Channel that receives localized copies and local objects; tests treat it as the channel
	 * where objects from createLocalObject live. It is reassigned after the node import test
	 * reloads it.
	 */
	protected Node channel;
	protected Node subChannel;

	/**
	 * Some random channel
	 */
	protected Node sideChannel;

	/**
	 * Both arguments go to the parent: clazz is used to look objects up by global id, and type is
	 * the object type name passed to the staging resource when objects are added.
	 */
	protected AbstractMultichannellingContentStagingTest(Class<T> clazz, String type) {
		super(clazz, type);
	}

	@Override
	@Before
	public void setup() throws NodeException, IOException {
		// The parent setup must run first because it creates node, which every channel below is
		// built on.
		super.setup();

		// Each channel is created in its own transaction. The sub-channel must be created after
		// channel, since channel is its parent.
		channel = Trx.supply(() -> ContentNodeTestDataUtils.createChannel(node, "Channel", "channel", "/"));
		subChannel = Trx.supply(() -> ContentNodeTestDataUtils.createChannel(channel, "SubChannel", "subchannel", "/"));
		sideChannel = Trx.supply(() -> ContentNodeTestDataUtils.createChannel(node, "SideChannel", "sidechannel", "/"));
	}

	/**
	 * Test importing a localized GCN object
	 * @throws NodeException
	 */
	@Test
	public void testImportLocalizedObject() throws NodeException {
		// The master is created in the root folder of the node, read in its own transaction.
		T masterObject = createMasterObject(Trx.supply(node::getFolder));

		T localizedObject = localizeObject(masterObject);
		// The global id is kept as a string because the object itself is deleted and then looked
		// up again after the import.
		String localizedGlobalId = Trx.execute(o -> o.getGlobalId().toString(), localizedObject);

		String packageName = "TestPackage";
		createContentPackage(packageName);
		// Only the localized copy goes into the package; the master stays in the database and is
		// not staged.
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, localizedGlobalId, false));

		// The delete is confirmed by looking the object up by its global id and expecting nothing,
		// so the later non-null result can only come from the import.
		Trx.consume(f -> f.delete(true), localizedObject);
		localizedObject = Trx.supply(t -> t.getObject(clazz, localizedGlobalId));
		assertThat(localizedObject).as("Deleted object").isNull();

		// After the import, the object is looked up again under the same global id. The subclass
		// assertion then checks it against the master that was never deleted.
		importContentPackage(packageName);

		localizedObject = Trx.supply(t -> t.getObject(clazz, localizedGlobalId));
		Trx.consume((master, localized, folder) -> {
			assertLocalizedObject(master, localized, folder);
		}, masterObject, localizedObject, Trx.execute(n -> n.getFolder(), node));
	}

	/**
	 * Test importing a local GCN object
	 * @throws NodeException
	 */
	@Test
	public void testImportLocalObject() throws NodeException {
		// The object is created through the local-object hook, and it is later asserted as local
		// to channel. This test therefore relies on that hook placing the object in channel.
		T stagedObject = createLocalObject(Trx.supply(node::getFolder));
		String objectGlobalId = Trx.execute(f -> f.getGlobalId().toString(), stagedObject);

		String packageName = "TestPackage";
		createContentPackage(packageName);
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, objectGlobalId, false));

		Trx.consume(f -> f.delete(true), stagedObject);
		stagedObject = Trx.supply(t -> t.getObject(clazz, objectGlobalId));
		assertThat(stagedObject).as("Deleted object").isNull();

		importContentPackage(packageName);

		stagedObject = Trx.supply(t -> t.getObject(clazz, objectGlobalId));
		// The channel lambda parameter shadows the field, but the field value is what is passed
		// in.
		Trx.consume((object, channel, folder) -> {
			assertLocalObject(object, channel, folder);
		}, stagedObject, channel, Trx.execute(n -> n.getFolder(), node));
	}

	/**
	 * Test importing a master GCN object together with its localized copy
	 * @throws NodeException
	 */
	@Test
	public void testImportMasterAndLocalizedObject() throws NodeException {
		// Same cycle as the localized test, except both global ids are recorded and both objects
		// are staged, deleted and recreated.
		T masterObject = createMasterObject(Trx.supply(node::getFolder));
		String masterGlobalId = Trx.execute(o -> o.getGlobalId().toString(), masterObject);

		T localizedObject = localizeObject(masterObject);
		String localizedGlobalId = Trx.execute(o -> o.getGlobalId().toString(), localizedObject);

		String packageName = "TestPackage";
		createContentPackage(packageName);
		// The localized copy is added before its master. The import must then restore both,
		// whatever order they sit in within the package.
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, localizedGlobalId, false));
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, masterGlobalId, false));

		// The localized copy is deleted and checked before the master, so each absence is
		// confirmed on its own before the import.
		Trx.consume(f -> f.delete(true), localizedObject);
		localizedObject = Trx.supply(t -> t.getObject(clazz, localizedGlobalId));
		assertThat(localizedObject).as("Deleted object").isNull();

		Trx.consume(f -> f.delete(true), masterObject);
		masterObject = Trx.supply(t -> t.getObject(clazz, masterGlobalId));
		assertThat(masterObject).as("Deleted object").isNull();

		importContentPackage(packageName);

		masterObject = Trx.supply(t -> t.getObject(clazz, masterGlobalId));
		localizedObject = Trx.supply(t -> t.getObject(clazz, localizedGlobalId));
		Trx.consume((master, localized, folder) -> {
			assertLocalizedObject(master, localized, folder);
		}, masterObject, localizedObject, Trx.execute(n -> n.getFolder(), node));
	}

	/**
	 * Test importing objects with different inheritance settings after their folder was deleted
	 * @throws NodeException
	 */
	@Test
	public void testImportInheritanceSettings() throws NodeException {
		// A fresh folder under the root folder of the node holds all three objects, so deleting it
		// removes their container before the import.
		Folder folder = Builder.create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Folder");
			f.setPublishDir("/");
		}).build();

		// The three hooks create objects with distinct inheritance settings. Their GlobalId values
		// are kept as objects here and converted to strings only when added to the package.
		T excludedObject = createExcludedObject(folder);
		GlobalId excludedObjectGlobalId = Trx.execute(o -> o.getGlobalId(), excludedObject);

		T disinheritedObject = createDisinheritedObject(folder);
		GlobalId disinheritedObjectGlobalId = Trx.execute(o -> o.getGlobalId(), disinheritedObject);

		T defaultDisinheritedObject = createDefaultDisinherited(folder);
		GlobalId defaultDisinheritedObjectGlobalId = Trx.execute(o -> o.getGlobalId(), defaultDisinheritedObject);

		String packageName = "TestPackage";
		createContentPackage(packageName);
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, excludedObjectGlobalId.toString(), false));
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, disinheritedObjectGlobalId.toString(), false));
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, defaultDisinheritedObjectGlobalId.toString(), false));

		// Only the folder is deleted, never the objects directly. The import must recreate the
		// objects, and the hook assertions then check that each inheritance setting survived.
		Trx.consume(f -> f.delete(true), folder);
		importContentPackage(packageName);

		excludedObject = Trx.supply(t -> t.getObject(clazz, excludedObjectGlobalId));
		disinheritedObject = Trx.supply(t -> t.getObject(clazz, disinheritedObjectGlobalId));
		defaultDisinheritedObject = Trx.supply(t -> t.getObject(clazz, defaultDisinheritedObjectGlobalId));

		Trx.consume(this::assertExcluded, excludedObject);
		Trx.consume(this::assertDisinherited, disinheritedObject);
		Trx.consume(this::assertDefaultDisinherited, defaultDisinheritedObject);
	}

	/**
	 * Test that importing a {@link Node} results in correct inheritance/localization of objects
	 * @throws NodeException
	 */
	@Test
	public void testImportNodeAndChannel() throws NodeException {
		// This builds a folder tree under the node root folder with three kinds of second-level
		// folder. One is a master localized in channel, one is a master only inherited by channel,
		// and one is local to channel.
		Folder level1 = Builder.create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Level 1");
			f.setPublishDir("/level1");
		}).build();
		String level1GlobalId = Trx.execute(f -> f.getGlobalId().toString(), level1);
		Integer level1Id = Trx.execute(o -> o.getId(), level1);

		Folder level2 = Builder.create(Folder.class, f -> {
			f.setMotherId(level1Id);
			f.setName("Overwritten Level 2");
			f.setPublishDir("/level2");
		}).build();
		String level2GlobalId = Trx.execute(f -> f.getGlobalId().toString(), level2);

		// The folder is localized into channel and renamed, so the imported localization can be
		// told apart from its master by name.
		Folder localizedLevel2 = Trx.execute(f -> Builder.update(
				ContentNodeTestDataUtils.localize(f, channel),
				upd -> upd.setName("Localized Level 2")).build(), level2);
		String localizedLevel2GlobalId = Trx.execute(f -> f.getGlobalId().toString(), localizedLevel2);

		Folder inheritedLevel2 = Builder.create(Folder.class, f -> {
			f.setMotherId(level1Id);
			f.setName("Inherited Level 2");
			f.setPublishDir("/level2");
		}).build();
		String inheritedLevel2GlobalId = Trx.execute(f -> f.getGlobalId().toString(), inheritedLevel2);

		// Passing channel's id to setChannelInfo makes this folder exist only in channel instead
		// of being a master in the node.
		Folder localLevel2 = Builder.create(Folder.class, f -> {
			f.setMotherId(level1Id);
			f.setName("Local level 2");
			f.setPublishDir("/local/level2");
			f.setChannelInfo(channel.getId(), null);
		}).build();
		String localLevel2GlobalId = Trx.execute(f -> f.getGlobalId().toString(), localLevel2);

		// Each of the first two second-level folders receives a master with a localized copy plus
		// a local object. The channel-local folder only receives a local object.
		T masterObject1 = createMasterObject(level2);
		String master1GlobalId = Trx.execute(o -> o.getGlobalId().toString(), masterObject1);
		T localized1 = localizeObject(masterObject1);
		String localized1GlobalId = Trx.execute(o -> o.getGlobalId().toString(), localized1);
		T localObject1 = createLocalObject(level2);
		String local1GlobalId = Trx.execute(o -> o.getGlobalId().toString(), localObject1);

		T masterObject2 = createMasterObject(inheritedLevel2);
		String master2GlobalId = Trx.execute(o -> o.getGlobalId().toString(), masterObject2);
		T localized2 = localizeObject(masterObject2);
		String localized2GlobalId = Trx.execute(o -> o.getGlobalId().toString(), localized2);
		T localObject2 = createLocalObject(inheritedLevel2);
		String local2GlobalId = Trx.execute(o -> o.getGlobalId().toString(), localObject2);

		T localObject3 = createLocalObject(localLevel2);
		String local3GlobalId = Trx.execute(o -> o.getGlobalId().toString(), localObject3);

		String nodeGlobalId = Trx.execute(n -> n.getGlobalId().toString(), node);
		String channelGlobalId = Trx.execute(c -> c.getGlobalId().toString(), channel);

		String packageName = "TestPackage";
		createContentPackage(packageName);
		// The node and its channel are staged as whole nodes, with true instead of false as the
		// last argument. The objects inside are not added one by one.
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, "node", nodeGlobalId, true));
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, "node", channelGlobalId, true));

		// Channels are deleted before their parents: sideChannel and subChannel first, then
		// channel, then node. Neither sideChannel nor subChannel is in the package, so their
		// fields still point at deleted nodes after this test.
		Trx.consume(f -> f.delete(true), sideChannel);
		Trx.consume(f -> f.delete(true), subChannel);
		Trx.consume(f -> f.delete(true), channel);
		Trx.consume(f -> f.delete(true), node);

		// The import has to rebuild the node, the channel and every folder and object from the two
		// node entries alone.
		importContentPackage(packageName);

		// The node and channel fields are reassigned so that the assertion hooks below compare
		// against the imported nodes.
		node = Trx.supply(t -> t.getObject(Node.class, nodeGlobalId));
		channel = Trx.supply(t -> t.getObject(Node.class, channelGlobalId));
		level1 = Trx.supply(t -> t.getObject(Folder.class, level1GlobalId));
		level2 = Trx.supply(t -> t.getObject(Folder.class, level2GlobalId));
		localizedLevel2 = Trx.supply(t -> t.getObject(Folder.class, localizedLevel2GlobalId));
		inheritedLevel2 = Trx.supply(t -> t.getObject(Folder.class, inheritedLevel2GlobalId));
		localLevel2 = Trx.supply(t -> t.getObject(Folder.class, localLevel2GlobalId));

		masterObject1 = Trx.supply(t -> t.getObject(clazz, master1GlobalId));
		localized1 = Trx.supply(t -> t.getObject(clazz, localized1GlobalId));
		localObject1 = Trx.supply(t -> t.getObject(clazz, local1GlobalId));

		masterObject2 = Trx.supply(t -> t.getObject(clazz, master2GlobalId));
		localized2 = Trx.supply(t -> t.getObject(clazz, localized2GlobalId));
		localObject2 = Trx.supply(t -> t.getObject(clazz, local2GlobalId));

		localObject3 = Trx.supply(t -> t.getObject(clazz, local3GlobalId));

		// The folder checks confirm that localization and inheritance survived the import. Level 1
		// stays a master, level 2 is localized in channel as the renamed copy, and the inherited
		// folder is still only inherited there.
		Trx.consume(f -> {
			assertThat(f).as("Folder level 1").isNotNull().isMaster();
		}, level1);

		Trx.consume((m, l) -> {
			assertThat(m).as("Folder level2").isNotNull().isMaster().isLocalizedAs(channel, l);
		}, level2, localizedLevel2);

		Trx.consume(f -> {
			assertThat(f).as("Inherited folder").isNotNull().isMaster().isInheritedIn(channel);
		}, inheritedLevel2);

		// The object assertions reuse the same hooks as the single-object tests, but with the
		// reloaded folders and the imported channel.
		Trx.consume(this::assertLocalizedObject, masterObject1, localized1, level2);
		Trx.consume(this::assertLocalObject, localObject1, channel, level2);
		Trx.consume(this::assertLocalizedObject, masterObject2, localized2, inheritedLevel2);
		Trx.consume(this::assertLocalObject, localObject2, channel, inheritedLevel2);
		Trx.consume(this::assertLocalObject, localObject3, channel, localLevel2);
	}

	/**
	 * The object is staged while local to channel and then moved to sideChannel. The import must
	 * then move it back to channel, because only its staged state counts.
	 */
	@Test
	public void testMovedBetweenChannels() throws NodeException {
		Folder folder = Builder.create(Folder.class, f -> {
			// nodeRootFolder comes from the parent test class, not from node.getFolder() as in the
			// other tests.
			f.setMotherId(this.nodeRootFolder.getId());
			f.setName("Folder");
			f.setPublishDir("/");
		}).build();

		// create local object
		T stagedObject = createLocalObject(folder);
		GlobalId stagedObjectGlobalId = Trx.execute(o -> o.getGlobalId(), stagedObject);

		// stage the object
		String packageName = "TestPackage";
		createContentPackage(packageName);
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, stagedObjectGlobalId.toString(), false));

		// move the object to sidechannel
		stagedObject = Builder.update(stagedObject, o -> o.setFolder(sideChannel, folder)).build();
		Trx.consume(this::assertLocalObject, stagedObject, sideChannel, folder);

		// reimport the package
		importContentPackage(packageName);

		// assert that the object is in channel again
		stagedObject = Trx.execute(o -> o.reload(), stagedObject);
		Trx.consume(this::assertLocalObject, stagedObject, channel, folder);
	}

	/**
	 * Must create a master object in the given folder. Global id, staging and delete calls are
	 * made on the returned object.
	 */
	protected abstract T createMasterObject(Folder folder) throws NodeException;

	/**
	 * Must create and return a localized copy of the given master. The tests expect it to be
	 * checkable against channel by assertLocalizedObject.
	 */
	protected abstract T localizeObject(T object) throws NodeException;

	/**
	 * Must create an object that exists only in channel within the given folder, as
	 * assertLocalObject is later called with channel.
	 */
	protected abstract T createLocalObject(Folder folder) throws NodeException;

	/**
	 * Must create an object in the folder whose inheritance setting assertExcluded later checks
	 * after a staging import.
	 */
	protected abstract T createExcludedObject(Folder folder) throws NodeException;

	protected abstract T createDisinheritedObject(Folder folder) throws NodeException;

	protected abstract T createDefaultDisinherited(Folder folder) throws NodeException;

	protected abstract void assertMasterObject(T object, Folder folder) throws NodeException;

	/**
	 * Called inside a transaction after import, with the master, its localized copy and the folder
	 * both should be in.
	 */
	protected abstract void assertLocalizedObject(T master, T localized, Folder folder)
			throws NodeException;

	/**
	 * Called inside a transaction with the node the object is expected to be local to. This is
	 * channel except right after the move to sideChannel.
	 */
	protected abstract void assertLocalObject(T object, Node channel, Folder folder)
			throws NodeException;

	/**
	 * Each of these three checks runs inside a transaction on an object reloaded by global id
	 * after the import.
	 */
	protected abstract void assertExcluded(T object) throws NodeException;

	protected abstract void assertDisinherited(T object) throws NodeException;

	protected abstract void assertDefaultDisinherited(T object) throws NodeException;
}
