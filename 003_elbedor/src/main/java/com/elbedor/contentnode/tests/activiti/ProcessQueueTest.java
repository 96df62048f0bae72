/*
 * Checks, once for each object type, that changing content in a node makes the system send the
 * matching process start request to a fake process server. Class setup turns on the wastebin and
 * process integration features and reschedules the process job to run every second. It also builds
 * a shared node, two folders, a construct and a template, and registers 24 process definitions
 * with the fake server. Each test registers expected and unexpected request bodies under its own
 * random key and makes the change. It then commits, waits on the fake and asserts which registered
 * requests are still unhandled.
 */
package com.elbedor.contentnode.tests.activiti;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.activiti.ActivitiIntegration;
import com.elbedor.contentnode.activiti.ActivitiJob;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Form;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.tests.rendering.ContentNodeTestContext;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestUtils;
import com.elbedor.contentnode.tests.utils.FakeActiviti;
import com.elbedor.contentnode.testutils.Creator;
import com.elbedor.contentnode.testutils.DBTestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;

/**
 * The Parameterized runner builds one instance per row of data(), so every test method runs five
 * times, once per ObjectType. All fixtures are static and are shared by those runs.
 */
@RunWith(Parameterized.class)
public class ProcessQueueTest {

	/**
	 * Name of the object property definition created in setupOnce. testSaveChangedObjectContents
	 * looks it up in a file's object tags.
	 */
	private static final String OBJECT_PROPERTY_NAME = "objprop";

	/**
	 * Keyname of the value inside the object property that testSaveChangedObjectContents
	 * overwrites for content files.
	 */
	private static final String OBJECT_PROPERTY_PART_NAME = "html";

	private static final int HTML_CONSTRUCT_ID = 1;

	/**
	 * The same name is the key of the template tag and appears in the template source "<node
	 * test>", so the template's content refers to that tag.
	 */
	private static final String CONTENT_TAG_NAME = "test";

	/**
	 * Keyname of the construct's only part. Tests read it back through getValues().getByKeyname to
	 * change a page's or template's content.
	 */
	private static final String CONTENT_PART_NAME = "text";

	/**
	 * Interval in seconds. It is used both for the Quartz trigger of the process job and for the
	 * fake server, so both work on the same one second period.
	 */
	private static final int TEST_SCHEDULER_INTERVALL = 1;

	private static final int FAKE_ACTIVITI_PORT = 8181;

	/**
	 * Parameter values for the test runs. Each test returns early for types its trigger does not
	 * cover, such as Template for move and wastebin.
	 */
	private static enum ObjectType {
		ContentFile,
		Folder,
		Page,
		Template,
		Form
	}

	/**
	 * Triggers that start a single process, named trigger plus PROCESS_SUFFIX. This gives 14
	 * process keys such as "onPageMoveProcess".
	 */
	private static final List<String> SIMPLE_TRIGGERS = Arrays.asList("onContentFileMove",
			"onContentFileSave", "onFolderMove", "onFolderSave", "onPageMove",
			"onPagePublish", "onPageSave", "onPageTakeOffline",
			"onTemplateMove", "onTemplateSave", "onFormMove",
			"onFormPublish", "onFormSave", "onFormTakeOffline");

	/**
	 * Delete triggers start two processes each: trigger plus PROCESS_SUFFIX, and trigger plus
	 * SPECIAL_SUFFIX. For example, "onPageDelete" yields "onPageDeleteProcess" and
	 * "onPageDeleteIntoWastebinProcess".
	 */
	private static final List<String> SPECIAL_TRIGGERS = Arrays.asList(
			"onContentFileDelete", "onFolderDelete", "onPageDelete",
			"onTemplateDelete", "onFormDelete");

	private static final String PROCESS_SUFFIX = "Process";

	private static final String SPECIAL_SUFFIX = "IntoWastebinProcess";

	@ClassRule
	public static final DBTestContext testContext = new DBTestContext().config(ProcessQueueTest.class.getResource("process_config.yml").getFile());

	private static Node node;

	private static Folder srcFolder;

	private static Folder dstFolder;

	private static Template defaultTemplate;

	private static Construct construct;

	private static FakeActiviti fakeActiviti;

	/**
	 * Maps each process key registered in setupOnce to the definition id the fake server assigned.
	 * createBody reads it to fill "processDefinitionId".
	 */
	private static Map<String, String> processIds;

	@Parameterized.Parameter(0)
	public ObjectType objectType;

	/**
	 * Wraps each enum constant in a one-element array, giving five rows. The name pattern makes
	 * the test report show entries like "2: object type Page".
	 */
	@Parameterized.Parameters(name = "{index}: object type {0}")
	public static Collection<Object[]> data() {
		return Arrays.stream(ObjectType.values()).map(t -> new Object[] { t })
				.collect(Collectors.toList());
	}

	/**
	 * Replaces any existing "ActivitiSchedulerJob" in the DEFAULT group with one that fires every
	 * TEST_SCHEDULER_INTERVALL seconds, starting now. It must run after the integration feature is
	 * enabled; otherwise checkFeature fails and only the removal happens.
	 */
	private static void reinitializeActivitiJob() throws NodeException {
		Scheduler scheduler = TransactionManager.getCurrentTransaction()
				.getNodeConfig().getPersistentScheduler();
		try {
			// The trigger and the job are removed first, so that scheduleJob below does not clash
			// with a job of the same name. Any SchedulerException is wrapped in a NodeException.
			scheduler.unscheduleJob("ActivitiSchedulerJob", "DEFAULT");
			scheduler.deleteJob("ActivitiSchedulerJob", "DEFAULT");
		} catch (SchedulerException e) {
			throw new NodeException(
					"Error while unscheduling trigger for activiti integration jobs",
					e);
		}
		if (ActivitiIntegration.checkFeature()) {
			try {
				// Quartz JobDetail with volatility false, durability true and requests recovery
				// true. It runs ActivitiJob under the same name and group that were just removed.
				JobDetail jobDetail = new JobDetail("ActivitiSchedulerJob",
						"DEFAULT", ActivitiJob.class, false, true, true);
				// makeSecondlyTrigger takes an interval in seconds and a repeat count.
				// REPEAT_INDEFINITELY keeps it firing for the whole test class.
				Trigger trigger = TriggerUtils.makeSecondlyTrigger(
						"ActivitiSchedulerJob", TEST_SCHEDULER_INTERVALL,
						SimpleTrigger.REPEAT_INDEFINITELY);
				trigger.setStartTime(new Date());
				scheduler.scheduleJob(jobDetail, trigger);
			} catch (SchedulerException e) {
				throw new NodeException(
						"Error while scheduling trigger for activiti integration jobs",
						e);
			}
		}
	}

	/**
	 * Runs once for all parameter rows. The order matters: features first, then the job reschedule
	 * that depends on them, then the content fixtures, then the fake server registrations, and
	 * start last.
	 */
	@BeforeClass
	public static void setupOnce() throws Exception {
		ContentNodeTestContext ctx = testContext.getContext();
		ctx.setFeature(Feature.WASTEBIN, true);
		ctx.setFeature(Feature.ACTIVITI_INTEGRATION, true);
		reinitializeActivitiJob();
		node = Creator.createNode("Test Node", "testhostname", "/", "/", null);
		srcFolder = Creator.createFolder(node.getFolder(), "src", "/src/");
		dstFolder = Creator.createFolder(node.getFolder(), "dst", "/dst/");
		// The construct has a single text part named CONTENT_PART_NAME with default content. Both
		// the default template and the Template case of the contents test build tags from it.
		construct = Creator.createConstruct("test", "test.png",
				"testconstruct",
				Arrays.asList(Creator.createTextPartUnsaved(CONTENT_PART_NAME,
						HTML_CONSTRUCT_ID, 1, "Default content")));
		TemplateTag tt = ContentNodeTestDataUtils.createTemplateTag(
				construct.getId(), CONTENT_TAG_NAME, true, true);
		// The template is created first and its tag is added afterwards. The explicit save stores
		// the tag, so pages created from defaultTemplate get a "test" tag.
		defaultTemplate = Creator.createTemplate("DefaultTemplate",
				"<node " + CONTENT_TAG_NAME + ">", srcFolder);
		defaultTemplate.getTemplateTags().put(CONTENT_TAG_NAME, tt);
		defaultTemplate.save();
		// Creates the "objprop" object property definition. The contents test for files depends on
		// it being present on a new file.
		ContentNodeTestDataUtils.createObjectTagDefinition(
				OBJECT_PROPERTY_NAME, 10008, HTML_CONSTRUCT_ID);
		// The fake is built with the same interval as the process job. Processes are added before
		// start, and processIds is read after all 24 are added.
		fakeActiviti = new FakeActiviti(FAKE_ACTIVITI_PORT,
				TEST_SCHEDULER_INTERVALL);
		SIMPLE_TRIGGERS.forEach(t -> fakeActiviti.addProcess(t + PROCESS_SUFFIX));
		SPECIAL_TRIGGERS.forEach(t -> {
			fakeActiviti.addProcess(t + PROCESS_SUFFIX);
			fakeActiviti.addProcess(t + SPECIAL_SUFFIX);
		});
		processIds = fakeActiviti.getProcessIds();
		fakeActiviti.start();
	}

	/**
	 * Stops the fake server and waits on it through join. The null check covers a setupOnce that
	 * failed before the fake was created.
	 */
	@AfterClass
	public static void tearDownOnce() throws Exception {
		if (fakeActiviti != null) {
			fakeActiviti.stop();
			fakeActiviti.join();
		}
	}

	/**
	 * Builds the request body the fake server compares against. For example,
	 * createBody("onPageMoveProcess", "page", 42, d) gives {"processDefinitionId": <id>,
	 * "properties": [{"id": "page", "value": 42}, {"id": "data", "value": "<d as string>"}]}.
	 * Because data is turned into a string here, later puts on the same JSONObject do not change
	 * bodies that were already built. processKey should be one of the names registered in
	 * setupOnce.
	 */
	private JSONObject createBody(String processKey, String objectType,
			int objectId, JSONObject data) throws JSONException {
		JSONArray props = new JSONArray();
		JSONObject json = new JSONObject();
		json.put("id", objectType);
		json.put("value", objectId);
		props.put(json);
		json = new JSONObject();
		json.put("id", "data");
		json.put("value", data.toString());
		props.put(json);
		json = new JSONObject();
		json.put("processDefinitionId", processIds.get(processKey));
		json.put("properties", props);
		return json;
	}

	/**
	 * Commits the current transaction without ending it, so the test's changes are stored, then
	 * blocks in waitForRequests. It fails if any request registered as expected under testKey is
	 * still unhandled, and lists those requests in the message.
	 */
	private void checkExpectedRequests(String testKey) throws Exception {
		TransactionManager.getCurrentTransaction().commit(false);
		fakeActiviti.waitForRequests();
		List<String> unhandledExpected = fakeActiviti
				.getUnhandledRequests(testKey, true).stream()
				.map(Object::toString).collect(Collectors.toList());
		Assert.assertTrue(
				"Expected requests were not sent:\n\t"
						+ String.join("\n\t", unhandledExpected),
				unhandledExpected.isEmpty());
	}

	/**
	 * Also checks that none of the given unexpected bodies arrived. A body counts as not sent only
	 * if it is still among the fake's unhandled unexpected requests for testKey. Any body missing
	 * from that list is reported as received.
	 */
	private void checkExpectedRequests(String testKey,
			List<JSONObject> unexpected) throws Exception {
		checkExpectedRequests(testKey);
		// With no unexpected bodies there is nothing more to compare, so only the expected check
		// above applies.
		if (unexpected.isEmpty()) {
			return;
		}
		List<JSONObject> unhandledUnexpected = fakeActiviti
				.getUnhandledRequests(testKey, false);
		List<String> handledUnexpected = new ArrayList<>();
		for (JSONObject request : unexpected) {
			boolean foundFilter = false;
			// Linear search using ContentNodeTestUtils.equal to compare JSON content rather than
			// object identity.
			for (JSONObject unhandled : unhandledUnexpected) {
				if (ContentNodeTestUtils.equal(request, unhandled)) {
					foundFilter = true;
					break;
				}
			}
			if (foundFilter) {
				continue;
			}
			handledUnexpected.add(request.toString());
		}
		Assert.assertTrue(
				"Requests received that should not have been sent:\n\t"
						+ String.join("\n\t", handledUnexpected),
				handledUnexpected.isEmpty());
	}

	/**
	 * Deletes each object type permanently. The expected body carries object id 0, and wastebin is
	 * false in the data. For files, folders and pages, the IntoWastebin process body is registered
	 * as unexpected so the test can assert it was not sent.
	 */
	@Test
	public void testDelete() throws Exception {
		List<JSONObject> toIgnore = new ArrayList<>();
		// Every run uses a fresh random key, so expectations registered with the shared fake
		// server by other runs or tests never mix with this one.
		String testKey = "testDelete" + objectType + "-" + UUID.randomUUID();

		Transaction t = TransactionManager.getCurrentTransaction();
		JSONObject data = new JSONObject();
		data.put("folderId", srcFolder.getId());
		data.put("userId", t.getUserId());
		data.put("wastebin", false);
		switch (objectType) {
		case ContentFile:
			File file = Creator.createFile(srcFolder, "FileToDelete",
					"Testing".getBytes(), node);
			data.put("name", file.getName());
			// The expected delete body is built before "trigger" is added, so it has no trigger
			// field. The ignored IntoWastebin body built next does have one, because createBody
			// copied data into a string at each call.
			fakeActiviti.expected(testKey, createBody(
					"onContentFileDeleteProcess", "contentfile", 0, data));
			data.put("trigger", "onContentFileDelete");
			JSONObject ignore = createBody("onContentFileDeleteIntoWastebinProcess",
					"contentfile", 0, data);
			toIgnore.add(ignore);
			fakeActiviti.unexpected(testKey, ignore);
			// Passing true to delete is the permanent delete path, which is why the wastebin
			// process is listed as unexpected here. testWastebin calls delete() without an
			// argument and expects that process.
			file.delete(true);
			break;
		case Folder:
			Folder folder = Creator.createFolder(srcFolder, "FolderToDelete",
					"/testfolder");
			data.put("name", folder.getName());
			fakeActiviti.expected(testKey, createBody("onFolderDeleteProcess",
					"folder", 0, data));
			data.put("trigger", "onFolderDelete");
			ignore = createBody("onFolderDeleteIntoWastebinProcess", "folder", 0, data);
			toIgnore.add(ignore);
			fakeActiviti.unexpected(testKey, ignore);
			folder.delete(true);
			break;
		case Page:
			Page page = Creator.createPage("PageToDelete", srcFolder,
					defaultTemplate);
			data.put("name", page.getName());
			fakeActiviti.expected(testKey, createBody("onPageDeleteProcess",
					"page", 0, data));
			data.put("trigger", "onPageDelete");
			ignore = createBody("onPageDeleteIntoWastebinProcess", "page", 0, data);
			toIgnore.add(ignore);
			fakeActiviti.unexpected(testKey, ignore);
			page.delete(true);
			break;
		case Template:
			Template template = Creator.createTemplate("TemplateToDelete",
					"Test template", srcFolder);
			// For templates, the expected data has folderId 0 instead of the source folder, and no
			// wastebin process body is registered.
			data.put("folderId", 0);
			data.put("name", template.getName());
			fakeActiviti.expected(testKey, createBody("onTemplateDeleteProcess",
					"template", 0, data));
			template.delete();
			break;
		case Form:
			Form form = ContentNodeTestDataUtils.create(Form.class, cre -> {
				cre.setFolderId(srcFolder.getId());
				cre.setName("FormToDelete");
			});
			data.put("name", form.getName());
			fakeActiviti.expected(testKey, createBody("onFormDeleteProcess",
					"form", 0, data));
			// Forms register no IntoWastebin body, so only the expected-request check applies to
			// them.
			form.delete(true);
			break;
		}
		checkExpectedRequests(testKey, toIgnore);
	}

	@Test
	public void testMove() throws Exception {
		// Templates are not moved in this test. onTemplateMove has a registered process, but it is
		// not exercised here.
		if (objectType == ObjectType.Template) {
			return;
		}
		String testKey = "testMove" + objectType + "-" + UUID.randomUUID();
		JSONObject data = new JSONObject();
		// Move data carries the source and target folder and the acting user. The object's real id
		// is used here, unlike the delete test.
		data.put("srcId", srcFolder.getId());
		data.put("dstId", dstFolder.getId());
		data.put("userId", TransactionManager.getCurrentTransaction().getUserId());
		switch (objectType) {
		case ContentFile:
			File file = Creator.createFile(srcFolder, "FileToMove",
					"Testing".getBytes(), node);
			fakeActiviti.expected(testKey, createBody("onContentFileMoveProcess",
					"contentfile", file.getId(), data));
			file.move(dstFolder, 0);
			break;
		case Folder:
			Folder folder = Creator.createFolder(srcFolder, "FolderToMove",
					"/testfolder");
			fakeActiviti.expected(testKey, createBody("onFolderMoveProcess",
					"folder", folder.getId(), data));
			folder.move(dstFolder, 0);
			break;
		case Page:
			Page page = Creator.createPage("PageToMove", srcFolder,
				defaultTemplate);
			fakeActiviti.expected(testKey, createBody("onPageMoveProcess",
					"page", page.getId(), data));
			page.move(dstFolder, 0, false);
			break;
		case Template:
			return;
		case Form:
			Form form = ContentNodeTestDataUtils.create(Form.class, cre -> {
				cre.setFolderId(srcFolder.getId());
				cre.setName("FormToMove");
			});
			fakeActiviti.expected(testKey, createBody("onFormMoveProcess",
					"form", form.getId(), data));
			// Forms are moved by changing their folder id through an update, instead of calling a
			// move method.
			ContentNodeTestDataUtils.update(form,
					upd -> upd.setFolderId(dstFolder.getId()));
			break;
		}
		checkExpectedRequests(testKey);
	}

	/**
	 * Publishes a page or form twice. The first request reports wasOnline false and the second
	 * reports true, because the object is already online after the first publish. The other types
	 * return without checks.
	 */
	@Test
	public void testPublish() throws Exception {
		String testKey = "testPublish-" + UUID.randomUUID();
		Transaction t = TransactionManager.getCurrentTransaction();
		JSONObject data = new JSONObject();
		switch (objectType) {
		case ContentFile:
			return;
		case Folder:
			return;
		case Page:
			Page page = Creator.createPage("PageToPublish", srcFolder,
				defaultTemplate);
			data.put("userId", t.getUserId());
			data.put("wasOnline", false);
			fakeActiviti.expected(testKey, createBody("onPagePublishProcess",
					"page", page.getId(), data));
			page.publish();
			// Updating data after the first body was built leaves that body at false, since
			// createBody copied data into a string.
			data.put("wasOnline", true);
			fakeActiviti.expected(testKey, createBody("onPagePublishProcess",
					"page", page.getId(), data));
			page.publish();
			break;
		case Template:
			return;
		case Form:
			Form form = ContentNodeTestDataUtils.create(Form.class, cre -> {
				cre.setFolderId(srcFolder.getId());
				cre.setName("FormToPublish");
			});
			data.put("userId", t.getUserId());
			data.put("wasOnline", false);
			fakeActiviti.expected(testKey, createBody("onFormPublishProcess",
					"form", form.getId(), data));
			form.publish();
			data.put("wasOnline", true);
			fakeActiviti.expected(testKey, createBody("onFormPublishProcess",
					"form", form.getId(), data));
			form.publish();
			break;
		}
		checkExpectedRequests(testKey);
	}

	/**
	 * Creating each object is expected to send a save request with isNew true. Renaming it and
	 * saving is expected to send a second one with isNew false. Both bodies are registered before
	 * the final save or update runs.
	 */
	@Test
	public void testSaveChangedObject() throws Exception {
		String testKey = "testSaveChangedObject" + objectType + "-" + UUID.randomUUID();
		Transaction t = TransactionManager.getCurrentTransaction();
		JSONObject data = new JSONObject();
		data.put("userId", t.getUserId());
		switch (objectType) {
		case ContentFile:
			File file = Creator.createFile(srcFolder, "TestFile", "Testing".getBytes(), node);
			String process = "onContentFileSaveProcess";
			data.put("isNew", true);
			fakeActiviti.expected(testKey, createBody(process, "contentfile", file.getId(), data));
			file.setName("ChangedFileName");
			data.put("isNew", false);
			fakeActiviti.expected(testKey, createBody(process, "contentfile", file.getId(), data));
			file.save();
			break;
		case Folder:
			Folder folder = Creator.createFolder(srcFolder, "TestFolder", "/testfolder");
			process = "onFolderSaveProcess";
			data.put("isNew", true);
			fakeActiviti.expected(testKey, createBody(process, "folder", folder.getId(), data));
			folder.setName("ChangedFolderName");
			data.put("isNew", false);
			fakeActiviti.expected(testKey, createBody(process, "folder", folder.getId(), data));
			folder.save();
			break;
		case Page:
			Page page = Creator.createPage("TestPage", srcFolder, defaultTemplate);
			process = "onPageSaveProcess";
			data.put("isNew", true);
			fakeActiviti.expected(testKey, createBody(process, "page", page.getId(), data));
			page.setName("ChangedPageName");
			data.put("isNew", false);
			fakeActiviti.expected(testKey, createBody(process, "page", page.getId(), data));
			page.save();
			break;
		case Template:
			Template template = Creator.createTemplate("TestTemplate",
				"Test template", srcFolder);
			process = "onTemplateSaveProcess";
			data.put("isNew", true);
			fakeActiviti.expected(testKey, createBody(process, "template", template.getId(), data));
			template.setName("ChangedTemplateName");
			data.put("isNew", false);
			fakeActiviti.expected(testKey, createBody(process, "template", template.getId(), data));
			template.save();
			break;
		case Form:
			Form form = ContentNodeTestDataUtils.create(Form.class, cre -> {
				cre.setFolderId(srcFolder.getId());
				cre.setName("TestForm");
			});
			process = "onFormSaveProcess";
			data.put("isNew", true);
			fakeActiviti.expected(testKey, createBody(process, "form", form.getId(), data));
			// The form is renamed through an update with no separate save call, so the isNew false
			// body is registered after the update call.
			ContentNodeTestDataUtils.update(form, upd -> upd.setName("ChangedFormName"));
			data.put("isNew", false);
			fakeActiviti.expected(testKey, createBody(process, "form", form.getId(), data));
			break;
		}
		checkExpectedRequests(testKey);
	}

	/**
	 * Like the rename test, but the second save follows a content change: an object property value
	 * for files, an added template for folders, and the tag's text part for pages and templates.
	 * Forms are skipped.
	 */
	@Test
	public void testSaveChangedObjectContents() throws Exception {
		String testKey = "testSaveChangedObjectContents" + objectType + "-" + UUID.randomUUID();
		Transaction t = TransactionManager.getCurrentTransaction();
		JSONObject data = new JSONObject();
		data.put("userId", t.getUserId());
		switch (objectType) {
		case ContentFile:
			File file = Creator.createFile(srcFolder, "TestFile", "Testing".getBytes(), node);
			String process = "onContentFileSaveProcess";
			data.put("isNew", true);
			fakeActiviti.expected(testKey, createBody(process, "contentfile", file.getId(), data));
			// Reads the "html" value of the "objprop" object tag that the new file got from the
			// definition created in setupOnce. The value is saved on its own before the file is
			// saved.
			Value val = file.getObjectTags().get(OBJECT_PROPERTY_NAME).getValues()
					.getByKeyname(OBJECT_PROPERTY_PART_NAME);
			val.setValueText("New value");
			val.save();
			data.put("isNew", false);
			fakeActiviti.expected(testKey, createBody(process, "contentfile", file.getId(), data));
			file.save();
			break;
		case Folder:
			Folder folder = Creator.createFolder(srcFolder, "TestFolder", "/testfolder");
			process = "onFolderSaveProcess";
			data.put("isNew", true);
			fakeActiviti.expected(testKey, createBody(process, "folder", folder.getId(), data));
			folder.getTemplates().add(defaultTemplate);
			data.put("isNew", false);
			fakeActiviti.expected(testKey, createBody(process, "folder", folder.getId(), data));
			folder.save();
			break;
		case Page:
			Page page = Creator.createPage("TestPage", srcFolder, defaultTemplate);
			process = "onPageSaveProcess";
			data.put("isNew", true);
			fakeActiviti.expected(testKey, createBody(process, "page", page.getId(), data));
			page.getTag(CONTENT_TAG_NAME).getValues().getByKeyname(CONTENT_PART_NAME)
					.setValueText("New content");
			data.put("isNew", false);
			fakeActiviti.expected(testKey, createBody(process, "page", page.getId(), data));
			page.save();
			break;
		case Template:
			// This template gets its own tag built from the shared construct. The template is
			// saved before any expectation is registered, and the isNew true body is registered
			// only after that.
			Template template = Creator.createTemplate("TestTemplate", "<node " + CONTENT_TAG_NAME + ">", srcFolder);
			TemplateTag tt = ContentNodeTestDataUtils.createTemplateTag(construct.getId(), CONTENT_TAG_NAME, true, true);
			template.getTemplateTags().put(CONTENT_TAG_NAME, tt);
			template.save();
			process = "onTemplateSaveProcess";
			data.put("isNew", true);
			fakeActiviti.expected(testKey, createBody(process, "template", template.getId(), data));
			template.getTag(CONTENT_TAG_NAME).getValues().getByKeyname(CONTENT_PART_NAME)
					.setValueText("New content");
			data.put("isNew", false);
			fakeActiviti.expected(testKey, createBody(process, "template", template.getId(), data));
			template.save();
			break;
		case Form:
			return;
		}
		checkExpectedRequests(testKey);
	}

	/**
	 * Takes a page or form offline twice. The first call is on an object that was never published,
	 * so its request reports wasOnline false. After a publish, the second call reports wasOnline
	 * true. All other types return early.
	 */
	@Test
	public void testTakeOffline() throws Exception {
		String testKey = "testTakeOffline-" + UUID.randomUUID();
		Transaction t = TransactionManager.getCurrentTransaction();
		JSONObject data = new JSONObject();
		switch (objectType) {
		case Page:
			Page page = Creator.createPage("PageToTakeOffline", srcFolder,
				defaultTemplate);
			data.put("userId", t.getUserId());
			data.put("wasOnline", false);
			fakeActiviti.expected(testKey, createBody("onPageTakeOfflineProcess",
					"page", page.getId(), data));
			page.takeOffline();
			page.publish();
			data.put("wasOnline", true);
			fakeActiviti.expected(testKey, createBody("onPageTakeOfflineProcess",
					"page", page.getId(), data));
			page.takeOffline();
			break;
		case Form:
			Form form = ContentNodeTestDataUtils.create(Form.class, cre -> {
				cre.setFolderId(srcFolder.getId());
				cre.setName("FormToTakeOffline");
			});
			data.put("userId", t.getUserId());
			data.put("wasOnline", false);
			fakeActiviti.expected(testKey, createBody("onFormTakeOfflineProcess",
					"form", form.getId(), data));
			form.takeOffline();
			form.publish();
			data.put("wasOnline", true);
			fakeActiviti.expected(testKey, createBody("onFormTakeOfflineProcess",
					"form", form.getId(), data));
			form.takeOffline();
			break;
		default:
			return;
		}
		checkExpectedRequests(testKey);
	}

	/**
	 * Deletes objects into the wastebin using delete() without an argument. Both the plain delete
	 * process and the IntoWastebin process are expected, each carrying the object's real id and
	 * wastebin true.
	 */
	@Test
	public void testWastebin() throws Exception {
		if (objectType == ObjectType.Template) {
			return;
		}
		String testKey = "testWastebin" + objectType + "-" + UUID.randomUUID();
		JSONObject data = new JSONObject();
		data.put("folderId", srcFolder.getId());
		data.put("userId", TransactionManager.getCurrentTransaction().getUserId());
		data.put("wastebin", true);
		switch (objectType) {
		case ContentFile:
			File file = Creator.createFile(srcFolder, "FileToWastebin",
					"Testing".getBytes(), node);
			data.put("name", file.getName());
			fakeActiviti.unexpected(testKey, createBody("onContentFileDeleteProcess",
					"contentfile", file.getId(), data));
			fakeActiviti.expected(testKey, createBody("onContentFileDeleteProcess",
					"contentfile", file.getId(), data));
			data.put("trigger", "onContentFileDelete");
			// This body is built after "trigger" was added, so it differs from the plain delete
			// body only by that field and its process definition id.
			fakeActiviti.expected(testKey, createBody("onContentFileDeleteIntoWastebinProcess",
					"contentfile", file.getId(), data));
			file.delete();
			break;
		case Folder:
			Folder folder = Creator.createFolder(srcFolder, "FolderToWastebin",
					"/testfolder");
			data.put("name", folder.getName());
			fakeActiviti.expected(testKey, createBody("onFolderDeleteProcess",
					"folder", folder.getId(), data));
			data.put("trigger", "onFolderDelete");
			fakeActiviti.expected(testKey, createBody("onFolderDeleteIntoWastebinProcess",
					"folder", folder.getId(), data));
			folder.delete();
			break;
		case Page:
			Page page = Creator.createPage("PageToWastebin", srcFolder,
				defaultTemplate);
			data.put("name", page.getName());
			fakeActiviti.expected(testKey, createBody("onPageDeleteProcess",
					"page", page.getId(), data));
			data.put("trigger", "onPageDelete");
			fakeActiviti.expected(testKey, createBody("onPageDeleteIntoWastebinProcess",
					"page", page.getId(), data));
			page.delete();
			break;
		case Template:
			return;
		case Form:
			Form form = ContentNodeTestDataUtils.create(Form.class, cre -> {
				cre.setFolderId(srcFolder.getId());
				cre.setName("FormToWastebin");
			});
			data.put("name", form.getName());
			fakeActiviti.expected(testKey, createBody("onFormDeleteProcess",
					"form", form.getId(), data));
			data.put("trigger", "onFormDelete");
			fakeActiviti.expected(testKey, createBody("onFormDeleteIntoWastebinProcess",
					"form", form.getId(), data));
			form.delete();
			break;
		}
		checkExpectedRequests(testKey);
	}
}
