/*
 * Sends one templated mail per recipient, built from a pluggable action's request parameters.
 * processAction checks the required parameters, renders subject and body as Velocity templates
 * against a context holding every request parameter, then flattens 'to' into a recipient list
 * without duplicates and hands it to sendMail. Every failure path goes through
 * failWithLogAndFeedback, which logs the message, sets it as response feedback and returns false,
 * so a false result always comes with a feedback message.
 */
package com.elbedor.portalnode.genericmodules.object.actions;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.action.GenericPluggableAction;
import com.elbedor.api.portalnode.action.PluggableActionException;
import com.elbedor.api.portalnode.action.PluggableActionRequest;
import com.elbedor.api.portalnode.action.PluggableActionResponse;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.mail.MailSender;

import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

/**
 * Action to send mails.
 */
public class SendMailAction extends GenericPluggableAction {

	/**
	 * Keyed on the runtime class, so subclasses log under their own name.
	 */
	protected NodeLogger logger = NodeLogger.getNodeLogger(getClass());

	public boolean processAction(PluggableActionRequest request, PluggableActionResponse response) throws PluggableActionException {
		Object to = request.getParameter("to");
		Object cc = request.getParameter("cc");
		Object emailOfTo = request.getParameter("toemail");
		Object from = request.getParameter("from");
		String mailhost = ObjectTransformer.getToken(request.getParameter("mailhost"), null);
		String subjectTemplate = ObjectTransformer.getString(request.getParameter("subject"), null);
		String bodyTemplate = ObjectTransformer.getString(request.getParameter("body"), null);

		// Checks run in this order, so when several parameters are missing only the first one
		// (from, to, mailhost, subject, body) is reported.
		if (from == null) {
			return failWithLogAndFeedback(response, "could not set emails parameter 'from' not set");
		}

		if (to == null) {
			return failWithLogAndFeedback(response, "could not set emails parameter 'to' not set");
		}

		if (mailhost == null) {
			return failWithLogAndFeedback(response, "could not set emails parameter 'mailhost' not set");
		}

		if (subjectTemplate == null) {
			return failWithLogAndFeedback(response, "could not set emails parameter 'subject' not set");
		}

		if (bodyTemplate == null) {
			return failWithLogAndFeedback(response, "could not set emails parameter 'body' not set");
		}

		// Defaults to false; in test mode rendering and recipient resolution still run, but
		// sendMail only logs instead of sending.
		boolean testMode = ObjectTransformer.getBoolean(request.getParameter("testmode"), false);
		
		if (logger.isDebugEnabled()) {
			logger.debug("testmode is " + (testMode ? "on" : "off"));
		}

		// create the velocity context and fill it with the parameters of the request
		VelocityContext velocityContext = new VelocityContext();
		// Each parameter name becomes a template variable, so a template such as 'Hello $name'
		// renders with the value of parameter 'name'.
		for (Iterator i = request.getParameterNames().iterator(); i.hasNext(); ) {
			String parameterName = (String) i.next();

			velocityContext.put(parameterName, request.getParameter(parameterName));
		}
		String subject = null;
		String body = null;
		try {

			StringWriter writer = new StringWriter();

			Velocity.evaluate(velocityContext, writer, "subject", subjectTemplate);

			// Only the subject is trimmed, so stray whitespace or newlines from the template stay
			// out of the subject line while the body keeps its layout.
			subject = writer.toString().trim();

			// A fresh writer is needed, otherwise the body would be appended after the rendered
			// subject.
			writer = new StringWriter();

			Velocity.evaluate(velocityContext, writer, "body", bodyTemplate);

			body = writer.toString();
			
		} catch (Exception ex) {
			// Any parse or render error aborts before a single mail is sent.
			return failWithLogAndFeedback(response, "error in template", ex);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("subject:\n" + subject);
			logger.debug("body:\n" + body);
		}

		// this collection contains now all objects representing
		// email addresses
		Collection recipients = new Vector();

		if (to instanceof Collection) {
			Collection toCollection = (Collection) to;

			// Build a list of all objects that represent
			// an email-adress.
			// They are extracted from Resolvable objects using the
			// value of the parameter "toemail"
			// or directly from a String.
			for (Iterator i = toCollection.iterator(); i.hasNext(); ) {
				Object nextObject = i.next();

				// Elements that are neither a Resolvable (with 'toemail' given) nor a String are
				// silently dropped; a Resolvable without 'toemail' is dropped too.
				if ((nextObject instanceof Resolvable) && (emailOfTo != null)) {

					// The attribute named by 'toemail' may hold one value or a collection; a null
					// result is added once and later skipped by sendMail.
					Object emails = ((Resolvable) nextObject).get(emailOfTo.toString());

					if (emails instanceof Collection) {
						for (Iterator j = ((Collection) emails).iterator(); j.hasNext(); ) {
							Object nextEmail = j.next();

							if (!recipients.contains(nextEmail)) {
								recipients.add(nextEmail);
							}
						}
					} else if (!recipients.contains(emails)) {
						recipients.add(emails);
					}

				} else if (nextObject instanceof String) {
					if (!recipients.contains(nextObject)) {
						recipients.add(nextObject);
					}
				}
			}
		} else if ((to instanceof Resolvable) && (emailOfTo != null)) {
			Object emails = ((Resolvable) to).get(emailOfTo.toString());

			if (emails instanceof Collection) {
				for (Iterator j = ((Collection) emails).iterator(); j.hasNext(); ) {
					Object nextEmail = j.next();

					if (!recipients.contains(nextEmail)) {
						recipients.add(nextEmail);
					}

				}
			} else if (!recipients.contains(emails)) {
				recipients.add(emails);
			}
		} else {
			// Any other single value, such as a plain address String or a Resolvable when
			// 'toemail' is missing, is used as is and its toString() becomes the address.
			if (!recipients.contains(to)) {
				recipients.add(to);
			}
		}

		// One failed send fails the whole action, though sends to the remaining recipients are
		// still attempted.
		if (!sendMail(recipients, from.toString(), cc, subject, body, mailhost.toString(), testMode)) {
			return failWithLogAndFeedback(response, "not all emails were successfully sent");
		}

		return true;
	}

	/**
	 * Sends one mail per recipient with the same sender, cc, subject and body; null or empty
	 * recipients are skipped without counting as failures. Returns false if at least one send
	 * threw.
	 */
	private boolean sendMail(Collection to, String from, Object cc, String subject, String body, String mailhost, boolean testMode) {
		boolean success = true;

		for (Iterator i = to.iterator(); i.hasNext(); ) {
			Object emailObject = i.next();

			if (emailObject == null) {
				continue;
			}

			String email = emailObject.toString();

			if (email.length() == 0) {
				continue;
			}

			if (!testMode) {
				if (logger.isDebugEnabled()) {
					logger.debug("sending mail to '" + email + "'");
				}
				
				String strCc = null;
				
				// The same cc goes with every mail, so a cc address receives one copy per
				// recipient.
				if (cc != null) {
					strCc = cc.toString();
				}

				try {
					MailSender.send(mailhost, email, strCc, from, subject, body);
				} catch (Exception ex) {
					// Failure is logged and remembered, but the loop continues with the next
					// recipient.
					logger.warn("mail sending failed", ex);

					success = false;
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("sending mail to '" + email + "' omitted in testmode");
				}
			}
		}
		return success;
	}

	protected boolean failWithLogAndFeedback(PluggableActionResponse response, String message) {
		return failWithLogAndFeedback(response, message, null);
	}

	/**
	 * Logs at error level, with the stack trace when an exception is given, and returns false so
	 * callers can return the result directly.
	 */
	protected boolean failWithLogAndFeedback(PluggableActionResponse response, String message, Exception e) {
		if (e != null) {
			logger.error(message, e);
		} else {
			logger.error(message);
		}
		response.setFeedbackMessage(message);
		return false;
	}
}
