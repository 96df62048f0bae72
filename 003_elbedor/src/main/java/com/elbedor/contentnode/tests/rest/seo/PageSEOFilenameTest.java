/*
 * Checks how page filenames are generated, sanitized, made unique and tested for availability,
 * depending on the master node's page language code and omit-extension settings. The parameterized
 * runner crosses both omitExtension values, every PageLanguageCode and master versus channel.
 * setupOnce builds one master node with languages de and en, a channel of it and a shared
 * template. setup writes the current parameters onto the master node before each test, and clean
 * clears channel and master afterwards so every parameter set starts empty. Tests either go
 * through the page REST resource and compare the returned filename, or call PageFactory through
 * the two static helpers on unsaved page objects.
 */
package com.elbedor.contentnode.tests.rest.seo;

import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.assertResponseOK;
import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.getPageResource;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.clear;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.create;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createChannel;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createFile;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createNode;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createTemplate;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.getLanguage;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.update;
import static org.assertj.core.api.Assertions.assertThat;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.factory.object.PageFactory;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.rest.model.Page;
import com.elbedor.contentnode.rest.model.PageLanguageCode;
import com.elbedor.contentnode.rest.model.request.PageCreateRequest;
import com.elbedor.contentnode.rest.model.request.PageSaveRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.PageLoadResponse;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.PublishTarget;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Tests for filename handling depending on page language handling.
 */
@RunWith(Parameterized.class)
@GCNFeature(set = { Feature.MULTICHANNELLING, Feature.NICE_URLS, Feature.PUBLISH_CACHE })
public class PageSEOFilenameTest {

	// Database context for the whole class; setupOnce commits its open transaction before creating
	// shared test data in separate Trx transactions.
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();
	// Built once in setupOnce but reassigned in setup, because update returns the modified node
	// that later calls must use.
	private static Node masterNode;
	// Channel of masterNode; tests with master == false create pages here or mark availability
	// checks as channel-local.
	private static Node channel;
	// Template in the master node's root folder, shared by every page the tests create, including
	// the unsaved pages in the helpers.
	private static Template template;

	// When true, expected filenames carry no ".html" extension, e.g. "New-Page" instead of
	// "New-Page.html".
	@Parameter(0)
	public boolean omitExtension;

	// Language code mode written to the master node in setup; the switch statements in the tests
	// branch on it to pick expected filenames.
	@Parameter(1)
	public PageLanguageCode pageLanguageCode;

	// Selects whether pages are created in the master node (true) or in the channel (false).
	@Parameter(2)
	public boolean master;

	// Produces the full cross product, so with N language codes there are 2 * N * 2 = 4N rows,
	// each run against every test method.
	@Parameters(name = "{index}: omit extension {0}, language code {1}, master {2}")
	public static Collection<Object[]> data() {
		Collection<Object[]> data = new ArrayList<Object[]>();

		for (boolean omitExtension : Arrays.asList(true, false)) {
			for (PageLanguageCode pageLanguageCode : PageLanguageCode.values()) {
				for (boolean master : Arrays.asList(true, false)) {
					data.add(new Object[] { omitExtension, pageLanguageCode, master });
				}
			}
		}

		return data;
	}

	@BeforeClass
	public static void setupOnce() throws NodeException {
		// create test data
		testContext.getContext().getTransaction().commit();

		// The node gets the languages de and en; tests create pages in "en" and translate them to
		// "de", so both must exist here.
		masterNode = Trx.supply(() -> createNode("hostname", "Node name", PublishTarget.NONE, getLanguage("de"), getLanguage("en")));

		// create one channel
		channel = Trx.supply(() -> createChannel(masterNode, "Channel", "channel", "/"));

		// The template lives in the master root folder so it can be used for pages in that folder
		// and its subfolders.
		template = Trx.supply(() -> createTemplate(masterNode.getFolder(), "Template"));
	}

	/**
	 * Suggest a filename for a new page with the given name and language in the given folder
	 * @param folder folder for the new page
	 * @param pageName page name
	 * @param language page language (may be null)
	 * @return suggested filename
	 * @throws NodeException
	 */
	protected static String suggestFilename(Folder folder, final String pageName, final String language) throws NodeException {
		// Runs in its own transaction; the page object is only filled with folder, template,
		// optional language and name, never saved, and serves as input to
		// PageFactory.suggestFilename.
		return Trx.supply(transaction -> {
			com.elbedor.contentnode.object.Page page = transaction.createObject(com.elbedor.contentnode.object.Page.class);
			page.setFolderId(folder.getId());
			page.setTemplateId(template.getId());
			// With a null language the page has no language set, so the suggestion is computed for
			// a language-less page.
			if (language != null) {
				page.setLanguage(getLanguage(language));
			}
			page.setName(pageName);
			return PageFactory.suggestFilename(page);
		});
	}

	/**
	 * Check whether the given filename is available for a page with given language in the given folder
	 * @param folder folder for the new page
	 * @param fileName filename
	 * @param language page language (may be null)
	 * @param master true for master page, false if the page is assigned to the channel
	 * @return true if available, false if not
	 * @throws NodeException
	 */
	protected static boolean isFilenameAvailable(Folder folder, final String fileName, final String language, final boolean master) throws NodeException {
		// Builds an unsaved page with the given filename in its own transaction, so the check
		// looks only at pages and files already stored.
		return Trx.supply(transaction -> {
			com.elbedor.contentnode.object.Page page = transaction.createObject(com.elbedor.contentnode.object.Page.class);
			page.setTemplateId(template.getId());
			page.setFolderId(folder.getId());
			page.setFilename(fileName);
			if (language != null) {
				page.setLanguage(getLanguage(language));
			}
			// For non-master checks the page is marked as belonging to the channel, so
			// availability is evaluated from the channel's view.
			if (!master) {
				page.setChannelInfo(channel.getId(), null);
			}
			// PageFactory.isFilenameAvailable returns null when nothing obstructs the filename;
			// any non-null result means it is taken, so this maps to false.
			return PageFactory.isFilenameAvailable(page) == null;
		});
	}

	@Before
	public void setup() throws NodeException {
		// set parameters to the master node
		masterNode = update(masterNode, n -> {
			n.setOmitPageExtension(omitExtension);
			n.setPageLanguageCode(pageLanguageCode);
		});
	}

	@After
	public void clean() throws NodeException {
		// Removes the channel's contents first, then the master's, so the next test finds no
		// leftover pages or files that would trigger numbered filenames.
		Trx.operate(() -> clear(channel));
		Trx.operate(() -> clear(masterNode));
	}

	/**
	 * Test automatic generation of filenames when creating a page
	 * @throws NodeException
	 */
	@Test
	public void testAutogeneratePageCreate() throws NodeException {
		String expectedFilename = null;

		switch (pageLanguageCode) {
		case FILENAME:
			expectedFilename = omitExtension ? "New-Page.en" : "New-Page.en.html";
			break;
		default:
			expectedFilename = omitExtension ? "New-Page" : "New-Page.html";
		}

		String fileName = Trx.supply(() -> {
			// The node id decides whether the page is created in the master node or in the
			// channel; the folder is the master root folder in both cases.
			PageLoadResponse response = getPageResource().create(new PageCreateRequest().setFolderId(Integer.toString(masterNode.getFolder().getId())).setTemplateId(template.getId()).setLanguage("en").setPageName("New Page")
					.setNodeId(master ? masterNode.getId() : channel.getId()));
			assertResponseOK(response);
			return response.getPage().getFileName();
		});

		assertThat(fileName).as("Autogenerated filename").isEqualTo(expectedFilename);
	}

	/**
	 * Test sanitization of explicitly given filenames when creating a page
	 * @throws NodeException
	 */
	@Test
	public void testSanitizePageCreate() throws NodeException {
		// Both branches are identical: an explicitly given filename "new page" is sanitized to
		// "new-page" and gets no language code, even under FILENAME.
		String expectedFilename = null;

		switch (pageLanguageCode) {
		case FILENAME:
			expectedFilename = omitExtension ? "new-page" : "new-page.html";
			break;
		default:
			expectedFilename = omitExtension ? "new-page" : "new-page.html";
		}

		String fileName = Trx.supply(() -> {
			PageLoadResponse response = getPageResource().create(new PageCreateRequest().setFolderId(Integer.toString(masterNode.getFolder().getId())).setTemplateId(template.getId()).setLanguage("en").setPageName("New Page")
					.setFileName("new page").setNodeId(master ? masterNode.getId() : channel.getId()));
			assertResponseOK(response);
			return response.getPage().getFileName();
		});

		assertThat(fileName).as("Sanitized filename").isEqualTo(expectedFilename);
	}

	/**
	 * Test sanitization of explicitly given filenames when creating a page (with duplicate filename)
	 * @throws NodeException
	 */
	@Test
	public void testSanitizeDuplicatePageCreate() throws NodeException {
		// The second page asks for the first page's filename, so it gets the number 1 inserted
		// after the base name and before the language code and extension, e.g. "duplicate.en.html"
		// becomes "duplicate1.en.html".
		String expectedFilename = null;

		switch (pageLanguageCode) {
		case FILENAME:
			expectedFilename = omitExtension ? "duplicate1.en" : "duplicate1.en.html";
			break;
		default:
			expectedFilename = omitExtension ? "duplicate1" : "duplicate1.html";
		}

		// create a page with a certain filename
		String otherFilename = Trx.supply(() -> {
			PageLoadResponse response = getPageResource()
					.create(new PageCreateRequest()
					.setFolderId(Integer.toString(masterNode.getFolder().getId()))
					.setTemplateId(template.getId())
					.setLanguage("en").setPageName("duplicate"));
			assertResponseOK(response);
			return response.getPage().getFileName();
		});

		// Requests exactly the filename the first page got, forcing the uniqueness handling on top
		// of sanitization.
		String fileName = Trx.supply(() -> {
			PageLoadResponse response = getPageResource()
					.create(new PageCreateRequest()
					.setFolderId(Integer.toString(masterNode.getFolder().getId()))
					.setTemplateId(template.getId())
					.setLanguage("en").setPageName("New Page")
					.setFileName(otherFilename)
					.setNodeId(master ? masterNode.getId() : channel.getId()));
			assertResponseOK(response);
			return response.getPage().getFileName();
		});

		assertThat(fileName).as("Sanitized filename").isEqualTo(expectedFilename);
	}

	/**
	 * Test automatic generation of filenames when updating a page
	 * @throws NodeException
	 */
	@Test
	public void testAutogeneratePageUpdate() throws NodeException {
		// With deriveFileName set, saving the new name regenerates the filename as on creation, so
		// "Modified Page" yields "Modified-Page" plus the language code and extension where
		// applicable.
		String expectedFilename = null;

		switch (pageLanguageCode) {
		case FILENAME:
			expectedFilename = omitExtension ? "Modified-Page.en" : "Modified-Page.en.html";
			break;
		default:
			expectedFilename = omitExtension ? "Modified-Page" : "Modified-Page.html";
		}

		int pageId = Trx.supply(() -> {
			PageLoadResponse response = getPageResource().create(new PageCreateRequest().setFolderId(Integer.toString(masterNode.getFolder().getId())).setTemplateId(template.getId()).setLanguage("en").setPageName("New Page")
					.setNodeId(master ? masterNode.getId() : channel.getId()));
			assertResponseOK(response);
			return response.getPage().getId();
		});

		// Save and reload share one transaction; the page id is handed in as input so the load
		// reads back what the save stored.
		String fileName = Trx.execute(input -> {
			Page update = new Page();
			update.setName("Modified Page");
			PageSaveRequest request = new PageSaveRequest(update);
			request.setDeriveFileName(true);
			assertResponseOK(getPageResource().save(Integer.toString(input), request));

			// The page is reloaded after the save and its filename read, so the assertion sees the
			// stored value, not the request.
			return getPageResource().load(Integer.toString(input), false, false, false, false, false, false, false, false, false, false, null, null).getPage().getFileName();
		}, pageId);

		assertThat(fileName).as("Autogenerated filename").isEqualTo(expectedFilename);
	}

	/**
	 * Test sanitization of explicitly given filenames when updating a page
	 * @throws NodeException
	 */
	@Test
	public void testSanitizePageUpdate() throws NodeException {
		// Explicit filenames on update are sanitized the same way as on creation: "modified page"
		// becomes "modified-page" with no language code in either branch.
		String expectedFilename = null;

		switch (pageLanguageCode) {
		case FILENAME:
			expectedFilename = omitExtension ? "modified-page" : "modified-page.html";
			break;
		default:
			expectedFilename = omitExtension ? "modified-page" : "modified-page.html";
		}

		// Starts with an explicit filename so the update changes one explicit name into another.
		int pageId = Trx.supply(() -> {
			PageLoadResponse response = getPageResource().create(new PageCreateRequest().setFolderId(Integer.toString(masterNode.getFolder().getId())).setTemplateId(template.getId()).setLanguage("en").setPageName("New Page")
					.setFileName("new page").setNodeId(master ? masterNode.getId() : channel.getId()));
			assertResponseOK(response);
			return response.getPage().getId();
		});

		String fileName = Trx.execute(input -> {
			Page update = new Page();
			update.setName("Modified Page");
			update.setFileName("modified page");
			PageSaveRequest request = new PageSaveRequest(update);
			assertResponseOK(getPageResource().save(Integer.toString(input), request));

			return getPageResource().load(Integer.toString(input), false, false, false, false, false, false, false, false, false, false, null, null).getPage().getFileName();
		}, pageId);

		assertThat(fileName).as("Sanitized filename").isEqualTo(expectedFilename);
	}

	/**
	 * Test sanitization of explicitly given filenames when updating a page (with duplicate filename)
	 * @throws NodeException
	 */
	@Test
	public void testSanitizeDuplicatePageUpdate() throws NodeException {
		// Same expectations as the create variant: the duplicate gets the number 1 and, under
		// FILENAME, the language code that the first page's name already contained.
		String expectedFilename = null;

		switch (pageLanguageCode) {
		case FILENAME:
			expectedFilename = omitExtension ? "duplicate1.en" : "duplicate1.en.html";
			break;
		default:
			expectedFilename = omitExtension ? "duplicate1" : "duplicate1.html";
		}

		// create a page with a certain filename
		String otherFilename = Trx.supply(() -> {
			PageLoadResponse response = getPageResource()
					.create(new PageCreateRequest()
					.setFolderId(Integer.toString(masterNode.getFolder().getId()))
					.setTemplateId(template.getId())
					.setLanguage("en").setPageName("duplicate"));
			assertResponseOK(response);
			return response.getPage().getFileName();
		});

		int pageId = Trx.supply(() -> {
			PageLoadResponse response = getPageResource().create(new PageCreateRequest().setFolderId(Integer.toString(masterNode.getFolder().getId())).setTemplateId(template.getId()).setLanguage("en").setPageName("New Page")
					.setFileName("new page").setNodeId(master ? masterNode.getId() : channel.getId()));
			assertResponseOK(response);
			return response.getPage().getId();
		});

		// The save puts the first page's exact filename on the second page, which must then be
		// made unique.
		String fileName = Trx.execute(input -> {
			Page update = new Page();
			update.setName("Modified Page");
			update.setFileName(otherFilename);
			PageSaveRequest request = new PageSaveRequest(update);
			assertResponseOK(getPageResource().save(Integer.toString(input), request));

			return getPageResource().load(Integer.toString(input), false, false, false, false, false, false, false, false, false, false, null, null).getPage().getFileName();
		}, pageId);

		assertThat(fileName).as("Sanitized filename").isEqualTo(expectedFilename);
	}

	/**
	 * Test uniqueness and handling of filename when translating a page
	 * @throws NodeException
	 */
	@Test
	public void testUniquenessTranslate() throws NodeException {
		// The en page created here is translated to de below; the expectations depend on how the
		// two languages may share a filename.
		final Page page = Trx.supply(() -> {
			PageLoadResponse response = getPageResource().create(new PageCreateRequest().setFolderId(Integer.toString(masterNode.getFolder().getId())).setTemplateId(template.getId()).setLanguage("en").setPageName("Page")
					.setNodeId(master ? masterNode.getId() : channel.getId()));
			assertResponseOK(response);
			return response.getPage();
		});

		// Translates the created page into "de"; the response holds the new language variant with
		// its generated filename.
		Page translation = Trx.execute(input -> {
			PageLoadResponse response = getPageResource().translate(input, "de", false, null);
			assertResponseOK(response);
			return response.getPage();
		}, page.getId());

		// FILENAME separates the variants by language code ("Page.de"); NONE forces a numbered
		// name ("Page1") because the en page holds "Page"; PATH keeps the same name since the
		// expectations treat the language as part of the path.
		String expectedFilename = null;

		switch (pageLanguageCode) {
		case FILENAME:
			expectedFilename = omitExtension ? "Page.de" : "Page.de.html";
			break;
		case NONE:
			// without language variations, the translation needs a distinct filename
			expectedFilename = omitExtension ? "Page1" : "Page1.html";
			break;
		default:
			// default language handling in path
			expectedFilename = omitExtension ? "Page" : "Page.html";
			break;
		}

		assertThat(translation.getFileName()).as("Filename of the translation").isEqualTo(expectedFilename);
	}

	/**
	 * Test uniqueness and handling of filename when updating a language variation
	 * @throws NodeException
	 */
	@Test
	public void testUniquenessUpdateLanguageVariant() throws NodeException {
		// Same setup as the translate test; both the original and its translation are then renamed
		// in turn.
		final Page page = Trx.supply(() -> {
			PageLoadResponse response = getPageResource().create(new PageCreateRequest().setFolderId(Integer.toString(masterNode.getFolder().getId()))
					.setTemplateId(template.getId()).setLanguage("en").setPageName("Page").setNodeId(master ? masterNode.getId() : channel.getId()));
			assertResponseOK(response);
			return response.getPage();
		});

		final Page translation = Trx.execute(input -> {
			PageLoadResponse response = getPageResource().translate(input, "de", false, null);
			assertResponseOK(response);
			return response.getPage();
		}, page.getId());

		// Renames the en original with a derived filename; no other page holds "Modified" yet, so
		// no number is added.
		String updatedFilename = Trx.execute(input -> {
				Page update = new Page();
				update.setName("Modified");
				PageSaveRequest request = new PageSaveRequest(update);
				request.setDeriveFileName(true);
				GenericResponse response = getPageResource().save(String.valueOf(input), request);
				assertResponseOK(response);

				return getPageResource().load(Integer.toString(input), false, false, false, false, false, false, false, false, false, false, null, null).getPage().getFileName();
			}, page.getId());

		// Under FILENAME the en page gets "Modified.en"; every other mode gives the plain
		// "Modified".
		String expectedFilename = null;

		switch (pageLanguageCode) {
		case FILENAME:
			expectedFilename = omitExtension ? "Modified.en" : "Modified.en.html";
			break;
		default:
			expectedFilename = omitExtension ? "Modified" : "Modified.html";
			break;
		}

		assertThat(updatedFilename).as("Updated filename of the translation").isEqualTo(expectedFilename);

		// Now renames the de translation to the same page name; its derived filename may collide
		// with the one just given to the en page.
		updatedFilename = Trx.execute(input -> {
			Page update = new Page();
			update.setName("Modified");
			PageSaveRequest request = new PageSaveRequest(update);
			request.setDeriveFileName(true);
			GenericResponse response = getPageResource().save(String.valueOf(input), request);
			assertResponseOK(response);

			return getPageResource().load(Integer.toString(input), false, false, false, false, false, false, false, false, false, false, null, null).getPage().getFileName();
		}, translation.getId());

		expectedFilename = null;

		// NONE yields "Modified1" because the en page already holds "Modified"; FILENAME avoids
		// the collision through ".de"; other modes share the name.
		switch (pageLanguageCode) {
		case FILENAME:
			expectedFilename = omitExtension ? "Modified.de" : "Modified.de.html";
			break;
		case NONE:
			// without language variations, the translation needs a distinct filename
			expectedFilename = omitExtension ? "Modified1" : "Modified1.html";
			break;
		default:
			expectedFilename = omitExtension ? "Modified" : "Modified.html";
			break;
		}

		assertThat(updatedFilename).as("Updated filename of the translation").isEqualTo(expectedFilename);
	}

	// Both folders get the same publish directory "/path(test", so a file in one folder and a page
	// in the other publish to the same path.
	@Test
	public void testMasterFileObstructor() throws NodeException {
		// Folder 1 contains a file with filename "obstructor.html"
		Folder folder1 = create(Folder.class, f -> {
			f.setName("Folder 1");
			f.setMotherId(masterNode.getFolder().getId());
			f.setPublishDir("/path(test");
		});
		// Folder 2 is used for testing
		Folder folder2 = create(Folder.class, f -> {
			f.setName("Folder 2");
			f.setMotherId(masterNode.getFolder().getId());
			f.setPublishDir("/path(test");
		});

		// create a file with the filename "obstructor.html"
		Trx.supply(() -> createFile(folder1, "obstructor.html", "Testdata".getBytes()));

		// The check below is for a de page; under PATH the expectation is that the file's name
		// does not block it, in every other mode it does.
		boolean expectAvailable = false;

		switch (pageLanguageCode) {
		case PATH:
			expectAvailable = true;
			break;
		default:
			expectAvailable = false;
			break;
		}

		// Filename "obstructor.html" is available, if we have PATH language variations
		assertThat(isFilenameAvailable(folder2, "obstructor.html", "de", master)).as("Filename is available").isEqualTo(expectAvailable);
	}

	// Unlike the file test, the obstructor here is a page in folder1 whose nice URL points into
	// the shared publish directory.
	@Test
	public void testMasterNiceUrlObstructor1() throws NodeException {
		// Folder 1 contains a Page with nice URL "/path(test/" followed by the suggested filename
		Folder folder1 = create(Folder.class, f -> {
			f.setName("Folder 1");
			f.setMotherId(masterNode.getFolder().getId());
			f.setPublishDir("/path(test");
		});
		// Folder 2 is used for testing
		Folder folder2 = create(Folder.class, f -> {
			f.setName("Folder 2");
			f.setMotherId(masterNode.getFolder().getId());
			f.setPublishDir("/path(test");
		});

		// create a suggested file name
		final String filename = suggestFilename(folder1, "Page", "de");

		// create a page with nice_url
		create(com.elbedor.contentnode.object.Page.class, p -> {
			p.setFolderId(folder1.getId());
			p.setTemplateId(template.getId());
			p.setName("Obstructor Page");
			// The nice URL equals the folders' publish path plus the suggested filename, i.e. the
			// same path a page in folder2 with that filename would publish to without a language
			// segment.
			p.setNiceUrl("/path(test/" + filename);
		});

		// Blocks the filename in every mode except PATH, where the expected result is available.
		boolean expectAvailable = false;

		switch (pageLanguageCode) {
		case PATH:
			expectAvailable = true;
			break;
		default:
			expectAvailable = false;
			break;
		}

		// the suggested filename is available, if we have PATH language variations
		assertThat(isFilenameAvailable(folder2, filename, "de", master)).as("Filename is available").isEqualTo(expectAvailable);
	}

	// Mirror case of the previous test: here the obstructing nice URL carries a "/de" prefix.
	@Test
	public void testMasterNiceUrlObstructor2() throws NodeException {
		// Folder 1 contains a Page with nice URL "/de/path(test/" followed by the suggested filename
		Folder folder1 = create(Folder.class, f -> {
			f.setName("Folder 1");
			f.setMotherId(masterNode.getFolder().getId());
			f.setPublishDir("/path(test");
		});
		// Folder 2 is used for testing
		Folder folder2 = create(Folder.class, f -> {
			f.setName("Folder 2");
			f.setMotherId(masterNode.getFolder().getId());
			f.setPublishDir("/path(test");
		});

		// create a suggested file name
		final String filename = suggestFilename(folder1, "Page", "de");

		// create a page with nice_url
		create(com.elbedor.contentnode.object.Page.class, p -> {
			p.setFolderId(folder1.getId());
			p.setTemplateId(template.getId());
			p.setName("Obstructor Page");
			// With the "/de" segment the nice URL matches only the PATH layout for a de page, so
			// the expectations below are inverted compared with the previous test.
			p.setNiceUrl("/de/path(test/" + filename);
		});

		boolean expectAvailable = false;

		// Not available only under PATH; in all other modes the de page's path has no "/de"
		// segment and does not collide.
		switch (pageLanguageCode) {
		case PATH:
			expectAvailable = false;
			break;
		default:
			expectAvailable = true;
			break;
		}

		// the suggested filename is not available, if we have PATH language variations
		// but in all other cases, the filename is available
		assertThat(isFilenameAvailable(folder2, filename, "de", master)).as("Filename is available").isEqualTo(expectAvailable);
	}

	/**
	 * Test that filename of a published page will be blocked even if we change it in the edited version
	 * @throws NodeException
	 */
	@Test
	public void testFilenameAvailablePublishedPage() throws NodeException {
		// The master root folder is fetched in a transaction so it can be used by the later
		// transactions below.
		Folder folder = Trx.supply(() -> masterNode.getFolder());
		com.elbedor.contentnode.object.Page publishedPage = update(create(com.elbedor.contentnode.object.Page.class, p -> {
			// Creation and publishing run with timestamps 1000 and 2000, giving the page distinct
			// times for creation and publishing.
			TransactionManager.getCurrentTransaction().setTimestamp(1000);
			p.setFolderId(folder.getId());
			p.setTemplateId(template.getId());
			p.setName("Published Page");
			p.setLanguage(getLanguage("en"));
			}), p -> {
			TransactionManager.getCurrentTransaction().setTimestamp(2000);
			p.publish();
		});

		// Kept before the edit so the published filename can be checked even after the current
		// version gets another one.
		String publishedFilename = publishedPage.getFilename();

		// now change the filename in an edited version (done in another transaction)
		publishedPage = Trx.execute(input -> {
			com.elbedor.contentnode.object.Page update = TransactionManager.getCurrentTransaction().getObject(input, true);
			update.setFilename("other");
			update.save();
			// Returns the reloaded page so currentFilename reflects what the save actually stored.
			return input.reload();
		}, publishedPage);

		String currentFilename = publishedPage.getFilename();

		boolean expectAvailable = false;

		// The stored page is en and the check is for de; under PATH both filenames are expected to
		// be free, otherwise both stay blocked.
		switch (pageLanguageCode) {
		case PATH:
			expectAvailable = true;
			break;
		default:
			expectAvailable = false;
			break;
		}

		// The published filename must stay blocked even though the current version no longer uses
		// it.
		assertThat(isFilenameAvailable(folder, publishedFilename, "de", master)).as("Published filename is available").isEqualTo(expectAvailable);
		assertThat(isFilenameAvailable(folder, currentFilename, "de", master)).as("Current filename is available").isEqualTo(expectAvailable);
	}
}
