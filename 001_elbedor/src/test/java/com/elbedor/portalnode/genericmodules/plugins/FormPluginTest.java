package com.elbedor.portalnode.genericmodules.plugins;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.junit.Test;

/**
 * The template based form: validation of posted values and rendering with the templates.
 */
public class FormPluginTest {

	private FormPlugin createForm() {
		FormPlugin form = new FormPlugin("contact");

		form.addFormField("email", FormPlugin.Form_TEXT);
		form.addFormField("topic", FormPlugin.Form_DROPDOWN, new String[] { "news", "help" });
		form.setRequired("email");
		form.setExpression("email", "[^@]+@[^@]+", "not an e-mail address");
		form.setDescription("email", "E-mail");
		form.setFieldTemplate("<p><insert name=\"LABEL\"/>: <insert name=\"FIELD\"/> <insert name=\"ERROR\"/></p>");
		form.setFormTemplate("<insert name=\"email\"/><insert name=\"topic\"/>");
		return form;
	}

	private void post(FormPlugin form, String email) throws Exception {
		ActionRequest request = mock(ActionRequest.class);
		Map<String, String[]> params = new HashMap<String, String[]>();

		params.put("email", new String[] { email });
		params.put("topic", new String[] { "help" });
		when(request.getParameterMap()).thenReturn(params);
		form.processAction(request, null);
	}

	private String render(FormPlugin form) throws Exception {
		RenderResponse response = mock(RenderResponse.class);
		StringWriter out = new StringWriter();

		when(response.getWriter()).thenReturn(new PrintWriter(out));
		when(response.createActionURL()).thenReturn(mock(PortletURL.class));
		form.render(mock(RenderRequest.class), response);
		return out.toString();
	}

	/**
	 * A valid value is kept and rendered; the selection keeps the posted option
	 * @throws Exception
	 */
	@Test
	public void testValid() throws Exception {
		FormPlugin form = createForm();

		post(form, "anna@elbedor.example");
		assertTrue(form.getFormElement("email").isValid());
		String html = render(form);

		assertTrue(html, html.contains("<p>E-mail: <input type=\"text\" name=\"email\" value=\"anna@elbedor.example\"/> </p>"));
		assertTrue(html, html.contains("<option value=\"help\" selected=\"selected\">help</option>"));
	}

	/**
	 * A value not matching the expression shows the error
	 * @throws Exception
	 */
	@Test
	public void testInvalid() throws Exception {
		FormPlugin form = createForm();

		post(form, "anna");
		assertFalse(form.getFormElement("email").isValid());
		assertTrue(render(form).contains("not an e-mail address"));
	}
}
