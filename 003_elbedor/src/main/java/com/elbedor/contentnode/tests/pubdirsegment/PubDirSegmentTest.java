/*
 * Checks how page and file URLs, published file locations and recorded dependencies are built from
 * folder publish directories, with the pub dir segment setting on or off, in a master node or its
 * channel. setupOnce creates a node with the setting and a node without it, each with a filesystem
 * channel, plus one template. setup picks the node, channel and rendering target from the
 * parameters. Each test builds a two-level folder tree with createLevel1 and createLevel2, adds a
 * page or file, then compares the result with getExpectedPath and getExpectedHostname. When a
 * location parameter is channel, the object is localized in the channel with distinct values, so
 * the expected strings show which version was used.
 */
package com.elbedor.contentnode.tests.pubdirsegment;

import static com.elbedor.contentnode.tests.assertj.GCNAssertions.assertThat;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.ChannelTrx;
import com.elbedor.contentnode.factory.FeatureClosure;
import com.elbedor.contentnode.factory.RenderTypeTrx;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.factory.url.StaticUrlFactory;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.PublishTarget;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Tests for pubdir segment feature
 */
@RunWith(Parameterized.class)
@GCNFeature(set = {Feature.PUB_DIR_SEGMENT, Feature.MULTICHANNELLING})
public class PubDirSegmentTest {

	/**
	 * Test context
	 */
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/**
	 * Node with feature
	 */
	private static Node nodeWithFeature;

	/**
	 * Channel of the node with feature
	 */
	private static Node channelWithFeature;

	/**
	 * Node without feature
	 */
	private static Node nodeWithoutFeature;

	/**
	 * Channel of the node without feature
	 */
	private static Node channelWithoutFeature;

	/**
	 * Template
	 */
	private static Template template;

	/**
	 * Enum for choosing where objects should be created
	 */
	public enum MCSetting {
		/**
		 * master leaves the object only in the master node; channel also localizes it in the
		 * channel with a changed publish dir or filename.
		 */
		master,
		channel
	}

	/**
	 * Feature switch
	 */
	@Parameter(0)
	public boolean feature;

	/**
	 * Location of level1 folder
	 */
	@Parameter(1)
	public MCSetting level1Location;

	/**
	 * Location of level2 folder
	 */
	@Parameter(2)
	public MCSetting level2Location;

	/**
	 * Location of object
	 */
	@Parameter(3)
	public MCSetting objectLocation;

	/**
	 * The node (depending on {@link #feature})
	 */
	protected Node node;

	/**
	 * The channel (depending on {@link #feature})
	 */
	protected Node channel;

	/**
	 * The node or channel where rendering and publishing is done (depending on {@link #objectLocation})
	 */
	protected Node renderedNode;

	/**
	 * Setup once
	 * 
	 * @throws NodeException
	 */
	@BeforeClass
	public static void setupOnce() throws NodeException {
		// Empty node, binary and root folder publish directories keep the expected paths down to
		// the two test folders; the hostname "with" is the first directory of published output.
		nodeWithFeature = Trx.supply(() -> ContentNodeTestDataUtils.update(ContentNodeTestDataUtils.createNode(), n -> {
			n.setPubDirSegment(true);
			n.setPublishDir("");
			n.setBinaryPublishDir("");
			n.getFolder().setPublishDir("");
			n.setPublishFilesystem(true);
			n.setHostname("with");
		}));

		// The channel's hostname "channelwith" is the output directory when objects are published
		// from the channel.
		channelWithFeature = Trx.supply(() -> ContentNodeTestDataUtils.createChannel(nodeWithFeature, "Channel With",
				"channelwith", "/", PublishTarget.FILESYSTEM));

		nodeWithoutFeature = Trx.supply(
				() -> ContentNodeTestDataUtils.update(ContentNodeTestDataUtils.createNode(), n -> {
					n.setPubDirSegment(false);
					n.setPublishDir("");
					n.setBinaryPublishDir("");
					n.getFolder().setPublishDir("");
					n.setPublishFilesystem(true);
					n.setHostname("without");
				}));

		channelWithoutFeature = Trx.supply(() -> ContentNodeTestDataUtils.createChannel(nodeWithoutFeature,
				"Channel without", "channelwithout", "/", PublishTarget.FILESYSTEM));

		// The one template lives in the node with the feature but is used for pages in both nodes.
		template = Trx.supply(() -> ContentNodeTestDataUtils.createTemplate(nodeWithFeature.getFolder(), "Template"));
	}

	/**
	 * Test parameters
	 * 
	 * @return parameters
	 */
	@Parameters(name = "{index}: feature {0}, folder level 1 in {1}, folder level 2 in {2}, object in {3}")
	public static Collection<Object[]> data() {
		Collection<Object[]> data = new ArrayList<>();
		// Two feature values times two locations for each of three levels give 16 parameter
		// combinations.
		for (boolean feature : Arrays.asList(true, false)) {
			for (MCSetting level1Location : MCSetting.values()) {
				for (MCSetting level2Location : MCSetting.values()) {
					for (MCSetting objectLocation : MCSetting.values()) {
						data.add(new Object[] { feature, level1Location, level2Location, objectLocation });
					}
				}
			}
		}
		return data;
	}

	/**
	 * Delete all child folders of both nodes and select node, channel and rendered node
	 * 
	 * @throws NodeException
	 */
	@Before
	public void setup() throws NodeException {
		Trx.operate(t -> {
			// Either node may have been used by the previous run, so child folders of both are
			// deleted.
			for (Node n : Arrays.asList(nodeWithFeature, nodeWithoutFeature)) {
				for (Folder f : n.getFolder().getChildFolders()) {
					t.getObject(f, true).delete(true);
				}
			}
		});

		node = feature ? nodeWithFeature : nodeWithoutFeature;
		channel = feature ? channelWithFeature : channelWithoutFeature;

		// Rendering happens in the channel when the object is localized there, so the channel's
		// versions of the page, file and folders apply.
		switch (objectLocation) {
		case master:
			renderedNode = node;
			break;

		case channel:
			renderedNode = channel;
			break;
		}
	}

	/**
	 * Test rendering an url to a page
	 * 
	 * @throws NodeException
	 */
	@Test
	public void testRenderPageUrl() throws NodeException {
		Folder folder1 = createLevel1();

		Folder folder2 = createLevel2(folder1);

		Page page = createPage(folder2);

		String url = Trx.supply(() -> {
			// ChannelTrx makes lookups resolve in renderedNode's scope, and RenderTypeTrx.publish
			// sets the page as the object being rendered while the URL is built.
			try (ChannelTrx cTrx = new ChannelTrx(renderedNode); RenderTypeTrx rTrx = RenderTypeTrx.publish(page)) {
				StaticUrlFactory urlFactory = new StaticUrlFactory(0, 0, null);
				return urlFactory.createRenderUrl(Page.class, page.getId()).toString();
			}
		});

		// For example, with the feature on and everything in master, the expected URL is
		// "/a-b/c-d/page.html".
		assertThat(url).as("Page URL").isEqualTo(getExpectedPath(getExpectedPageFilename()));
	}

	/**
	 * Test rendering an url to a file
	 * 
	 * @throws NodeException
	 * @throws IOException
	 */
	@Test
	public void testRenderFileUrl() throws NodeException, IOException {
		Folder folder1 = createLevel1();

		Folder folder2 = createLevel2(folder1);

		File file = createFile(folder2);

		String url = Trx.supply(() -> {
			try (ChannelTrx cTrx = new ChannelTrx(renderedNode); RenderTypeTrx rTrx = RenderTypeTrx.publish(file)) {
				StaticUrlFactory urlFactory = new StaticUrlFactory(0, 0, null);
				return urlFactory.createRenderUrl(File.class, file.getId()).toString();
			}
		});

		assertThat(url).as("File URL").isEqualTo(getExpectedPath(getExpectedFilename()));
	}

	/**
	 * Test publishing a page
	 * 
	 * @throws Exception
	 */
	@Test
	public void testPublishPage() throws Exception {
		doPagePublishTest(false);
	}

	/**
	 * Test publishing a page (with multithreading enabled)
	 * 
	 * @throws Exception
	 */
	@Test
	public void testPublishPageMultithreaded() throws Exception {
		doPagePublishTest(true);
	}

	/**
	 * Do a page publish test
	 * 
	 * @param multithreaded multithreaded flag
	 * @throws Exception
	 */
	protected void doPagePublishTest(boolean multithreaded) throws Exception {
		Folder folder1 = createLevel1();

		Folder folder2 = createLevel2(folder1);

		Page page = createPage(folder2);

		// FeatureClosure sets multithreaded publishing only for this publish run and restores it
		// when the try block closes.
		try (FeatureClosure mtp = new FeatureClosure(Feature.MULTITHREADED_PUBLISHING, multithreaded)) {
			testContext.getContext().publish(false);
		}

		// The output file is pubDir/hostname/path, for example "with//a-b/c-d/page.html";
		// java.io.File collapses the doubled separator.
		assertThat(new java.io.File(testContext.getPubDir(), String.format("%s/%s", getExpectedHostname(), getExpectedPath(getExpectedPageFilename()))))
				.as("published page").exists();

		Trx.operate(() -> {
			// With the feature on, the page's path is built from both folders' pub dirs, so it
			// must depend on both; without it, only folder 2's pub dir is used.
			if (feature) {
				assertThat(page).as("Published page").dependsOn(folder1, "pub_dir", 0).dependsOn(folder2, "pub_dir", 0);
			} else {
				assertThat(page).as("Published page").dependsOn(folder2, "pub_dir", 0).doesNotDependOn(folder1, "pub_dir", 0);
			}
		});
	}

	/**
	 * Test publishing a file
	 * 
	 * @throws Exception
	 */
	@Test
	public void testPublishFile() throws Exception {
		Folder folder1 = createLevel1();

		Folder folder2 = createLevel2(folder1);

		createFile(folder2);

		// Published with the current multithreading setting; the check covers only the output
		// location, not dependencies.
		testContext.getContext().publish(false);

		assertThat(new java.io.File(testContext.getPubDir(), String.format("%s/%s", getExpectedHostname(), getExpectedPath(getExpectedFilename()))))
				.as("published file").exists();
	}

	/**
	 * Test dependencies of a rendered page (using options of pubdir and filename)
	 * 
	 * @throws Exception
	 */
	@Test
	public void testPageDependencies() throws Exception {
		// This test ignores the location parameters: every object stays in master and no channel
		// scope is opened.
		Folder folder1 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Folder 1");
			f.setPublishDir("a/b");
		}));

		Folder folder2 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(folder1.getId());
			f.setName("Folder 2");
			f.setPublishDir("c/d");
		}));

		// page is the link target; renderedPage is the page being rendered, and its dependencies
		// are checked.
		Page page = Trx.supply(() -> ContentNodeTestDataUtils.update(
				ContentNodeTestDataUtils.create(Page.class, p -> {
					p.setFolderId(folder2.getId());
					p.setTemplateId(template.getId());
					p.setName("Page");
					p.setFilename("page.html");
				}), p -> p.publish()));

		Page renderedPage = Trx.supply(() -> ContentNodeTestDataUtils.update(
				ContentNodeTestDataUtils.create(Page.class, p -> {
					p.setFolderId(folder2.getId());
					p.setTemplateId(template.getId());
					p.setName("Page");
					p.setFilename("rendered.html");
				}), p -> p.publish()));

		// The returned URL is discarded; the call is made only so that rendering renderedPage
		// records its dependencies.
		Trx.supply(() -> {
			try (RenderTypeTrx rTrx = RenderTypeTrx.publish(renderedPage)) {
				StaticUrlFactory urlFactory = new StaticUrlFactory(0, 0, null);
				return urlFactory.createRenderUrl(Page.class, page.getId()).toString();
			}
		});

		// Besides the folder pub dirs, the rendered page must depend on the node's pub_dir and the
		// target page's filename.
		Trx.operate(() -> {
			if (feature) {
				assertThat(renderedPage).as("Rendered page").dependsOn(node, "pub_dir", 0).dependsOn(folder1, "pub_dir", 0)
						.dependsOn(folder2, "pub_dir", 0).dependsOn(page, "filename", 0);
			} else {
				assertThat(renderedPage).as("Rendered page").dependsOn(node, "pub_dir", 0).dependsOn(folder2, "pub_dir", 0)
						.dependsOn(page, "filename", 0).doesNotDependOn(folder1, "pub_dir", 0);
			}
		});
	}

	/**
	 * Test dependencies of a rendered page (using options of file path and rendering an url to a file)
	 * 
	 * @throws Exception
	 */
	@Test
	public void testFileDependencies() throws Exception {
		Folder folder1 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Folder 1");
			f.setPublishDir("a/b");
		}));

		Folder folder2 = Trx.supply(() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
			f.setMotherId(folder1.getId());
			f.setName("Folder 2");
			f.setPublishDir("c/d");
		}));

		File file;
		// The stream is read while the file is created inside Trx.supply and is closed when the
		// try block ends.
		try (InputStream in = new ByteArrayInputStream("File contents".getBytes())) {
			file = Trx.supply(() -> ContentNodeTestDataUtils.create(File.class, f -> {
				f.setFolderId(folder2.getId());
				f.setName("file.txt");
				f.setFileStream(in);
			}));
		}

		Page renderedPage = Trx.supply(() -> ContentNodeTestDataUtils.update(
				ContentNodeTestDataUtils.create(Page.class, p -> {
					p.setFolderId(folder2.getId());
					p.setTemplateId(template.getId());
					p.setName("Page");
					p.setFilename("rendered.html");
				}), p -> p.publish()));

		// Same as the page test, but the link target is a file, so the node's binary publish dir
		// comes into play.
		Trx.supply(() -> {
			try (RenderTypeTrx rTrx = RenderTypeTrx.publish(renderedPage)) {
				StaticUrlFactory urlFactory = new StaticUrlFactory(0, 0, null);
				return urlFactory.createRenderUrl(File.class, file.getId()).toString();
			}
		});

		Trx.operate(() -> {
			if (feature) {
				// For a file link, the node dependency is on pub_dir_bin, not on pub_dir.
				assertThat(renderedPage).as("Rendered page")
						.dependsOn(node, "pub_dir_bin", 0)
						.dependsOn(folder1, "pub_dir", 0)
						.dependsOn(folder2, "pub_dir", 0)
						.dependsOn(file, "name", 0);
			} else {
				assertThat(renderedPage).as("Rendered page").dependsOn(node, "pub_dir_bin", 0)
						.dependsOn(folder2, "pub_dir", 0).dependsOn(file, "name", 0).doesNotDependOn(folder1, "pub_dir", 0);
			}
		});
	}

	/**
	 * Create folder 1 with options that depend on rendering
	 * 
	 * @return folder 1
	 * @throws NodeException
	 */
	protected Folder createLevel1() throws NodeException {
		// Folder 1 is created in master under the node's root folder with publish dir "a/b".
		Folder folder1 = Trx.supply(
				() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
					f.setMotherId(node.getFolder().getId());
					f.setName("Folder 1");
					f.setPublishDir("a/b");
				}));

		// The localized copy in the channel gets "ac/bc" while master keeps "a/b"; the master
		// folder object is returned either way.
		if (level1Location == MCSetting.channel) {
			Trx.supply(() -> ContentNodeTestDataUtils.update(
					ContentNodeTestDataUtils.localize(folder1, channel), f -> f.setPublishDir("ac/bc")));
		}
		return folder1;
	}

	/**
	 * Create folder 2 with options that depend on rendering
	 * 
	 * @param folder1 folder 1
	 * @return folder 2
	 * @throws NodeException
	 */
	protected Folder createLevel2(Folder folder1) throws NodeException {
		// Folder 2 is created in master under folder 1 with publish dir "c/d".
		Folder folder2 = Trx.supply(
				() -> ContentNodeTestDataUtils.create(Folder.class, f -> {
					f.setMotherId(folder1.getId());
					f.setName("Folder 2");
					f.setPublishDir("c/d");
				}));

		// The channel copy gets "cc/dc", so the expected path shows whether the localized level 2
		// was used.
		if (level2Location == MCSetting.channel) {
			Trx.supply(() -> ContentNodeTestDataUtils.update(
					ContentNodeTestDataUtils.localize(folder2, channel), f -> f.setPublishDir("cc/dc")));
		}
		return folder2;
	}

	/**
	 * Create page with options that depend on rendering
	 * 
	 * @param folder folder
	 * @return page
	 * @throws NodeException
	 */
	protected Page createPage(Folder folder) throws NodeException {
		// The page is created and published in master with filename "page.html".
		Page page = Trx.supply(() -> ContentNodeTestDataUtils.update(
				ContentNodeTestDataUtils.create(Page.class, p -> {
					p.setFolderId(folder.getId());
					p.setTemplateId(template.getId());
					p.setName("Page");
					p.setFilename("page.html");
				}), p -> p.publish()));

		// The localized copy gets "pagec.html" and is published too, so the channel renders and
		// publishes its own version.
		if (objectLocation == MCSetting.channel) {
			Trx.supply(() -> ContentNodeTestDataUtils.update(ContentNodeTestDataUtils.update(
					ContentNodeTestDataUtils.localize(page, channel), p -> p.setFilename("pagec.html")),
					p -> p.publish()));
		}
		return page;
	}

	/**
	 * Create file with options that depend on rendering
	 *
	 * @param folder folder
	 * @return file
	 * @throws NodeException
	 * @throws IOException
	 */
	protected File createFile(Folder folder) throws NodeException, IOException {
		File file;
		try (InputStream in = new ByteArrayInputStream("File contents".getBytes())) {
			file = Trx.supply(() -> ContentNodeTestDataUtils.create(File.class, f -> {
				f.setFolderId(folder.getId());
				f.setName("file.txt");
				f.setFileStream(in);
			}));
		}

		// The localized copy is renamed "filec.txt" so the expected filename shows which version
		// was rendered.
		if (objectLocation == MCSetting.channel) {
			Trx.supply(() -> ContentNodeTestDataUtils.update(
					ContentNodeTestDataUtils.localize(file, channel),
					f -> f.setName("filec.txt")));
		}
		return file;
	}

	/**
	 * Get expected path for the given filename
	 * 
	 * @param filename filename
	 * @return expected path
	 */
	protected String getExpectedPath(String filename) {
		// With the feature on, each level's pub dir appears with its slash as a hyphen, for
		// example "/a-b/c-d/file.txt". Folder localizations count only when the object is in the
		// channel: level 1 in channel and level 2 in master gives "/ac-bc/c-d/file.txt".
		if (feature) {
			switch (objectLocation) {
			case master:
				return String.format("/a-b/c-d/%s", filename);

			case channel:
				return String.format("/%s/%s/%s", level1Location == MCSetting.master ? "a-b" : "ac-bc",
						level2Location == MCSetting.master ? "c-d" : "cc-dc", filename);
			}
		} else {
			// Without the feature, only folder 2's pub dir forms the path: "/c/d/" in master, or
			// "/cc/dc/" when both the object and level 2 are in the channel.
			switch (objectLocation) {
			case master:
				return String.format("/c/d/%s", filename);

			case channel:
				return String.format("/%s/%s", level2Location == MCSetting.master ? "c/d" : "cc/dc", filename);

			}
		}
		return null;
	}

	/**
	 * Get the expected filename for the page
	 * 
	 * @return expected filename
	 */
	protected String getExpectedPageFilename() {
		// The page filename shows which version was rendered: the master name, or the channel name
		// set in createPage.
		return objectLocation == MCSetting.master ? "page.html" : "pagec.html";
	}

	/**
	 * Get the expected filename for the file
	 *
	 * @return expected filename
	 */
	protected String getExpectedFilename() {
		return objectLocation == MCSetting.master ? "file.txt" : "filec.txt";
	}

	/**
	 * Get the expected hostname of the node or channel where the object is published
	 * 
	 * @return expected hostname
	 */
	protected String getExpectedHostname() {
		// Output goes under the hostname of the node or channel the object is published from:
		// "with" or "channelwith" with the feature, "without" or "channelwithout" without it.
		if (feature) {
			return objectLocation == MCSetting.master ? "with" : "channelwith";
		} else {
			return objectLocation == MCSetting.master ? "without" : "channelwithout";
		}
	}

}
