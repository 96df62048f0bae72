/*
 * Round-trip tests for mesh-type content repositories: each test creates one, changes it, exports
 * it, deletes it, imports the export and finds the result again by its global id. testContext
 * supplies the database for the class, helper runs export and import, and setup deletes every
 * content repository before each test so none from earlier tests remain. Each step runs in its own
 * transaction through Trx.operate or Trx.supply.
 */
package com.elbedor.contentnode.tests.export;

import static com.elbedor.contentnode.tests.assertj.GCNAssertions.assertThat;
import static com.elbedor.contentnode.tests.assertj.GCNAssertions.attribute;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.export.BuildInformation;
import com.elbedor.contentnode.export.Included;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.TagmapEntry;
import com.elbedor.contentnode.rest.model.ContentRepositoryModel;
import com.elbedor.contentnode.tests.utils.ContentNodeImportExportHelper;
import com.elbedor.contentnode.tests.utils.ContentNodeMeshCRUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.DBTestContext;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class ImportMeshCRTest {

	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	public static ContentNodeImportExportHelper helper;

	@BeforeClass
	public static void setupOnce() throws Exception {
		helper = new ContentNodeImportExportHelper(testContext);
	}

	@Before
	public void setup() throws NodeException {
		Trx.operate(t -> {
			// Cleanup CRs
			for (ContentRepository cr : t.getObjects(ContentRepository.class, DBUtils.select("SELECT id FROM contentrepository", DBUtils.IDS))) {
				// Each repository found by the id query is reloaded by the transaction and then
				// deleted.
				t.<ContentRepository> getObject(cr, true).delete(true);
			}
		});
	}

	/**
	 * Test that a mesh type CR is exported and imported correctly
	 * @throws NodeException
	 */
	@Test
	public void testImportNew() throws NodeException {
		// The numeric id is kept so that later transactions can load the same repository.
		Integer crId = ContentNodeMeshCRUtils.createMeshCR("localhost", 1234, "test");

		Trx.operate(t -> {
			ContentNodeTestDataUtils.update(t.getObject(ContentRepository.class, crId), cr -> {
				cr.setPermissionProperty("object.roles");
			});
		});

		BuildInformation buildInformation = Trx.supply(t -> helper.exportData("CR Export", true, new Included(t.getObject(ContentRepository.class, crId))));

		// The global id is read from the deleted repository; it is the key for finding the
		// imported copy.
		NodeObject.GlobalId globalCrId = Trx.supply(t -> {
			ContentRepository cr = t.getObject(ContentRepository.class, crId, true);
			cr.delete(true);
			return cr.getGlobalId();
		});

		Trx.operate(t -> {
			assertThat(t.getObject(ContentRepository.class, globalCrId)).as("Deleted CR").isNull();
		});

		Trx.operate(t -> helper.importData(buildInformation));

		ContentRepository importedCr = Trx.supply(t -> {
			return t.getObject(ContentRepository.class, globalCrId);
		});

		assertThat(importedCr).as("Imported CR")
			.isNotNull()
			.has(attribute("name", "Test CR"))
			.has(attribute("crType", ContentRepositoryModel.Type.mesh))
			.has(attribute("permissionProperty", "object.roles"))
			;

		// A second repository created with the same arguments serves as the reference tagmap;
		// entries are compared only on the listed fields, so ids and the owning repository do not
		// count.
		Integer compareCrId = ContentNodeMeshCRUtils.createMeshCR("localhost", 1234, "test");

		Trx.operate(t -> {
			assertThat(importedCr.getEntries()).as("Tagmap of imported CR")
				.usingElementComparatorOnFields("tagname", "mapname", "attributetype", "static", "segmentfield", "displayfield", "urlfield")
				.containsOnlyElementsOf(t.getObject(ContentRepository.class, compareCrId).getEntries());
		});
	}

	@Test
	public void testImportUrlfield() throws NodeException {
		Integer crId = ContentNodeMeshCRUtils.createMeshCR("localhost", 1234, "urlfieldtest");

		Trx.operate(t -> {
			ContentNodeTestDataUtils.update(t.getObject(ContentRepository.class, crId), cr -> {
				// Adds an entry mapped as urlfield; the assertion below confirms its urlfield
				// attribute is true before export, so a false value after import points to the
				// round trip.
				cr.addEntry("urlfield", "urlfield",
						10007,
						0,
						TagmapEntry.AttributeType.text,
						false, false, false, false, true);
			});
		});

		TagmapEntry tagmapEntry = Trx.supply(t -> t.getObject(ContentRepository.class, crId).getEntryByMapName("urlfield"));

		assertThat(tagmapEntry)
			.as("Urlfield entry")
			.isNotNull()
			.has(attribute("urlfield", true));

		BuildInformation buildInformation = Trx.supply(t -> helper.exportData("CR Export", true, new Included(t.getObject(ContentRepository.class, crId))));

		NodeObject.GlobalId globalCrId = Trx.supply(t -> {
			ContentRepository cr = t.getObject(ContentRepository.class, crId, true);
			cr.delete(true);
			return cr.getGlobalId();
		});

		Trx.operate(t -> {
			assertThat(t.getObject(ContentRepository.class, globalCrId)).as("Deleted CR").isNull();
		});

		Trx.operate(t -> helper.importData(buildInformation));

		ContentRepository importedCr = Trx.supply(t -> {
			return t.getObject(ContentRepository.class, globalCrId);
		});

		assertThat(importedCr).as("Imported CR").isNotNull();
		// The imported repository's entries are read inside a new transaction, separate from the
		// one that loaded it.
		TagmapEntry importedTagmapEntry = Trx.supply(() -> importedCr.getEntryByMapName("urlfield"));
		assertThat(importedTagmapEntry).as("Imported urlfield entry").isNotNull().has(attribute("urlfield", true));
	}
}
