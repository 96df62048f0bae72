/*
 * Supplies the file-specific hooks of the base staging test. createObject builds a file at a given
 * timestamp with a fixed name, description, content, nice URL, two alternate URLs and force-online
 * set, and updateObject changes each of those fields. assertStagedObject checks that the staged
 * file still carries the original values and reads its stored content back. The reference methods
 * put a file into the "file" part of the "reference" object tag of another file or folder and
 * verify the target and its node. The two response methods list a folder's files through the
 * current and the legacy REST resource, narrowed to a staging package name.
 */
package com.elbedor.contentnode.tests.contentstaging;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.OpResult;
import com.elbedor.contentnode.object.parttype.FileURLPartType;
import com.elbedor.contentnode.rest.model.response.StagingResponse;
import com.elbedor.contentnode.rest.resource.impl.FileResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.FolderResourceImpl;
import com.elbedor.contentnode.rest.resource.parameter.EditableParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.FileListParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.InFolderParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacyFilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacyPagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacySortParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.WastebinParameterBean;
import com.elbedor.contentnode.tests.assertj.GCNAssertions;
import com.elbedor.contentnode.tests.utils.Builder;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.io.IOUtils;

/**
 * Test case for staging of files
 */
@GCNFeature(set = { Feature.CONTENT_STAGING, Feature.FORMS, Feature.MULTICHANNELLING, Feature.NICE_URLS, Feature.WASTEBIN })
public class FileStagingTest extends AbstractBaseContentStagingTest<File> {

	public FileStagingTest() {
		super(File.class, "file");
	}

	@Override
	protected File createObject(Folder folder, int timestamp) throws NodeException {
		return Builder.create(File.class, f -> {
			f.setFolderId(folder.getId());
			f.setName("testfile.txt");
			f.setDescription("This is the staged file");
			f.setFileStream(new ByteArrayInputStream("contents".getBytes()));
			f.setNiceUrl("/nice/staged/file.txt");
			f.setAlternateUrls(new String[] { "/very/nice/file.txt", "/extremely/nice/file.txt" });
			f.setForceOnline(true);
		}).at(timestamp).build();
	}

	@Override
	protected File updateObject(File object, int timestamp) throws NodeException {
		return Builder.update(object, f -> {
			// The timestamp goes into the name so each update yields a distinct name, e.g.
			// timestamp 1000 gives "modified_testfile_1000.txt".
			f.setName("modified_testfile_" + timestamp + ".txt");
			f.setDescription("This is the modified file");
			f.setFileStream(new ByteArrayInputStream("modified contents".getBytes()));
			f.setNiceUrl("/nice/modified/file.txt");
			f.setAlternateUrls(new String[] { "/very/modified/file.txt", "/extremely/modified/file.txt" });
			f.setForceOnline(false);
		}).at(timestamp).build();
	}

	@Override
	protected File moveObject(File object, Folder targetFolder) throws NodeException {
		return Builder.update(object, o -> {
			// The assertion runs inside the update lambda, so a failed move stops the test before
			// build() saves a file that is still in its old folder.
			OpResult result = o.move(targetFolder, 0);
			GCNAssertions.assertThat(result.isOK())
				.as("move succeeded")
				.isTrue();
		}).build();
	}

	@Override
	protected File setReference(File object, File referenced) throws NodeException {
		return Builder.update(object, o -> {
			// The part is looked up by tag name "reference" and part name "file", so the file must
			// already have that object tag.
			FileURLPartType partType = ContentNodeTestDataUtils.getPartType(FileURLPartType.class, o.getObjectTag("reference"), "file");
			partType.setTargetFile(referenced);
			// The node is stored together with the target file, and assertReference compares both.
			partType.setNode(referenced.getNode());
		}).build();
	}

	@Override
	protected void assertStagedObject(File object, Folder parent) throws NodeException {
		GCNAssertions.assertThat(object)
			.as("Staged file")
			.isNotNull()
			.hasFieldOrPropertyWithValue("name", "testfile.txt")
			.hasFieldOrPropertyWithValue("description", "This is the staged file")
			.hasFieldOrPropertyWithValue("niceUrl", "/nice/staged/file.txt")
			.hasFieldOrPropertyWithValue("alternateUrls", new HashSet<>(Arrays.asList("/very/nice/file.txt", "/extremely/nice/file.txt")))
			.hasFieldOrPropertyWithValue("forceOnline", true)
			.hasParent(parent);
		// try-with-resources closes the content stream, and an IOException is wrapped because the
		// method may only throw NodeException.
		try (InputStream in = object.getFileStream()) {
			StringWriter writer = new StringWriter();
			IOUtils.copy(in, writer);
			// Only the original "contents" is accepted, not the "modified contents" from
			// updateObject, so the staged file must be the unmodified version.
			GCNAssertions.assertThat(writer.toString())
				.as("Staged file content")
				.isEqualTo("contents");
		} catch (IOException e) {
			throw new NodeException(e);
		}
	}

	@Override
	protected Folder setForeignReference(Folder folder, File object) throws NodeException {
		return Builder.update(folder, f -> {
			FileURLPartType partType = ContentNodeTestDataUtils.getPartType(FileURLPartType.class, f.getObjectTag("reference"), "file");
			partType.setTargetFile(object);
			partType.setNode(object.getNode());
		}).build();
	}

	@Override
	protected void assertForeignReference(Folder folder, File object) throws NodeException {
		GCNAssertions.assertThat(folder).as("Folder with reference").isNotNull();
		GCNAssertions.assertThat(object).as("Referenced file").isNotNull();
		// The folder's part must point at the file and at the file's node, mirroring what
		// setForeignReference wrote.
		GCNAssertions.assertThat(ContentNodeTestDataUtils.getPartType(FileURLPartType.class,  folder.getObjectTag("reference"), "file"))
			.as("Reference part")
			.isNotNull()
			.hasFieldOrPropertyWithValue("targetFile", object)
			.hasFieldOrPropertyWithValue("node", object.getNode());
	}

	@Override
	protected void assertReference(File object, File referenced) throws NodeException {
		GCNAssertions.assertThat(object).as("Object with reference").isNotNull();
		GCNAssertions.assertThat(referenced).as("Referenced object").isNotNull();
		GCNAssertions.assertThat(ContentNodeTestDataUtils.getPartType(FileURLPartType.class,  object.getObjectTag("reference"), "file"))
			.as("Reference part")
			.isNotNull()
			.hasFieldOrPropertyWithValue("targetFile", referenced)
			.hasFieldOrPropertyWithValue("node", referenced.getNode());

	}

	@Override
	protected StagingResponse<String> getStagingResponse(String packageName, Folder folder) throws NodeException {
		return Trx.supply(() -> {
			// Only the staging package name and the folder global id are set; the other parameter
			// beans stay at their defaults, so the listing is not filtered, sorted or paged beyond
			// that.
			return new FileResourceImpl().list(
					new InFolderParameterBean().setFolderId(folder.getGlobalId().toString()).setStagingPackageName(packageName),
					new FileListParameterBean(),
					new FilterParameterBean(),
					new SortParameterBean(),
					new PagingParameterBean(),
					new EditableParameterBean(),
					new WastebinParameterBean());
		});
	}

	@Override
	protected StagingResponse<String> getLegacyStagingResponse(String packageName, Folder folder) throws NodeException {
		return Trx.supply(() -> {
			// The legacy resource takes the folder global id both as its own argument and inside
			// the InFolderParameterBean, which also carries the staging package name.
			return new FolderResourceImpl().getFiles(
					folder.getGlobalId().toString(),
					new InFolderParameterBean().setFolderId(folder.getGlobalId().toString()).setStagingPackageName(packageName),
					new FileListParameterBean(),
					new LegacyFilterParameterBean(),
					new LegacySortParameterBean(),
					new LegacyPagingParameterBean(),
					new EditableParameterBean(),
					new WastebinParameterBean());
		});
	}
}
