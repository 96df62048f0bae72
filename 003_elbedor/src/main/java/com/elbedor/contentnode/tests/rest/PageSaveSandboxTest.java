package com.elbedor.contentnode.tests.rest;

import com.elbedor.contentnode.rest.model.Page;
import com.elbedor.contentnode.rest.model.request.PageSaveRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for the rest interface for saving pages:
 * 
 * <b>POST - rest/page/save/{id}</b>
 * 
 * The requests are simulated with the test environment created in
 * "AbstractRestSandboxTest.setUp()"
 */
public class PageSaveSandboxTest extends AbstractRestSandboxTest {

	private static final String PAGE_ID = "48";
	private WebResource resource;
	public PageSaveRequest request;

	@Override
	public void setUp() throws Exception {
		super.setUp();
		Page page = new Page();
		page.setName("Hello Kitty");
		page.setFileName("hellokitty.html");
		page.setDescription("Hello Kitty is a super cat!");

		// The request is rebuilt in every setUp, so ids set on its page by one test do not carry
		// over into another.
		request = new PageSaveRequest(page);

		// resource for the uri rest/page/save/
		resource = client.resource(BASE_URI + "rest/page/").path("save");
	}

	/**
	 * Try to save a page without using a session id
	 * 
	 */
	@Test
	public void testNoSessionId() throws Exception {
		// The page id in the body matches the id in the path.
		request.getPage().setId(Integer.parseInt(PAGE_ID));
		GenericResponse response = resource.path(PAGE_ID).entity(request, "application/json").post(GenericResponse.class);
		// A missing session is reported inside the response body as AUTHREQUIRED, not as an HTTP
		// error status.
		Assert.assertEquals("Check the response code", ResponseCode.AUTHREQUIRED, response.getResponseInfo().getResponseCode());
	}

	/**
	 * Try to save a page without using a valid session id
	 * 
	 */
	@Test
	public void testInvalidSessionId() throws Exception {
		request.getPage().setId(Integer.parseInt(PAGE_ID));
		GenericResponse response = resource.path(PAGE_ID).queryParam("sid", "invalidSessionId").entity(request, "application/json")
				.post(GenericResponse.class);
		Assert.assertEquals("Check the response code", ResponseCode.AUTHREQUIRED, response.getResponseInfo().getResponseCode());
	}

	/**
	 * Try to save a page with a GET request instead of a POST request
	 * 
	 */
	@Test
	public void testGETRequest() throws Exception {

		try {
			request.getPage().setId(Integer.parseInt(PAGE_ID));
			// The Jersey client throws UniformInterfaceException when a typed entity is requested
			// and the status is 300 or above. The 405 is therefore checked in the catch, and
			// reaching the fail below means no error status came back.
			resource.path(PAGE_ID).queryParam("sid", SESSION_TOKEN).get(GenericResponse.class);

		} catch (UniformInterfaceException e) {
			junit.framework.Assert.assertEquals("Checking if a 405 error occured", 405, e.getResponse().getStatus());
			return;
		}
		junit.framework.Assert.fail("Request should have faild with an 405 error because it was a GET request instead of a POST");
	}

	/**
	 * Try to save a page which is not valid because it does not exists on the
	 * server
	 * 
	 */
	@Test
	public void testInvalidPage() throws Exception {
		// This id is expected to match no page, so the save must report NOTFOUND in the response
		// body.
		request.getPage().setId(Integer.parseInt("-122"));
		GenericResponse response = resource.path("-122").queryParam("sid", SESSION_TOKEN).entity(request, "application/json").post(GenericResponse.class);
		Assert.assertEquals("Check the response code", ResponseCode.NOTFOUND, response.getResponseInfo().getResponseCode());
	}

	/**
	 * Try to save a page which is not defined or 0
	 * 
	 */
	@Test
	public void testNoPage() throws Exception {

		try {
			request.getPage().setId(0);
			// No id is appended to the path, so the request goes to rest/page/save itself. The
			// catch expects HTTP 404 from the client exception.
			resource.queryParam("sid", SESSION_TOKEN).entity(request, "application/json").get(GenericResponse.class);
		} catch (UniformInterfaceException e) {
			junit.framework.Assert.assertEquals("Checking if a 404 error occured", 404, e.getResponse().getStatus());
			return;
		}
		junit.framework.Assert.fail("Request should have faild with an 404 error because no page was defined");
	}

	/**
	 * Call the PageSaveResource with all mandatory parameters set
	 * 
	 */
	@Test
	public void testSuccessfulSave() {
		GenericResponse response = null;
		WebResource webResource = null;
		try {
			request.getPage().setId(Integer.parseInt(PAGE_ID));
			webResource = resource.path(PAGE_ID).queryParam("sid", SESSION_TOKEN);

			response = webResource.entity(request, "application/json").post(GenericResponse.class);

		} catch (UniformInterfaceException e) {
			// print the response body to help analyzing the failure
			System.out.println(e.getResponse().getEntity(String.class));
			// The exception is rethrown after its body is printed, so the test still fails.
			throw e;
		}

		final String uri = webResource.getURI().toString();

		junit.framework.Assert.assertEquals("Check for the correct response code for uri {" + uri + "}", ResponseCode.OK, response.getResponseInfo().getResponseCode());
	}
}
