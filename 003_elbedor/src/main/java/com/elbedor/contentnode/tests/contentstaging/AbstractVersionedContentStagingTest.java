/*
 * Adds two tests for stageable objects that carry a version history, using the fixture and helpers
 * of the base classes. Each test builds versions by alternating updateObject with publishing at
 * small fake timestamps, scheduling one publish at publishAt. It then adds the object to a content
 * package through ContentStagingResourceImpl and imports that package. The first test deletes the
 * object before importing and expects the staged history back unchanged. The second changes the
 * object after staging and expects the imported versions to be appended to the local history.
 */
package com.elbedor.contentnode.tests.contentstaging;

import static com.elbedor.contentnode.factory.TransactionManager.getCurrentTransaction;
import static com.elbedor.contentnode.factory.Trx.consume;
import static com.elbedor.contentnode.factory.Trx.supply;
import static com.elbedor.contentnode.tests.assertj.GCNAssertions.assertThat;
import static com.elbedor.contentnode.tests.utils.Builder.update;
import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.assertResponseOK;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.NodeObjectVersion;
import com.elbedor.contentnode.object.StageableVersionedNodeObject;
import com.elbedor.contentnode.rest.resource.impl.ContentStagingResourceImpl;

import org.junit.Test;

/**
 * Abstract base class for versioned nodeobjects
 */
public abstract class AbstractVersionedContentStagingTest<T extends StageableVersionedNodeObject> extends AbstractBaseContentStagingTest<T> {
	/**
	 * Seconds since the epoch plus 86,400, one day ahead. For example, a current time of
	 * 1,700,000,000 s gives 1,700,086,400. It is computed per test instance.
	 */
	protected int publishAt = (int)(System.currentTimeMillis() / 1000) + 24 * 60 * 60;

	protected AbstractVersionedContentStagingTest(Class<T> clazz, String type) {
		super(clazz, type);
	}

	/**
	 * Test the import of a new object with versions and a planned publish
	 * @throws NodeException
	 */
	@Test
	public void testImportNewObjectWithVersions() throws NodeException {
		// Creation and the later steps use the timestamps 1, 2 and 3 that the version dates are
		// checked against.
		T stagedObject = createObject(supply(() -> node.getFolder()), 1);
		// Kept as a string because after deletion and import the object is looked up again by this
		// global id.
		String objectGlobalId = Trx.execute(obj -> obj.getGlobalId().toString(), stagedObject);

		// Publishing at 1 without changes makes version 1.0 the published one.
		stagedObject = update(stagedObject, upd -> {}).at(1).publish().build();
		stagedObject = updateObject(stagedObject, 2);
		// Schedules a publish of version 2.0 at publishAt instead of publishing now. The result is
		// not kept, and the next updateObject at 3 creates the current version 2.1.
		update(stagedObject, upd -> {}).at(2).publish(publishAt).build();
		stagedObject = updateObject(stagedObject, 3);

		consume(obj -> {
			assertThat(obj).as("Original object")
				.isNotNull()
				.hasVersions(
						new NodeObjectVersion().setNumber("2.1").setPublished(false).setCurrent(true).setDate(3),
						new NodeObjectVersion().setNumber("2.0").setPublished(false).setCurrent(false).setDate(2),
						new NodeObjectVersion().setNumber("1.0").setPublished(true).setCurrent(false).setDate(1))
				.isOnline()
				.isModified()
				.isPlanned()
				.hasPublishAt(publishAt, "2.0");
		}, stagedObject);

		String packageName = "TestPackage";
		createContentPackage(packageName);

		// stage the object
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, objectGlobalId, false));

		// clean up
		consume(obj -> {
			// After deletion the lookup by global id must return null. This proves that the
			// import, not the original, provides the object checked afterwards.
			obj.delete(true);
		}, stagedObject);
		stagedObject = supply(trans -> trans.getObject(clazz, objectGlobalId));
		assertThat(stagedObject).as("Deleted object").isNull();

		// import the object again
		importContentPackage(packageName);
		stagedObject = supply(trans -> trans.getObject(clazz, objectGlobalId));
		consume(obj -> {
			// Only number, current and published are compared, so version dates of the imported
			// object are not checked. The scheduled publish of 2.0 at publishAt must survive the
			// round trip.
			assertThat(obj).as("Staged object")
				.isNotNull()
				.comparingVersionFields("number", "current", "published")
				.hasVersions(
						new NodeObjectVersion().setNumber("2.1").setPublished(false).setCurrent(true),
						new NodeObjectVersion().setNumber("2.0").setPublished(false).setCurrent(false),
						new NodeObjectVersion().setNumber("1.0").setPublished(true).setCurrent(false))
				.isOnline()
				.isModified()
				.isPlanned()
				.hasPublishAt(publishAt, "2.0");
		}, stagedObject);
	}

	/**
	 * Test the import of an object with versions, which was updated after staging
	 * @throws NodeException
	 */
	@Test
	public void testImportUpdatedObjectWithVersions() throws NodeException {
		// Same history as the first test: 1.0 published, 2.0 planned at publishAt, and 2.1
		// current, before staging.
		T stagedObject = createObject(supply(() -> node.getFolder()), 1);
		String objectGlobalId = Trx.execute(f -> f.getGlobalId().toString(), stagedObject);

		stagedObject = update(stagedObject, upd -> {}).at(1).publish().build();
		stagedObject = updateObject(stagedObject, 2);
		update(stagedObject, upd -> {}).at(2).publish(publishAt).build();
		stagedObject = updateObject(stagedObject, 3);

		String packageName = "TestPackage";
		createContentPackage(packageName);

		// stage the object
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, objectGlobalId, false));

		// publish and update the staged object
		stagedObject = updateObject(stagedObject, 4);
		// Publishing 3.0 at 4 also cancels the earlier plan: the checks below expect 1.0
		// unpublished and no planned publish.
		update(stagedObject, upd -> {}).at(4).publish().build();
		stagedObject = updateObject(stagedObject, 5);

		consume(obj -> {
			assertThat(obj).as("Original object")
					.isNotNull()
					.hasVersions(
							new NodeObjectVersion().setNumber("3.1").setPublished(false).setCurrent(true).setDate(5),
							new NodeObjectVersion().setNumber("3.0").setPublished(true).setCurrent(false).setDate(4),
							new NodeObjectVersion().setNumber("2.1").setPublished(false).setCurrent(false).setDate(3),
							new NodeObjectVersion().setNumber("2.0").setPublished(false).setCurrent(false).setDate(2),
							new NodeObjectVersion().setNumber("1.0").setPublished(false).setCurrent(false).setDate(1))
					.isOnline()
					.isModified()
					.isNotPlanned();
		}, stagedObject);

		// import the object again
		importContentPackage(packageName);
		// Reloaded by global id because the import may replace the cached instance.
		stagedObject = supply(trans -> trans.getObject(clazz, objectGlobalId));

		consume(obj -> {
			// Kept so versions can be loaded by timestamp below.
			Transaction t = getCurrentTransaction();

			// The expected history keeps the local 1.0 to 3.1, all unpublished. On top come 4.0
			// published, 5.0 planned at publishAt, and 5.1 current, matching the state captured at
			// staging.
			assertThat(obj).as("Staged object")
				.isNotNull()

				.isOnline()
				.isModified()
				.isPlanned()
				.comparingVersionFields("number", "current", "published")
				.hasVersions(
						new NodeObjectVersion().setNumber("5.1").setPublished(false).setCurrent(true),
						new NodeObjectVersion().setNumber("5.0").setPublished(false).setCurrent(false),
						new NodeObjectVersion().setNumber("4.0").setPublished(true).setCurrent(false),
						new NodeObjectVersion().setNumber("3.1").setPublished(false).setCurrent(false),
						new NodeObjectVersion().setNumber("3.0").setPublished(false).setCurrent(false),
						new NodeObjectVersion().setNumber("2.1").setPublished(false).setCurrent(false),
						new NodeObjectVersion().setNumber("2.0").setPublished(false).setCurrent(false),
						new NodeObjectVersion().setNumber("1.0").setPublished(false).setCurrent(false))
				.hasPublishAt(publishAt, "5.0");

			// Loads the object as it was at the published version's date and expects the name
			// "Staged " plus the type.
			T publishedObject = t.getObject(clazz, obj.getId(), obj.getPublishedVersion().getDate().getIntTimestamp());
			assertThat(publishedObject).as("Published object").isNotNull()
					.hasFieldOrPropertyWithValue("name", "Staged " + type);
			// The planned version must hold the name "Modified <type> @2", the state written by
			// updateObject at 2 before staging.
			T plannedObject = t.getObject(clazz, obj.getId(), obj.getTimePubVersion().getDate().getIntTimestamp());
			assertThat(plannedObject).as("Planned object").isNotNull()
					.hasFieldOrPropertyWithValue("name", "Modified " + type + " @2");
		}, stagedObject);
	}
}
