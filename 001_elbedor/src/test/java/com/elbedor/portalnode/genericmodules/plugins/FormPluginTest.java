/*
 * Tests FormPlugin with a required text field "email" validated by a regular expression and a
 * dropdown "topic". It renders the form through custom field and form templates. post() sends a
 * parameter map through processAction on a mocked ActionRequest. render() captures the HTML
 * written to a mocked RenderResponse. The multipart test builds a raw multipart body and registers
 * the request in PortletRequestContext for as long as it reads from the upload provider. It then
 * checks that a second request is read afresh.
 */
package com.elbedor.portalnode.genericmodules.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import com.elbedor.portalnode.portlet.PortletRequestContext;
import org.junit.Test;

/**
 * The template based form: validation of posted values and rendering with the templates.
 */
public class FormPluginTest {

	/**
	 * The field template fills LABEL from the description, FIELD from the input element, and ERROR
	 * from the validation message. The form template places each field by its name.
	 */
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
		// The response is null, so processAction must not use it on this path.
		form.processAction(request, null);
	}

	private String render(FormPlugin form) throws Exception {
		RenderResponse response = mock(RenderResponse.class);
		StringWriter out = new StringWriter();

		when(response.getWriter()).thenReturn(new PrintWriter(out));
		// The form asks the response for an action URL while rendering; a mock URL keeps that from
		// being null.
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

		// With no error message, ERROR renders empty, which leaves a single space before </p>.
		assertTrue(html, html.contains("<p>E-mail: <input type=\"text\" name=\"email\" value=\"anna@elbedor.example\"/> </p>"));
		// The posted value "help" marks that option as selected, and "news" is left unselected.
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

	private String readMultipartField(FormPlugin form, String email) throws Exception {
		ActionRequest request = mock(ActionRequest.class);
		Map<String, Object> attributes = new HashMap<String, Object>();
		// A minimal multipart body with boundary "b": the opening "--b", one form-data part
		// header, a blank line, the value, and the closing "--b--".
		byte[] body = ("--b\r\nContent-Disposition: form-data; name=\"email\"\r\n\r\n" + email + "\r\n--b--\r\n").getBytes("UTF-8");

		when(request.getContentType()).thenReturn("multipart/form-data; boundary=b");
		when(request.getCharacterEncoding()).thenReturn("UTF-8");
		when(request.getContentLength()).thenReturn(body.length);
		when(request.getPortletInputStream()).thenReturn(new ByteArrayInputStream(body));
		// A map backs getAttribute and setAttribute, so anything the provider stores on the
		// request belongs to that request object. Each call builds a new map.
		when(request.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
		doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(request).setAttribute(anyString(), any());
		// Registers the request in the thread-bound context so the provider can find it. The
		// finally block resets the context so that no later test sees this request.
		PortletRequestContext.set(null, request, null, null);
		try {
			return form.getFileUploadProvider().getParameterValues("email")[0];
		} finally {
			PortletRequestContext.reset();
		}
	}

	/**
	 * The upload provider reads the fields of the current multipart request, not those of an earlier one
	 * @throws Exception
	 */
	@Test
	public void testUploadProviderOfCurrentRequest() throws Exception {
		FormPlugin form = createForm();

		// Two separate requests carry different values; getting "ben" the second time shows the
		// provider does not reuse the parsed fields of the first request.
		assertEquals("anna@elbedor.example", readMultipartField(form, "anna@elbedor.example"));
		assertEquals("ben@elbedor.example", readMultipartField(form, "ben@elbedor.example"));
	}
}
