/*
 * Checks that importing an export archive that carries an extra Java-serialized object never
 * deserializes it. The test exports a new node's root folder and unzips that archive into the
 * helper's work directory. It then writes a serialized MaliciousClass into the same directory,
 * zips the directory back over the original archive and runs an Import on it. The import must end
 * in a NodeException, and MaliciousClass's static counter, which only its readObject raises, must
 * still be zero.
 */
package com.elbedor.contentnode.tests.export;

import static com.elbedor.contentnode.factory.Trx.execute;
import static com.elbedor.contentnode.factory.Trx.operate;
import static com.elbedor.contentnode.factory.Trx.supply;
import static com.elbedor.contentnode.tests.assertj.GCNAssertions.assertThat;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createNode;
import static org.junit.Assert.fail;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.BuildInformation;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictBehavior;
import com.elbedor.contentnode.export.ImportInformation;
import com.elbedor.contentnode.export.Included;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.publish.CNWorkPhase;
import com.elbedor.contentnode.tests.utils.ContentNodeImportExportHelper;
import com.elbedor.contentnode.testutils.DBTestContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Tests for checking, that Java deserialization Attack's don't work ;)
 */
public class MaliciousImportTest {
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/** IO helper */
	public static ContentNodeImportExportHelper importExportHelper;

	@BeforeClass
	public static void setupOnce() throws NodeException {
		importExportHelper = new ContentNodeImportExportHelper(testContext);
	}

	/**
	 * Test, that malicious classes will not be deserialized when importing data
	 * @throws NodeException
	 * @throws IOException
	 */
	@Test
	public void testDeserialization() throws NodeException, IOException {
		Node node = supply(() -> createNode());
		Folder folder = execute(n -> n.getFolder(), node);
		// The build's filename names the archive under outputPath; both the unzip and the rewrite
		// below use this same name.
		BuildInformation exportBuild = execute(f -> importExportHelper.exportData("Export the Node and its Folder", new Included(f)), folder);

		// Empties the work directory first, so the repacked archive holds only this export's files
		// plus the serialized object.
		importExportHelper.cleanWorkDir();
		Import.unzipFiles(importExportHelper.outputPath, exportBuild.getFilename(), importExportHelper.workDir.getAbsolutePath(), null);

		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(importExportHelper.workDir, "serializedjava.bin")))) {
			// Only readObject increments the counter, so writing the instance here leaves it
			// unchanged.
			out.writeUnshared(new MaliciousClass());
		}

		// Overwrites the original archive under the same name; only top-level regular files of the
		// work directory are added, each as an entry named by its plain file name.
		try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(new File(importExportHelper.outputPath, exportBuild.getFilename())))) {
			for (File file : importExportHelper.workDir.listFiles()) {
				if (!file.isDirectory()) {
					ZipEntry entry = new ZipEntry(file.getName());
					zipOut.putNextEntry(entry);
					FileUtils.copyFile(file, zipOut);
					zipOut.closeEntry();
				}
			}
		}

		// The counter is static, so it is reset right before the import to count only
		// deserializations made during it.
		MaliciousClass.resetCounter();
		try {
			operate(() -> {
				ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
				Import theImport = new Import(info.getId(), 2, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));
				theImport.invoke();
			});
			// Reached only if the import returns normally; the AssertionError from fail is not a
			// NodeException, so the catch below does not swallow it.
			fail("The import should have failed");
		} catch (NodeException e) {

		}

		assertThat(MaliciousClass.getCount()).as("Number of deserialized malicious instances").isEqualTo(0);
	}
}
