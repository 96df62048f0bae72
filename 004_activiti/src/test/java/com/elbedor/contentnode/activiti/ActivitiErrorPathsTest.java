package com.elbedor.contentnode.activiti;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.activiti.engine.ActivitiException;
import org.activiti.engine.IdentityService;
import org.activiti.engine.identity.UserQuery;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elbedor.contentnode.activiti.authentication.GcnSessionSecretCredentials;
import com.elbedor.contentnode.activiti.form.PageFormType;

/**
 * Rules and error paths of the workflow engine integration.
 */
public class ActivitiErrorPathsTest {
	private static ActivitiTestServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = ActivitiTestServer.get();
	}

	/**
	 * Requests without a session are refused by the REST application
	 */
	@Test
	public void restWithoutSessionIsRefused() throws Exception {
		assertThat(server.get("/identity/usernativequery", null).statusCode()).isEqualTo(401);
	}

	/**
	 * count() after listPage() answers the total, not the page size
	 */
	@Test
	public void countAfterListPageIsTotal() {
		UserQuery query = server.bean(IdentityService.class).createUserQuery().memberOfGroup("2");
		assertThat(query.listPage(0, 2)).hasSize(2);
		assertThat(query.count()).isEqualTo(4);
	}

	/**
	 * A group query by member also applies the group type
	 */
	@Test
	public void groupQueryByMemberAndType() {
		assertThat(server.bean(IdentityService.class).createGroupQuery().groupMember("3").groupType("user").list())
				.extracting(g -> g.getId()).containsExactly("2");
	}

	/**
	 * Users and groups of the content server cannot be changed through the engine
	 */
	@Test
	public void identityIsReadOnly() {
		assertThatThrownBy(() -> server.bean(IdentityService.class).newUser("99")).isInstanceOf(ActivitiException.class)
				.hasMessageContaining("does not support modifications");
	}

	/**
	 * Session credentials as JSON need sid and sessionSecret
	 */
	@Test
	public void credentialsFromJson() {
		GcnSessionSecretCredentials credentials = GcnSessionSecretCredentials.instanceFromJSON("{\"sid\":\"12\",\"sessionSecret\":\"ab\"}");
		assertThat(credentials.getSid() + "/" + credentials.getSessionSecret()).isEqualTo("12/ab");
		assertThatThrownBy(() -> GcnSessionSecretCredentials.instanceFromJSON("12")).isInstanceOf(IllegalArgumentException.class);
		assertThatThrownBy(() -> GcnSessionSecretCredentials.instanceFromJSON("{\"sid\":\"12\"}")).isInstanceOf(IllegalArgumentException.class);
	}

	/**
	 * The page form type gives null for an empty or unknown page id
	 */
	@Test
	public void pageFormTypeUnknownPage() {
		PageFormType type = server.bean(PageFormType.class);
		assertThat(type.convertFormValueToModelValue("")).isNull();
		assertThat(type.convertFormValueToModelValue("123456")).isNull();
		assertThat(type.convertModelValueToFormValue("42")).isNull();
	}
}
