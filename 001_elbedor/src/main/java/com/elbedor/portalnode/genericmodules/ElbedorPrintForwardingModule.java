/*
 * Shows either a line of print, comment, send-page and rate links (sendlink mode) or a contact
 * form (sendmail mode), and sends e-mail from the forms it shows. onChanged reads the module
 * parameters and builds the markup into htmlOutput and basicHtmlOutput. processAction dispatches
 * on the action parameter, checks form fields, sends mail through MailSender and rewrites
 * htmlOutput. doView only prints the stored markup. The generated links come back as sendLink,
 * doSendLink, doSendMail, showArticle or doRatePage, and the last two are passed on as portal
 * events.
 */
package com.elbedor.portalnode.genericmodules;

import com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.lib.etc.MiscUtils;
import com.elbedor.lib.mail.MailSender;
import com.elbedor.portalnode.portal.ElbedorPortletURL;
import com.elbedor.portalnode.portal.event.DefaultActionEvent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

/**
 * Rendered markup and mode live in instance fields, so an action's result is what every later
 * doView prints until another action or onChanged replaces it.
 */
public class ElbedorPrintForwardingModule extends AbstractElbedorPortlet {

	/**
	 * SimpleDateFormat for formatting message date
	 */
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

	/**
	 * ID of the module
	 */
	private String moduleId;

	/**
	 * Modulemode - can be sendlink, sendmail, showSendMailConfirmation
	 */
	private String moduleMode;

	/**
	 * Modulemode values
	 */
	public final static String MODULEMODE_SENDLINK = "sendlink";
	public final static String MODULEMODE_SENDMAIL = "sendmail";
	/**
	 * Never taken from configuration, because onChanged maps every other mode to sendlink; it is
	 * set only after a successful doSendMail and lasts until the next doView.
	 */
	public final static String MODULEMODE_SHOWSENDMAILCONFIRMATION = "showsendmailfconfirmation";

	/**
	 * True if the "print" link is displayed
	 */
	private boolean showPrint;

	/**
	 * True if the "comment" link is displayed
	 */
	private boolean showComment;

	/**
	 * True if the "sendpage" link is displayed
	 */
	private boolean showSendpage;

	/**
	 * smtp server used for sending e-mails
	 */
	private String smtpServer;

	/**
	 * ID of the article that is to be displayed (if any)
	 */
	private String contentid;

	/**
	 * Default Template (template in which template_print, template_comment, template_sendpage, ... are contained)
	 */
	private String template;

	/**
	 * Template for "print" link (in default Template)
	 */
	private String template_print;

	/**
	 * Template for "comment" link (in default Template)
	 */
	private String template_comment;

	/**
	 * Template for "send page" link (in default Template)
	 */
	private String template_send;

	/**
	 * Template of send form
	 */
	private String templateSendForm;

	/**
	 * Message template for sendpage Message
	 */
	private String template_message;

	/**
	 * Status messages and mail subject, read from the module parameters
	 */
	private String MSG_INVALIDEMAILADRESS;
	private String MSG_SENDINGFAILED;
	private String MSG_SENDINGSUCCEEDED;
	/**
	 * Used as the subject in both send paths; in doSendMail its <SUBJECT> placeholder also takes
	 * the subject typed in the form.
	 */
	private String MAIL_SUBJECT;

	/**
	 * HTML-Code (displayed)
	 */
	private String htmlOutput;

	/**
	 * HTML-Code basic (contains only print, comment, sendpage)
	 */
	private String basicHtmlOutput;

	/**
	 * E-Mail address of sender
	 */
	private String mailFrom;

	/**
	 * E-Mail address of recipient
	 */
	private String mailTo;

	/**
	 * Default Messages
	 */
	private String MSG_NAMEMISSING;
	/**
	 * Appended in the order name, e-mail, message, subject when the matching doSendMail field is
	 * empty, so several can appear together.
	 */
	private String MSG_EMAILADRESSMISSING;
	private String MSG_SUBJECTMISSING;
	private String MSG_MESSAGEMISSING;

	/**
	 * ElbedorPrintForwardingModule Constructor
	 * @param moduleId ID of the module instance
	 * @throws PortletException
	 */
	public ElbedorPrintForwardingModule (String moduleId) throws PortletException {

		// call superclass constructor
		super(moduleId);

		// set moduleId
		this.moduleId = moduleId;

		// Starting empty lets doView print and lets concat build on these before onChanged has
		// filled them.
		htmlOutput = new String();
		basicHtmlOutput = new String();
	}

	/**
	 * Nothing to do on load, the configuration is read in onChanged().
	 */
	@Override
	protected void onLoad() {
		
	}
	
	/**
	 * Process Action Handler for this Portlet 
	 */
	public void processAction(ActionRequest actionRequest, ActionResponse actionResponse) throws PortletException, java.io.IOException {
		// An unknown or missing action leaves all state unchanged, so the next render repeats the
		// previous output.
		String formEmail = "";
		String formName;
		String formMessage = "";
		String formSubject = "";
		String action = "";

		// getParameter
		if (actionRequest.getParameter("action") != null) {
			action = actionRequest.getParameter("action");
			// Reached from the <URL SENDPAGE> link built in onChanged; the form is appended under
			// the link line with its status area cleared.
			if ("sendLink".equals(action)) {
				// wants to send link .. show Link-Form
				String sendForm = getSendForm();
				sendForm = MiscUtils.replaceAll(sendForm, "<MESSAGES>", "");
				htmlOutput = basicHtmlOutput.concat(sendForm);

			} else if ("doSendLink".equals(action)) {
				boolean sendingOk = false;
				StringBuffer messages = new StringBuffer(1000);

				// Null rather than empty, so a missing e-mail skips isValidEMail, while an empty
				// string is passed to it.
				formEmail = null;
				formMessage = null;

				// A request parameter wins over a request attribute of the same name; every form
				// field below is looked up the same way.
				if (actionRequest.getParameter("email") != null) {
					formEmail = actionRequest.getParameter("email");
				} else if (actionRequest.getAttribute("email") != null) {
					formEmail = (String) actionRequest.getAttribute("email");
				}

				if (actionRequest.getParameter("message") != null) {
					formMessage = actionRequest.getParameter("message");
				} else if (actionRequest.getAttribute("message") != null) {
					formMessage = (String) actionRequest.getAttribute("message");
				}

				if (formEmail != null) {
					if (MailSender.isValidEMail(formEmail)) {

						try {
							// Builds the link the recipient gets: an action URL that returns here
							// with action=showArticle and the configured contentid, which the
							// showArticle branch turns into an onSelect event.
							PortletURL portletUrl = getElbedorPortletContext().createActionURL();

							portletUrl.setParameter("action", "showArticle");
							portletUrl.setParameter("contentid", contentid);

							String mailbody = template_message;
							
							if(formMessage != null) {
								// Without a message the <USERMESSAGE> placeholder is left in the
								// body unchanged.
								mailbody = MiscUtils.replaceAll(mailbody, "<USERMESSAGE>", formMessage);
							}
							
							mailbody = MiscUtils.replaceAll(mailbody, "<ARTICLELINK>", ((ElbedorPortletURL) portletUrl).toString(true));

							// send Email
							MailSender.send(smtpServer, formEmail, "", mailFrom, MAIL_SUBJECT, mailbody);
							messages.append(MSG_SENDINGSUCCEEDED);
							sendingOk = true;
						} catch (Exception e) {
							logger.error("error in processaction", e);
							messages.append(MSG_SENDINGFAILED);
							sendingOk = false;
						}
					} else {
						logger.error(this.getClass().toString() + " invalid email adress : " + formEmail);
						sendingOk = false;
						messages.append(MSG_INVALIDEMAILADRESS);
					}
				} else {
					sendingOk = false;
					messages.append(MSG_INVALIDEMAILADRESS);
				}

				// On success only the link line and the status message are shown; on failure the
				// messages, followed by <br>, fill the form's <MESSAGES> placeholder.
				if (sendingOk == true) {
					// show information message
					htmlOutput = basicHtmlOutput.concat(messages.toString());
				} else {
					// show form again
					String sendForm = getSendForm();
					sendForm = MiscUtils.replaceAll(sendForm, "<MESSAGES>", messages.toString() + "<br>");
					htmlOutput = basicHtmlOutput.concat(sendForm);
				}
			} else if ("doSendMail".equals(action)) {

				boolean sendingOk = false;
				StringBuffer messages = new StringBuffer(1000);
				// Fields start as empty strings, so a field that is neither a parameter nor an
				// attribute counts as missing.
				formEmail = "";
				formMessage = "";
				formSubject = "";
				formName = "";
				String mailSubject = MAIL_SUBJECT;

				boolean inputValuesMissing = false;

				if (actionRequest.getParameter("name") != null) {
					formName = actionRequest.getParameter("name");
				} else if (actionRequest.getAttribute("name") != null) {
					formName = (String) actionRequest.getAttribute("name");
				}

				if (actionRequest.getParameter("email") != null) {
					formEmail = actionRequest.getParameter("email");
				} else if (actionRequest.getAttribute("email") != null) {
					formEmail = (String) actionRequest.getAttribute("email");
				}

				if (actionRequest.getParameter("message") != null) {
					formMessage = actionRequest.getParameter("message");
				} else if (actionRequest.getAttribute("message") != null) {
					formMessage = (String) actionRequest.getAttribute("message");
				}

				if (actionRequest.getParameter("subject") != null) {
					formSubject = actionRequest.getParameter("subject");
				} else if (actionRequest.getAttribute("subject") != null) {
					formSubject = (String) actionRequest.getAttribute("subject");
				}

				// All four checks run, so each empty field adds its own message; for example an
				// empty name and subject yield MSG_NAMEMISSING followed by MSG_SUBJECTMISSING.
				if ("".equals(formName)) {
					inputValuesMissing = true;
					sendingOk = false;
					messages.append(MSG_NAMEMISSING);
				}
				if ("".equals(formEmail)) {
					inputValuesMissing = true;
					sendingOk = false;
					messages.append(MSG_EMAILADRESSMISSING);
				}
				if ("".equals(formMessage)) {
					inputValuesMissing = true;
					sendingOk = false;
					messages.append(MSG_MESSAGEMISSING);
				}
				if ("".equals(formSubject)) {
					inputValuesMissing = true;
					sendingOk = false;
					messages.append(MSG_SUBJECTMISSING);
				}

				if (!inputValuesMissing) {
					// The address format is checked only once every field is known to be
					// non-empty.
					if (MailSender.isValidEMail(formEmail)) {

						try {
							PortletURL portletUrl = getElbedorPortletContext().createActionURL();

							portletUrl.setParameter("action", "showArticle");
							portletUrl.setParameter("contentid", contentid);

							String mailbody = template_message;

							if(formMessage != null) {
								mailbody = MiscUtils.replaceAll(mailbody, "<MESSAGE>", formMessage);
							}

							// Clones the shared static formatter for each use, since
							// SimpleDateFormat keeps mutable state and is not safe to share
							// between threads; the result has the form day.month.year
							// hours:minutes.
							mailbody = MiscUtils.replaceAll(mailbody, "<MAILDATE>", ((SimpleDateFormat) dateTimeFormat.clone()).format(new Date()));
							mailbody = MiscUtils.replaceAll(mailbody, "<MAILSENDER>", formEmail);
							mailbody = MiscUtils.replaceAll(mailbody, "<SUBJECT>", formSubject);
							mailbody = MiscUtils.replaceAll(mailbody, "<SENDERNAME>", formName);
							mailSubject = MiscUtils.replaceAll(mailSubject, "<SUBJECT>", formSubject);

							// send Email to recipient
							MailSender.send(smtpServer, mailTo, "", formEmail, mailSubject, mailbody);

							// send Email to sender for confirmation
							String confirmSubject = getElbedorPortletContext().getStringModuleParameter("MAIL_SUBJECT_CONFIRMATION");
							String confirmMessage = getElbedorPortletContext().getStringModuleParameter("MESSAGE_TEMPLATE_CONFIRMATION");
							confirmMessage = MiscUtils.replaceAll(confirmMessage, "<MAILDATE>", ((SimpleDateFormat) dateTimeFormat.clone()).format(new Date()));
							confirmMessage = MiscUtils.replaceAll(confirmMessage, "<MESSAGE>", formMessage);
							confirmMessage = MiscUtils.replaceAll(confirmMessage, "<SUBJECT>", formSubject);
							confirmMessage = MiscUtils.replaceAll(confirmMessage, "<MAILSENDER>", formEmail);
							confirmMessage = MiscUtils.replaceAll(confirmMessage, "<SENDERNAME>", formName);

							MailSender.send(smtpServer, formEmail, "", mailFrom, confirmSubject, confirmMessage);

							messages.append(MSG_SENDINGSUCCEEDED);
							sendingOk = true;
						} catch (Exception e) {
							logger.error("error in processaction", e);
							messages.append(MSG_SENDINGFAILED);
							sendingOk = false;
						}
					} else {
						logger.error(this.getClass().toString() + " invalid email adress : " + formEmail);
						sendingOk = false;
						messages.append(MSG_INVALIDEMAILADRESS);
					}

					if (sendingOk == true) {
						// show information message
						htmlOutput = basicHtmlOutput.concat(messages.toString());
						// Marks a single confirmation render; doView prints it once and then
						// switches back to the empty mail form.
						moduleMode = MODULEMODE_SHOWSENDMAILCONFIRMATION;
					} else {
						// show form again
						String sendForm = getSendForm();
						sendForm = MiscUtils.replaceAll(sendForm, "<MESSAGES>", messages.toString() + "<br>");

						htmlOutput = basicHtmlOutput.concat(sendForm);
					}
				} else {
					// show form again
					String sendForm = getSendForm();
					sendForm = MiscUtils.replaceAll(sendForm, "<MESSAGES>", messages.toString() + "<br>");

					// Unlike the other form branches, this one shows the form without the
					// basicHtmlOutput prefix.
					htmlOutput = sendForm;
				}
			} else if ("showArticle".equals(action)) {
				// showArticle arrives through the link mailed by doSendLink; with a contentid it
				// fires an onSelect event carrying that id, without one nothing happens.
				String displayContentid = "";
				if (actionRequest.getParameter("contentid") != null) {
					displayContentid = actionRequest.getParameter("contentid");
				} else if (actionRequest.getAttribute("contentid") != null) {
					displayContentid = (String) actionRequest.getAttribute("contentid");
				}

				if (!"".equals(displayContentid)) {
					DefaultActionEvent e = new DefaultActionEvent("onSelect");
					e.setParameter("contentid", displayContentid);
					triggerEvent(getPortletRequest(), e);
				}
			} else if ("doRatePage".equals(action)) {
				String displayContentid = "";
				if (actionRequest.getParameter("contentid") != null) {
					displayContentid = actionRequest.getParameter("contentid");
				} else if (actionRequest.getAttribute("contentid") != null) {
					displayContentid = (String) actionRequest.getAttribute("contentid");
				}

				if (!"".equals(displayContentid)) {
					// doRatePage comes from the <insert votePage> link built in onChanged and is
					// passed on as an onRatePage event with the same contentid rule.
					DefaultActionEvent e = new DefaultActionEvent("onRatePage");
					e.setParameter("contentid", displayContentid);
					triggerEvent(getPortletRequest(), e);
				}
			}
		}
	}

	/**
	 * Get Sendform 
	 * 
	 * @return the send form with its placeholders filled in, or an empty string
	 */
	private String getSendForm() {
		// The form posts back to doSendLink in sendlink mode and to doSendMail in every other
		// mode, including the confirmation mode.
		PortletURL actionUrl = getElbedorPortletContext().createActionURL();
		String useremailadress = getElbedorPortletContext().getStringModuleParameter("useremail");

		// Missing useremail or username parameters prefill the form with empty text instead of
		// null.
		if (useremailadress == null) {
			useremailadress = "";
		}
		
		String username = getElbedorPortletContext().getStringModuleParameter("username");
		if (username == null) {
			username = "";
		}

		if (MODULEMODE_SENDLINK.equals(moduleMode)) {
			actionUrl.setParameter("action", "doSendLink");
		} else {
			actionUrl.setParameter("action", "doSendMail");
		}
		
		String sendForm = MiscUtils.replaceAll(templateSendForm, "<FORMACTION>", actionUrl.toString());

		sendForm = MiscUtils.replaceAll(sendForm, "<MODULEID>", moduleId);
		sendForm = MiscUtils.replaceAll(sendForm, "<MAILSENDER>", useremailadress);
		sendForm = MiscUtils.replaceAll(sendForm, "<USERNAME>", username);

		// Guards against a null result, so callers can always concat or replace on the returned
		// form.
		if (sendForm == null) {
			return "";
		}
		return sendForm;
	}

	/**
	 * Portlet Render Method
	 */
	protected void doView(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException, IOException {
		// Prints whatever the last action or onChanged left in htmlOutput; rendering does not
		// rebuild it, so the same markup repeats on each render.
		renderResponse.getWriter().println(htmlOutput.toString());

		// After the confirmation has been printed once, htmlOutput becomes an empty mail form and
		// the mode returns to sendmail, so the next render shows the form again.
		if (MODULEMODE_SHOWSENDMAILCONFIRMATION.equals(moduleMode)) {
			// show sendmail form instead of confirm-Message
			htmlOutput = getMailForm();
			moduleMode = MODULEMODE_SENDMAIL;
		}
	}

	/**
	 * Trigger for changes in the module instance configuration. All important data contained as parameters is read here.
	 */
	protected void onChanged() {
		// Until this runs, templates and messages are unset and htmlOutput stays empty.
		ElbedorPortletContext context = getElbedorPortletContext();
		
		moduleMode = context.getStringModuleParameter("modulemode");

		// Only sendlink and sendmail are accepted; null or any other value, such as foo, becomes
		// sendlink.
		if (moduleMode != null) {
			if (!MODULEMODE_SENDLINK.equals(moduleMode) && !MODULEMODE_SENDMAIL.equals(moduleMode)) {
				moduleMode = MODULEMODE_SENDLINK;
			}
		} else {
			moduleMode = MODULEMODE_SENDLINK;
		}

		showPrint = context.getBooleanModuleParameter("showprint");
		showComment = context.getBooleanModuleParameter("showcomment");
		showSendpage = context.getBooleanModuleParameter("showsendpage");
		contentid = context.getStringModuleParameter("contentid");
		template = context.getStringModuleParameter("template");
		templateSendForm = context.getStringModuleParameter("templateSendForm");
		smtpServer = context.getStringModuleParameter("smtpserver");
		mailFrom = context.getStringModuleParameter("mailfrom");
		mailTo = context.getStringModuleParameter("mailto");
		template_print = context.getStringModuleParameter("template_print");
		template_comment = context.getStringModuleParameter("template_comment");
		template_send = context.getStringModuleParameter("template_send");
		MSG_INVALIDEMAILADRESS = context.getStringModuleParameter("MSG_INVALIDEMAILADRESS");
		MSG_SENDINGFAILED = context.getStringModuleParameter("MSG_SENDINGFAILED");
		MSG_SENDINGSUCCEEDED = context.getStringModuleParameter("MSG_SENDINGSUCCEEDED");
		MAIL_SUBJECT = context.getStringModuleParameter("MAIL_SUBJECT");
		MSG_NAMEMISSING = context.getStringModuleParameter("MSG_NAMEMISSING");
		MSG_EMAILADRESSMISSING = context.getStringModuleParameter("MSG_EMAILADRESSMISSING");
		MSG_SUBJECTMISSING = context.getStringModuleParameter("MSG_SUBJECTMISSING");
		MSG_MESSAGEMISSING = context.getStringModuleParameter("MSG_MESSAGEMISSING");
		template_message = context.getStringModuleParameter("MESSAGE_TEMPLATE");

		// A null contentid becomes empty, so the URLs built below and in doSendLink carry an empty
		// value instead of null.
		if (contentid != null) {
			if (logger.isDebugEnabled()) {
				logger.debug(contentid);
			}
		} else {
			contentid = "";
		}

		if (template != null) {

			if (MODULEMODE_SENDLINK.equals(moduleMode)) {
				// calculate Basic HTML
				basicHtmlOutput = getBasicPrintForwardCommentLine();

				// build url to send page as email
				PortletURL actionUrl = getElbedorPortletContext().createActionURL();

				actionUrl.setParameter("action", "sendLink");
				actionUrl.setParameter("contentid", contentid);

				// The send-page link returns with action=sendLink, which makes processAction show
				// the send form.
				basicHtmlOutput = MiscUtils.replaceAll(basicHtmlOutput, "<URL SENDPAGE>", actionUrl.toString());

				// build url to rate page
				PortletURL rateActionUrl = getElbedorPortletContext().createActionURL();

				rateActionUrl.setParameter("action", "doRatePage");
				rateActionUrl.setParameter("contentid", contentid);
				rateActionUrl.setParameter("anchorwrapper", "1");

				basicHtmlOutput = MiscUtils.replaceAll(basicHtmlOutput, "<insert votePage>", rateActionUrl.toString());

				// don't forget to initialize htmlOutput
				htmlOutput = basicHtmlOutput;
			} else if (MODULEMODE_SENDMAIL.equals(moduleMode)) {
				// render a sendmail form instead of the basicHtmlOutput
				htmlOutput = getMailForm();
			} else {
				logger.error("ElbedorPrintForwardingModule has invalid modulemode --> " + moduleMode);
			}
		} else if (template == null) {
			// Without a template nothing is rebuilt, so htmlOutput keeps its previous value.
			logger.error("ElbedorPrintForwardingModule template==null");
		}
	}

	/**
	 * get a String with a line containing the print, comment, forward link
	 * 
	 * @return {@link String} line containing configured template_print, template_comment, template_send - see {@link #template_print}, {@link #template_comment}, {@link #template_send}
	 */
	private String getBasicPrintForwardCommentLine() {
		// Each placeholder takes its template when its show flag is set and is removed otherwise;
		// for example showPrint true with the other flags false leaves only template_print in the
		// line.
		String outString = template;

		if (showPrint) {
			outString = MiscUtils.replaceAll(outString, "<template_print>", template_print);
		} else {
			outString = MiscUtils.replaceAll(outString, "<template_print>", "");
		}

		if (showComment) {
			outString = MiscUtils.replaceAll(outString, "<template_comment>", template_comment);
		} else {
			outString = MiscUtils.replaceAll(outString, "<template_comment>", "");
		}

		if (showSendpage) {
			outString = MiscUtils.replaceAll(outString, "<template_sendpage>", template_send);
		} else {
			outString = MiscUtils.replaceAll(outString, "<template_sendpage>", "");
		}

		return outString;
	}

	/**
	 * Get the mail form
	 */
	private String getMailForm() {
		// the mail form is the send form with the message placeholder cleared
		String mailForm = getSendForm();

		// Clearing <MESSAGES> gives the blank form shown on first load and after a confirmation.
		mailForm = MiscUtils.replaceAll(mailForm, "<MESSAGES>", "");

		return mailForm;
	}
}
