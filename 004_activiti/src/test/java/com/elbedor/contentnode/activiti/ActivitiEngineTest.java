/*
 * Runs the engine and REST application against the stub content server through the shared test
 * server: identity queries and password checks, the native user query endpoint, translations, a
 * deployed page-review process and session-secret login. Each test reaches the engine either
 * through Spring beans or through HTTP GETs whose basic authentication carries a session id and
 * secret from openSession. Users, groups and the stub's message list are shared by all tests, so a
 * test that counts messages clears the list first.
 */
package com.elbedor.contentnode.activiti;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.activiti.engine.FormService;
import org.activiti.engine.HistoryService;
import org.activiti.engine.IdentityService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.TaskService;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.User;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

import com.elbedor.contentnode.activiti.authentication.GcnSessionSecretAuthenticationProvider;
import com.elbedor.contentnode.rest.model.Page;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Tests of the workflow engine integration, run in the engine and its REST application as the
 * web application starts them, with the content server's REST API answered by {@link ContentServerStub}.
 */
public class ActivitiEngineTest {
	/**
	 * One instance per JVM, from ActivitiTestServer.get, so this class and the error-path tests
	 * share one engine and one stub.
	 */
	private static ActivitiTestServer server;

	/**
	 * Parses the JSON bodies of REST responses.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Process with a start form of type page and a user task with the two task listeners
	 */
	public final static String PAGE_PROCESS = "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:activiti=\"http://activiti.org/bpmn\""
			+ " targetNamespace=\"http://elbedor.example/test\">"
			+ "<process id=\"pageReview\" name=\"Page review\" isExecutable=\"true\">"
			+ "<startEvent id=\"start\" activiti:initiator=\"initiator\"><extensionElements>"
			+ "<activiti:formProperty id=\"page\" name=\"Page\" type=\"page\" required=\"true\"/></extensionElements></startEvent>"
			+ "<sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"review\"/>"
			+ "<userTask id=\"review\" name=\"Review page\" activiti:candidateGroups=\"2\"><extensionElements>"
			+ "<activiti:taskListener event=\"create\" delegateExpression=\"${taskAssignmentListener}\"/>"
			+ "<activiti:taskListener event=\"create\" class=\"com.elbedor.contentnode.activiti.task.SetTaskOwner\">"
			+ "<activiti:field name=\"owner\" expression=\"${initiator}\"/></activiti:taskListener>"
			+ "</extensionElements></userTask>"
			+ "<sequenceFlow id=\"f2\" sourceRef=\"review\" targetRef=\"end\"/><endEvent id=\"end\"/>"
			+ "</process></definitions>";

	@BeforeClass
	public static void start() throws Exception {
		server = ActivitiTestServer.get();
	}

	/**
	 * The engine's user and group queries are answered from the content server, checkPassword takes a session
	 */
	@Test
	public void identityFromContentServer() throws Exception {
		// The identity service here is the engine's own bean, so these queries go through the
		// engine's user and group managers rather than the REST layer.
		IdentityService identity = server.bean(IdentityService.class);
		User user = identity.createUserQuery().userId("3").singleResult();
		assertThat(user.getFirstName() + " " + user.getLastName()).isEqualTo("Carla Dorn");
		assertThat(identity.createUserQuery().memberOfGroup("2").orderByUserLastName().asc().list().stream().map(User::getLastName))
				.containsExactly("Adler", "Berg", "Czech", "Dorn");

		// Expected group ids are 2 and 3 because user 3 belongs to both; the same pair appears as
		// authorities in sessionSecretAuthentication.
		List<Group> groups = identity.createGroupQuery().groupMember("3").orderByGroupId().asc().list();
		assertThat(groups.stream().map(g -> g.getId() + " " + g.getName() + " " + g.getType()))
				.containsExactly("2 /Root/Editors user", "3 /Root/Guests guest");

		// The array holds the session id at index 0 and the secret at index 1, for user 4.
		String[] session = server.contentServer.openSession(4);
		// Two accepted forms: the user id with JSON credentials as the password, or the session id
		// as the user id with the bare secret.
		assertThat(identity.checkPassword("4", "{\"sid\":\"" + session[0] + "\",\"sessionSecret\":\"" + session[1] + "\"}")).isTrue();
		assertThat(identity.checkPassword(session[0], session[1])).isTrue();
		assertThat(identity.checkPassword(session[0], "wrong")).isFalse();
	}

	/**
	 * GET /identity/usernativequery answers a page of the matching users and their total
	 */
	@Test
	public void userNativeQuery() throws Exception {
		// The two group values are OR-ed: group 2 has four members and group 3 adds one, giving
		// total 5. Sorted by last name descending, start=1 skips the user whose name sorts after
		// Dorn, and size=2 leaves Dorn and Czech.
		HttpResponse<String> response = server.get("/identity/usernativequery?group=2&group=3&sort=lastName&order=desc&start=1&size=2",
				server.contentServer.openSession(1));
		assertThat(response.statusCode()).isEqualTo(200);
		JsonNode json = mapper.readTree(response.body());
		assertThat(json.get("total").asInt()).isEqualTo(5);
		assertThat(json.get("size").asInt()).isEqualTo(2);
		assertThat(json.get("data").findValuesAsText("lastName")).containsExactly("Dorn", "Czech");
	}

	/**
	 * GET /i18n/translations/{language} answers the core and custom translations, without authentication
	 */
	@Test
	public void translations() throws Exception {
		// A null session sends no Authorization header, so a 200 shows this path needs no login.
		HttpResponse<String> response = server.get("/i18n/translations/de", null);
		assertThat(response.statusCode()).isEqualTo(200);
		JsonNode json = mapper.readTree(response.body());
		assertThat(json.get("core").get("task.assignment.msg").asText()).startsWith("Die Aufgabe \"{1}\"");
		// Custom texts come from the bundle named by the activiti.translations.custom property
		// that the test server sets.
		assertThat(json.get("custom").get("process.pagetask.name").asText()).isEqualTo("Review of page {0}");
		JsonNode en = mapper.readTree(server.get("/i18n/translations/en", null).body());
		assertThat(en.get("core").get("task.assignment.msg").asText()).startsWith("The task \"{1}\"");
	}

	/**
	 * A process with the page start form and a user task with both listeners deploys and runs
	 */
	@Test
	public void pageProcessRuns() throws Exception {
		RepositoryService repository = server.bean(RepositoryService.class);
		String deploymentId = repository.createDeployment().name("page review").addString("pageReview.bpmn20.xml", PAGE_PROCESS).deploy().getId();
		ProcessDefinition definition = repository.createProcessDefinitionQuery().deploymentId(deploymentId).singleResult();
		// The REST query uses a session of user 2 and must find the definition just deployed as
		// the latest version of key pageReview.
		JsonNode latest = mapper.readTree(server.get("/repository/process-definitions?latest=true&key=pageReview", server.contentServer.openSession(2)).body());
		assertThat(latest.get("data").get(0).get("id").asText()).isEqualTo(definition.getId());
		assertThat(server.bean(FormService.class).getStartFormData(definition.getId()).getFormProperties().get(0).getType().getName()).isEqualTo("page");

		// Messages from earlier tests would break the size check below.
		server.contentServer.messages.clear();
		// The start event stores the authenticated user as initiator, which the SetTaskOwner field
		// expression then makes the task owner. The finally block resets it so later engine calls
		// on this thread are not made as user 1.
		server.bean(IdentityService.class).setAuthenticatedUserId("1");
		ProcessInstance instance;
		try {
			instance = server.bean(FormService.class).submitStartFormData(definition.getId(), Collections.singletonMap("page", "42"));
		} finally {
			server.bean(IdentityService.class).setAuthenticatedUserId(null);
		}
		// The page form type turned the submitted string 42 into a Page whose id is 42.
		assertThat(((Page) server.bean(org.activiti.engine.RuntimeService.class).getVariable(instance.getId(), "page")).getId()).isEqualTo(42);

		TaskService tasks = server.bean(TaskService.class);
		Task task = tasks.createTaskQuery().processInstanceId(instance.getId()).singleResult();
		assertThat(task.getOwner()).isEqualTo("1");
		// The task's candidate group is 2, and the test expects user 5 to be offered it through
		// that group.
		assertThat(tasks.createTaskQuery().taskCandidateUser("5").processInstanceId(instance.getId()).count()).isEqualTo(1);

		assertThat(server.contentServer.messages).hasSize(1);
		Map<String, Object> message = server.contentServer.messages.get(0);
		// The assignment listener sent one message to group 2, with the task name and id filled
		// into the English text.
		assertThat(message.get("toGroupId")).isEqualTo(Collections.singletonList(2));
		assertThat(((Map<?, ?>) message.get("translations")).get("en"))
				.isEqualTo("The task \"Review page\" (" + task.getId() + ") was assigned to you by user 1.");

		tasks.complete(task.getId());
		assertThat(server.bean(HistoryService.class).createHistoricProcessInstanceQuery().processInstanceId(instance.getId()).finished().count())
				.isEqualTo(1);
		// Cascading delete removes the instance and its history as well, so the shared engine
		// keeps no trace of this process.
		repository.deleteDeployment(deploymentId, true);
	}

	/**
	 * A valid session id and secret get into the REST application with the user's groups as authorities, a wrong secret not
	 */
	@Test
	public void sessionSecretAuthentication() throws Exception {
		String[] session = server.contentServer.openSession(3);
		// get sends sid:secret as HTTP basic credentials.
		HttpResponse<String> response = server.get("/identity/users/3", session);
		assertThat(response.statusCode()).isEqualTo(200);
		assertThat(mapper.readTree(response.body()).get("email").asText()).isEqualTo("carla@elbedor.example");

		Authentication auth = server.bean(GcnSessionSecretAuthenticationProvider.class)
				.authenticate(new UsernamePasswordAuthenticationToken(session[0], session[1]));
		assertThat(auth.getName()).isEqualTo("3");
		assertThat(auth.getAuthorities().stream().map(GrantedAuthority::getAuthority).collect(Collectors.toList())).containsExactlyInAnyOrder("2", "3");

		// The same session id with a wrong secret is refused with 401.
		assertThat(server.get("/identity/users/3", new String[] { session[0], "wrong" }).statusCode()).isEqualTo(401);
	}
}
