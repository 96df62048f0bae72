/*
 * Tests that changing a node's page language code through the node REST resource moves page
 * publish paths, and that the change is refused when two objects would end up with the same file
 * path. setupOnce builds one master node with German and English, a channel and a template, shared
 * by all tests. Before each test the node is reset to FILENAME with page extensions kept, and
 * after each test the node and channel are cleared. Every test changes the setting through set(),
 * which sends a NodeSaveRequest carrying only the language code. testRepublishOnChange also
 * publishes and checks the files written after each change.
 */
package com.elbedor.contentnode.tests.rest.node;

import static com.elbedor.contentnode.factory.Trx.consume;
import static com.elbedor.contentnode.factory.Trx.execute;
import static com.elbedor.contentnode.factory.Trx.operate;
import static com.elbedor.contentnode.factory.Trx.supply;
import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.assertResponse;
import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.assertResponseOK;
import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.getNodeResource;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.create;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.update;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestUtils.assertPublishFS;
import static org.assertj.core.api.Assertions.assertThat;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.rest.model.PageLanguageCode;
import com.elbedor.contentnode.rest.model.request.NodeSaveRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.PublishTarget;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Test class for changing the SEO settings
 */
@GCNFeature(set = {Feature.MULTICHANNELLING})
public class NodeChangeSEOSettingsTest {
	// Database context shared by the whole class; it supplies the initial transaction, the publish
	// run and the publish directory checked by assertPublishFS.
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	// Master node with languages de and en, publish dir "/" and UTF-8 enabled.
	// testRepublishOnChange replaces it with a reloaded instance, which set() and clean() then
	// use.
	private static Node node;

	// Channel of the master node; the channel conflict tests place pages and files in it.
	private static Node channel;

	// Template in the node's root folder, used by every page the tests create.
	private static Template template;

	/**
	 * Setup test data
	 * @throws NodeException
	 */
	@BeforeClass
	public static void setupOnce() throws NodeException {
		// Commits the context's open transaction before any test data is created through the Trx
		// helpers.
		testContext.getContext().getTransaction().commit();

		node = supply(() -> ContentNodeTestDataUtils.createNode("master", "Master", PublishTarget.FILESYSTEM,
				ContentNodeTestDataUtils.getLanguage("de"), ContentNodeTestDataUtils.getLanguage("en")));
		// update returns the saved node, which is stored back so the static field carries publish
		// dir "/" and the UTF-8 flag.
		node = update(node, n -> {
			n.setPublishDir("/");
			n.setUtf8(true);
		});

		channel = supply(() -> ContentNodeTestDataUtils.createChannel(node, "Channel", "channel", "/"));
		template = supply(() -> ContentNodeTestDataUtils.createTemplate(node.getFolder(), "Template"));
	}

	@Before
	public void setup() throws NodeException {
		// The reset is needed because the conflict tests end with the setting at PATH (their final
		// switch is refused) and testChange changes it several times.
		update(node, n -> {
			n.setOmitPageExtension(false);
			n.setPageLanguageCode(PageLanguageCode.FILENAME);
		});
	}

	@After
	public void clean() throws NodeException {
		// Every test creates a folder named "Folder" with publish dir /publish/path and objects
		// named Page.html. Clearing both node and channel keeps one test's objects from
		// conflicting with the next test's.
		operate(() -> {
			ContentNodeTestDataUtils.clear(node);
			ContentNodeTestDataUtils.clear(channel);
		});
	}

	/**
	 * Test changing the SEO settings with plain pages
	 * @throws NodeException
	 */
	@Test
	public void testChange() throws NodeException {
		// The node's publish dir "/" combined with this folder's /publish/path gives the paths
		// expected below.
		Folder folder = create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Folder");
			f.setPublishDir("/publish/path");
		});

		Page page = create(Page.class, p -> {
			p.setFolderId(folder.getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			p.setLanguage(ContentNodeTestDataUtils.getLanguage("de"));
		});

		// With the default FILENAME setting the German page's path has no language part:
		// "/publish/path/".
		String path = execute(item -> item.getFullPublishPath(true), page);
		assertThat(path).as("Path for default setting").isEqualTo("/publish/path/");

		assertResponseOK(set(PageLanguageCode.PATH));
		path = execute(item -> item.getFullPublishPath(true), page);
		// Under PATH the page's language code becomes the first path segment, so "de" gives
		// "/de/publish/path/".
		assertThat(path).as("Path for changed setting").isEqualTo("/de/publish/path/");

		assertResponseOK(set(PageLanguageCode.NONE));
		path = execute(item -> item.getFullPublishPath(true), page);
		// NONE drops the language segment again.
		assertThat(path).as("Path for changed setting").isEqualTo("/publish/path/");

		assertResponseOK(set(PageLanguageCode.FILENAME));
		path = execute(item -> item.getFullPublishPath(true), page);
		// FILENAME also keeps the language out of the path, matching the default checked at the
		// start.
		assertThat(path).as("Path for changed setting").isEqualTo("/publish/path/");
	}

	/**
	 * Test saving the SEO settings when there are master pages with conflicting paths
	 * @throws NodeException
	 */
	@Test
	public void testConflictMasterPage() throws NodeException {
		Folder folder = create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Folder");
			f.setPublishDir("/publish/path");
		});

		// PATH is set before the pages exist, so the two languages get separate paths (/de/... and
		// /en/...) and the same filename is accepted for both.
		assertResponseOK(set(PageLanguageCode.PATH));

		Page german = create(Page.class, p -> {
			p.setFolderId(folder.getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			p.setFilename("Page.html");
			p.setLanguage(ContentNodeTestDataUtils.getLanguage("de"));
		});
		// Confirms the explicit filename was kept as given and not changed to avoid a clash.
		assertThat(german.getFilename()).as("Filename of german page").isEqualTo("Page.html");

		Page english = create(Page.class, p -> {
			p.setFolderId(folder.getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			p.setFilename("Page.html");
			p.setLanguage(ContentNodeTestDataUtils.getLanguage("en"));
		});
		assertThat(english.getFilename()).as("Filename of english page").isEqualTo("Page.html");

		// Switching to FILENAME would put both pages at /publish/path/Page.html. The node save is
		// expected to fail with INVALIDDATA and the message "node saving failed".
		assertResponse(set(PageLanguageCode.FILENAME), ResponseCode.INVALIDDATA, "node saving failed");
	}

	/**
	 * Test saving the SEO settings when a master page and a channel page have conflicting paths
	 * @throws NodeException
	 */
	@Test
	public void testConflictChannelPage() throws NodeException {
		Folder folder = create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Folder");
			f.setPublishDir("/publish/path");
		});

		assertResponseOK(set(PageLanguageCode.PATH));

		Page german = create(Page.class, p -> {
			p.setFolderId(folder.getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			p.setFilename("Page.html");
			p.setLanguage(ContentNodeTestDataUtils.getLanguage("de"));
		});
		assertThat(german.getFilename()).as("Filename of german page").isEqualTo("Page.html");

		Page english = create(Page.class, p -> {
			p.setFolderId(folder.getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			p.setFilename("Page.html");
			p.setLanguage(ContentNodeTestDataUtils.getLanguage("en"));
			// Puts the English page in the channel, so the clash is between a master page and a
			// channel page.
			p.setChannelInfo(channel.getId(), null);
		});
		assertThat(english.getFilename()).as("Filename of english page").isEqualTo("Page.html");

		// Same expectation as for two master pages: the switch to FILENAME is refused.
		assertResponse(set(PageLanguageCode.FILENAME), ResponseCode.INVALIDDATA, "node saving failed");
	}

	/**
	 * Test saving the SEO settings when a master file and a page have conflicting paths
	 * @throws NodeException
	 */
	@Test
	public void testConflictMasterFile() throws NodeException {
		Folder folder = create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Folder");
			f.setPublishDir("/publish/path");
		});

		assertResponseOK(set(PageLanguageCode.PATH));

		// The master file gets the same name as the page created next, so both are named Page.html
		// in this folder.
		File file = supply(() -> ContentNodeTestDataUtils.createFile(folder, "Page.html", "File data".getBytes()));
		assertThat(file.getFilename()).as("Filename of file").isEqualTo("Page.html");

		Page english = create(Page.class, p -> {
			p.setFolderId(folder.getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			p.setFilename("Page.html");
			p.setLanguage(ContentNodeTestDataUtils.getLanguage("en"));
		});
		assertThat(english.getFilename()).as("Filename of english page").isEqualTo("Page.html");

		// Under PATH the file and the English page coexist. The switch to FILENAME is expected to
		// be refused.
		assertResponse(set(PageLanguageCode.FILENAME), ResponseCode.INVALIDDATA, "node saving failed");
	}

	/**
	 * Test saving the SEO settings when a channel file and a page have conflicting paths
	 * @throws NodeException
	 */
	@Test
	public void testConflictChannelFile() throws NodeException {
		Folder folder = create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Folder");
			f.setPublishDir("/publish/path");
		});

		assertResponseOK(set(PageLanguageCode.PATH));

		// The extra channel argument creates the file in the channel instead of the master node.
		File file = supply(() -> ContentNodeTestDataUtils.createFile(folder, "Page.html", "File data".getBytes(), channel));
		assertThat(file.getFilename()).as("Filename of file").isEqualTo("Page.html");

		Page english = create(Page.class, p -> {
			p.setFolderId(folder.getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			p.setFilename("Page.html");
			p.setLanguage(ContentNodeTestDataUtils.getLanguage("en"));
		});
		assertThat(english.getFilename()).as("Filename of english page").isEqualTo("Page.html");

		assertResponse(set(PageLanguageCode.FILENAME), ResponseCode.INVALIDDATA, "node saving failed");
	}

	/**
	 * Test changing the SEO settings with online page that has to be republished
	 * @throws Exception
	 */
	@Test
	public void testRepublishOnChange() throws Exception {
		Folder folder = create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Folder");
			f.setPublishDir("/publish/path");
		});

		Page german = create(Page.class, p -> {
			p.setFolderId(folder.getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			p.setLanguage(ContentNodeTestDataUtils.getLanguage("de"));
		});

		// Publish the page
		german = update(german, Page::publish);
		// Publish runs inside its own Trx. trx.success() is called before the try block closes it.
		try (Trx trx = new Trx()) {
			testContext.publish(false);
			trx.success();
		}

		consume(item -> {
			// Checks that the published page is on the filesystem under the publish directory for
			// the current node settings.
			assertPublishFS(testContext.getPubDir(), item, node, true);
		}, german);

		// reload our node reference after changing the settings (for assertions)
		for (PageLanguageCode plcSetting : Arrays.asList(PageLanguageCode.PATH, PageLanguageCode.NONE, PageLanguageCode.FILENAME)) {
			assertResponseOK(set(plcSetting));
			// The reloaded object replaces the static field, so the next set() call and clean()
			// both use it.
			node = execute(item ->  ((NodeObject)item).reload(), node);
			// Republishes after each change so that the page is written to the location the new
			// setting gives.
			try (Trx trx = new Trx()) {
				testContext.publish(false);
				trx.success();
			}

			consume(item -> {
				assertPublishFS(testContext.getPubDir(), item, node, true);
			}, german);
		}
	}

	/**
	 * Set the PageLanguageCode in a new transaction
	 * @param pageLanguageCode the PageLanguageCode
	 * @return Generic response
	 * @throws NodeException
	 */
	protected GenericResponse set(PageLanguageCode pageLanguageCode) throws NodeException {
		// Only the page language code is set on the REST model node, so the request carries no
		// other node fields. The response is returned unchecked for the caller to assert OK or
		// INVALIDDATA.
		return supply(() -> {
			com.elbedor.contentnode.rest.model.Node updateNode = new com.elbedor.contentnode.rest.model.Node();
			updateNode.setPageLanguageCode(pageLanguageCode);
			NodeSaveRequest request = new NodeSaveRequest();
			request.setNode(updateNode);

			// The resource takes the node id as a string, so the numeric id is converted.
			return getNodeResource().update(String.valueOf(node.getId()), request);
		});
	}
}
