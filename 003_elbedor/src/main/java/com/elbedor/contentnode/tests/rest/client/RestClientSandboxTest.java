/*
 * Runs the Java REST client against one content node sandbox shared by all tests in the class.
 * setUpOnce reserves and installs the sandbox and builds the client, and tearDownOnce frees it.
 * Before each test, setUp restores a snapshot and polls generic.html until the web app answers
 * 200, so each test starts from the same data. The tests log in, call page and folder endpoints
 * through client.base().path(...), and check responses with assertResponse. They also expect
 * specific exception types for a missing page and an invalid save request.
 */
package com.elbedor.contentnode.tests.rest.client;

import com.elbedor.contentnode.rest.client.RestClient;
import com.elbedor.contentnode.rest.client.exceptions.InvalidDataRestException;
import com.elbedor.contentnode.rest.client.exceptions.NotFoundRestException;
import com.elbedor.contentnode.rest.client.exceptions.RestException;
import com.elbedor.contentnode.rest.model.Folder;
import com.elbedor.contentnode.rest.model.request.FolderCreateRequest;
import com.elbedor.contentnode.rest.model.request.FolderSaveRequest;
import com.elbedor.contentnode.rest.model.response.FolderLoadResponse;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.PageLoadResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.sandboxmanager.api.model.SandboxException;
import com.elbedor.testutils.infrastructure.TestEnvironment;
import com.elbedor.testutils.sandbox.GCNSandbox;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RestClientSandboxTest {

	/**
	 * Set once in setUpOnce and shared by every test, which all run against this same instance.
	 */
	private static GCNSandbox sandbox;
	private static RestClient client;

	/**
	 * Built in setUpOnce from the sandbox hostname plus /CNPortletapp/rest.
	 */
	private static String BASE_URI = null;

	private static String USERNAME = "node";

	private static String PASSWORD = "node";

	/**
	 * Page that the restored snapshot must hold under the name PAGE_NAME.
	 */
	private static int PAGE_ID = 42;

	private static String PAGE_NAME = "aloha1";

	/**
	 * Id used as a page that must not exist in the snapshot.
	 */
	private static int NO_PAGE_ID = 123456789;

	/**
	 * Mother folder for the created folder, and also the target of the invalid save.
	 */
	private static String MOTHER_ID = "30";

	private static String UNEXPECTED_NAME = "Expected name not found - ";

	/**
	 * In milliseconds: setUp polls for up to 60000 ms with 1000 ms pauses, so roughly 60 attempts.
	 */
	private static int MAXWAIT = 60000;

	private static int RETRY_INTERVAL = 1000;

	@BeforeClass
	public static void setUpOnce() throws Exception {
		sandbox = new GCNSandbox();
		sandbox.reserve();
		String version = TestEnvironment.getVersion();
		// The version comes from the test environment and is passed to the install together with
		// two boolean flags.
		sandbox.setupGCNUsingAutoupdate(true, false, version);
		BASE_URI = "http://" + sandbox.getHostname() + "/CNPortletapp/rest";
		client = new RestClient(BASE_URI);
	}

	@Before
	public void setUp() throws Exception {
		// setup sandbox for the testcase

		// restore the snapshot
		sandbox.restoreGCNSnapshot(true, true, true);
		// call generic.html to make sure the fresh rest app is started
		HttpClient client = new HttpClient();

		// This local HttpClient shadows the static RestClient and is used only for the readiness
		// probe.
		GetMethod get = new GetMethod("http://" + sandbox.getHostname() + "/CNPortletapp/generic.html");

		int responseCode = 0;
		long start = System.currentTimeMillis();
		// The loop ends at the first 200 or once 60000 ms have passed; an exception from
		// executeMethod is not caught, so it ends setUp.
		do {
			try {
				responseCode = client.executeMethod(get);
			} finally {
				// Releasing the connection on each round lets the same GetMethod be executed
				// again.
				get.releaseConnection();
			}
			// Only non-200 answers sleep, so an app that is already up causes no delay.
			if (responseCode != 200) {
				Thread.sleep(RETRY_INTERVAL);
			}
		} while (responseCode != 200 && System.currentTimeMillis() - start < MAXWAIT);

		// Fails when time ran out without a 200, reporting the elapsed ms.
		Assert.assertEquals("Response code after trying for " + (System.currentTimeMillis() - start) + " ms", 200,
				responseCode);
	}

	@Test
	public void login() throws RestException {
		client.login(USERNAME, PASSWORD);
		client.logout();
	}

	@Test
	public void loadPage() throws RestException {
		// Before login, the load returns a response whose code is AUTHREQUIRED rather than
		// throwing.
		PageLoadResponse response = client.base().path("/page/load/" + PAGE_ID).get(PageLoadResponse.class);
		Assert.assertEquals("Expecting AUTHREQUIRED", ResponseCode.AUTHREQUIRED, response.getResponseInfo().getResponseCode());

		client.login(USERNAME, PASSWORD);
		response = client.base().path("/page/load/" + PAGE_ID).get(PageLoadResponse.class);
		// After login the same request must pass assertResponse before the page name is read.
		client.assertResponse(response);

		String name = response.getPage().getName();
		Assert.assertEquals(UNEXPECTED_NAME, PAGE_NAME, name);

		client.logout();
	}

	/**
	 * Either the load call or assertResponse must throw NotFoundRestException, and logout is then
	 * skipped.
	 */
	@Test(expected = NotFoundRestException.class)
	public void loadPageExpectNotFound() throws Exception {
		client.login(USERNAME, PASSWORD);
		PageLoadResponse response = client.base().path("/page/load/" + NO_PAGE_ID).get(PageLoadResponse.class);
		client.assertResponse(response);
		client.logout();
	}

	@Test
	public void writeFolder() throws RestException {
		client.login(USERNAME, PASSWORD);
		FolderCreateRequest request = new FolderCreateRequest();
		request.setMotherId(MOTHER_ID);
		request.setName("restClientFolder");
		// Creates, renames, saves, reloads to confirm the rename, then deletes the folder, so a
		// fully passing run leaves no extra folder.
		FolderLoadResponse createResponse = client.base().path("folder/create").entity(request)
				.post(FolderLoadResponse.class);
		client.assertResponse(createResponse);
		Assert.assertEquals(UNEXPECTED_NAME, "restClientFolder", createResponse.getFolder().getName());

		Folder folder = createResponse.getFolder();
		folder.setName("restClientFolderChanged");
		FolderSaveRequest saveRequest = new FolderSaveRequest();
		saveRequest.setFolder(folder);
		GenericResponse saveResponse = client.base().path("folder/save/" + folder.getId()).entity(saveRequest)
				.post(GenericResponse.class);
		client.assertResponse(saveResponse);

		FolderLoadResponse loadResponse = client.base().path("/folder/load/" + folder.getId())
				.get(FolderLoadResponse.class);
		client.assertResponse(loadResponse);
		Assert.assertEquals(UNEXPECTED_NAME, "restClientFolderChanged", loadResponse.getFolder().getName());

		// Deletes by the id from the create response, which is the same folder that was renamed
		// and saved.
		GenericResponse deleteResponse = client.base().path("folder/delete/" + createResponse.getFolder().getId())
				.post(GenericResponse.class);
		client.assertResponse(deleteResponse);
		client.logout();
	}

	@Test(expected = InvalidDataRestException.class)
	public void writeFolderExpectInvalidData() throws Exception {
		client.login(USERNAME, PASSWORD);
		FolderSaveRequest request = new FolderSaveRequest();
		// The save request carries no folder, and the test expects this to end in
		// InvalidDataRestException.
		GenericResponse saveResponse = client.base().path("folder/save/" + MOTHER_ID).entity(request)
				.post(GenericResponse.class);
		client.assertResponse(saveResponse);
		client.logout();
	}

	@AfterClass
	public static void tearDownOnce() throws SandboxException {
		// Frees the sandbox reserved in setUpOnce.
		sandbox.free();
	}

}
