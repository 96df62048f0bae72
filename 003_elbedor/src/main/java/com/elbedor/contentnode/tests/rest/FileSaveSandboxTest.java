/*
 * Uploads text files to a sandboxed content node through its multipart REST create and save
 * endpoints, then checks the result in the contentfile table and by loading the stored content
 * back over REST. setUp writes a custom node.conf that points the file upload manipulator at a
 * script on the sandbox host, then copies it over SCP, so the FUM tests depend on it running
 * before each test. doRestRequest posts the multipart form and asserts HTTP 200. postFile adds a
 * database lookup by file name plus type and folder checks. checkFileContents fetches content
 * using the session id and secret.
 */
package com.elbedor.contentnode.tests.rest;

import com.elbedor.sandboxmanager.api.model.SandboxException;
import com.elbedor.testutils.ssh.ScpTransfer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

/**
 * JUnit test cases to test the PHP File FileSave/FileCreate REST URLs
 */
public class FileSaveSandboxTest extends AbstractRestSandboxTest {
	/**
	 * Sent as the folderId form field and compared with the folder_id column in postFile, so both
	 * uses must stay in step.
	 */
	private static final String TARGETFOLDERID = "10";
	/**
	 * Content type given to the FilePart; postFile expects the stored filetype to start with
	 * text/plain.
	 */
	private static final String TARGETFILETYPE = "text/plain";

	@Override
	@Before
	public void setUp() throws Exception {
		// The base setup must run first because sandbox, whose hostname is used below, and the
		// session helpers come from the superclass.
		super.setUp();

		// configure the file upload manipulator in a custom node.conf and copy it to the sandbox
		File customNodeConfFile = new File(System.getProperty("java.io.tmpdir"), "node.conf.custom");
		// The written text is PHP that sets the manipulator URL to the fum-tests script on the
		// sandbox itself and lets it accept any host.
		String data = "<? /*** FILE UPLOAD MANIPULATOR ***/\n";
		data += "$FILEUPLOAD_MANIPULATOR_URL = \"http://" + sandbox.getHostname() + "/fum-tests/fum.php\";\n";
		data += "$FILEUPLOAD_MANIPULATOR_ACCEPT_HOST = array('ALL - YES, I know what I do !!');\n";
		// The temp file is overwritten on each call, so every test copies the same configuration.
		FileUtils.writeStringToFile(customNodeConfFile, data);
		// Copies the file into /Node/etc on the sandbox as root, with strict host key checking off
		// so an unknown sandbox host key does not stop the transfer.
		ScpTransfer scp = new ScpTransfer("root", sandbox.getHostname());
		scp.setPassword("PASSWORD_PLACEHOLDER");
		scp.disableStrictHostKeyChecking();
		scp.transferFile(customNodeConfFile, "/Node/etc");
	}

	@Test
	public void testSimpleUpload() throws Exception {
		File file = new File(System.getProperty("java.io.tmpdir"), "filesavedata.tmp");
		FileUtils.writeStringToFile(file, "SomeContent");

		// postFile asserts the row exists with type text/plain and folder 10; the returned row is
		// not used here.
		postFile(BASE_URI + "rest/file/create", file, "");
	}

	@Test
	@Ignore("Disabled test because right now we don't have proper test environments")
	public void testUploadSaveContent() throws Exception {
		File file = new File(System.getProperty("java.io.tmpdir"), "filesavedata.tmp");
		FileUtils.writeStringToFile(file, "SomeContent");
		// postFile leaves rs on the first matching row, so getString works here without another
		// next().
		ResultSet rs = postFile(BASE_URI + "rest/file/create", file, "");

		FileUtils.writeStringToFile(file, "Another content");
		String fileId = rs.getString("id");
		// Saves the new content into the file id from the create step, this time with a non-empty
		// description.
		ResultSet rs2 = postFile(BASE_URI + "rest/file/save/" + fileId, file, "some desc");
		checkFileContents(fileId, "Another content");
		Assert.assertEquals("The file description must match", "some desc", rs2.getString("description"));
	}

	@Test
	@Ignore("Disabled test because right now we don't have proper test environments")
	public void testDescription() throws Exception {
		File file = new File(System.getProperty("java.io.tmpdir"), "filesavedata.tmp");
		FileUtils.writeStringToFile(file, "SomeContent");

		// The description sent in the form must come back unchanged in the description column.
		ResultSet rs = postFile(BASE_URI + "rest/file/create", file, "1337");
		Assert.assertEquals("The correct file description must be set", "1337", rs.getString("description"));
	}

	@Test
	public void testFUMAcceptUpload() throws Exception {
		File file = new File(System.getProperty("java.io.tmpdir"), "accept.txt");
		FileUtils.writeStringToFile(file, "fumtest");

		// Calls doRestRequest directly instead of postFile, so only the HTTP 200 is checked before
		// the row lookup below.
		doRestRequest(BASE_URI + "rest/file/create", file, "");
		String sql = "SELECT * FROM contentfile where name = '" + file.getName() + "'";
		ResultSet rs = dbUtils.executeQuery(sql);
		if (!rs.next()) {
			Assert.fail("The contentfile was not found within the database using the statement {" + sql + "}");
		}
		// For accept.txt the test expects the manipulator to have changed the uploaded fumtest
		// into fumtesttested.
		checkFileContents(rs.getString("id"), "fumtesttested");
	}

	@Test
	public void testFUMPostponedUpload() throws Exception {
		File file = new File(System.getProperty("java.io.tmpdir"), "postpone.txt");
		FileUtils.writeStringToFile(file, "fumtest");

		doRestRequest(BASE_URI + "rest/file/create", file, "");
		String sql = "SELECT * FROM contentfile where name = '" + file.getName() + "'";
		ResultSet rs = dbUtils.executeQuery(sql);
		if (!rs.next()) {
			Assert.fail("The contentfile was not found within the database using the statement {" + sql + "}");
		}
		// For postpone.txt the stored content must stay exactly as uploaded, fumtest.
		checkFileContents(rs.getString("id"), "fumtest");
	}

	@Test
	public void testFUMDeniedUpload() throws Exception {
		File file = new File(System.getProperty("java.io.tmpdir"), "deny.txt");
		FileUtils.writeStringToFile(file, "fumtest");

		// The request must still answer 200 even though the deny.txt upload is rejected.
		doRestRequest(BASE_URI + "rest/file/create", file, "");
		String sql = "SELECT * FROM contentfile where name = '" + file.getName() + "'";
		ResultSet rs = dbUtils.executeQuery(sql);
		// The test passes only if no contentfile row named deny.txt exists after the request.
		if (rs.next()) {
			Assert.fail("The contentfile has been rejected by the FUM and should therefore not be available any longer.");
		}
	}

	private void checkFileContents(String fileId, String expectedContents) throws SandboxException, HttpException,
			IOException {

		// sid is sent both in the query string and in the method params.
		String url = BASE_URI + "rest/file/content/load/" + fileId + "?sid=" + getSessionId();
		GetMethod method = new GetMethod(url);
		HttpMethodParams params = new HttpMethodParams();
		params.setParameter("sid", getSessionId());
		method.setParams(params);

		HttpClient client = new HttpClient();
		// Cookie handling is switched off so only the hand-set Cookie header carrying the session
		// secret is sent.
		method.getParams().setCookiePolicy("ignoreCookies");
		method.setRequestHeader("Cookie", "GCN_SESSION_SECRET=" + getSessionSecret());
		String r;
		try {
			client.executeMethod(method);
			r = method.getResponseBodyAsString();
		} finally {
			// Releasing in finally frees the connection even when reading the body fails.
			method.releaseConnection();
		}
		// The body is trimmed before comparing; a null body skips the trim and fails the equality
		// against any non-null expected value.
		if (r != null) {
			r = r.trim();
		}

		Assert.assertEquals("The contents of the file are not as expected. They should be " + expectedContents + ". URL: "
				+ url, expectedContents, r);
	}

	/**
	 * Post a (textual) file into the CMS and check if everything is ok.
	 * 
	 * @param targetURL
	 * @param targetFile
	 * @param description
	 * @throws Exception
	 */
	public ResultSet postFile(String targetURL, File targetFile, String description) throws Exception {

		// Posts the file, then finds its row by file name only; if several rows share that name,
		// whichever the query returns first is checked and returned.
		doRestRequest(targetURL, targetFile, description);
		String sql = "SELECT * FROM contentfile where name = '" + targetFile.getName() + "'";
		ResultSet rs = dbUtils.executeQuery(sql);

		// rs.next() moves to the first row, and the caller gets rs still positioned there.
		if (!rs.next()) {
			Assert.fail("The contentfile was not found within the database using the statement {" + sql + "}");
		}

		// check filetype
		Assert.assertTrue("Filetype within the database does not match the expected filetype. Since this is a text file it should be text plain.",
				rs.getString("filetype").startsWith("text/plain"));
		// Compares the stored folder_id with TARGETFOLDERID, "10".
		Assert.assertEquals(
				"Filetype within the database does not match the given filetype. Since this is a text file it should be text plain.",
				TARGETFOLDERID, rs.getString("folder_id"));
		return rs;
	}

	private void doRestRequest(String targetURL, File targetFile, String description) throws FileNotFoundException,
			IOException, HttpException {
		PostMethod filePost = new PostMethod(targetURL);

		String sessionId = getSessionId();
		String sessionSecret = getSessionSecret();
		// Form fields: folder path, session id and secret, file name, description, folder id, the
		// file body as fileBinaryData with text/plain and iso-8859-1, and an Upload submit value.
		Part[] parts = { new StringPart("folder", "/.Node/"), new StringPart("sid", sessionId),
				new StringPart("GCN_SESSION_SECRET", sessionSecret), new StringPart("Filename", targetFile.getName()),
				new StringPart("description", description), new StringPart("folderId", TARGETFOLDERID),
				new FilePart("fileBinaryData", targetFile.getName(), targetFile, TARGETFILETYPE, "iso-8859-1"),
				new StringPart("Upload", "Submit Query") };
		filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));
		HttpClient client = new HttpClient();
		// Connection attempts give up after 5000 ms; this limits connecting, not reading the
		// response.
		client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
		int status;
		String response;
		try {
			status = client.executeMethod(filePost);
			// The body is decoded with the platform default charset and is used only in the
			// failure message.
			response = new String(filePost.getResponseBody());
		} finally {
			filePost.releaseConnection();
		}
		// Any status other than 200 fails the test, with the status text and response body in the
		// message.
		Assert.assertEquals("The response status {" + HttpStatus.getStatusText(status) + "} with body {" + response
				+ "} did not match the expected status {" + HttpStatus.getStatusText(HttpStatus.SC_OK) + "}",
				HttpStatus.SC_OK, status);
	}

}
