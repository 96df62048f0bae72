/*
 * Runs a discussion forum of forums, threads and posts as a portlet driven by one `status` field.
 * `processAction` reads the "action" request parameter and updates the shared state: `status`,
 * `currentId`, `motherId`, `rootId`, `editedObject`, `message` and the search fields. `doView`
 * then renders the view that `status` selects, filling module-parameter templates through
 * `TemplateHelper` and the "pxnl" XNL parser. List views first load objects through
 * `ForumPersistenceManager` into one of four `ForumListDatasource` fields, then render the
 * `ListPlugin` that `onLoad` registered for it, so `onLoad` must run before any list is rendered.
 * Each inner resolver turns a template key into a value or an action URL for the current row, and
 * the `may*` methods combine configured rules with the `canX` flags to decide which buttons a
 * template may show.
 */
package com.elbedor.portalnode.genericmodules.forum2;

import com.elbedor.api.lib.datasource.DatasourceRecordSet;
import com.elbedor.api.lib.datasource.DatasourceRow;
import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.lib.rule.Rule;
import com.elbedor.api.lib.rule.RuleTree;
import com.elbedor.api.portalnode.event.EventRequest;
import com.elbedor.api.portalnode.event.EventResponse;
import com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.lib.datasource.CNWriteableDatasource;
import com.elbedor.lib.datasource.DatasourceRowResolver;
import com.elbedor.lib.etc.MiscUtils;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.parser.tag.xnl.XnlParser;
import com.elbedor.portalnode.genericmodules.plugins.ListPlugin;
import com.elbedor.portalnode.genericmodules.plugins.ObjectPropertyPlugin;
import com.elbedor.portalnode.module.TemplateHelper;
import com.elbedor.portalnode.portal.ElbedorPortletURL;
import com.elbedor.portalnode.portal.event.DefaultActionEvent;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.WindowState;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This portlet implements online discussion forums consisting of
 * forums, threads and posts.
 */
public class ElbedorForumModule extends AbstractElbedorPortlet {

	/**
	 * Static, so every instance and every formatter built here or rebuilt in onChanged uses the
	 * same locale.
	 */
	private static Locale locale = Locale.GERMAN;

	/**
	 * formatter for the date in list view, like in the forum list view or the thread list view
	 */
	private SimpleDateFormat listViewDateFormat = new SimpleDateFormat("dd.MM.yyyy",locale);

	/**
	 * formatter for the date in detailed view, when displaying posts
	 */
	private SimpleDateFormat detailsViewDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm",locale);

	/**
	 * The object type for subscriptions.
	 */
	public static final int T_SUBSCRIPTION = 81103;
        /**
         * Same as {@link #T_SUBSCRIPTION} but as a String.
         */
        public static final String STR_T_SUBSCRIPTION = "81103";

	/**
	 * The object type for forum objects.
	 */
	public static final int T_FORUM = 81102;
        /**
         * Same as {@link #T_FORUM} but as a String.
         */
        public static final String STR_T_FORUM = "81102";

	/**
	 * View states for the three list levels. The value 4 is not used, and updateProperties and
	 * validateFields switch on these values as raw numbers, so renumbering them means changing
	 * those switches too.
	 */
	private static final int STATUS_FORUMS_LIST = 1;
	private static final int STATUS_THREADS_LIST = 2;
	private static final int STATUS_POSTS_LIST = 3;

	/**
	 * Creation form states. processAction's "newObject" branch uses them to decide whether the
	 * submitted form builds a forum, a thread or a post.
	 */
	private static final int STATUS_NEW_FORUM = 5;
	private static final int STATUS_NEW_THREAD = 6;
	private static final int STATUS_NEW_POST = 7;

	/**
	 * Edit form states, plus the reply state. While the reply state is active, the resolvers and
	 * getPostTemplate hide the approve, post, edit and delete buttons.
	 */
	private static final int STATUS_EDIT_FORUM = 8;
	private static final int STATUS_EDIT_THREAD = 9;
	private static final int STATUS_EDIT_POST = 10;
	private static final int STATUS_REPLY_TO_POST = 11;

	/**
	 * Object-property form states, entered after a create or edit when the matching "*objprops"
	 * flag is set. onPluginEvent maps each one back to its list view.
	 */
	private static final int STATUS_FORUM_OBJPROPS_FORM = 12;
	private static final int STATUS_THREAD_OBJPROPS_FORM = 13;
	private static final int STATUS_POST_OBJPROPS_FORM = 14;

	private static final String DEFAULT_CONTENT_AREA_ID = "null.content";
	private static final String DEFAULT_CATEGORY_ID = "null.category";

    /**
	 * Resolves posts in the list
	 */
	class PostResolver extends DatasourceRowResolver {

		/**
		 * Row object of the post list plugin. setRow replaces it only when the row is a
		 * ForumObjectRow, so for any other row type the previous row's object stays in place.
		 */
		protected ForumDataObject object;

		@Override
		public void setRow(DatasourceRow row) {
			// The base class records the row first; only then is it unwrapped to the forum data
			// object that every key below reads.
			super.setRow(row);
			if (row instanceof ForumObjectRow) {
				object = (ForumDataObject) row.toObject();
			}
		}

		/**
		 * Maps each template key to a value in one if/else chain; keys not listed fall through to
		 * object.getProperty. Flags come back as "1" or "0" strings for the template logic.
		 */
		@Override
		public Object getProperty(String key) {
			if ("id".equals(key)) {
				return object.getId();
			} else if ("threadname".equals(key) || "postname".equals(key)) {
				// Names in the post view pass through the configured link regexes, which
				// ThreadResolver does not do for the same keys.
				return prepareLinks(object.getName());
			} else if ("category".equals(key)) {
				// Only threads (type 2) carry a category. The thread's content area id is looked
				// up in the categories map to get the category name, so an id that is not
				// configured yields null.
				return object.getObjectType() == 2 ? categories.get(
						object.getContentareaId()) : null;
			} else if ("hasCategories".equals(key)) {
				return !categories.isEmpty() ? "1" : "0";
			} else if ("new".equals(key)) {
				// The new, oldversion, newversion and deleted markers appear only to users allowed
				// to approve the object, so ordinary readers never see moderation state.
				return (object.getApprovalStatus() == 2
					&& mayApproveObject(object)) ? "1" : "0";
			} else if ("oldversion".equals(key)) {
				return (object.isEdited() && mayApproveObject(object)) ? "1" : "0";
			} else if ("newversion".equals(key)) {
				// A non-empty idToReplace marks this object as the pending replacement of another
				// object.
				return (object.getIdToReplace() != null && object.getIdToReplace().length() > 0
						&& mayApproveObject(object)) ? "1" : "0";
			} else if ("deleted".equals(key)) {
				return (object.getApprovalStatus() == 4
					&& mayApproveObject(object)) ? "1" : "0";
			} else if ("content".equals(key)){
				// The message is XML-escaped first and the link regexes run after that, so tags
				// added by a replacement survive. Only CRLF pairs become <br>; a bare "\n" stays
				// as it is.
				String prepared = prepareLinks(StringUtils.escapeXML(object.getMessage()));
				return prepared
						.replaceAll("\\r\\n", "<br>");
			} else if ("postdate".equals(key) || "threaddate".equals(key) || "postedate".equals(key) ) {
				// All three keys give the last edit time in the detailed format. "postcdate" below
				// is the only key that gives the creation time.
				return detailsViewDateFormat.format(new Date(object
						.getEditTime()));
			} else if ("postcdate".equals(key)) {
				return detailsViewDateFormat.format(new Date(object
						.getCreationTime()));
			} else if ("author".equals(key)) {
				return object.getCreator();
			} else if ("email".equals(key)) {
				return object.getCreatorEmail();
			} else if ("approvepostbutton".equals(key)) {
				// Each button key builds a fresh action URL, so the parameters of one button never
				// carry over to another.
				PortletURL postApproveUrl = getElbedorPortletContext()
						.createActionURL();

				postApproveUrl.setParameter("action", "postApprove");
				postApproveUrl.setParameter("postId", object.getId());

				return postApproveUrl.toString();
			} else if ("editpostbutton".equals(key)) {
				PortletURL postEditUrl = getElbedorPortletContext()
						.createActionURL();
				postEditUrl.setParameter("action", "postEdit");
				postEditUrl.setParameter("postId", object.getId());

				return postEditUrl.toString();
			} else if ("deletepostbutton".equals(key)) {
				PortletURL postDeleteUrl = getElbedorPortletContext()
						.createActionURL();

				postDeleteUrl.setParameter("action", "postDelete");
				postDeleteUrl.setParameter("postId", object.getId());

				return postDeleteUrl.toString();
			} else if ("replypostbutton".equals(key)) {
				PortletURL postReplyUrl = getElbedorPortletContext()
						.createActionURL();

				// processAction's "postReply" reads these parameters: the reply's mother and the
				// post shown on the reply page are both this object.
				postReplyUrl.setParameter("action", "postReply");
				postReplyUrl.setParameter("motherId", object.getId());
				postReplyUrl.setParameter("postId", object.getId());

				// A thread is its own root, while a post names the thread it belongs to. Either
				// way the reply lands in the same thread.
				if (object.getObjectType() == 2) {
					postReplyUrl.setParameter("rootId", object.getId());
				} else {
					postReplyUrl.setParameter("rootId", object.getRootId());
				}

				return postReplyUrl.toString();
			} else if ("rejectpostbutton".equals(key)) {
				PortletURL rejectEditUrl = getElbedorPortletContext()
						.createActionURL();

				rejectEditUrl.setParameter("action", "postReject");
				rejectEditUrl.setParameter("postId", object.getId());

				return rejectEditUrl.toString();
			} else if ("showApproveButton".equals(key)
					|| "showRejectButton".equals(key)) {
				// Approve and reject share one condition: the approve permission, not being in the
				// reply view, and an approval status of 2, 3 or 4, which are the states the
				// waiting-posts rule tree selects.
				boolean showApproveButton = (mayApproveObject(object) && status != STATUS_REPLY_TO_POST && (object
							.getApprovalStatus() == 2
						|| object.getApprovalStatus() == 3
						|| object.getApprovalStatus() == 4));

				return showApproveButton ? "1" : "0";
			} else if ("canApprove".equals(key)) {
				return mayApproveObject(object) ? "1" : "0";
			} else if ("canPost".equals(key)) {
				// A reply needs post-creation rights on the object's thread, and the object itself
				// must have approval status 1. Example: a post in status 2 shows no reply button
				// even to an allowed user.
				return ((mayCreateObject(object.getThread(), 3) && status != STATUS_REPLY_TO_POST)
					&& object.getApprovalStatus() == 1) ? "1" : "0";
			} else if ("canEditThread".equals(key)) {
				// Editing is refused for an object that is itself a pending replacement
				// (idToReplace set), so a second version is never stacked on an unapproved one.
				return (mayEditObject(object) && status != STATUS_REPLY_TO_POST && (object.getIdToReplace() == null || object.getIdToReplace().length() == 0)) ? "1" : "0";
			} else if ("canDeleteThread".equals(key)) {
				// The trailing type test applies to the whole expression, so only posts (type 3)
				// can show a delete button. Deletion is offered for approved posts, and for posts
				// in status 4 when the user cannot approve them.
				return (mayDeleteObject(object) && status != STATUS_REPLY_TO_POST
					&& (object.getApprovalStatus() == 1
						|| (object.getApprovalStatus() == 4
						&& !mayApproveObject(object)))) && object.getObjectType()==3 ? "1" : "0";
			} else if ("contentid".equals(key)) {
				return contentId;
			} else if ("threaddetailslink".equals(key)) {
				PortletURL threadDetailsUrl = getElbedorPortletContext()
						.createActionURL();

				threadDetailsUrl.setParameter("action", "threadDetails");
				threadDetailsUrl.setParameter("threadId", object.getId());

				return threadDetailsUrl.toString();
			} else if ("postsno".equals(key)) {
				return Integer.toString(object.getPosts());
			} else if ("approvedposts".equals(key)){
				return Integer.toString(object.getApprovedPosts());
			} else if ("toapprove".equals(key)) {
				return Integer.toString(object.getPostsToApprove());
			} else if ("threadeditlink".equals(key)) {
				PortletURL threadEditUrl = getElbedorPortletContext()
						.createActionURL();

				threadEditUrl.setParameter("action", "threadEdit");
				threadEditUrl.setParameter("threadId", object.getId());

				return threadEditUrl.toString();
			}

			// Any other key is passed to the data object itself.
			return object.getProperty(key);
		}
	}

	/**
	 * Resolves thread entries in the list
	 */
	class ThreadResolver extends DatasourceRowResolver {

		/**
		 * Row object of the thread list plugin. As in PostResolver, it changes only when the row
		 * is a ForumObjectRow.
		 */
		protected ForumDataObject object;

		@Override
		public void setRow(DatasourceRow row) {
			super.setRow(row);
			if (row instanceof ForumObjectRow) {
				object = (ForumDataObject) row.toObject();
			}
		}

		@Override
		public Object getProperty(String key) {
			if ("id".equals(key)) {
				return object.getId();
			} else if ("threadname".equals(key) || "postname".equals(key)) {
				// Unlike in PostResolver, thread names are returned without the link regexes.
				return object.getName();
			} else if ("category".equals(key)) {
				return object.getObjectType() == 2 ? categories.get(
						object.getContentareaId()) : null;
			} else if ("hasCategories".equals(key)) {
				return !categories.isEmpty() ? "1" : "0";
			} else if ("new".equals(key)) {
				return (object.getApprovalStatus() == 2
					&& mayApproveObject(object)) ? "1" : "0";
			} else if ("oldversion".equals(key)) {
				return (object.isEdited() && mayApproveObject(object)) ? "1" : "0";
			} else if ("newversion".equals(key)) {
				return (object.getIdToReplace() != null && object.getIdToReplace().length() > 0
						&& mayApproveObject(object)) ? "1" : "0";
			} else if ("deleted".equals(key)) {
				return (object.getApprovalStatus() == 4
					&& mayApproveObject(object)) ? "1" : "0";
			} else if ("content".equals(key)){
				String prepared = prepareLinks(StringUtils.escapeXML(object.getMessage()));
				return prepared
						.replaceAll("\\r\\n", "<br>");
			} else if ("postdate".equals(key) || "threaddate".equals(key)) {
				// The list view uses the short date format, and this resolver has no "postedate"
				// or "postcdate" keys.
				return listViewDateFormat.format(new Date(object
						.getEditTime()));
			} else if ("author".equals(key)) {
				return object.getCreator();
			} else if ("email".equals(key)) {
				return object.getCreatorEmail();
			} else if ("approvepostbutton".equals(key)) {
				PortletURL postApproveUrl = getElbedorPortletContext()
						.createActionURL();

				postApproveUrl.setParameter("action", "postApprove");
				postApproveUrl.setParameter("postId", object.getId());

				return postApproveUrl.toString();
			} else if ("editpostbutton".equals(key)) {
				PortletURL postEditUrl = getElbedorPortletContext()
						.createActionURL();
				postEditUrl.setParameter("action", "postEdit");
				postEditUrl.setParameter("postId", object.getId());

				return postEditUrl.toString();
			} else if ("deletepostbutton".equals(key)) {
				PortletURL postDeleteUrl = getElbedorPortletContext()
						.createActionURL();

				postDeleteUrl.setParameter("action", "postDelete");
				postDeleteUrl.setParameter("postId", object.getId());


				return postDeleteUrl.toString();
			} else if ("replypostbutton".equals(key)) {
				PortletURL postReplyUrl = getElbedorPortletContext()
						.createActionURL();

				postReplyUrl.setParameter("action", "postReply");
				postReplyUrl.setParameter("motherId", object.getId());
				postReplyUrl.setParameter("postId", object.getId());

				if (object.getObjectType() == 2) {
					postReplyUrl.setParameter("rootId", object.getId());
				} else {
					postReplyUrl.setParameter("rootId", object.getRootId());
				}

				return postReplyUrl.toString();
			} else if ("rejectpostbutton".equals(key)) {
				PortletURL rejectEditUrl = getElbedorPortletContext()
						.createActionURL();

				rejectEditUrl.setParameter("action", "postReject");
				rejectEditUrl.setParameter("postId", object.getId());

				return rejectEditUrl.toString();
			} else if ("showApproveButton".equals(key)
					|| "showRejectButton".equals(key)) {
				boolean showApproveButton = (mayApproveObject(object) && status != STATUS_REPLY_TO_POST && (object
						.getApprovalStatus() == 2
					|| object.getApprovalStatus() == 3
					|| object.getApprovalStatus() == 4));

				return showApproveButton ? "1" : "0";
			} else if ("canApprove".equals(key)) {
				return mayApproveObject(object) ? "1" : "0";
			} else if ("canPost".equals(key)) {
				// In the thread list the row is the thread itself, so it is the mother checked for
				// post-creation rights.
				return ((mayCreateObject(object, 3) && status != STATUS_REPLY_TO_POST)
					&& object.getApprovalStatus() == 1) ? "1" : "0";
			} else if ("canEditThread".equals(key)) {
				return (mayEditObject(object) && status != STATUS_REPLY_TO_POST && (object.getIdToReplace() == null || object.getIdToReplace().length() == 0)) ? "1" : "0";
			} else if ("canDeleteThread".equals(key)) {
				// Unlike PostResolver, no approval-status, object-type or reply-view condition
				// applies here, only mayDeleteObject.
				return mayDeleteObject(object) ? "1" : "0";
			} else if ("contentid".equals(key)) {
				return contentId;
			} else if ("threaddetailslink".equals(key)) {
				PortletURL threadDetailsUrl = getElbedorPortletContext()
						.createActionURL();

				threadDetailsUrl.setParameter("action", "threadDetails");
				threadDetailsUrl.setParameter("threadId", object.getId());

				return threadDetailsUrl.toString();
			} else if ("threaddetailslink_nots".equals(key)) {
				// The "_nots" variant needs ElbedorPortletURL to switch off the timestamp that
				// action URLs carry otherwise, so the cast expects the context to return that
				// type.
				ElbedorPortletURL threadDetailsUrl = (ElbedorPortletURL)getElbedorPortletContext()
					.createActionURL();

				threadDetailsUrl.setParameter("action", "threadDetails");
				threadDetailsUrl.setParameter("threadId", object.getId());
				threadDetailsUrl.setActionUrlAppendTimestamp(false);
				return threadDetailsUrl.toString();
			} else if ("postsno".equals(key)) {
				return Integer.toString(object.getPosts());
			} else if ("approvedposts".equals(key)){
				return Integer.toString(object.getApprovedPosts());
			} else if ("toapprove".equals(key)) {
				return Integer.toString(object.getPostsToApprove());
			} else if ("threadeditlink".equals(key)) {
				PortletURL threadEditUrl = getElbedorPortletContext()
						.createActionURL();

				threadEditUrl.setParameter("action", "threadEdit");
				threadEditUrl.setParameter("threadId", object.getId());

				return threadEditUrl.toString();
			}

			return object.getProperty(key);
		}
	}

	/**
	 * Resolves forum entries in the list
	 */
	class ForumResolver extends DatasourceRowResolver {

		/**
		 * Row object of the forum list plugin, set the same way as in the other resolvers.
		 */
		protected ForumDataObject object;

		@Override
		public void setRow(DatasourceRow row) {
			super.setRow(row);
			if (row instanceof ForumObjectRow) {
				object = (ForumDataObject) row.toObject();
			}
		}

		@Override
		public Object getProperty(String key) {
			if ("id".equals(key)) {
				return object.getId();
			} else if ("forumname".equals(key)) {
				return object.getName();
			} else if ("forumdetailslink".equals(key)) {
				PortletURL forumDetailsUrl = getElbedorPortletContext()
						.createActionURL();

				forumDetailsUrl.setParameter("action", "forumDetails");
				forumDetailsUrl.setParameter("forumId", object.getId());

				return forumDetailsUrl.toString();
			} else if ("forumdetailslink_nots".equals(key)) {
				ElbedorPortletURL forumDetailsUrl = (ElbedorPortletURL)getElbedorPortletContext()
					.createActionURL();

				forumDetailsUrl.setParameter("action", "forumDetails");
				forumDetailsUrl.setParameter("forumId", object.getId());
				forumDetailsUrl.setActionUrlAppendTimestamp(false);
				return forumDetailsUrl.toString();
			}  else if ("toapprove".equals(key)) {
				return Integer.toString(object.getPostsToApprove());
			} else if ("approvedposts".equals(key)){
				return Integer.toString(object.getApprovedPosts());
			} else if ("messagesno".equals(key)) {
				return Integer.toString(object.getPosts());

			} else if ("threadsNo".equals(key)) {
				return Integer.toString(object.getThreads());
			} else if ("unapprovedThreadsNo".equals(key)) {
				return Integer.toString(object.getThreadsToApprove());
			} else if ("approvedThreadsNo".equals(key)) {
				return Integer.toString(object.getApprovedThreads());
			} else if ("subscribed".equals(key)) {
				// getForumListTemplate sets this flag on each forum from the subscription map
				// before the list is rendered.
				return object.isSubscribed() ? "1" : "0";
			} else if ("postdate".equals(key)) {
				return listViewDateFormat.format(new Date(object
						.getEditTime()));
			} else if ("forumeditlink".equals(key)) {
				PortletURL forumEditUrl = getElbedorPortletContext()
						.createActionURL();
				forumEditUrl.setParameter("action", "forumEdit");
				forumEditUrl.setParameter("forumId", object.getId());

				return forumEditUrl.toString();
			} else if ("forumrightslink".equals(key)) {
				PortletURL forumRightsUrl = getElbedorPortletContext()
						.createActionURL();
				forumRightsUrl.setParameter("action", "forumRights");
				forumRightsUrl.setParameter("forumId", object.getId());

				return forumRightsUrl.toString();
			} else if ("canEditForum".equals(key)) {
				// Permission keys ask the may* methods per row, so one forum may show edit or
				// delete buttons while another does not.
				return mayEditObject(object) ? "1" : "0";
			} else if ("canDeleteForum".equals(key)) {
				return mayDeleteObject(object) ? "1" : "0";
			} else if ("canApprove".equals(key)) {
				return (mayApproveObject(object) ? "1" : "0");
			}

			return object.getProperty(key);
		}
	}

	/**
	 * Resolves posts in the list in the search result view
	 */
	class SearchResultResolver extends DatasourceRowResolver {

		/**
		 * Row object of the search result plugin. getSearchResults attaches a forum and a thread
		 * to each result before rendering, and the link and name keys read them.
		 */
		protected ForumDataObject object;

		@Override
		public void setRow(DatasourceRow row) {
			super.setRow(row);
			if (row instanceof ForumObjectRow) {
				object = (ForumDataObject) row.toObject();
			}
		}

		@Override
		public Object getProperty(String key) {
			// Each link key returns null when the forum or thread is not attached, so the template
			// gets no URL rather than a broken one.
			if("forumlink".equals(key)) {
				if (object.getForum() != null) {
					PortletURL forumLinkActionUrl = getElbedorPortletContext()
							.createActionURL();
					forumLinkActionUrl.setParameter("action", "forumDetails");
					forumLinkActionUrl.setParameter("forumId", object
							.getForum().getId());

					return forumLinkActionUrl.toString();
				} else {
					return null;
				}
			} else if ("forumlink_nots".equals(key)) {
				if (object.getForum() != null) {
					ElbedorPortletURL forumLinkActionUrl = (ElbedorPortletURL)getElbedorPortletContext()
						.createActionURL();
					forumLinkActionUrl.setParameter("action", "forumDetails");
					forumLinkActionUrl.setParameter("forumId", object
							.getForum().getId());
					forumLinkActionUrl.setActionUrlAppendTimestamp(false);
					return forumLinkActionUrl.toString();
				} else {
					return null;
				}
			} else if ("threadlink".equals(key)) {
				if (object.getThread() != null) {
					PortletURL threadLinkActionUrl = getElbedorPortletContext()
							.createActionURL();
					threadLinkActionUrl.setParameter("action", "threadDetails");
					threadLinkActionUrl.setParameter("threadId", object
							.getThread().getId());

					return threadLinkActionUrl.toString();
				} else {
					return null;
				}
			} else if ("threadlink_nots".equals(key)) {
				if (object.getThread() != null) {
					ElbedorPortletURL threadLinkActionUrl = (ElbedorPortletURL)getElbedorPortletContext()
						.createActionURL();
					threadLinkActionUrl.setParameter("action", "threadDetails");
					threadLinkActionUrl.setParameter("threadId", object
							.getThread().getId());
					threadLinkActionUrl.setActionUrlAppendTimestamp(false);
					return threadLinkActionUrl.toString();
				} else {
					return null;
				}
			} else if ("postlink".equals(key)) {
				// A post link opens its thread's details; no post-specific parameter is added, so
				// the thread view shows the whole thread.
				if (object.getThread() != null) {
					PortletURL postLinkActionUrl = getElbedorPortletContext()
							.createActionURL();
					postLinkActionUrl.setParameter("action", "threadDetails");
					postLinkActionUrl.setParameter("threadId", object
							.getThread().getId());

					return postLinkActionUrl.toString();
				} else {
					return null;
				}
			} else if ("postlink_nots".equals(key)) {
				if (object.getThread() != null) {
					ElbedorPortletURL postLinkActionUrl = (ElbedorPortletURL)getElbedorPortletContext()
						.createActionURL();
					postLinkActionUrl.setParameter("action", "threadDetails");
					postLinkActionUrl.setParameter("threadId", object
							.getThread().getId());
					postLinkActionUrl.setActionUrlAppendTimestamp(false);
					return postLinkActionUrl.toString();
				} else {
					return null;
				}
			} else if ("forumname".equals(key)) {
				if (object.getForum() != null) {
					return (object.getForum().getName());
				} else {
					return null;
				}
			} else if ("threadname".equals(key)) {
				if (object.getThread() != null) {
					return (object.getThread().getName());
				} else {
					return null;
				}
			} else if ("postname".equals(key)) {
				return object.getName();
			} else if("username".equals(key)) {
				return object.getCreator();
			} else if ("date".equals(key)) {
				// Search results show the creation date in the short list format, unlike
				// fillTemplateWithList, which uses the detailed format.
				return listViewDateFormat.format(new Date(object
						.getCreationTime()));
			}

			// Any other key is passed to the data object itself.
			return object.getProperty(key);
		}
	}

	/**
	 * the dynamic forum list to which the portlet is related
	 */
	private List dynList;

	/**
	 * Permission flags read through the isCan* getters. The may* methods fall back to them when no
	 * configured rule matches.
	 */
	private boolean canApprove = false;

	private boolean canPost = false;

	private boolean canCreateForum = false;

	private boolean canEditForum = false;

	private boolean canDeleteForum = false;

	private boolean canCreateThread = false;

	private boolean canEditThread = false;

	private boolean canDeleteThread = false;

	/**
	 * ID of the content area the forums belong to. Defaults to
	 * "null.content" if not configured.
	 */
	private String contentAreaId = null;

	/**
	 * Content ID of the currently shown post (if any), taken from the
	 * module parameter "contentid".
	 */
	private String contentId = null;

	/**
	 * ID of the currently selected forum or thread. Set to the content
	 * area id while the forum list is shown.
	 */
	private String currentId = null;

	/**
	 * ID of the root entry (thread) of the post being created or replied to.
	 */
	private String rootId = null;

	/**
	 * ID of the mother of the object being created or replied to.
	 */
	private String motherId = null;

	/**
	 * object the user edits at the moment
	 */
	private ForumDataObject editedObject = null;

	/**
	 * A non-null value switches doView into the search-result view. Every processAction call
	 * clears it through resetSearch, and only the "search" action sets it again.
	 */
	private String searchText = null;

	/**
	 * Category filter of the search. Null means all categories; without configured categories the
	 * search action sets it to DEFAULT_CATEGORY_ID.
	 */
	private String searchCategory = null;

	/**
	 * Set from the "initialState" module parameter in onChanged and cleared at the start of each
	 * action.
	 */
	private boolean initialState = false;

	/**
	 * Current view state. processAction writes it and doView, updateProperties, validateFields and
	 * the resolvers read it.
	 */
	private int status = STATUS_FORUMS_LIST;

	/**
	 * Category id to display name, in configured order. onChanged stores each configured entry
	 * with key and value swapped, and an empty map makes threads and searches fall back to
	 * DEFAULT_CATEGORY_ID.
	 */
	private LinkedHashMap categories = new LinkedHashMap();

	/**
	 * Text rendered in place of the results when a search finds nothing.
	 */
	private String noMatchFound = "";

	/**
	 * Feedback from the last action. doView prints it once before the main view and then clears
	 * it.
	 */
	private String message = null;

	/**
	 * Object-property configuration and templates, read in onLoad and onChanged and passed to the
	 * ObjectPropertyPlugin.
	 */
	private String objectProperties;

	private String objectPropertiesHTMLTemplate;

	private String objectPropertiesFieldTemplate;

	/**
	 * Forum group passed to every persistence query and stored on each object this class builds.
	 */
	private String forumGroup = null;

	private boolean considerContentarea;

	/**
	 * Breadcrumb name and URL of the current forum, computed by updateProperties and exposed
	 * through getProperty.
	 */
	private String currentForumName = "";

	private String currentForumUrl = "";

	/**
	 * Regex to replacement pairs from the "linkTemplates" XML, kept in insertion order because
	 * prepareLinks applies them one after another.
	 */
	private LinkedHashMap linksFomating = new LinkedHashMap();

	/**
	 * Validation switches set in onChanged when the parameter equals "true" in any letter case;
	 * validateFields chooses a pair by status.
	 */
	private boolean checkPostSubject;
	private boolean checkPostDescription;

	private boolean checkThreadSubject;
	private boolean checkThreadDescription;

	private boolean checkForumSubject;
	private boolean checkForumDescription;

	/**
	 * When set, a search with blank text is refused with the "noemptysearchmessage" text instead
	 * of running.
	 */
	private boolean noEmtptySearch;

	/**
	 * When set, a successful create or edit of that type opens the object-property form for the
	 * object instead of returning to the list.
	 */
	private boolean forumHasObjectProps;

	private boolean threadHasObjectProps;

	private boolean postHasObjectProps;

	/**
	 * Registered as "objprop1"; the three property-form states render it.
	 */
	private ObjectPropertyPlugin objectPropertyPlugin;

	/**
	 * Each datasource is bound to one list plugin in createListPlugins and refilled just before
	 * that plugin is rendered.
	 */
	private ForumListDatasource postListDatasource = new ForumListDatasource();

	private ForumListDatasource threadListDatasource = new ForumListDatasource();

	private ForumListDatasource forumListDatasource = new ForumListDatasource();

	private ForumListDatasource resultListDatasource = new ForumListDatasource();

	/**
	 * Rules from the module parameters, re-read on every onChanged. A null rule leaves only the
	 * flag fallback in the may* methods.
	 */
	private Rule deleteRule;

	private Rule editRule;

	private Rule createForumRule;

	private Rule createThreadRule;

	private Rule createPostRule;

	private Rule approveRule;

	/**
	 * Kept as a field so a new search can reset it to the first page.
	 */
	private ListPlugin resultListPlugin;

	/**
	 * Built lazily by their getters and cached, so each rule string is parsed once per portlet
	 * instance.
	 */
	private RuleTree approvedPostsRuleTree;

	private RuleTree allPostsRuleTree;

	private RuleTree waitingPostsRuleTree;

	/**
	 * Cached datasource.
	 */
	private CNWriteableDatasource dataSource = null;

	public ElbedorForumModule(String moduleId) throws PortletException {
		// The module id is passed to the base class; all configuration is read later, in onLoad
		// and onChanged.
		super(moduleId);
	}

	/**
	 * Normal window state renders the teaser. Any other state renders the pending message, then
	 * either the search results or the view chosen by status.
	 */
	protected void doView(RenderRequest renderRequest,
			RenderResponse renderResponse) throws PortletException, IOException {
		ElbedorPortletContext context = getElbedorPortletContext();
		TemplateHelper templateHelper = new TemplateHelper("insert");

		if (renderRequest.getWindowState().equals(WindowState.NORMAL)) {
			// The dynamic-list teaser needs the "teaserView" parameter set to "dynList" and the
			// list read in onChanged to be a DatasourceRecordSet; the parameter is then read again
			// before fetching.
			if ("dynList"
					.equals(context.getStringModuleParameter("teaserView"))
					&& dynList instanceof DatasourceRecordSet) {
				// fills a dynamic list with related forums
				dynList = context
						.getListOfObjectsModuleParameter("dynListSearch");
				// The fetched objects are rendered with "dynListTemplate", and "noEntriesInTeaser"
				// is the text used when the list is empty.
				renderResponse
						.getWriter()
						.println(
								fillTemplateWithList(ForumPersistenceManager
										.fetchObjects(
												(DatasourceRecordSet) dynList, this),
										context,
										templateHelper,
										"dynListTemplate",
										context
												.getStringModuleParameter("noEntriesInTeaser")));
			} else {
				// fills the teaser with the subscribed forums
				Map forumList2 = getTeaserForumsList(context);

				// One teaser snippet per subscribed forum, in the map's iteration order.
				Iterator it1 = forumList2.values().iterator();

				while (it1.hasNext()) {
					ForumDataObject fdo = (ForumDataObject) it1.next();

					renderResponse.getWriter().println(
							getTeaserForumListHtml(fdo, context,
									templateHelper));
				}
			}
		} else {
			// The message is printed before the main view and cleared, so it is shown exactly
			// once.
			if (message != null && message.length() > 0) {
				renderResponse.getWriter().println(getMessageTemplate(context,
						templateHelper));
				message = null;
			}

			if (searchText != null) {
				// fdo is the object in currentId: the forum in the thread list, the thread in the
				// post list. In the forum list currentId holds the content area id.
				ForumDataObject fdo = ForumPersistenceManager
						.getDataForumObject(this, currentId, getDatasource(),
								context);

				List searchResults;

				// The search scope follows the view. The forum list searches the whole content
				// area, the thread list passes the forum id in the fourth argument, and the post
				// list passes the content id or thread id in the fifth.
				if (status == STATUS_FORUMS_LIST) {
					searchResults = ForumPersistenceManager.getMatchingPosts(
							this,
							contentAreaId,
							forumGroup,
							null,
							null,
							searchText,
							searchCategory,
							getDatasource(),
							context);
				} else if (status == STATUS_THREADS_LIST) {
					searchResults = ForumPersistenceManager.getMatchingPosts(
							this,
							null,
							forumGroup,
							fdo.getId(),
							null,
							searchText,
							searchCategory,
							getDatasource(),
							context);
				} else if (status == STATUS_POSTS_LIST) {
					if (contentId != null) {
						searchResults = ForumPersistenceManager
								.getMatchingPosts(this, null, forumGroup,
										null, contentId, searchText,
										searchCategory, getDatasource(),
										context);
					} else {
						searchResults = ForumPersistenceManager
								.getMatchingPosts(this, null, forumGroup,
										null, fdo.getId(), searchText,
										searchCategory, getDatasource(),
										context);
					}
				} else {
					// In form and property views a search yields nothing, so the noMatchFound text
					// is shown.
					searchResults = new LinkedList();
				}

				Map props = new HashMap();

				props.put("search", getSearchFormHtml(context, templateHelper));
				props.put("searchText", StringUtils.escapeXML(searchText));

				if (searchResults.isEmpty()) {
					props.put("results", noMatchFound);
				} else {
					props.put("results", getSearchResults(searchResults,
							context, templateHelper, renderRequest,
							renderResponse));
				}

				// Every view fills its template first and then evaluates the result with the
				// "pxnl" XNL parser, showing parse errors and writing no dependencies.
				XnlParser xnlParser = XnlParser.getInstance("pxnl");

				xnlParser.setShowErrors(true);
				xnlParser.setWriteDependencies(false);
				xnlParser.setEvaluate(true);
				renderResponse
						.getWriter()
						.println(
								xnlParser
										.parse(templateHelper
												.fillTemplate(
														context
																.getStringModuleParameter("searchResultSurroundTemplate"),
														props)));
			} else {
				ForumDataObject forum = null;
				ForumDataObject thread = null;

				switch (status) {
				case STATUS_FORUMS_LIST:
					renderResponse.getWriter().println(
							getForumListTemplate(contentAreaId, context,
									templateHelper, renderRequest,
									renderResponse));
					break;
				case STATUS_THREADS_LIST:
					forum = ForumPersistenceManager.getDataForumObject(this,
							currentId, getDatasource(), context);

					renderResponse.getWriter().println(
							getThreadListTemplate(forum, context,
									templateHelper, renderRequest,
									renderResponse));

					break;
				case STATUS_POSTS_LIST:
					// In the post list currentId is the thread, set by the "threadDetails" action
					// or by onChanged.
					thread = ForumPersistenceManager.getDataForumObject(this,
							currentId, getDatasource(), context);

					forum = ForumPersistenceManager.getDataForumObject(this,
							thread.getMotherId(), getDatasource(), context);

					renderResponse.getWriter().println(
							getPostListTemplate(thread, context,
									templateHelper, renderRequest,
									renderResponse));
					break;
				case STATUS_NEW_FORUM:
					// A new forum has no parent, so no forum or thread context is passed to the
					// form.
					renderResponse.getWriter().println(
							getNewObjectTemplate(null, null, null, context,
									templateHelper));
					break;
				case STATUS_NEW_THREAD:
					forum = ForumPersistenceManager.getDataForumObject(this,
							currentId, getDatasource(), context);

					renderResponse.getWriter().println(
							getNewObjectTemplate(forum, null, null, context,
									templateHelper));
					break;
				case STATUS_NEW_POST:
					// A new post's thread is in currentId, and its forum comes from the thread
					// object.
					thread = ForumPersistenceManager.getDataForumObject(this,
							currentId, getDatasource(), context);

					forum = thread.getForum();

					renderResponse.getWriter().println(
							getNewObjectTemplate(forum, thread, null, context,
									templateHelper));
					break;
				case STATUS_EDIT_FORUM:
					// The edit states use editedObject, which the matching edit action loaded, so
					// the form is filled with the stored values.
					renderResponse.getWriter().println(
							getNewObjectTemplate(null, null, editedObject,
									context, templateHelper));
					break;
				case STATUS_EDIT_THREAD:
					forum = editedObject.getForum();

					renderResponse.getWriter().println(
							getNewObjectTemplate(forum, null, editedObject,
									context, templateHelper));
					break;
				case STATUS_EDIT_POST:
					thread = editedObject.getThread();
					forum = editedObject.getForum();

					renderResponse.getWriter().println(
							getNewObjectTemplate(forum, thread, editedObject,
									context, templateHelper));
					break;
				case STATUS_REPLY_TO_POST:
					// The reply page shows the post chosen by the "postReply" action above a
					// creation form.
					renderResponse.getWriter().println(
							getReplyHtml(editedObject, context, templateHelper));
					break;
				// All three property states render the same plugin; onPluginEvent later returns to
				// the list that matches the state.
				case STATUS_FORUM_OBJPROPS_FORM:
				case STATUS_THREAD_OBJPROPS_FORM:
				case STATUS_POST_OBJPROPS_FORM:
					renderResponse.getWriter().println(
							renderPlugin("objprop1", renderRequest,
									renderResponse));
					break;

				}
			}
		}
	}

	private void resetSearch() {
		searchText = null;
		searchCategory = null;
	}

	/**
	 * Dispatches on the "action" parameter. Most branches only change state for the next doView;
	 * create, edit, delete, approve, reject and subscribe also write through
	 * ForumPersistenceManager and leave the outcome in message.
	 */
	public void processAction(ActionRequest actionRequest,
			ActionResponse actionResponse) throws PortletException, IOException {
		String action = actionRequest.getParameter("action");
		ElbedorPortletContext context = getElbedorPortletContext();
		String response;

		ForumDataObject forum, thread, post, reply, fdo;
		ForumCreationResult creationResult;

		// Every action clears the search first, so the search-result view lasts only until the
		// next action unless this action is a new search.
		initialState = false;
		resetSearch();

		// A submission from whichever creation form is open. The current status, not a request
		// parameter, decides whether a forum, thread or post is built.
		if ("newObject".equals(action)) {
			switch (status) {
			case STATUS_NEW_FORUM:
				// A request without "submit" is treated as cancel and returns to the list without
				// saving.
				if (actionRequest.getParameter("submit") != null) {
					forum = buildForum(actionRequest);

					response = validateFields(forum);

					// On a validation failure status stays unchanged, so the same form is shown
					// again above the message.
					if (response != null) {
						message = response;
						break;
					}

					creationResult = ForumPersistenceManager.addForum(this,
							forum, getDatasource(), context);

					message = creationResult.getMessage();

					// A non-null object id means the create succeeded. The new id is handed to the
					// property plugin before its form is shown.
					if (creationResult.getObjectId() != null) {
						if (forumHasObjectProps) {
							status = STATUS_FORUM_OBJPROPS_FORM;
							setObjectPropertyPluginContent(creationResult
									.getObjectId());
						} else {
							status = STATUS_FORUMS_LIST;
						}
					} else {
						status = STATUS_FORUMS_LIST;
					}
				} else {
					status = STATUS_FORUMS_LIST;
				}
				break;
			case STATUS_NEW_THREAD:
				if (actionRequest.getParameter("submit") != null) {
					thread = buildThread(actionRequest);

					response = validateFields(thread);

					if (response != null) {
						message = response;
						break;
					}

					creationResult = ForumPersistenceManager.addThread(this,
							thread, getDatasource(), context);

					message = creationResult.getMessage();

					if (creationResult.getObjectId() != null) {
						if (threadHasObjectProps) {
							status = STATUS_THREAD_OBJPROPS_FORM;
							setObjectPropertyPluginContent(creationResult
									.getObjectId());
						} else {
							status = STATUS_THREADS_LIST;
						}
					} else {
						status = STATUS_THREADS_LIST;
					}
				} else {
					status = STATUS_THREADS_LIST;
				}
				break;
			case STATUS_NEW_POST:
				if (actionRequest.getParameter("submit") != null) {
					post = buildPost(actionRequest, context);

					response = validateFields(post);

					if (response != null) {
						message = response;
						break;
					}

					creationResult = ForumPersistenceManager.addPost(this,
							post, getDatasource(), context);

					message = creationResult.getMessage();

					if (creationResult.getObjectId() != null) {
						if (postHasObjectProps) {
							status = STATUS_POST_OBJPROPS_FORM;
							setObjectPropertyPluginContent(creationResult
									.getObjectId());
						} else {
							status = STATUS_POSTS_LIST;
						}
					} else {
						status = STATUS_POSTS_LIST;
					}
				} else {
					status = STATUS_POSTS_LIST;
				}
				break;
			case STATUS_REPLY_TO_POST:
				if (actionRequest.getParameter("submit") != null) {
					// A reply is built like a new post; its mother and root come from the ids that
					// "postReply" stored.
					reply = buildPost(actionRequest, context);

					response = validateFields(reply);

					if (response != null) {
						message = response;
						break;
					}

					creationResult = ForumPersistenceManager.addPost(this,
							reply, getDatasource(), context);

					message = creationResult.getMessage();

					if (creationResult.getObjectId() != null) {
						if (postHasObjectProps) {
							status = STATUS_POST_OBJPROPS_FORM;
							setObjectPropertyPluginContent(creationResult
									.getObjectId());
						} else {
							status = STATUS_POSTS_LIST;
						}
					} else {
						status = STATUS_POSTS_LIST;
					}
				} else {
					status = STATUS_POSTS_LIST;
				}
				break;
			}
		} else if ("editObject".equals(action)) {
			switch (status) {
			case STATUS_EDIT_FORUM:
				if (actionRequest.getParameter("submit") != null) {

					forum = buildForum(actionRequest);

					// Forums keep the content area id that buildForum set from configuration.
					message = ForumPersistenceManager.editForumDataObject(this,
							forum.getContentareaId(), forum.getId(), forum
									.getName(), forum.getMessage(),
							getDatasource(), context);

					if (forumHasObjectProps) {
						status = STATUS_FORUM_OBJPROPS_FORM;
						setObjectPropertyPluginContent(forum.getId());
					} else {
						status = STATUS_FORUMS_LIST;
					}
				} else {
					status = STATUS_FORUMS_LIST;
				}
				break;
			case STATUS_EDIT_THREAD:
				if (actionRequest.getParameter("submit") != null) {
					thread = buildThread(actionRequest);

					// Without configured categories, threads are saved under DEFAULT_CATEGORY_ID,
					// matching how buildThread and getThreadListTemplate treat them.
					if (categories.isEmpty()) {
						message = ForumPersistenceManager.editForumDataObject(
								this, DEFAULT_CATEGORY_ID, thread.getId(),
								thread.getName(), thread.getMessage(),
								getDatasource(), context);
					} else {
						message = ForumPersistenceManager.editForumDataObject(
								this, thread.getContentareaId(),
								thread.getId(), thread.getName(),
								thread.getMessage(), getDatasource(), context);
					}

					if (threadHasObjectProps) {
						status = STATUS_THREAD_OBJPROPS_FORM;
						setObjectPropertyPluginContent(thread.getId());
					} else {
						status = STATUS_THREADS_LIST;
					}
				} else {
					status = STATUS_THREADS_LIST;
				}
				break;
			case STATUS_EDIT_POST:
				if (actionRequest.getParameter("submit") != null) {
					post = buildPost(actionRequest, context);

					// buildPost returns a thread when the edited id belongs to one, so a thread
					// edited from the post view is saved with its category like a thread.
					if (post.getObjectType() == 2) {
						if (categories.isEmpty()) {
							message = ForumPersistenceManager
									.editForumDataObject(this,
											DEFAULT_CATEGORY_ID, post.getId(),
											post.getName(), post.getMessage(),
											getDatasource(), context);
						} else {
							message = ForumPersistenceManager
									.editForumDataObject(this, post
											.getContentareaId(), post.getId(),
											post.getName(), post.getMessage(),
											getDatasource(), context);
						}

						// For such a thread the thread flag decides, but the post property state
						// is used so that onPluginEvent returns to the post list the user came
						// from.
						if (threadHasObjectProps) {
							status = STATUS_POST_OBJPROPS_FORM;
							setObjectPropertyPluginContent(post.getId());
						} else {
							status = STATUS_POSTS_LIST;
						}
					} else {
						// Posts have no category, so null is passed as the content area id.
						message = ForumPersistenceManager.editForumDataObject(
								this, null, post.getId(), post.getName(), post
										.getMessage(), getDatasource(), context);

						if (postHasObjectProps) {
							status = STATUS_POST_OBJPROPS_FORM;
							setObjectPropertyPluginContent(post.getId());
						} else {
							status = STATUS_POSTS_LIST;
						}
					}
				} else {
					status = STATUS_POSTS_LIST;
				}
				break;
			}
		} else if ("forumDetails".equals(action)) {
			// Opening a forum stores its id and refreshes the breadcrumb. In normal window state
			// an "onClickOnForum" event is also triggered for listeners.
			status = STATUS_THREADS_LIST;

			currentId = actionRequest.getParameter("forumId");

			updateProperties();

			if (actionRequest.getWindowState().equals(WindowState.NORMAL)) {
				DefaultActionEvent dae = new DefaultActionEvent("onClickOnForum");

				triggerEvent(getPortletRequest(), dae);
			}
		} else if ("threadDetails".equals(action)) {
			// Opening a thread works the same way with "onClickOnThread".
			status = STATUS_POSTS_LIST;

			currentId = actionRequest.getParameter("threadId");

			updateProperties();

			if (actionRequest.getWindowState().equals(WindowState.NORMAL)) {
				DefaultActionEvent dae = new DefaultActionEvent("onClickOnThread");

				triggerEvent(getPortletRequest(), dae);
			}
		} else if ("newForum".equals(action)) {
			status = STATUS_NEW_FORUM;
		} else if ("newThread".equals(action)) {
			// The forum id becomes motherId, which buildThread later copies into the new thread.
			status = STATUS_NEW_THREAD;

			motherId = actionRequest.getParameter("forumId");

		} else if ("newPost".equals(action)) {
			// Both ids are stored for buildPost; without a content id they become the post's
			// mother and root.
			status = STATUS_NEW_POST;

			motherId = actionRequest.getParameter("motherId");
			rootId = actionRequest.getParameter("rootId");
		} else if ("forumEdit".equals(action)) {
			status = STATUS_EDIT_FORUM;
			editedObject = ForumPersistenceManager.getDataForumObject(this,
					actionRequest.getParameter("forumId"), getDatasource(),
					context);
		} else if ("forumRights".equals(action)) {
			// Opens the property form for an existing forum without going through the edit form.
			status = STATUS_FORUM_OBJPROPS_FORM;
			setObjectPropertyPluginContent(actionRequest
					.getParameter("forumId"));
		} else if ("threadEdit".equals(action)) {
			status = STATUS_EDIT_THREAD;
			editedObject = ForumPersistenceManager.getDataForumObject(this,
					actionRequest.getParameter("threadId"), getDatasource(),
					context);
		} else if ("forumAction".equals(action)) {
			// The checked row ids arrive as repeated "id" parameters, and the button pressed
			// decides the bulk operation.
			String[] ids = actionRequest.getParameterValues("id");

			if (actionRequest.getParameter("deleteButton") != null) {
				message = ForumPersistenceManager.deleteForums(this, ids,
						getDatasource(), context);
			} else if (actionRequest.getParameter("subscribeButton") != null) {
				message = ForumPersistenceManager.subscribeToForums(ids,
						getDatasource(), context);
			} else if (actionRequest.getParameter("unsubscribeButton") != null) {
				message = ForumPersistenceManager.unsubscribeFromForums(ids,
						getDatasource(), context);
			}
		} else if ("threadAction".equals(action)) {
			String[] ids = actionRequest.getParameterValues("id");

			// Only a non-empty "delete" parameter triggers deletion; any other submission leaves
			// the threads untouched.
			if (actionRequest.getParameter("delete") != null
					&& actionRequest.getParameter("delete").length() > 0) {
				message = ForumPersistenceManager.deleteThreads(this, ids,
						getDatasource(), context);
			}
		} else if ("postEdit".equals(action)) {
			status = STATUS_EDIT_POST;
			editedObject = ForumPersistenceManager.getDataForumObject(this,
					actionRequest.getParameter("postId"), getDatasource(),
					context);
		} else if ("postDelete".equals(action)) {
			// Deleting, approving and rejecting keep the current status, so the same view is
			// rendered again with the result message.
			message = ForumPersistenceManager.deletePost(this,
					actionRequest.getParameter("postId"), getDatasource(),
					context);
		} else if ("postApprove".equals(action)) {
			message = ForumPersistenceManager.approve(this,
					actionRequest.getParameter("postId"), getDatasource(),
					context);
		} else if ("postReply".equals(action)) {
			motherId = actionRequest.getParameter("motherId");
			rootId = actionRequest.getParameter("rootId");
			status = STATUS_REPLY_TO_POST;

			editedObject = ForumPersistenceManager.getDataForumObject(this,
					actionRequest.getParameter("postId"), getDatasource(),
					context);
		} else if ("postReject".equals(action)) {
			// The object is read before reject runs, so its type and mother id are known. For a
			// thread the view moves to its forum's thread list.
			fdo = ForumPersistenceManager.getDataForumObject(this,
					actionRequest.getParameter("postId"), getDatasource(),
					context);

			if (fdo.getObjectType() == 2) {
				status = STATUS_THREADS_LIST;

				currentId = fdo.getMotherId();
			}

			message = ForumPersistenceManager.reject(this,
					actionRequest.getParameter("postId"), getDatasource(),
					context);
		} else if ("backToForums".equals(action)) {
			// Back to the forum list clears the breadcrumb through updateProperties; currentId
			// keeps its old value.
			status = STATUS_FORUMS_LIST;

			updateProperties();
		} else if ("backToThreads".equals(action)) {
			status = STATUS_THREADS_LIST;

			currentId = actionRequest.getParameter("forumId");

			updateProperties();
		} else if ("search".equals(action)) {
			// A non-empty "search" parameter means the search form was submitted; otherwise the
			// search is cleared.
			if (actionRequest.getParameter("search") != null
					&& actionRequest.getParameter("search").length() > 0) {

				// A new search always starts on the first result page.
				resultListPlugin.setPage(0);
				searchText = actionRequest.getParameter("searchText");

				// With noEmtptySearch set, blank text (after trimming) shows the configured
				// message and leaves the search cleared.
				if(this.noEmtptySearch && searchText.trim().equals("")){
					this.message = getElbedorPortletContext().getStringModuleParameter("noemptysearchmessage");
					resetSearch();
					return;
				}

				// Choosing "all" or sending no category leaves searchCategory null. Only when no
				// categories are configured does it become DEFAULT_CATEGORY_ID.
				if (actionRequest.getParameter("categoryId") != null
						&& !actionRequest.getParameter("categoryId").equals("all")) {
					searchCategory = actionRequest.getParameter("categoryId");
				} else if (categories == null || categories.isEmpty()) {
					searchCategory = DEFAULT_CATEGORY_ID;
				}
			} else {
				searchText = null;
				searchCategory = null;
			}
		}
	}

	/**
	 * Recomputes the breadcrumb forum name and URL from status and currentId. The cases are the
	 * raw values of the forum list (1), thread list (2), post list (3) and new-forum (5) states;
	 * any other status keeps the previous values.
	 */
	private void updateProperties() {
		ForumDataObject forum;
		ForumDataObject thread;
		PortletURL forumDetailsUrl;
		ElbedorPortletContext context = getElbedorPortletContext();

		switch (status) {
		case 1:
			currentForumName = "";
			currentForumUrl = "";
			break;
		case 2:
			// In the thread list currentId is the forum, and its details URL becomes the
			// breadcrumb link.
			forum = ForumPersistenceManager.getDataForumObject(this, currentId,
					getDatasource(), context);

			currentForumName = forum.getName();

			forumDetailsUrl = getElbedorPortletContext().createActionURL();
			forumDetailsUrl.setParameter("action", "forumDetails");
			forumDetailsUrl.setParameter("forumId", forum.getId());

			currentForumUrl = forumDetailsUrl.toString();
			break;
		case 3:
			// In the post list currentId is the thread, and the breadcrumb shows the forum that is
			// the thread's mother.
			thread = ForumPersistenceManager.getDataForumObject(this,
					currentId, getDatasource(), context);
			forum = ForumPersistenceManager.getDataForumObject(this, thread
					.getMotherId(), getDatasource(), context);

			currentForumName = forum.getName();

			forumDetailsUrl = getElbedorPortletContext().createActionURL();
			forumDetailsUrl.setParameter("action", "forumDetails");
			forumDetailsUrl.setParameter("forumId", forum.getId());

			currentForumUrl = forumDetailsUrl.toString();
			break;
		case 5:
			currentForumName = "";
			currentForumUrl = "";
			break;
		}
	}

	/**
	 * Builds the forum list page. The forums are marked as subscribed or not, put into
	 * forumListDatasource and rendered through the "forumlist" plugin, and the result is inserted
	 * into the "forumslisttemplate" with the action URLs and permission flags.
	 */
	private String getForumListTemplate(String contentAreaId,
			ElbedorPortletContext context, TemplateHelper templateHelper, RenderRequest request,
			RenderResponse response) {
		// create "new forum" URL:
		PortletURL newForumUrl = context.createActionURL();
		newForumUrl.setParameter("action", "newForum");
		newForumUrl.setParameter("contentAreaId", contentAreaId);

		// action URL of the form acting on the selected forums
		PortletURL formDeleteUrl = context.createActionURL();
		formDeleteUrl.setParameter("action", "forumAction");

		List forums = getForumsList(context);
		Map subscribedForums = null;

		// The parameter shadows the field. A null content area falls back to
		// DEFAULT_CONTENT_AREA_ID for the subscription lookup.
		if (contentAreaId != null) {
			subscribedForums = ForumPersistenceManager.getSubscribedForums(this, getDatasource(),
					contentAreaId, forumGroup, context);
		} else {
			subscribedForums = ForumPersistenceManager.getSubscribedForums(this, getDatasource(),
					DEFAULT_CONTENT_AREA_ID, forumGroup, context);
		}

		// get templates for the list of forums:
		String forumsListHtml = context.getStringModuleParameter("forumslisttemplate");
		HashMap props = new HashMap();

		props.put("search", getSearchFormHtml(context, templateHelper));
		props.put("forumsNo", forums.size() + "");
		props.put("formaction", formDeleteUrl.toString());
		props.put("contentarea", contentAreaId);
		props.put("newforumlink", newForumUrl.toString());

		try {
			// The flags must be set before setForumList, because ForumResolver's "subscribed" key
			// reads them during rendering.
			Iterator iter = forums.iterator();

			while (iter.hasNext()) {
				ForumDataObject element = (ForumDataObject) iter.next();

				element.setSubscribed(subscribedForums.containsKey(element
						.getId()));
			}

			// The datasource must be filled before renderPlugin, since the plugin reads its rows
			// from it.
			forumListDatasource.setForumList(forums);

			props.put("forums", renderPlugin("forumlist", request, response));
			props.put("numforums", Integer.toString(forumListDatasource
					.getCount2()));
		} catch (Exception ex) {
			ex.printStackTrace();
			props.put("numforums", "0");
		}

		// These list flags are "1" when at least one forum allows the action. Example: three
		// forums where only one matches the edit rule still give canEditForum "1".
		props.put("canEditForum", mayEditObjectsFrom(forums) ? "1" : "0");
		props.put("canDeleteForum", mayDeleteObjectsFrom(forums) ? "1" : "0");
		// Forums have no mother, so null is passed to the creation check.
		props.put("canCreateForum", mayCreateObject(null, 1) ? "1" : "0");
		props.put("canApprove", mayApproveObjectsFrom(forums) ? "1" : "0");

		props.put("newforum", newForumUrl.toString());

		// put all data in form:
		XnlParser xnlParser = XnlParser.getInstance("pxnl");

		xnlParser.setShowErrors(true);
		xnlParser.setWriteDependencies(false);
		xnlParser.setEvaluate(true);

		return xnlParser.parse(templateHelper.fillTemplate(forumsListHtml, props));
	}

	/**
	 * Builds the thread list of one forum: threads for every configured category (or the default
	 * one) are loaded, rendered through the "threadlist" plugin and inserted into
	 * "threadslisttemplate".
	 */
	private String getThreadListTemplate(ForumDataObject forum,
			ElbedorPortletContext context, TemplateHelper templateHelper, RenderRequest request,
			RenderResponse response) {

		// create URL to get back to the global forum list:
		PortletURL backToForumsUrl = context.createActionURL();
		backToForumsUrl.setParameter("action", "backToForums");
		backToForumsUrl.setParameter("contentAreaId", forum.getContentareaId());

		// create URL to add a thread:
		PortletURL newThreadUrl = context.createActionURL();
		newThreadUrl.setParameter("action", "newThread");
		newThreadUrl.setParameter("forumId", forum.getId());

		// URL to take actions with selected threads:
		PortletURL threadActionUrl = context.createActionURL();
		threadActionUrl.setParameter("action", "threadAction");

		LinkedHashMap threads = new LinkedHashMap();
		LinkedHashMap editedThreads = new LinkedHashMap();

		// loadThreads fills both maps. Without categories it queries the single
		// DEFAULT_CATEGORY_ID, otherwise every configured category id.
		if (categories.isEmpty()) {
			ArrayList tempList = new ArrayList();
			tempList.add(DEFAULT_CATEGORY_ID);
			ForumPersistenceManager.loadThreads(this, forum.getId(), tempList, threads, editedThreads, getDatasource(), context);
		} else {
			ForumPersistenceManager.loadThreads(this, forum.getId(), categories.keySet(), threads, editedThreads, getDatasource(), context);
		}

		// get templates for the list of threads:
		String threadsListHtml = context.getStringModuleParameter("threadslisttemplate");
		HashMap props = new HashMap();

		props.put("search", getSearchFormHtml(context, templateHelper));
		props.put("hasCategories", !categories.isEmpty() ? "1" : "0");
		props.put("threadsNo", threads.size() + "");
		props.put("back2forums", backToForumsUrl.toString());
		props.put("contentarea", forum.getContentareaId());
		props.put("formaction", threadActionUrl.toString());
		props.put("forumname", forum.getName());
		props.put("forumdescription", forum.getProperty("forum_message"));

		try {
			// The map values are copied into a list in insertion order, the form setForumList
			// takes.
			List threadList = new Vector();

			threadList.addAll(threads.values());
			threadListDatasource.setForumList(threadList);

			props.put("threads", renderPlugin("threadlist", request, response));

			props.put("numthreads", Integer.toString(threadListDatasource
					.getCount2()));

			props.put("canEditThread", mayEditObjectsFrom(threadList) ? "1"
					: "0");
			props.put("canDeleteThread", mayDeleteObjectsFrom(threadList) ? "1"
					: "0");

		} catch (Exception ex) {
			ex.printStackTrace();
			props.put("numthreads", "0");
		}

		// newthread property is the URL of the "new thread" action
		props.put("newthread", newThreadUrl.toString());
		// The forum is the mother checked against the thread-creation rule.
		props.put("canCreateThread",
				mayCreateObject(forum, 2) ? "1" : "0");
		props.put("canApprove", mayApproveObject(forum) ? "1" : "0");
		props.put("contentid", contentId);

		XnlParser xnlParser = XnlParser.getInstance("pxnl");

		xnlParser.setShowErrors(true);
		xnlParser.setWriteDependencies(false);
		xnlParser.setEvaluate(true);

		return xnlParser.parse(templateHelper.fillTemplate(threadsListHtml, props));
	}

	/**
	 * Builds the post list of one thread, or of the configured content item when contentId is set,
	 * then inserts the rendered "postlist" plugin into "postslisttemplate".
	 */
	private String getPostListTemplate(ForumDataObject thread,
			ElbedorPortletContext context, TemplateHelper templateHelper, RenderRequest request,
			RenderResponse response) {

		LinkedHashMap posts = new LinkedHashMap();
		LinkedHashMap editedPosts = new LinkedHashMap();

		// With a content id, posts are loaded for that id with the flag false; otherwise for the
		// thread id with the flag true.
		if (contentId != null) {
			ForumPersistenceManager.loadPosts(this, contentId, false, posts, editedPosts, getDatasource(), context);
		} else {
			ForumPersistenceManager.loadPosts(this, thread.getId(), true, posts, editedPosts, getDatasource(), context);
		}

		// The forum is loaded from the thread's mother id for the back links and the forum name.
		ForumDataObject forum = ForumPersistenceManager
				.getDataForumObject(this, thread.getMotherId(),
						getDatasource(), context);

		// create URL to get back to the global forum list:
		PortletURL backToForumsUrl = context.createActionURL();
		backToForumsUrl.setParameter("action", "backToForums");
		backToForumsUrl.setParameter("contentAreaId", forum
				.getContentareaId());

		// create URL to get back to the forum overview:
		PortletURL backToThreadsUrl = context.createActionURL();
		backToThreadsUrl.setParameter("action", "backToThreads");
		backToThreadsUrl.setParameter("forumId", thread.getMotherId());

		// create URL to add a post:
		PortletURL newPostUrl = context.createActionURL();
		newPostUrl.setParameter("action", "newPost");
		newPostUrl.setParameter("motherId", thread.getId());
		newPostUrl.setParameter("rootId", thread.getId());

		// get templates for the list of posts:
		String postsListHtml = context.getStringModuleParameter("postslisttemplate");
		HashMap props = new HashMap();

		props.put("search", getSearchFormHtml(context, templateHelper));
		props.put("back2forums", backToForumsUrl.toString());
		props.put("contentarea", forum.getContentareaId());
		props.put("back2threads", backToThreadsUrl.toString());
		props.put("forumname", forum.getName());
		props.put("forumdescription", forum.getProperty("forum_message"));
		props.put("threadname", thread.getName());
		props.put("newpost", newPostUrl.toString());

		try {
			// Current and edited posts are merged into one list before rendering, so replacement
			// versions can be shown next to the originals.
			postListDatasource.setForumList(ForumPersistenceManager
					.generateCombinedPostList(posts, editedPosts));

			props.put("posts", renderPlugin("postlist", request, response));

			props.put("numposts", Integer.toString(postListDatasource
					.getCount2()));

		} catch (Exception ex) {
			ex.printStackTrace();
			props.put("numposts", "0");
		}

		props.put("canPost", mayCreateObject(thread, 3) ? "1" : "0");
		props.put("contentid", contentId);

		XnlParser xnlParser = XnlParser.getInstance("pxnl");

		xnlParser.setShowErrors(true);
		xnlParser.setWriteDependencies(false);
		xnlParser.setEvaluate(true);

		return xnlParser.parse(templateHelper.fillTemplate(postsListHtml, props));
	}

	/**
	 * Renders a single post from a property map instead of through a list plugin. It is called
	 * only from getReplyHtml, which runs only in the reply state, so showApproveButton, canPost,
	 * canEditThread and canDeleteThread all come out "0" there.
	 */
	private String getPostTemplate(ForumDataObject post, String postTemplate,
			boolean isEdited, ElbedorPortletContext context,
			TemplateHelper templateHelper) {

		PortletURL postApproveUrl = context.createActionURL();
		postApproveUrl.setParameter("action", "postApprove");
		postApproveUrl.setParameter("postId", post.getId());

		PortletURL postEditUrl = context.createActionURL();
		postEditUrl.setParameter("action", "postEdit");
		postEditUrl.setParameter("postId", post.getId());

		PortletURL postDeleteUrl = context.createActionURL();
		postDeleteUrl.setParameter("action", "postDelete");
		postDeleteUrl.setParameter("postId", post.getId());

		PortletURL postReplyUrl = context.createActionURL();
		postReplyUrl.setParameter("action", "postReply");
		postReplyUrl.setParameter("motherId", post.getId());
		postReplyUrl.setParameter("postId", post.getId());

		// As in the resolvers, a thread is its own root and a post names its thread.
		if (post.getObjectType() == 2) {
			postReplyUrl.setParameter("rootId", post.getId());
		} else {
			postReplyUrl.setParameter("rootId", post.getRootId());
		}

		PortletURL rejectEditUrl = context.createActionURL();
		rejectEditUrl.setParameter("action", "postReject");
		rejectEditUrl.setParameter("postId", post.getId());

		boolean showApproveButton = (mayApproveObject(post) && status != STATUS_REPLY_TO_POST && (post
				.getApprovalStatus() == 2
			|| post.getApprovalStatus() == 3 || post
				.getApprovalStatus() == 4));

		HashMap props = new HashMap();

		props.put("postname", post.getName());
		props
				.put(
						"new",
						(post.getApprovalStatus() == 2 && mayApproveObject(post)) ? "1"
								: "0");
		props.put("oldversion", (isEdited && mayApproveObject(post)) ? "1" : "0");
		props
				.put(
						"newversion",
						(post.getIdToReplace() != null
								&& post.getIdToReplace().length() > 0 && mayApproveObject(post)) ? "1"
								: "0");
		props
				.put(
						"deleted",
						(post.getApprovalStatus() == 4 && mayApproveObject(post)) ? "1"
								: "0");
		// Unlike the resolvers, the content is escaped and line-broken but not passed through the
		// link regexes.
		props.put("content", StringUtils.escapeXML(post.getMessage()).replaceAll("\\r\\n", "<br>"));
		props.put("postdate", detailsViewDateFormat.format(new Date(post
				.getEditTime())));
		props.put("author", post.getCreator());
		props.put("email", post.getCreatorEmail());
		props.put("approvepostbutton", postApproveUrl.toString());
		props.put("editpostbutton", postEditUrl.toString());
		props.put("deletepostbutton", postDeleteUrl.toString());
		props.put("replypostbutton", postReplyUrl.toString());
		props.put("rejectpostbutton", rejectEditUrl.toString());
		props.put("canApprove", showApproveButton ? "1" : "0");
		props.put("canPost",
				(mayCreateObject(post.getThread(), 3) && status != STATUS_REPLY_TO_POST
				&&
					post.getApprovalStatus() == 1)
					? "1" : "0");
		// Edit and delete rights are checked against the post's thread rather than the post
		// itself.
		props.put("canEditThread", (mayEditObject(post.getThread()) && status != STATUS_REPLY_TO_POST && (post.getIdToReplace() == null || post.getIdToReplace().length() == 0)) ? "1" : "0");
		props
				.put(
						"canDeleteThread",
						(mayDeleteObject(post.getThread()) && status != STATUS_REPLY_TO_POST
								&& (post.getApprovalStatus() == 1 || (post
										.getApprovalStatus() == 4 && !mayApproveObject(post)))) && post.getObjectType() == 3 ? "1"
										: "0");
		props.put("canReject", showApproveButton ? "1" : "0");
		props.put("contentid", contentId);

		XnlParser xnlParser = XnlParser.getInstance("pxnl");

		xnlParser.setShowErrors(true);
		xnlParser.setWriteDependencies(false);
		xnlParser.setEvaluate(true);

		return xnlParser.parse(templateHelper.fillTemplate(postTemplate, props));
	}

	/**
	 * One form template ("replyformtemplate") serves creation and editing of all three object
	 * types. The status flags tell the template which fields to show, and fdo is non-null only
	 * when an existing object is edited.
	 */
	private String getNewObjectTemplate(ForumDataObject forum, ForumDataObject thread,
			ForumDataObject fdo, ElbedorPortletContext context, TemplateHelper templateHelper) {

		// get template:
		String newObjectHtml = context.getStringModuleParameter("replyformtemplate");

		// surround form tags:
		PortletURL actionUrl = context.createActionURL();

		// processAction later dispatches on this value and on status, so both must agree when the
		// form is submitted.
		if (fdo != null) {
			actionUrl.setParameter("action", "editObject");
		} else {
			actionUrl.setParameter("action", "newObject");
		}

		HashMap props = new HashMap();

		props.put("formaction", actionUrl.toString());

		// In content-id mode new objects hang directly under the content item; an edit keeps the
		// stored motherId. Without a content id the ids from the last new or reply action are
		// used.
		if (contentId != null) {
			// if fdo != null it means we're editing an existing object
			if(fdo != null){
				props.put("motherid", motherId);
			}else{
				props.put("motherid", contentId);
			}
			props.put("rootid", contentId);
		} else {
			props.put("motherid", motherId);
			props.put("rootid", rootId);
		}

		props.put("username", ForumPersistenceManager.getUserFullName(context));
		props.put("email", ForumPersistenceManager.getUserEmail(context));
		props
				.put("isforum", (status == STATUS_NEW_FORUM || status == STATUS_EDIT_FORUM) ? "1" : "0");
		props.put("statusNewForum", status == STATUS_NEW_FORUM ? "1" : "0");
		props.put("statusNewThread", status == STATUS_NEW_THREAD ? "1" : "0");
		props.put("statusNewPost", status == STATUS_NEW_POST ? "1" : "0");
		props.put("statusEditForum", status == STATUS_EDIT_FORUM ? "1" : "0");
		props.put("statusEditThread", status == STATUS_EDIT_THREAD ? "1" : "0");
		props.put("statusEditPost", status == STATUS_EDIT_POST ? "1" : "0");
		props.put("statusReplyPost", status == STATUS_REPLY_TO_POST ? "1" : "0");
		// The category chooser appears only when categories exist and the form is for a thread: a
		// new or edited thread, or a thread edited from the post view.
		props
				.put(
						"hasCategories",
						(!categories.isEmpty() && (status == STATUS_NEW_THREAD
								|| status == STATUS_EDIT_THREAD || (status == STATUS_EDIT_POST
								&& fdo != null && fdo.getObjectType() == 2))) ? "1"
								: "0");
		// The edited object's category is preselected; a new object has none selected, and the
		// "all" option is left out.
		props.put("options", getOptionsHtml(fdo != null ? fdo
				.getContentareaId() : null, // we are editing a forum or thread -> use the current category
		false, // do not show a "no filter" option
				context, templateHelper));
		props.put("title", fdo != null ? fdo.getName() : "");
		props.put("text", fdo != null ? StringUtils.escapeXML(fdo.getMessage()) : "");
		props.put("edit", fdo != null ? "1" : "0");
		// A new object has no date, so "0" is sent instead of a formatted time.
		props.put("postdate", fdo != null ? detailsViewDateFormat.format(new Date(fdo.getEditTime())) + "" : "0");
		props.put("forumobjectid", fdo != null ? fdo.getId() : "");

		if (forum != null) {
			props.put("forumname", forum.getName());
			props.put("forumdescription", forum.getProperty("forum_message"));
		}

		if (thread != null) {
			props.put("threadname", thread.getName());
		}

		XnlParser xnlParser = XnlParser.getInstance("pxnl");

		xnlParser.setShowErrors(true);
		xnlParser.setWriteDependencies(false);
		xnlParser.setEvaluate(true);
		return xnlParser.parse(templateHelper.fillTemplate(newObjectHtml, props));
	}

	/**
	 * Builds the reply page: the post being answered, rendered with "posttemplate", above a
	 * creation form set in the context of that post's root thread and its forum.
	 */
	private String getReplyHtml(ForumDataObject fdo, ElbedorPortletContext context,
			TemplateHelper templateHelper) {
		String replyHtml = context.getStringModuleParameter("replypagetemplate");
		String postTemplate = context.getStringModuleParameter("posttemplate");

		ForumDataObject thread = ForumPersistenceManager
				.getDataForumObject(this, fdo.getRootId(), getDatasource(),
						context);

		HashMap props = new HashMap();

		props.put("post", getPostTemplate(fdo, postTemplate, false, context,
				templateHelper));
		props.put("replyform", getNewObjectTemplate(
				thread.getForum(),
				thread,
				null,
				context,
				templateHelper));
		props.put("options", getOptionsHtml(fdo.getContentareaId(), false,
				context, templateHelper));
		// The page's own category chooser is turned off; the options marking the post's category
		// are still supplied.
		props.put("hasCategories", "0"); // in the reply page always the current category is marked

		// The outer page template is filled but not run through the XNL parser; the parts inside
		// it already were.
		return templateHelper.fillTemplate(replyHtml, props);
	}

	/**
	 * Renders one option per category, in map order, with the option whose id equals caId marked.
	 * With all true an "all" option comes first, marked only when no search category is set.
	 * Example: categories c1 and c2, caId "c2", all true: three options, only c2 marked when a
	 * search category is set.
	 */
	private String getOptionsHtml(String caId, boolean all,
			ElbedorPortletContext context, TemplateHelper templateHelper) {
		StringBuffer options = new StringBuffer();

		// options for filtering: if requested, the first element is "all categories"
		String optionsTemplate = context.getStringModuleParameter("optionTemplate");

		HashMap props;
		XnlParser xnlParser = XnlParser.getInstance("pxnl");

		xnlParser.setShowErrors(true);
		xnlParser.setWriteDependencies(false);
		xnlParser.setEvaluate(true);

		if (all) {
			props = new HashMap();

			props.put("optionvalue", "all");
			props.put("optionselected", searchCategory == null ? "1" : "0");
			props.put("optionname", context
					.getStringModuleParameter("allCategories"));

			options.append(xnlParser.parse(templateHelper.fillTemplate(optionsTemplate, props)));
		}

		Iterator it = categories.keySet().iterator();

		while (it.hasNext()) {
			String categoryId = (String) it.next();
			String categoryName = (String) categories.get(categoryId);

			props = new HashMap();

			props.put("optionvalue", categoryId);
			props.put("optionselected", categoryId.equals(caId) ? "1" : "0");
			props.put("optionname", categoryName);

			options.append(xnlParser.parse(templateHelper.fillTemplate(optionsTemplate, props)));
		}

		return options.toString();
	}

	/**
	 * One teaser entry: link to the forum's details, its name and its post count.
	 */
	private String getTeaserForumListHtml(ForumDataObject fdo,
			ElbedorPortletContext context, TemplateHelper templateHelper) {
		String teaserForumTemplate = context.getStringModuleParameter("teaserForumTemplate");

		PortletURL forumDetailsUrl = context.createActionURL();
		forumDetailsUrl.setParameter("action", "forumDetails");
		forumDetailsUrl.setParameter("forumId", fdo.getId());

		HashMap props = new HashMap();

		props.put("forumLink", forumDetailsUrl.toString());
		props.put("forum", fdo.getName());
		props.put("messagesNo", fdo.getPosts() + "");

		return templateHelper.fillTemplate(teaserForumTemplate, props);
	}

	/**
	 * The search form preselects the current search category, and the category chooser is enabled
	 * only in the thread list view.
	 */
	private String getSearchFormHtml(ElbedorPortletContext context, TemplateHelper templateHelper) {
		String searchFormTemplate = context.getStringModuleParameter("searchFormTemplate");
		PortletURL searchActionUrl = context.createActionURL();

		searchActionUrl.setParameter("action", "search");

		HashMap props = new HashMap();

		props.put("formaction", searchActionUrl.toString());
		props.put("searchText", StringUtils.escapeXML(searchText));
		props.put("hasCategories", (!categories.isEmpty() && status == STATUS_THREADS_LIST) ? "1" : "0");
		props.put("options", getOptionsHtml(searchCategory, true, context, templateHelper));

		return templateHelper.fillTemplate(searchFormTemplate, props);
	}

	/**
	 * Renders each object with the named template and returns the concatenation, or
	 * noResultMessage when the list is null or empty. Links and names depend on the object type: a
	 * thread (2) is its own thread, a forum (1) has only a forum link, and a post has both, looked
	 * up through its root.
	 */
	private String fillTemplateWithList(List results, ElbedorPortletContext context, TemplateHelper templateHelper,
		String templateName, String noResultMessage) {
		StringBuffer searchResults = new StringBuffer();

		if (results == null || results.size() == 0) {
			if (noResultMessage != null && noResultMessage.length() > 0) {
				searchResults.append(noResultMessage);
			}
		} else {
			String searchResultTemplate = context.getStringModuleParameter(templateName);
			HashMap props;
			ForumDataObject forum, thread, post;
			ElbedorPortletURL threadLinkActionUrl, postLinkActionUrl, forumLinkActionUrl;
			Iterator it = results.iterator();

			while (it.hasNext()) {
				post = (ForumDataObject) it.next();

				// All three URLs start with only the action parameter; the type branches below add
				// the ids that apply.
				postLinkActionUrl = (ElbedorPortletURL) context.createActionURL();
				postLinkActionUrl.setParameter("action", "threadDetails");

				threadLinkActionUrl = (ElbedorPortletURL) context.createActionURL();
				threadLinkActionUrl.setParameter("action", "threadDetails");

				forumLinkActionUrl = (ElbedorPortletURL) context.createActionURL();
				forumLinkActionUrl.setParameter("action", "forumDetails");

				props = new HashMap();

				if (post.getObjectType() == 2) {
					thread = post;
					forum = ForumPersistenceManager.getDataForumObject(this,
							post.getMotherId(), getDatasource(), context);

					postLinkActionUrl.setParameter("threadId", post.getId());
					threadLinkActionUrl.setParameter("threadId", thread
							.getId());
					forumLinkActionUrl.setParameter("forumId", forum.getId());
				} else if (post.getObjectType() == 1) {
					forum = post;
					thread = null;
					forumLinkActionUrl.setParameter("forumId", forum.getId());
					// For a forum, post is set to null so that the username and date fields below
					// fall back to the forum's own values.
					post = null;
				} else {
					thread = ForumPersistenceManager.getDataForumObject(this,
							post.getRootId(), getDatasource(), context);
					forum = ForumPersistenceManager.getDataForumObject(this,
							thread.getMotherId(), getDatasource(), context);

					postLinkActionUrl
							.setParameter("threadId", post.getRootId());
					threadLinkActionUrl.setParameter("threadId", thread
							.getId());
					forumLinkActionUrl.setParameter("forumId", forum.getId());
				}

				// Each link is read once with the timestamp, then the timestamp is switched off
				// and the URL read again for the "_nots" key, so this order must be kept.
				props.put("forumlink", forumLinkActionUrl.toString());
				forumLinkActionUrl.setActionUrlAppendTimestamp(false);
				props.put("forumlink_nots", forumLinkActionUrl.toString());
				props.put("threadlink", threadLinkActionUrl.toString());
				threadLinkActionUrl.setActionUrlAppendTimestamp(false);
				props.put("threadlink_nots", threadLinkActionUrl.toString());
				props.put("postlink", postLinkActionUrl.toString());
				postLinkActionUrl.setActionUrlAppendTimestamp(false);
				props.put("postlink_nots", postLinkActionUrl.toString());
				props.put("forumname", forum.getName());
				props.put("forumusername", forum.getCreator());
				props.put("forumposts", forum != null ? forum.getPosts() + ""
						: "0");
				props.put("forumapprovedposts", forum != null ? Integer
						.toString(forum.getApprovedPosts()) : "0");
				props.put("forumpoststoapprove",forum != null ? forum.getPostsToApprove() + ""
						: "0" );
				props.put("threadname", thread != null ? thread.getName() : "");
				props.put("threadusername",
						thread != null ? thread.getCreator() : "");
				props.put("threadposts", thread != null ? thread.getPosts()
						+ "" : "0");
				props.put("threadapprovedposts", thread != null ? Integer
							.toString(thread.getApprovedPosts()) : "0");
				props.put("threadpoststoapprove",thread != null ? thread.getPostsToApprove()
						+ "" : "0");
				props.put("postname", post != null ? post.getName() : "");
				props.put("username",
						post != null ? post.getCreator() : forum.getCreator());
				// The date is the creation time (of the post, or of the forum for forum entries)
				// in the detailed format.
				props.put("date", detailsViewDateFormat.format(new Date(post != null ? post
						.getCreationTime() : forum.getCreationTime())));
				searchResults.append(templateHelper.fillTemplate(searchResultTemplate, props));
			}
		}

		return searchResults.toString();
	}

	/**
	 * Attaches the thread and forum to each result object so that SearchResultResolver can build
	 * links and names, then renders the "resultlist" plugin. The result objects themselves are
	 * changed.
	 */
	private String getSearchResults(List results, ElbedorPortletContext context, TemplateHelper templateHelper,
			RenderRequest request, RenderResponse response) {
		StringBuffer searchResults = new StringBuffer();

		Iterator iter = results.iterator();

		while (iter.hasNext()) {
			ForumDataObject post = (ForumDataObject) iter.next();

			// A thread result is its own thread, and its forum is its mother. A post's thread
			// comes from its root id and its forum from that thread's mother.
			if (post.getObjectType() == 2) {
				post.setThread(post);
				post.setForum(ForumPersistenceManager.getDataForumObject(
						this, post.getMotherId(), getDatasource(), context));
			} else {
				post.setThread(ForumPersistenceManager.getDataForumObject(
						this, post.getRootId(), getDatasource(), context));
				post.setForum(ForumPersistenceManager.getDataForumObject(
						this, post.getThread().getMotherId(),
						getDatasource(), context));
			}
		}

		resultListDatasource.setForumList(results);

		try {
			searchResults.append(renderPlugin("resultlist", request, response));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return searchResults.toString();
	}

	/**
	 * Fills "messageTemplate" with the current message; doView clears the message right after.
	 */
	private String getMessageTemplate(ElbedorPortletContext context, TemplateHelper templateHelper) {
		String messageTemplate = context.getStringModuleParameter("messageTemplate");
		HashMap props = new HashMap();

		props.put("message", message);
		return templateHelper.fillTemplate(messageTemplate, props);
	}

	/**
	 * Builds a forum (type 1) from the form. The id is set only when the hidden "forumObjectId"
	 * field is non-empty, so a new forum has none and an edited one keeps its id.
	 */
	private ForumDataObject buildForum(ActionRequest actionRequest) {
		ForumDataObject forum = new ForumDataObject();

		forum.setModule(this);
		forum.setObjectType(1);

		if (actionRequest.getParameter("forumObjectId") != null && actionRequest.getParameter("forumObjectId").length() > 0) {
			forum.setId(actionRequest.getParameter("forumObjectId"));
		}

		// Forums always take the configured content area, not a form value.
		forum.setContentareaId(contentAreaId);
		forum.setName(actionRequest.getParameter("title"));
		forum.setMessage(actionRequest.getParameter("text"));
		forum.setCreatorId(getElbedorPortletContext().getUser().getId());
		forum.setGroup(forumGroup);

		escapeHtml(forum);

		return forum;
	}

	/**
	 * Builds a thread (type 2) from the form, using the form's category when categories are
	 * configured and DEFAULT_CATEGORY_ID when not.
	 */
	private ForumDataObject buildThread(ActionRequest actionRequest) {
		ForumDataObject thread = new ForumDataObject();

		thread.setModule(this);
		thread.setObjectType(2);

		if (actionRequest.getParameter("forumObjectId") != null && actionRequest.getParameter("forumObjectId").length() > 0) {
			thread.setId(actionRequest.getParameter("forumObjectId"));
		}

		if (!categories.isEmpty()) {
			thread.setContentareaId(actionRequest.getParameter("categoryId"));
		} else {
			thread.setContentareaId(DEFAULT_CATEGORY_ID);
		}

		// The mother is the forum id that "newThread" stored.
		thread.setMotherId(motherId);
		thread.setName(actionRequest.getParameter("title"));
		thread.setMessage(actionRequest.getParameter("text"));
		thread.setCreatorId(getElbedorPortletContext().getUser().getId());
		thread.setGroup(forumGroup);

		escapeHtml(thread);

		return thread;
	}

	/**
	 * Builds a post (type 3) from the form. When the submitted id belongs to a thread, the thread
	 * is built instead, so the post edit form can also edit a thread.
	 */
	private ForumDataObject buildPost(ActionRequest actionRequest, ElbedorPortletContext context) {
		ForumDataObject post = new ForumDataObject();

		post.setModule(this);
		post.setObjectType(3);

		if (actionRequest.getParameter("forumObjectId") != null && actionRequest.getParameter("forumObjectId").length() > 0) {
			post.setId(actionRequest.getParameter("forumObjectId"));
		}

		ForumDataObject fdo = ForumPersistenceManager
			.getDataForumObject(this, post.getId(), getDatasource(), context);

		// if we are actually editing a thread, we build the thread and return it.
		if (fdo != null && fdo.getObjectType() == 2) {
			return buildThread(actionRequest);
		}

		// With a content id, the mother is motherId when set, otherwise the content id, and the
		// root is always the content id. Example: a reply to post "p7" under content "c1" gets
		// mother "p7" and root "c1".
		if (contentId != null) {
			if (motherId != null && motherId.length() != 0) {
				post.setMotherId(motherId);
			} else {
				post.setMotherId(contentId);
			}

			post.setRootId(contentId);
		} else {
			post.setMotherId(motherId);
			post.setRootId(rootId);
		}

		post.setName(actionRequest.getParameter("title"));
		post.setMessage(actionRequest.getParameter("text"));
		post.setCreatorId(getElbedorPortletContext().getUser().getId());
		post.setGroup(forumGroup);

		escapeHtml(post);

		return post;
	}

	/**
	 * Returns an error message or null. The current status picks which subject and description
	 * checks apply; other statuses check nothing. Only a non-null value that is blank after
	 * trimming fails, and since the subject is checked second, its message wins when both fail.
	 * Example: status 6 with checkThreadSubject set and title "  " gives the "invalidSubject"
	 * parameter, or the English default when that parameter is missing.
	 */
	private String validateFields(ForumDataObject fdo) {
		String response;
		String validationMessage = "Please fill in all fields.";
		boolean checkSubject = false;
		boolean checkDescription = false;

		response = null;

		if(fdo != null){
			switch(status){
				case 5:
					checkSubject = checkForumSubject;
					checkDescription = checkForumDescription;
					break;
				case 6:
					checkSubject = checkThreadSubject;
					checkDescription = checkThreadDescription;
					break;
				case 7:
				case 11:
					checkSubject = checkPostSubject;
					checkDescription = checkPostDescription;
					break;
			}

			if(checkDescription){
				if(fdo.getMessage() != null && fdo.getMessage().trim().equals("")){
					response = getElbedorPortletContext().getStringModuleParameter("invalidDescription");
					if(response == null) {
						response = validationMessage;
					}
				}
			}

			if(checkSubject) {
				if(fdo.getName() != null && fdo.getName().trim().equals("")) {
					response = getElbedorPortletContext().getStringModuleParameter("invalidSubject");
					if(response == null) {
						response = validationMessage;
					}
				}
			}
		}

		return response;
	}

	/**
	 * performs post-processing of data objects before they are saved to the db
	 */
	private void postProcess(ForumDataObject fdo) {
		// Applies the same name cleanup as the build methods.
		escapeHtml(fdo);
	}

	/**
	 * Strips HTML from the name of the forum object; the message is kept as is.
	 */
	private void escapeHtml(ForumDataObject fdo) {
		// Null objects are ignored.
		if (fdo == null) {
			return;
		}

		String name = fdo.getName();

		if (name != null) {
			// Only the name passes through simpleStripHTML before saving.
			fdo.setName(StringUtils.simpleStripHTML(name));
		}

		String message = fdo.getMessage();

		if (message != null) {
			fdo.setMessage(message);
		}
	}

	/**
	 * Applies each configured pair with String.replaceAll in insertion order, so keys are regular
	 * expressions, replacements may use group references such as $1, and a later pattern sees the
	 * output of earlier ones.
	 */
	private String prepareLinks(String content) {
		Iterator it = linksFomating.keySet().iterator();

		while (it.hasNext()) {
			String toReplace = (String) it.next();
			String replacement = (String) linksFomating.get(toReplace);

			content = content.replaceAll(toReplace, replacement);
		}
		return content;
	}

	/**
	 * Forums of the configured content area and forum group.
	 */
	private List getForumsList(ElbedorPortletContext context) {
		List forums = ForumPersistenceManager.getForums(this, contentAreaId,
				forumGroup, getDatasource(), context);

		return forums;
	}

	/**
	 * Subscribed forums of the configured content area and group, keyed the way
	 * getForumListTemplate checks with containsKey.
	 */
	private Map getTeaserForumsList(ElbedorPortletContext context) {
		Map forums = ForumPersistenceManager.getSubscribedForums(this,
				getDatasource(), contentAreaId, forumGroup, context);
		return forums;
	}

	/**
	 * The context's datasource is fetched once and cached for the life of this instance, and is
	 * expected to be a CNWriteableDatasource.
	 */
	protected CNWriteableDatasource getDatasource() {
		if(dataSource == null) {
			ElbedorPortletContext context = getElbedorPortletContext();
			dataSource = (CNWriteableDatasource) context.getDatasource();
		}

		return dataSource;
	}

	/**
	 * Called when the module was changed; reads the module parameters.
	 */
	protected void onChanged() {
		// Re-reads all module parameters: ids, categories, initial view, templates, date formats,
		// link templates, validation flags, rules and the dynamic list. It ends with
		// updateProperties so the breadcrumb matches the state chosen here.
		ElbedorPortletContext context = getElbedorPortletContext();

		forumGroup = context.getStringModuleParameter("forumGroup");
		// A missing content area becomes DEFAULT_CONTENT_AREA_ID, so later calls never get a null
		// content area.
		contentAreaId = context.getStringModuleParameter("contentAreaId");
		if (contentAreaId == null) {
			contentAreaId = DEFAULT_CONTENT_AREA_ID;
		}

		considerContentarea = context
				.getBooleanModuleParameter("considerContentarea");
		contentId = context.getStringModuleParameter("contentid");

		// In the forum list currentId holds the content area id; doView's search branch loads an
		// object from it.
		if (status == STATUS_FORUMS_LIST) {
			currentId = contentAreaId;
		}

		// Only the first map in the "categories" list is read. Each entry is stored with key and
		// value swapped, so the configured values become the category ids this class uses.
		List catList = context.getListOfObjectsModuleParameter("categories");
		if (catList != null && !catList.isEmpty()) {
			try {
				Map catMap = (Map) catList.get(0);
				Iterator it = catMap.keySet().iterator();
				while (it.hasNext()) {
					Object key = it.next();
					Object value = catMap.get(key);
					categories.put(value, key);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		initialState = context.getBooleanModuleParameter("initialState");

		// An initial view is chosen only when "initialState" is set: the post list when a content
		// id is configured, else the first forum's thread list for the "threadList" focus view
		// (the forum list when there are no forums), else the forum list.
		if (initialState) {
			if (contentId != null) {
				status = STATUS_POSTS_LIST;
			} else {
				String initialFocusView = context
						.getStringModuleParameter("initialFocusView");
				if ("threadList".equals(initialFocusView)) {
					List forums = getForumsList(context);
					if (forums != null && forums.size() > 0) {
						status = STATUS_THREADS_LIST;
						currentId = ((ForumDataObject) forums.get(0)).getId();
					} else {
						status = STATUS_FORUMS_LIST;
					}
				} else {
					status = STATUS_FORUMS_LIST;
				}
			}

			searchText = null;
		}

		noMatchFound = context.getStringModuleParameter("noMatchFound");

		objectProperties = context.getStringModuleParameter("objectproperties");
		objectPropertiesHTMLTemplate = context
				.getStringModuleParameter("templateobjprops");
		objectPropertiesFieldTemplate = context
				.getStringModuleParameter("fieldtemplateobjprops");
		// A custom pattern replaces the default formatter. A missing parameter or an invalid
		// pattern throws a RuntimeException from the SimpleDateFormat constructor, and the
		// previous formatter is kept.
		try {
			listViewDateFormat = new SimpleDateFormat(context.getStringModuleParameter("listViewDateFormat"),
					locale
			);
		}catch (RuntimeException e) {
			// ignore exception
		}
		try {
			detailsViewDateFormat = new SimpleDateFormat(context.getStringModuleParameter("detailsViewDateFormat"),
					locale
			);
		}catch (RuntimeException e) {
			// ignore exception
		}

		forumHasObjectProps = context.getBooleanModuleParameter("forumobjprops");
		threadHasObjectProps = context.getBooleanModuleParameter("threadobjprops");
		postHasObjectProps = context.getBooleanModuleParameter("postobjprops");

		String linkList = context.getStringModuleParameter("linkTemplates");

		if (linkList != null) {
			// The sequence "]]!>" in the parameter is turned into "]]>" before parsing.
			linkList = MiscUtils.replaceAll(linkList, "]]!>", "]]>");

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder;
			Document document;

			try {
				// do not resolve external entities or DTDs
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.setExpandEntityReferences(false);

				builder = factory.newDocumentBuilder();
				document = builder.parse(new InputSource(new StringReader(
						linkList)));

				// Expects a <replacements> element whose child elements each contain a <toReplace>
				// and a <replacement> element, with names matched case-insensitively. Comments and
				// text nodes are skipped, and on any parse error the error is logged and the pairs
				// read so far are kept.
				NodeList nlist = document.getElementsByTagName("replacements");
				Element e = (Element) nlist.item(0);

				nlist = e.getChildNodes();

				for (int i = 0; i < nlist.getLength(); i++) {
					Node node = nlist.item(i);
					int nodeType = node.getNodeType();

					if (nodeType != Node.COMMENT_NODE
							&& nodeType != Node.TEXT_NODE) {
						NodeList childs = node.getChildNodes();
						String toReplace = null;
						String replacement = null;

						for (int j = 0; j < childs.getLength(); j++) {
							Node n = childs.item(j);
							int nType = n.getNodeType();

							if (nType != Node.COMMENT_NODE
									&& nType != Node.TEXT_NODE) {
								String value = n.getNodeName();

								if (value.equalsIgnoreCase("toReplace")) {
									// The first child's node value is used, so each element is
									// expected to hold text directly; an empty element has no
									// first child and ends parsing through the catch below.
									toReplace = n.getFirstChild()
											.getNodeValue();
								} else if (value.equalsIgnoreCase("replacement")) {
									replacement = n.getFirstChild()
											.getNodeValue();
								}
							}
						}

						// Entries missing either part are ignored; a repeated pattern keeps its
						// first position but takes the newer replacement.
						if (toReplace != null && replacement != null) {
							linksFomating.put(toReplace, replacement);
						}
					}
				}
			} catch (Exception ex) {
				logger.error(
						"error while parsing link templates, moduleId '"
								+ getModuleId() + "'", ex);
			}
		}

		String checkPostSubjectParam = context.getStringModuleParameter("checkPostSubject");
		// Only the text "true" in any letter case sets a flag; any other value or a missing
		// parameter leaves it unchanged.
		if(checkPostSubjectParam != null && checkPostSubjectParam.compareToIgnoreCase("true") == 0){
			checkPostSubject = true;
		}
		String checkPostDescriptionParam = context.getStringModuleParameter("checkPostDescription");
		if(checkPostDescriptionParam != null && checkPostDescriptionParam.compareToIgnoreCase("true") == 0) {
			checkPostDescription = true;
		}
		String checkThreadSubjectParam = context.getStringModuleParameter("checkThreadSubject");
		if (checkThreadSubjectParam != null && checkThreadSubjectParam.compareToIgnoreCase("true") == 0) {
			checkThreadSubject = true;
		}
		String checkThreadDescriptionParam = context.getStringModuleParameter("checkThreadDescription");
		if (checkThreadDescriptionParam!= null && checkThreadDescriptionParam.compareToIgnoreCase("true") == 0) {
			checkThreadDescription = true;
		}
		String checkForumSubjectParam = context.getStringModuleParameter("checkForumSubject");
		if (checkForumSubjectParam != null && checkForumSubjectParam.compareToIgnoreCase("true") == 0) {
			checkForumSubject = true;
		}
		String checkForumDescriptionParam = context.getStringModuleParameter("checkForumDescription");
		if (checkForumDescriptionParam != null && checkForumDescriptionParam.compareToIgnoreCase("true") == 0) {
			checkForumDescription = true;
		}

		String noEmtptySearchParam = context.getStringModuleParameter("noemptysearch");
		if (noEmtptySearchParam != null && noEmtptySearchParam.compareToIgnoreCase("true") == 0) {
			noEmtptySearch = true;
		}

		// The property plugin is created here only if onLoad did not already create it.
		if ((forumHasObjectProps || threadHasObjectProps || postHasObjectProps)
				&& objectPropertyPlugin == null) {
		    createObjectPropertyPlugin(null);
		}

		deleteRule = context.getRuleModuleParameter("deleteRule");
		editRule = context.getRuleModuleParameter("editRule");
		createForumRule = context.getRuleModuleParameter("createForumRule");
		createThreadRule = context.getRuleModuleParameter("createThreadRule");
		createPostRule = context.getRuleModuleParameter("createPostRule");
		approveRule = context.getRuleModuleParameter("approveRule");

		// Kept for doView, which checks its type before using the dynamic-list teaser.
		dynList = context.getListOfObjectsModuleParameter("dynListSearch");

		updateProperties();
	}

	/**
	 * Creates the ObjectPropertyPlugin without a content id, registers it as "objprop1" with its
	 * templates and an "OK" submit label, and routes its events to onPluginEvent. A failure is
	 * printed, and objectPropertyPlugin keeps its previous value.
	 */
	private void createObjectPropertyPlugin(String contentID) {
		try {
			objectPropertyPlugin = ObjectPropertyPlugin.createPlugin(
					contentID,
					"Form1",
					objectProperties,
					getPortalPropertyResolver(),
					getDatasource());
			registerPlugin("objprop1", objectPropertyPlugin);
			objectPropertyPlugin.setFieldTemplate(objectPropertiesFieldTemplate);
			objectPropertyPlugin.setFormTemplate(objectPropertiesHTMLTemplate);
			objectPropertyPlugin.setDescription("SUBMIT", "OK");
			addPluginListener("objprop1", this, "onPluginEvent");
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the four list plugins, binds each to its datasource and resolver, and registers them
	 * under the names that renderPlugin uses in the list and search views.
	 */
	private void createListPlugins() {
		ListPlugin postListPlugin = (ListPlugin) getElbedorPortletContext()
				.createPlugin("ListPlugin", "postlist", getPortletConfig());
		postListPlugin.setDatasource(postListDatasource);
		postListPlugin.setResolver(new PostResolver());
		registerPlugin("postlist", postListPlugin);

		ListPlugin threadListPlugin = (ListPlugin) getElbedorPortletContext()
				.createPlugin("ListPlugin", "threadlist", getPortletConfig());
		threadListPlugin.setDatasource(threadListDatasource);
		threadListPlugin.setResolver(new ThreadResolver());
		registerPlugin("threadlist", threadListPlugin);

		ListPlugin forumListPlugin = (ListPlugin) getElbedorPortletContext()
				.createPlugin("ListPlugin", "forumlist", getPortletConfig());
		forumListPlugin.setDatasource(forumListDatasource);
		forumListPlugin.setResolver(new ForumResolver());
		registerPlugin("forumlist", forumListPlugin);

		resultListPlugin = (ListPlugin) getElbedorPortletContext()
				.createPlugin("ListPlugin", "resultlist", getPortletConfig());
		resultListPlugin.setDatasource(resultListDatasource);
		resultListPlugin.setResolver(new SearchResultResolver());
		registerPlugin("resultlist", resultListPlugin);
	}

	private void setObjectPropertyPluginContent(String objectId) {
		// Points the property form at the created or edited object before the property view is
		// rendered.
		objectPropertyPlugin.setContentID(objectId);
	}

	public void onPluginEvent(EventRequest eventRequest,
			EventResponse eventResponse) {
		// After the base class handles the plugin event, a property-form state returns to its
		// matching list; any other status is left as it is.
		super.onPluginEvent(eventRequest, eventResponse);

		switch (status) {
		case STATUS_FORUM_OBJPROPS_FORM:
			status = STATUS_FORUMS_LIST;
			break;
		case STATUS_THREAD_OBJPROPS_FORM:
			status = STATUS_THREADS_LIST;
			break;
		case STATUS_POST_OBJPROPS_FORM:
			status = STATUS_POSTS_LIST;
			break;
		}
	}

	/**
	 * The isCan* getters expose the permission flags that the may* methods use as their fallback.
	 */
	public boolean isCanApprove() {
		return canApprove;
	}

	public boolean isCanCreateForum() {
		return canCreateForum;
	}

	public boolean isCanEditForum() {
		return canEditForum;
	}

	public boolean isCanEditThread() {
		return canEditThread;
	}

	public boolean isCanPost() {
		return canPost;
	}

	public boolean isCanCreateThread() {
		return canCreateThread;
	}

	public boolean isCanDeleteForum() {
		return canDeleteForum;
	}

	public boolean isCanDeleteThread() {
		return canDeleteThread;
	}

	/*
	 * (non-Javadoc)
	 * @see com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet#getProperty(java.lang.String)
	 */
	public Object getProperty(String key) {
		// Values from the base class win; only keys it does not know are answered from this
		// module's state.
		Object superProperty = super.getProperty(key);

		if (superProperty != null)
			return superProperty;

		// "categories" gives the configured ids, or a one-element set holding DEFAULT_CATEGORY_ID
		// when none are configured. "currentView" gives the status number as a string, and
		// "searchResults" gives "1" while a search is active.
		if ("contentAreaId".equals(key))
			return contentAreaId;
		else if ("categories".equals(key))
			return categories.isEmpty() ? Collections
					.singleton(DEFAULT_CATEGORY_ID) : categories.keySet();
		else if ("subscriptions".equals(key))
			return ForumPersistenceManager.getSubscriptions(this,
					getDatasource(), contentAreaId, forumGroup,
					getElbedorPortletContext());
		else if ("currentForumName".equals(key))
			return currentForumName;
		else if ("currentForumUrl".equals(key))
			return currentForumUrl;
		else if ("currentView".equals(key))
			return status + "";
		else if ("searchResults".equals(key))
			return searchText != null ? "1" : "0";

		return null;
	}

	public boolean getConsiderContentarea() {
		return considerContentarea;
	}

	protected void onLoad() {
		// Reads the object-property configuration, creates the property plugin when any type uses
		// it, and registers the four list plugins, which doView needs before any list is rendered.
		super.onLoad();

		ElbedorPortletContext context = getElbedorPortletContext();
		objectProperties = context.getStringModuleParameter("objectproperties");
		objectPropertiesHTMLTemplate = context
				.getStringModuleParameter("templateobjprops");
		objectPropertiesFieldTemplate = context
				.getStringModuleParameter("fieldtemplateobjprops");
		forumHasObjectProps = context.getBooleanModuleParameter("forumobjprops");
		threadHasObjectProps = context.getBooleanModuleParameter("threadobjprops");
		postHasObjectProps = context.getBooleanModuleParameter("postobjprops");

		if (forumHasObjectProps || threadHasObjectProps || postHasObjectProps) {
			createObjectPropertyPlugin(null);
		}

		createListPlugins();
	}

        /**
         * Create a rule tree with the Rule to fetch only approved posts
         * of the current Thread. The rule is altered by the {@link #addBaseRule(String, int)}
         * method, so that the configured "filterPost" rule
         * is also evaluated.
         */
	public RuleTree getApprovedPostsRuleTree() {
            // Built on the first call and reused. The rule selects objects whose root is data.id
            // and whose approval flag is 1, joined with the configured post filter through
            // addBaseRule; data.id is resolved through the map registered under "data".
            if (approvedPostsRuleTree == null) {
                    String rule = " object.obj_type == 81102 " +
                                    "&& object.forum_root_id == data.id " +
                                    "&& object.forum_flag_approved == 1";

                    rule = addBaseRule(rule, 3);
                    try {
                        approvedPostsRuleTree = getElbedorPortletContext().createPortalRuleTree();

                        approvedPostsRuleTree.addResolver("data", new HashMap());
                        approvedPostsRuleTree.parse(rule);
                    } catch (ParserException ex) {
                        logger.error("error while creating approvedPostsRuleTree", ex);
                    }
            }

            return approvedPostsRuleTree;
	}

	/**
         * Create a rule tree with the Rule to fetch all posts
         * of the current Thread. The rule is altered by the {@link #addBaseRule(String, int)}
         * method, so that the configured "filterPost" rule
         * is also evaluated.
         */
	public RuleTree getAllPostsRuleTree() {
		if (allPostsRuleTree == null) {
			// Same rule without the approval condition, so posts in every approval state are
			// selected.
			String rule = " object.obj_type == 81102 "	+ "&& object.forum_root_id == data.id";

			rule = addBaseRule(rule, 3);

			try {
				allPostsRuleTree = getElbedorPortletContext().createPortalRuleTree();

				allPostsRuleTree.addResolver("data", new HashMap());
				allPostsRuleTree.parse(rule);
			} catch (ParserException ex) {
				logger.error("error while creating allPostsRuleTree", ex);
			}
		}

		return allPostsRuleTree;
	}

	/**
         * Create a rule tree with the Rule to fetch only new,
         * deleted and edited posts of the current Thread.
         * The rule is altered by the {@link #addBaseRule(String, int)}
         * method, so that the configured "filterPost" rule
         * is also evaluated.
         */
	public RuleTree getWaitingPostsRuleTree() {
		if (waitingPostsRuleTree == null) {
			// Selects flags 2, 4 and 3, the states the resolvers mark as new, deleted and edited.
			String rule = " object.obj_type == 81102 " +
					"&& object.forum_root_id == data.id "
					+ "&& (object.forum_flag_approved == 2 "	+ "||  object.forum_flag_approved == 4 "	+ "||  object.forum_flag_approved == 3)";

			rule = addBaseRule(rule, 3);
			try {
				waitingPostsRuleTree = getElbedorPortletContext().createPortalRuleTree();

				waitingPostsRuleTree.addResolver("data", new HashMap());
				waitingPostsRuleTree.parse(rule);
			} catch (ParserException ex) {
				logger.error("error while creating waitingPostsRuleTree", ex);
			}
		}

		return waitingPostsRuleTree;
	}

	/**
         * Adds the base rule for the objects of the given objectType to the given rule.
         * The base rule is configured in the module parameters.
         * @param rule Rule to which the base rule is to be added
         * @param objectType Type of the object to get the base rule for
         * @return rule with added base rule.
         */
	public String addBaseRule(String rule, int objectType) {
		// Joins the filter configured for the type to the given rule with " AND ", wrapped in
		// parentheses. The string parameter is preferred; the Rule parameter's rule string is used
		// only when no string is set, and an unknown type returns the rule unchanged. Example:
		// rule "a == 1" with filterPost "b == 2" gives "a == 1 AND (b == 2)", while an empty rule
		// gives just "(b == 2)".
		StringBuffer combinedRule = new StringBuffer(rule);
		ElbedorPortletContext context = getElbedorPortletContext();
		String ruleString = null;
		Rule ruleObject = null;

		switch(objectType){
			case 1:
				ruleString = context.getStringModuleParameter("filterForum");
				ruleObject = context.getRuleModuleParameter("filterForum");
				break;
			case 2:
				ruleString = context.getStringModuleParameter("filterThread");
				ruleObject = context.getRuleModuleParameter("filterThread");
				break;
			case 3:
				ruleString = context.getStringModuleParameter("filterPost");
				ruleObject = context.getRuleModuleParameter("filterPost");
				break;
		}

		if (ruleString != null && ruleString.length() > 0) {
			if (combinedRule.length() > 0) {
				combinedRule.append(" AND ");
			}

			combinedRule.append("(").append(ruleString).append(")");
		} else if (ruleObject != null && ruleObject.getRuleTree() != null && ruleObject.getRuleTree().getRuleString() != null
				&& ruleObject.getRuleTree().getRuleString().length() > 0) {

			if (combinedRule.length() > 0) {
				combinedRule.append(" AND ");
			}

			combinedRule.append("(").append(ruleObject.getRuleTree().getRuleString()).append(")");
		}

		return combinedRule.toString();
	}

	/**
         * Get the sort order for the given objecttype.
         * @param objectType objectType of which the sortOrder is required
         * @param defaultSortOrder default sort order to be returned,
         * if there is no sortOrder specified for the objectType
         * @return sort order
         */
	public int getSortOrder(int objectType, int defaultSortOrder) {
		// Reads the type's sort-order parameter through parseSortOrder; unknown types get the
		// default.
		switch(objectType){
			case 1:
				return parseSortOrder(
					getElbedorPortletContext().getStringModuleParameter("forum_sortorder"),
					defaultSortOrder);
			case 2:
				return parseSortOrder(
					getElbedorPortletContext().getStringModuleParameter("thread_sortorder"),
					defaultSortOrder);
			case 3:
				return parseSortOrder(
					getElbedorPortletContext().getStringModuleParameter("post_sortorder"),
					defaultSortOrder);
			default:
				return defaultSortOrder;
		}
	}

	public static final int parseSortOrder(String sortOrder) {
		// Falls back to 1, the ascending value.
		return parseSortOrder(sortOrder, 1);
	}

	public static final int parseSortOrder(String sortOrder, int defaultSortOrder) {
		// The match is case-sensitive: "DESC" gives 2, "ASC" gives 1, and any other value,
		// including "desc" or null, gives the default.
		if ("DESC".equals(sortOrder)){
			return 2;
		} else if( "ASC".equals(sortOrder)) {
			return 1;
		} else {
			return defaultSortOrder;
		}
	}

	/**
         * Get the sort column for objects of the given type.
         * @param objectType objectType of which the sortColumn is required
         * @param defaultSortColumn default sort column to be returned,
         * if no sortcolumn is specified for the given objectType
         * @return sort column
         */
	public String getSortColumn(int objectType, String defaultSortColumn) {
		// A configured column is used only if ForumPersistenceManager.isAttributeName accepts it;
		// otherwise, and for unknown types, the default is returned.
		String configuredColumn;

		switch(objectType){
			case 1:
				configuredColumn = getElbedorPortletContext().getStringModuleParameter("forum_sortcolumn");
				if (ForumPersistenceManager.isAttributeName(configuredColumn)) {
					return configuredColumn;
				} else {
					return defaultSortColumn;
				}
			case 2:
				configuredColumn = getElbedorPortletContext().getStringModuleParameter("thread_sortcolumn");
				if (ForumPersistenceManager.isAttributeName(configuredColumn)) {
					return configuredColumn;
				} else {
					return defaultSortColumn;
				}
			case 3:
				configuredColumn = getElbedorPortletContext().getStringModuleParameter("post_sortcolumn");
				if (ForumPersistenceManager.isAttributeName(configuredColumn)) {
					return configuredColumn;
				} else {
					return defaultSortColumn;
				}
			default:
				return defaultSortColumn;
		}
	}

	/**
         * Test, if the user may delete the given object.
         * Objects may be deleted, if the configured deleteRule
         * matches the object or if the user has the proper permission
         * (e.g. the canDeleteForum property, if we are dealing with a Forum)
         */
	public boolean mayDeleteObject(ForumDataObject object) {
		// A matching delete rule allows deletion of any type. Otherwise forums need the
		// delete-forum flag, threads the delete-thread flag, and posts either edit flag.
		if (object == null) {
			return false;
		}

		if (deleteRule != null && deleteRule.match(object))
			return true;

		switch (object.getObjectType()) {
		case 1:
			return isCanDeleteForum();
		case 2:
			return isCanDeleteThread();
		case 3:
			return isCanEditForum() || isCanEditThread();
		default:
			return false;
		}
	}

	/**
         * Test, if the user may delete the objects from
         * the given collection
         * @param objectList collection with objects
         * @return true, if the user may delete at least one of the given objects
         * @see #mayDeleteObject(ForumDataObject)
         */
	public boolean mayDeleteObjectsFrom(List objectList){
		// True as soon as one ForumDataObject in the list may be deleted. Other element types are
		// skipped, and a null or empty list gives false.
		if (objectList == null || objectList.isEmpty()) {
			return false;
		}

		Iterator iter = objectList.iterator();

		while (iter.hasNext()) {
			Object element = iter.next();

			if (element instanceof ForumDataObject	&& mayDeleteObject((ForumDataObject) element)) {
				return true;
			}
		}

		return false;
	}

	/**
         * Test, if the user may edit the objects from
         * the given collection
         * @param objectList collection with objects
         * @return true, if the user may edit at least one of the given objects
         * @see #mayEditObject(ForumDataObject)
         */
	public boolean mayEditObjectsFrom(List objectList) {
		// Same scan as mayDeleteObjectsFrom, using mayEditObject.
		if (objectList == null || objectList.isEmpty()) {
			return false;
		}

		Iterator iter = objectList.iterator();

		while (iter.hasNext()) {
			Object element = iter.next();

			if (element instanceof ForumDataObject
					&& mayEditObject((ForumDataObject) element)) {
				return true;
			}
		}

		return false;
	}

	/**
         * Test, if the user may edit the object.
         * Objects may be edited, if the configured editRule
         * matches the object or if the user has the proper permission
         * (e.g. the canEditForum property, if we are dealing with a Forum)
         */
	public boolean mayEditObject(ForumDataObject object) {
		// A matching edit rule allows editing of any type. Otherwise forums need the edit-forum
		// flag, and threads and posts need either edit flag.
		if (object == null) {
			return false;
		}

		if (editRule != null && editRule.match(object)) {
			return true;
		}

		switch (object.getObjectType()) {
		case 1:
			return isCanEditForum();
		case 2:
			return isCanEditThread() || isCanEditForum();
		case 3:
			return isCanEditForum() || isCanEditThread();
		default:
			return false;
		}
	}

	/**
         * Test, if the user may create objects of the given type
         * as a child of the motherObject.
         * Objects may be created, if the configured create rule for the
         * given type matches the motherObject or if the user has the proper permission
         * (e.g. the canCreateForum property, if we are dealing with a Forum)
         * @param motherObject Object resolvable pointing to the child's mother or
         * null, if motherObject does not need to be checked, e.g. for forums
         * @param objectType type of the child that is to be added
         * @return true, if the user may create the child
         */
	public boolean mayCreateObject(Resolvable motherObject, int objectType) {
		// The rule for the child type is matched against the mother, which is null for forums;
		// without a match the type's flag decides, and an unknown type gives false.
		switch (objectType) {
		case 1:
			if(createForumRule != null && createForumRule.match(motherObject)) {
				return true;
			}
			return isCanCreateForum();
		case 2:
			if (createThreadRule != null && createThreadRule.match(motherObject)) {
				return true;
			}
			return isCanCreateThread();
		case 3:
			if (createPostRule != null && createPostRule.match(motherObject)) {
				return true;
			}
			return isCanPost();
		default:
			return false;
		}
	}

	/**
         * Test, if the user may approve the given object.
         * Objects may be approved, if the configured approveRule
         * matches the object or if autoApprove is enabled and the object
         * was created by the current user.
         */
	public boolean mayApproveObject(ForumDataObject object) {
		// With "autoApprove" set to "true" (trimmed, any letter case), the object's creator may
		// approve it; otherwise only a matching approve rule allows approval. No flag fallback
		// applies here.
		if (object == null) {
			return false;
		}

		ElbedorPortletContext context = getElbedorPortletContext();
		boolean autoApprove = false;
		if (context.getStringModuleParameter("autoApprove") != null) {
			autoApprove = context.getStringModuleParameter("autoApprove").trim().equalsIgnoreCase("true");
		}

		if (autoApprove && object.getCreatorId().equals(context.getUser().getId())) {
			return true;
		}

		if (approveRule != null && approveRule.match(object)) {
			return true;
		} else {
			return false;
		}
	}

	/**
         * Test, if the user may approve the objects from
         * the given collection
         * @param objectList collection with objects
         * @return true, if the user may approve at least one of the given objects
         * @see #mayApproveObject(ForumDataObject)
         */
	public boolean mayApproveObjectsFrom(List objectList) {
		// Same scan as mayDeleteObjectsFrom, using mayApproveObject.
		if (objectList == null || objectList.isEmpty()) {
			return false;
		}

		Iterator iter = objectList.iterator();

		while (iter.hasNext()) {
			Object element = iter.next();

			if (element instanceof ForumDataObject
					&& mayApproveObject((ForumDataObject) element)) {
				return true;
			}
		}

		return false;
	}
}
