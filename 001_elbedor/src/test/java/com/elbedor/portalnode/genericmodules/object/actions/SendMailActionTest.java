/*
 * Sends mail with SendMailAction through a GreenMail SMTP server that listens locally on a fixed
 * port. The portal starts first because the action renders its subject and body with Velocity.
 * request() builds the shared parameters: the templates use $name and $link, and these resolve
 * from other parameters in the same request. The first test adds two recipients and checks the
 * received messages; the second leaves out "to" and checks the feedback.
 */
package com.elbedor.portalnode.genericmodules.object.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbedor.api.portalnode.action.PluggableActionInvoker;
import com.elbedor.api.portalnode.action.PluggableActionRequest;
import com.elbedor.api.portalnode.action.PluggableActionResponse;
import com.elbedor.portalnode.genericmodules.LocalServers;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import javax.mail.internet.MimeMessage;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test sending mails with the SendMailAction through the local SMTP server.
 */
public class SendMailActionTest {
	/**
	 * The mailhost parameter in request() must name this same port.
	 */
	private static final int PORT = 3925;

	private static GreenMail smtp;

	@BeforeClass
	public static void startSmtp() throws Exception {
		// the portal initializes Velocity (used by the action) before any template is evaluated
		com.elbedor.portalnode.PortalTestSupport.startPortal();
		// The port is passed as a string.
		smtp = LocalServers.startSmtp(String.valueOf(PORT));
	}

	@AfterClass
	public static void stopSmtp() {
		LocalServers.stop();
	}

	/**
	 * Returns a new request on each call, so the "to" set in one test does not carry into the
	 * other.
	 */
	private PluggableActionRequest request() {
		PluggableActionRequest request = PluggableActionInvoker.createRequestObject();

		request.setParameter("from", "portal@elbedor.example");
		request.setParameter("mailhost", "127.0.0.1:" + PORT);
		// The template has spaces on both sides, and the expected subject "Hello Anna" shows they
		// are trimmed.
		request.setParameter("subject", "  Hello $name  ");
		request.setParameter("body", "Dear $name, see $link");
		request.setParameter("name", "Anna");
		request.setParameter("link", "http://localhost/page");
		return request;
	}

	/**
	 * Mails to two recipients arrive with the rendered subject and body
	 */
	@Test
	public void testSendMail() throws Exception {
		PluggableActionRequest request = request();
		PluggableActionResponse response = PluggableActionInvoker.createResponseObject();

		// Two addresses in the list lead to two received messages.
		request.setParameter("to", Arrays.asList("anna@elbedor.example", "bob@elbedor.example"));
		assertTrue(PluggableActionInvoker.invokeAction("SendMailAction", request, response));
		// Waits up to 5000 ms for two messages, because delivery to the server is asynchronous.
		assertTrue(smtp.waitForIncomingEmail(5000, 2));
		MimeMessage[] messages = smtp.getReceivedMessages();

		assertEquals(2, messages.length);
		assertEquals("Hello Anna", messages[0].getSubject());
		// The body is trimmed before comparison, so trailing line breaks added in transport do not
		// matter.
		assertEquals("Dear Anna, see http://localhost/page", GreenMailUtil.getBody(messages[0]).trim());
		// The first received message is expected to go to the first address in the list.
		assertEquals("anna@elbedor.example", messages[0].getAllRecipients()[0].toString());
	}

	/**
	 * Without recipient the action fails with feedback
	 */
	@Test
	public void testMissingRecipient() throws Exception {
		PluggableActionResponse response = PluggableActionInvoker.createResponseObject();

		// request() sets no "to", so the action fails before sending anything.
		assertFalse(PluggableActionInvoker.invokeAction("SendMailAction", request(), response));
		assertEquals("could not set emails parameter 'to' not set", response.getFeedbackMessage());
	}
}
