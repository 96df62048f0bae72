package com.elbedor.portalnode.genericmodules.forum2;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.DatasourceException;
import com.elbedor.api.lib.datasource.DatasourceRecordSet;
import com.elbedor.api.lib.datasource.DatasourceRow;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.resolving.Changeable;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.lib.rule.RuleTree;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.lib.datasource.CNWriteableDatasource;
import com.elbedor.lib.log.NodeLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the objects of the forum module in a content repository datasource: forums,
 * threads and posts are objects of type 81102 (attribute forum_type 1, 2, 3), subscriptions
 * objects of type 81103. A forum object's forum_flag_approved is 1 (approved), 2 (new), 3 (edited
 * version of the object forum_id_to_replace) or 4 (deleted, waiting for approval).
 */
public class ForumPersistenceManager {

	private static NodeLogger logger = NodeLogger.getNodeLogger(ForumPersistenceManager.class);

	/**
	 * attributes of the forum objects
	 */
	private static final List ATTRIBUTES = Arrays.asList(new String[] { "name", "forum_type", "forum_message", "forum_creator", "forum_creator_id",
			"forum_creator_email", "forum_contentarea_id", "forum_group", "forum_mother_id", "forum_root_id", "forum_flag_approved",
			"forum_id_to_replace", "forum_creation_time", "forum_edit_time" });

	/**
	 * Get whether the name is the name of an attribute of the forum objects
	 * @param name name
	 * @return true for an attribute name
	 */
	public static boolean isAttributeName(String name) {
		return name != null && ATTRIBUTES.contains(name);
	}

	/**
	 * Query the datasource with a rule; data.* in the rule are the given values
	 * @return list of the found objects (as stored)
	 */
	private static List query(ElbedorForumModule module, CNWriteableDatasource ds, RuleTree ruleTree, Map data, String sortBy, int sortOrder) {
		List result = new ArrayList();

		ruleTree.addResolver("data", data);
		try {
			synchronized (ds) {
				ds.setRuleTree(ruleTree);
				DatasourceRecordSet rows = ds.getResult(-1, -1, sortBy, sortBy != null ? sortOrder : Datasource.SORT_NONE);

				for (Iterator i = rows.iterator(); i.hasNext();) {
					result.add(((DatasourceRow) i.next()).toObject());
				}
			}
		} catch (DatasourceException e) {
			logger.error("error while querying forum objects with {" + ruleTree.getRuleString() + "}", e);
			throw new RuntimeException("error while querying forum objects with {" + ruleTree.getRuleString() + "}", e);
		}
		return result;
	}

	/**
	 * Query the datasource with a rule string
	 */
	private static List query(ElbedorForumModule module, CNWriteableDatasource ds, String rule, Map data, String sortBy, int sortOrder) {
		RuleTree ruleTree = module.getElbedorPortletContext().createPortalRuleTree();

		try {
			ruleTree.parse(rule);
		} catch (ParserException e) {
			logger.error("error while parsing rule {" + rule + "}", e);
			return new ArrayList();
		}
		return query(module, ds, ruleTree, data, sortBy, sortOrder);
	}

	/**
	 * Make a map of the given names and values
	 */
	private static Map data(String[] namesAndValues) {
		Map data = new HashMap();

		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			data.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return data;
	}

	/**
	 * Make the forum object of a stored object
	 */
	private static ForumDataObject toForumObject(ElbedorForumModule module, Resolvable o) {
		ForumDataObject fdo = new ForumDataObject();

		fdo.setModule(module);
		fdo.setSource(o);
		fdo.setId(ObjectTransformer.getString(o.get("contentid"), null));
		fdo.setObjectType(ObjectTransformer.getInt(o.get("forum_type"), 0));
		fdo.setName(ObjectTransformer.getString(o.get("name"), ""));
		fdo.setMessage(ObjectTransformer.getString(o.get("forum_message"), ""));
		fdo.setCreator(ObjectTransformer.getString(o.get("forum_creator"), null));
		fdo.setCreatorId(ObjectTransformer.getString(o.get("forum_creator_id"), null));
		fdo.setCreatorEmail(ObjectTransformer.getString(o.get("forum_creator_email"), null));
		fdo.setContentareaId(ObjectTransformer.getString(o.get("forum_contentarea_id"), null));
		fdo.setGroup(ObjectTransformer.getString(o.get("forum_group"), null));
		fdo.setMotherId(ObjectTransformer.getString(o.get("forum_mother_id"), null));
		fdo.setRootId(ObjectTransformer.getString(o.get("forum_root_id"), null));
		fdo.setIdToReplace(ObjectTransformer.getString(o.get("forum_id_to_replace"), null));
		fdo.setApprovalStatus(ObjectTransformer.getInt(o.get("forum_flag_approved"), 1));
		fdo.setCreationTime(ObjectTransformer.getLong(o.get("forum_creation_time"), 0));
		fdo.setEditTime(ObjectTransformer.getLong(o.get("forum_edit_time"), 0));
		return fdo;
	}

	/**
	 * Make the forum objects of the rows of a record set
	 * @param rows rows of stored forum objects
	 * @param module forum module
	 * @return list of {@link ForumDataObject}s
	 */
	public static List fetchObjects(DatasourceRecordSet rows, ElbedorForumModule module) {
		List result = new ArrayList();

		if (rows == null) {
			return result;
		}
		for (Iterator i = rows.iterator(); i.hasNext();) {
			Object o = i.next();

			o = o instanceof DatasourceRow ? ((DatasourceRow) o).toObject() : o;
			if (o instanceof Resolvable) {
				result.add(toForumObject(module, (Resolvable) o));
			}
		}
		return result;
	}

	/**
	 * Read a forum object without its forum and thread
	 */
	private static ForumDataObject load(ElbedorForumModule module, String id, CNWriteableDatasource ds) {
		if (id == null || id.length() == 0) {
			return null;
		}
		List found = query(module, ds, "object.obj_type == 81102 && object.contentid == data.id", data(new String[] { "id", id }), null, 0);

		return found.isEmpty() ? null : toForumObject(module, (Resolvable) found.get(0));
	}

	/**
	 * Read a forum object with the forum (and thread) it belongs to
	 * @param module forum module
	 * @param id contentid of the object
	 * @param ds datasource
	 * @param context module context
	 * @return object or null if it does not exist
	 */
	public static ForumDataObject getDataForumObject(ElbedorForumModule module, String id, CNWriteableDatasource ds, ElbedorPortletContext context) {
		ForumDataObject fdo = load(module, id, ds);

		if (fdo == null) {
			return null;
		}
		if (fdo.getObjectType() == 2) {
			fdo.setForum(load(module, fdo.getMotherId(), ds));
		} else if (fdo.getObjectType() == 3) {
			ForumDataObject thread = load(module, fdo.getRootId(), ds);

			if (thread != null) {
				thread.setForum(load(module, thread.getMotherId(), ds));
				fdo.setForum(thread.getForum());
			}
			fdo.setThread(thread);
		}
		return fdo;
	}

	/**
	 * Get whether the current user sees the object: approved (or deleted, waiting) objects are seen by all,
	 * new and edited ones by their creator and the approvers
	 */
	private static boolean isVisible(ElbedorForumModule module, ForumDataObject fdo, ElbedorPortletContext context) {
		if (fdo.getApprovalStatus() == 1 || fdo.getApprovalStatus() == 4) {
			return true;
		}
		String userId = context.getUser() != null ? context.getUser().getId() : null;

		return (userId != null && userId.equals(fdo.getCreatorId())) || module.mayApproveObject(fdo);
	}

	/**
	 * Count the posts of a thread (or of the threads of a forum)
	 */
	private static void countPosts(ElbedorForumModule module, ForumDataObject fdo, List posts) {
		int approved = 0;
		int toApprove = 0;

		for (Iterator i = posts.iterator(); i.hasNext();) {
			int status = ObjectTransformer.getInt(((Resolvable) i.next()).get("forum_flag_approved"), 1);

			if (status == 1) {
				approved++;
			} else {
				toApprove++;
			}
		}
		fdo.setPosts(fdo.getPosts() + posts.size());
		fdo.setApprovedPosts(fdo.getApprovedPosts() + approved);
		fdo.setPostsToApprove(fdo.getPostsToApprove() + toApprove);
	}

	/**
	 * Fill the counters of a forum (threads and posts) or of a thread (posts)
	 */
	private static void count(ElbedorForumModule module, ForumDataObject fdo, CNWriteableDatasource ds) {
		if (fdo.getObjectType() == 1) {
			List threads = query(module, ds, "object.obj_type == 81102 && object.forum_type == 2 && object.forum_mother_id == data.id",
					data(new String[] { "id", fdo.getId() }), null, 0);
			int approved = 0;

			for (Iterator i = threads.iterator(); i.hasNext();) {
				Resolvable thread = (Resolvable) i.next();

				if (ObjectTransformer.getInt(thread.get("forum_flag_approved"), 1) == 1) {
					approved++;
				}
				countPosts(module, fdo, query(module, ds, "object.obj_type == 81102 && object.forum_type == 3 && object.forum_root_id == data.id",
						data(new String[] { "id", ObjectTransformer.getString(thread.get("contentid"), null) }), null, 0));
			}
			fdo.setThreads(threads.size());
			fdo.setApprovedThreads(approved);
			fdo.setThreadsToApprove(threads.size() - approved);
		} else if (fdo.getObjectType() == 2) {
			countPosts(module, fdo, query(module, ds, "object.obj_type == 81102 && object.forum_type == 3 && object.forum_root_id == data.id",
					data(new String[] { "id", fdo.getId() }), null, 0));
		}
	}

	/**
	 * Get the forums of a content area and group that the user sees, with their counters
	 * @param module forum module
	 * @param contentAreaId content area (all if null)
	 * @param group forum group (all if null)
	 * @param ds datasource
	 * @param context module context
	 * @return list of forums
	 */
	public static List getForums(ElbedorForumModule module, String contentAreaId, String group, CNWriteableDatasource ds, ElbedorPortletContext context) {
		StringBuffer rule = new StringBuffer("object.obj_type == 81102 && object.forum_type == 1");

		if (contentAreaId != null) {
			rule.append(" && object.forum_contentarea_id == data.ca");
		}
		if (group != null) {
			rule.append(" && object.forum_group == data.group");
		}
		List found = query(module, ds, module.addBaseRule(rule.toString(), 1), data(new String[] { "ca", contentAreaId, "group", group }),
				module.getSortColumn(1, "name"), module.getSortOrder(1, Datasource.SORT_ASCENDING));
		List forums = new ArrayList();

		for (Iterator i = found.iterator(); i.hasNext();) {
			ForumDataObject forum = toForumObject(module, (Resolvable) i.next());

			if (isVisible(module, forum, context)) {
				count(module, forum, ds);
				forums.add(forum);
			}
		}
		return forums;
	}

	/**
	 * Split the objects into the objects and their edited versions (by the id of the object they replace)
	 */
	private static void split(ElbedorForumModule module, List objects, LinkedHashMap current, LinkedHashMap edited, ElbedorPortletContext context) {
		for (Iterator i = objects.iterator(); i.hasNext();) {
			ForumDataObject fdo = (ForumDataObject) i.next();

			if (!isVisible(module, fdo, context)) {
				continue;
			}
			if (fdo.getIdToReplace() != null && fdo.getIdToReplace().length() > 0) {
				edited.put(fdo.getIdToReplace(), fdo);
			} else {
				current.put(fdo.getId(), fdo);
			}
		}
		for (Iterator i = edited.keySet().iterator(); i.hasNext();) {
			ForumDataObject original = (ForumDataObject) current.get(i.next());

			if (original != null) {
				original.setEdited(true);
			}
		}
	}

	/**
	 * Load the threads of a forum in the given categories
	 * @param module forum module
	 * @param forumId forum
	 * @param categories categories (content area ids of the threads)
	 * @param threads map id to thread, filled
	 * @param editedThreads map id of the replaced thread to the edited version, filled
	 * @param ds datasource
	 * @param context module context
	 */
	public static void loadThreads(ElbedorForumModule module, String forumId, Collection categories, LinkedHashMap threads, LinkedHashMap editedThreads,
			CNWriteableDatasource ds, ElbedorPortletContext context) {
		String rule = module.addBaseRule("object.obj_type == 81102 && object.forum_type == 2 && object.forum_mother_id == data.id", 2);
		List found = query(module, ds, rule, data(new String[] { "id", forumId }), module.getSortColumn(2, "forum_edit_time"),
				module.getSortOrder(2, Datasource.SORT_DESCENDING));
		List list = new ArrayList();

		for (Iterator i = found.iterator(); i.hasNext();) {
			ForumDataObject thread = toForumObject(module, (Resolvable) i.next());

			if (categories == null || categories.isEmpty() || categories.contains(thread.getContentareaId())) {
				count(module, thread, ds);
				list.add(thread);
			}
		}
		split(module, list, threads, editedThreads, context);
	}

	/**
	 * Load the posts of a thread (the thread first) or of a content object
	 * @param module forum module
	 * @param id thread or content object
	 * @param isThread true if id is a thread
	 * @param posts map id to post, filled
	 * @param editedPosts map id of the replaced post to the edited version, filled
	 * @param ds datasource
	 * @param context module context
	 */
	public static void loadPosts(ElbedorForumModule module, String id, boolean isThread, LinkedHashMap posts, LinkedHashMap editedPosts,
			CNWriteableDatasource ds, ElbedorPortletContext context) {
		List list = new ArrayList();
		ForumDataObject thread = isThread ? getDataForumObject(module, id, ds, context) : null;

		if (thread != null) {
			list.add(thread);
		}
		List found = query(module, ds, module.getAllPostsRuleTree(), data(new String[] { "id", id }), module.getSortColumn(3, "forum_creation_time"),
				module.getSortOrder(3, Datasource.SORT_ASCENDING));

		for (Iterator i = found.iterator(); i.hasNext();) {
			ForumDataObject post = toForumObject(module, (Resolvable) i.next());

			post.setThread(thread);
			post.setForum(thread != null ? thread.getForum() : null);
			list.add(post);
		}
		split(module, list, posts, editedPosts, context);
	}

	/**
	 * Combine the posts with their edited versions: each version follows the post it replaces
	 * @param posts map id to post
	 * @param editedPosts map id of the replaced post to the edited version
	 * @return list of posts
	 */
	public static List generateCombinedPostList(LinkedHashMap posts, LinkedHashMap editedPosts) {
		List result = new ArrayList();
		Map versions = new LinkedHashMap(editedPosts);

		for (Iterator i = posts.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();

			result.add(entry.getValue());
			if (versions.containsKey(entry.getKey())) {
				result.add(versions.remove(entry.getKey()));
			}
		}
		result.addAll(versions.values());
		return result;
	}

	/**
	 * Search threads and posts whose title or text contains the text
	 * @param module forum module
	 * @param contentAreaId content area of the forums (any if null)
	 * @param group forum group (any if null)
	 * @param forumId forum (any if null)
	 * @param threadId thread (any if null)
	 * @param searchText text
	 * @param category category of the threads (any if null)
	 * @param ds datasource
	 * @param context module context
	 * @return list of matching threads and posts
	 */
	public static List getMatchingPosts(ElbedorForumModule module, String contentAreaId, String group, String forumId, String threadId,
			String searchText, String category, CNWriteableDatasource ds, ElbedorPortletContext context) {
		StringBuffer rule = new StringBuffer(
				"object.obj_type == 81102 && object.forum_type != 1 && (object.name LIKE data.text || object.forum_message LIKE data.text)");

		if (group != null) {
			rule.append(" && object.forum_group == data.group");
		}
		List found = query(module, ds, rule.toString(), data(new String[] { "text", "%" + (searchText != null ? searchText.trim() : "") + "%", "group", group }),
				"forum_creation_time", Datasource.SORT_DESCENDING);
		List result = new ArrayList();

		for (Iterator i = found.iterator(); i.hasNext();) {
			ForumDataObject fdo = getDataForumObject(module, ObjectTransformer.getString(((Resolvable) i.next()).get("contentid"), null), ds, context);
			ForumDataObject thread = fdo.getObjectType() == 2 ? fdo : fdo.getThread();
			ForumDataObject forum = fdo.getForum();

			if (!isVisible(module, fdo, context) || thread == null
					|| (threadId != null && !threadId.equals(thread.getId()))
					|| (forumId != null && !forumId.equals(thread.getMotherId()))
					|| (category != null && !category.equals(thread.getContentareaId()))
					|| (contentAreaId != null && (forum == null || !contentAreaId.equals(forum.getContentareaId())))) {
				continue;
			}
			result.add(fdo);
		}
		return result;
	}

	/**
	 * Get the name of the current user as shown with its posts
	 * @param context module context
	 * @return name
	 */
	public static String getUserFullName(ElbedorPortletContext context) {
		Object user = context.getUser();

		if (user instanceof Resolvable) {
			Resolvable r = (Resolvable) user;
			String first = ObjectTransformer.getString(r.get("firstname"), "");
			String last = ObjectTransformer.getString(r.get("lastname"), "");
			String name = (first + " " + last).trim();

			if (name.length() == 0) {
				name = ObjectTransformer.getString(r.get("name"), "");
			}
			if (name.length() > 0) {
				return name;
			}
		}
		return user != null ? context.getUser().getId() : "";
	}

	/**
	 * Get the email address of the current user
	 * @param context module context
	 * @return address or ""
	 */
	public static String getUserEmail(ElbedorPortletContext context) {
		Object user = context.getUser();

		return user instanceof Resolvable ? ObjectTransformer.getString(((Resolvable) user).get("email"), "") : "";
	}

	/**
	 * Write the attributes of the forum object into the stored object
	 */
	private static void write(Changeable object, ForumDataObject fdo) throws DatasourceException {
		set(object, "forum_type", Integer.valueOf(fdo.getObjectType()));
		set(object, "name", fdo.getName());
		set(object, "forum_message", fdo.getMessage());
		set(object, "forum_creator", fdo.getCreator());
		set(object, "forum_creator_id", fdo.getCreatorId());
		set(object, "forum_creator_email", fdo.getCreatorEmail());
		set(object, "forum_contentarea_id", fdo.getContentareaId());
		set(object, "forum_group", fdo.getGroup());
		set(object, "forum_mother_id", fdo.getMotherId());
		set(object, "forum_root_id", fdo.getRootId());
		set(object, "forum_flag_approved", Integer.valueOf(fdo.getApprovalStatus()));
		set(object, "forum_id_to_replace", fdo.getIdToReplace());
		set(object, "forum_creation_time", Long.valueOf(fdo.getCreationTime()));
		set(object, "forum_edit_time", Long.valueOf(fdo.getEditTime()));
	}

	/**
	 * Set an attribute of a stored object
	 */
	private static void set(Changeable object, String name, Object value) throws DatasourceException {
		try {
			object.setProperty(name, value);
		} catch (InsufficientPrivilegesException e) {
			throw new DatasourceException("Could not set {" + name + "}", e);
		}
	}

	/**
	 * Store a new forum object
	 * @return id of the new object
	 */
	private static String insert(CNWriteableDatasource ds, int objectType, Map attributes) throws DatasourceException {
		Map parameters = new HashMap(attributes);

		parameters.put("obj_type", Integer.valueOf(objectType));
		Changeable object = ds.create(parameters);

		ds.insert(Collections.singleton(object));
		ds.clearQueryCache();
		return ObjectTransformer.getString(object.get("contentid"), null);
	}

	/**
	 * Create a forum, thread or post of the current user; it is approved at once if the user may approve it
	 */
	private static ForumCreationResult add(ElbedorForumModule module, ForumDataObject fdo, CNWriteableDatasource ds, ElbedorPortletContext context,
			String what) {
		long now = System.currentTimeMillis();

		fdo.setCreator(getUserFullName(context));
		fdo.setCreatorEmail(getUserEmail(context));
		fdo.setCreationTime(now);
		fdo.setEditTime(now);
		fdo.setApprovalStatus(module.mayApproveObject(fdo) ? 1 : 2);
		try {
			Changeable object = ds.create(Collections.singletonMap("obj_type", Integer.valueOf(ElbedorForumModule.T_FORUM)));

			write(object, fdo);
			ds.insert(Collections.singleton(object));
			ds.clearQueryCache();
			String id = ObjectTransformer.getString(object.get("contentid"), null);

			return new ForumCreationResult(fdo.getApprovalStatus() == 1 ? "The " + what + " was created." : "The " + what
					+ " was created and waits for approval.", id);
		} catch (DatasourceException e) {
			logger.error("error while creating a " + what, e);
			return new ForumCreationResult("The " + what + " could not be created.", null);
		}
	}

	/**
	 * Create a forum
	 * @param module forum module
	 * @param forum forum (name, message, content area, group, creator id)
	 * @param ds datasource
	 * @param context module context
	 * @return result
	 */
	public static ForumCreationResult addForum(ElbedorForumModule module, ForumDataObject forum, CNWriteableDatasource ds, ElbedorPortletContext context) {
		return add(module, forum, ds, context, "forum");
	}

	/**
	 * Create a thread in the forum forum.getMotherId()
	 * @see #addForum(ElbedorForumModule, ForumDataObject, CNWriteableDatasource, ElbedorPortletContext)
	 */
	public static ForumCreationResult addThread(ElbedorForumModule module, ForumDataObject thread, CNWriteableDatasource ds, ElbedorPortletContext context) {
		return add(module, thread, ds, context, "thread");
	}

	/**
	 * Create a post (or a reply) in the thread post.getRootId()
	 * @see #addForum(ElbedorForumModule, ForumDataObject, CNWriteableDatasource, ElbedorPortletContext)
	 */
	public static ForumCreationResult addPost(ElbedorForumModule module, ForumDataObject post, CNWriteableDatasource ds, ElbedorPortletContext context) {
		return add(module, post, ds, context, "post");
	}

	/**
	 * Update attributes of a stored object
	 */
	private static void update(CNWriteableDatasource ds, String id, Map attributes, ElbedorPortletContext context) throws DatasourceException {
		Changeable object = ds.create(Collections.singletonMap("contentid", id));

		for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();

			set(object, (String) entry.getKey(), entry.getValue());
		}
		ds.update(Collections.singleton(object), context.getUser());
		ds.clearQueryCache();
	}

	/**
	 * Edit a forum object: an approver changes it at once, other users make an edited version that waits for approval
	 * @param module forum module
	 * @param contentareaId new content area (category) or null to keep it
	 * @param id object
	 * @param name new title
	 * @param message new text
	 * @param ds datasource
	 * @param context module context
	 * @return message for the user
	 */
	public static String editForumDataObject(ElbedorForumModule module, String contentareaId, String id, String name, String message,
			CNWriteableDatasource ds, ElbedorPortletContext context) {
		ForumDataObject fdo = load(module, id, ds);

		if (fdo == null) {
			return "The object was not found.";
		}
		try {
			if (module.mayApproveObject(fdo)) {
				Map attributes = new HashMap();

				attributes.put("name", name);
				attributes.put("forum_message", message);
				attributes.put("forum_edit_time", Long.valueOf(System.currentTimeMillis()));
				if (contentareaId != null) {
					attributes.put("forum_contentarea_id", contentareaId);
				}
				update(ds, id, attributes, context);
				return "The changes were saved.";
			}
			fdo.setIdToReplace(id);
			fdo.setName(name);
			fdo.setMessage(message);
			if (contentareaId != null) {
				fdo.setContentareaId(contentareaId);
			}
			fdo.setCreatorId(context.getUser().getId());
			fdo.setCreator(getUserFullName(context));
			fdo.setCreatorEmail(getUserEmail(context));
			fdo.setEditTime(System.currentTimeMillis());
			fdo.setApprovalStatus(3);
			Changeable object = ds.create(Collections.singletonMap("obj_type", Integer.valueOf(ElbedorForumModule.T_FORUM)));

			write(object, fdo);
			ds.insert(Collections.singleton(object));
			ds.clearQueryCache();
			return "The changes were saved and wait for approval.";
		} catch (DatasourceException e) {
			logger.error("error while editing {" + id + "}", e);
			return "The changes could not be saved.";
		}
	}

	/**
	 * Collect the object and all objects that belong to it (children, versions, subscriptions)
	 */
	private static void collect(ElbedorForumModule module, String id, CNWriteableDatasource ds, List ids) {
		if (id == null || ids.contains(id)) {
			return;
		}
		ids.add(id);
		List children = query(module, ds, "(object.obj_type == 81102 || object.obj_type == 81103) && "
				+ "(object.forum_mother_id == data.id || object.forum_root_id == data.id || object.forum_id_to_replace == data.id)",
				data(new String[] { "id", id }), null, 0);

		for (Iterator i = children.iterator(); i.hasNext();) {
			collect(module, ObjectTransformer.getString(((Resolvable) i.next()).get("contentid"), null), ds, ids);
		}
	}

	/**
	 * Delete objects with all that belongs to them
	 */
	private static int delete(ElbedorForumModule module, String id, CNWriteableDatasource ds) throws DatasourceException {
		List ids = new ArrayList();

		collect(module, id, ds, ids);
		int count = ds.delete(ids).getAffectedRecordCount();

		ds.clearQueryCache();
		return count;
	}

	/**
	 * Delete the given objects that the user may delete
	 */
	private static String deleteObjects(ElbedorForumModule module, String[] ids, CNWriteableDatasource ds, String what) {
		int deleted = 0;

		if (ids == null || ids.length == 0) {
			return "No " + what + " was selected.";
		}
		try {
			for (int i = 0; i < ids.length; i++) {
				ForumDataObject fdo = load(module, ids[i], ds);

				if (fdo != null && module.mayDeleteObject(fdo)) {
					delete(module, fdo.getId(), ds);
					deleted++;
				}
			}
		} catch (DatasourceException e) {
			logger.error("error while deleting " + what + "s", e);
		}
		return deleted + " " + what + "(s) deleted.";
	}

	/**
	 * Delete forums with their threads, posts and subscriptions
	 * @return message for the user
	 */
	public static String deleteForums(ElbedorForumModule module, String[] ids, CNWriteableDatasource ds, ElbedorPortletContext context) {
		return deleteObjects(module, ids, ds, "forum");
	}

	/**
	 * Delete threads with their posts
	 * @return message for the user
	 */
	public static String deleteThreads(ElbedorForumModule module, String[] ids, CNWriteableDatasource ds, ElbedorPortletContext context) {
		return deleteObjects(module, ids, ds, "thread");
	}

	/**
	 * Delete a post (or thread): an approver deletes it at once, for other users it is marked deleted and waits for approval
	 * @return message for the user
	 */
	public static String deletePost(ElbedorForumModule module, String id, CNWriteableDatasource ds, ElbedorPortletContext context) {
		ForumDataObject fdo = load(module, id, ds);

		if (fdo == null) {
			return "The post was not found.";
		}
		try {
			if (module.mayApproveObject(fdo)) {
				delete(module, id, ds);
				return "The post was deleted.";
			}
			update(ds, id, Collections.singletonMap("forum_flag_approved", Integer.valueOf(4)), context);
			return "The post was marked as deleted and waits for approval.";
		} catch (DatasourceException e) {
			logger.error("error while deleting {" + id + "}", e);
			return "The post could not be deleted.";
		}
	}

	/**
	 * Approve a new object, an edited version (it replaces the object) or a deletion
	 * @return message for the user
	 */
	public static String approve(ElbedorForumModule module, String id, CNWriteableDatasource ds, ElbedorPortletContext context) {
		ForumDataObject fdo = load(module, id, ds);

		if (fdo == null) {
			return "The object was not found.";
		}
		if (!module.mayApproveObject(fdo)) {
			return "You may not approve this object.";
		}
		try {
			switch (fdo.getApprovalStatus()) {
			case 3:
				if (fdo.getIdToReplace() != null && fdo.getIdToReplace().length() > 0) {
					Map attributes = new HashMap();

					attributes.put("name", fdo.getName());
					attributes.put("forum_message", fdo.getMessage());
					attributes.put("forum_contentarea_id", fdo.getContentareaId());
					attributes.put("forum_edit_time", Long.valueOf(fdo.getEditTime()));
					update(ds, fdo.getIdToReplace(), attributes, context);
					ds.delete(Collections.singleton(id));
					ds.clearQueryCache();
					break;
				}
				update(ds, id, Collections.singletonMap("forum_flag_approved", Integer.valueOf(1)), context);
				break;
			case 4:
				delete(module, id, ds);
				break;
			default:
				update(ds, id, Collections.singletonMap("forum_flag_approved", Integer.valueOf(1)), context);
				break;
			}
			return "The object was approved.";
		} catch (DatasourceException e) {
			logger.error("error while approving {" + id + "}", e);
			return "The object could not be approved.";
		}
	}

	/**
	 * Reject a new object (it is deleted), an edited version (it is deleted) or a deletion (the object stays)
	 * @return message for the user
	 */
	public static String reject(ElbedorForumModule module, String id, CNWriteableDatasource ds, ElbedorPortletContext context) {
		ForumDataObject fdo = load(module, id, ds);

		if (fdo == null) {
			return "The object was not found.";
		}
		if (!module.mayApproveObject(fdo)) {
			return "You may not reject this object.";
		}
		try {
			if (fdo.getApprovalStatus() == 4) {
				update(ds, id, Collections.singletonMap("forum_flag_approved", Integer.valueOf(1)), context);
			} else if (fdo.getApprovalStatus() != 1) {
				delete(module, id, ds);
			}
			return "The object was rejected.";
		} catch (DatasourceException e) {
			logger.error("error while rejecting {" + id + "}", e);
			return "The object could not be rejected.";
		}
	}

	/**
	 * Get the stored subscriptions of the current user
	 */
	private static List loadSubscriptions(ElbedorForumModule module, CNWriteableDatasource ds, ElbedorPortletContext context) {
		return query(module, ds, "object.obj_type == 81103 && object.forum_creator_id == data.user",
				data(new String[] { "user", context.getUser().getId() }), null, 0);
	}

	/**
	 * Get the forums of the content area and group that the user subscribed to, with their counters
	 * @return map forum id to forum
	 */
	public static Map getSubscribedForums(ElbedorForumModule module, CNWriteableDatasource ds, String contentAreaId, String group,
			ElbedorPortletContext context) {
		Map forums = new LinkedHashMap();

		for (Iterator i = loadSubscriptions(module, ds, context).iterator(); i.hasNext();) {
			ForumDataObject forum = load(module, ObjectTransformer.getString(((Resolvable) i.next()).get("forum_mother_id"), null), ds);

			if (forum != null && (contentAreaId == null || contentAreaId.equals(forum.getContentareaId()))
					&& (group == null || group.equals(forum.getGroup()))) {
				count(module, forum, ds);
				forum.setSubscribed(true);
				forums.put(forum.getId(), forum);
			}
		}
		return forums;
	}

	/**
	 * Get the ids of the forums that the user subscribed to
	 * @return list of forum ids
	 */
	public static List getSubscriptions(ElbedorForumModule module, CNWriteableDatasource ds, String contentAreaId, String group,
			ElbedorPortletContext context) {
		return new ArrayList(getSubscribedForums(module, ds, contentAreaId, group, context).keySet());
	}

	/**
	 * Subscribe the current user to the forums
	 * @return message for the user
	 */
	public static String subscribeToForums(String[] ids, CNWriteableDatasource ds, ElbedorPortletContext context) {
		if (ids == null || ids.length == 0) {
			return "No forum was selected.";
		}
		String userId = context.getUser().getId();
		int count = 0;

		try {
			for (int i = 0; i < ids.length; i++) {
				if (findSubscriptions(ds, ids[i], userId, context).isEmpty()) {
					Map attributes = new HashMap();

					attributes.put("forum_mother_id", ids[i]);
					attributes.put("forum_creator_id", userId);
					insert(ds, ElbedorForumModule.T_SUBSCRIPTION, attributes);
					count++;
				}
			}
		} catch (DatasourceException e) {
			logger.error("error while subscribing to forums", e);
		}
		return "Subscribed to " + count + " forum(s).";
	}

	/**
	 * Unsubscribe the current user from the forums
	 * @return message for the user
	 */
	public static String unsubscribeFromForums(String[] ids, CNWriteableDatasource ds, ElbedorPortletContext context) {
		if (ids == null || ids.length == 0) {
			return "No forum was selected.";
		}
		String userId = context.getUser().getId();
		int count = 0;

		try {
			for (int i = 0; i < ids.length; i++) {
				List found = findSubscriptions(ds, ids[i], userId, context);

				if (!found.isEmpty()) {
					ds.delete(found);
					count++;
				}
			}
			ds.clearQueryCache();
		} catch (DatasourceException e) {
			logger.error("error while unsubscribing from forums", e);
		}
		return "Unsubscribed from " + count + " forum(s).";
	}

	/**
	 * Find the subscriptions of a user to a forum
	 */
	private static List findSubscriptions(CNWriteableDatasource ds, String forumId, String userId, ElbedorPortletContext context) throws DatasourceException {
		RuleTree ruleTree = context.createPortalRuleTree();

		try {
			ruleTree.parse("object.obj_type == 81103 && object.forum_mother_id == data.forum && object.forum_creator_id == data.user");
		} catch (ParserException e) {
			throw new DatasourceException("Could not search the subscriptions", e);
		}
		return query(null, ds, ruleTree, data(new String[] { "forum", forumId, "user", userId }), null, 0);
	}
}
