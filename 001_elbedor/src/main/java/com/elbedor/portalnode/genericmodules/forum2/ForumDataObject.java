package com.elbedor.portalnode.genericmodules.forum2;

import com.elbedor.api.lib.resolving.Resolvable;

/**
 * A forum object (object type 81102) as the forum module shows it: a forum (type 1),
 * a thread (type 2) or a post (type 3), with its counters and the forum and thread it belongs to.
 */
public class ForumDataObject implements Resolvable {

	private String id;

	private int objectType;

	private String name;

	private String message;

	private String creator;

	private String creatorId;

	private String creatorEmail;

	private String contentareaId;

	private String motherId;

	private String rootId;

	private String group;

	private String idToReplace;

	private int approvalStatus = 1;

	private long creationTime;

	private long editTime;

	private boolean edited;

	private boolean subscribed;

	private int posts;

	private int approvedPosts;

	private int postsToApprove;

	private int threads;

	private int approvedThreads;

	private int threadsToApprove;

	private ForumDataObject forum;

	private ForumDataObject thread;

	private ElbedorForumModule module;

	/**
	 * the stored object (for its other attributes), null for an object not read from the datasource
	 */
	private Resolvable source;

	/**
	 * Create an empty object
	 */
	public ForumDataObject() {}

	/**
	 * Get an attribute of the object: the fields by their attribute names, else an attribute of the stored object
	 * @see Resolvable#getProperty(String)
	 */
	public Object getProperty(String key) {
		if ("contentid".equals(key) || "id".equals(key)) {
			return id;
		} else if ("name".equals(key)) {
			return name;
		} else if ("forum_message".equals(key)) {
			return message;
		} else if ("forum_creator_id".equals(key) || "creatorid".equals(key)) {
			return creatorId;
		} else if ("forum_type".equals(key)) {
			return Integer.valueOf(objectType);
		} else if ("forum_flag_approved".equals(key)) {
			return Integer.valueOf(approvalStatus);
		} else if ("forum_mother_id".equals(key)) {
			return motherId;
		} else if ("forum_root_id".equals(key)) {
			return rootId;
		}
		return source != null ? source.get(key) : null;
	}

	public Object get(String key) {
		return getProperty(key);
	}

	public boolean canResolve() {
		return true;
	}

	/**
	 * @param source the stored object
	 */
	void setSource(Resolvable source) {
		this.source = source;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getObjectType() {
		return objectType;
	}

	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return name of the creator as shown
	 */
	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	public String getCreatorEmail() {
		return creatorEmail;
	}

	void setCreatorEmail(String creatorEmail) {
		this.creatorEmail = creatorEmail;
	}

	public String getContentareaId() {
		return contentareaId;
	}

	public void setContentareaId(String contentareaId) {
		this.contentareaId = contentareaId;
	}

	public String getMotherId() {
		return motherId;
	}

	public void setMotherId(String motherId) {
		this.motherId = motherId;
	}

	public String getRootId() {
		return rootId;
	}

	public void setRootId(String rootId) {
		this.rootId = rootId;
	}

	String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	/**
	 * @return id of the approved object that this (edited) version replaces when approved
	 */
	public String getIdToReplace() {
		return idToReplace;
	}

	void setIdToReplace(String idToReplace) {
		this.idToReplace = idToReplace;
	}

	/**
	 * @return 1 approved, 2 new, 3 edited, 4 deleted
	 */
	public int getApprovalStatus() {
		return approvalStatus;
	}

	void setApprovalStatus(int approvalStatus) {
		this.approvalStatus = approvalStatus;
	}

	/**
	 * @return creation time in milliseconds
	 */
	public long getCreationTime() {
		return creationTime;
	}

	void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	/**
	 * @return time of the last edit in milliseconds
	 */
	public long getEditTime() {
		return editTime;
	}

	void setEditTime(long editTime) {
		this.editTime = editTime;
	}

	/**
	 * @return true when an edited version of this object waits for approval
	 */
	public boolean isEdited() {
		return edited;
	}

	void setEdited(boolean edited) {
		this.edited = edited;
	}

	public boolean isSubscribed() {
		return subscribed;
	}

	public void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}

	public int getPosts() {
		return posts;
	}

	void setPosts(int posts) {
		this.posts = posts;
	}

	public int getApprovedPosts() {
		return approvedPosts;
	}

	void setApprovedPosts(int approvedPosts) {
		this.approvedPosts = approvedPosts;
	}

	public int getPostsToApprove() {
		return postsToApprove;
	}

	void setPostsToApprove(int postsToApprove) {
		this.postsToApprove = postsToApprove;
	}

	public int getThreads() {
		return threads;
	}

	void setThreads(int threads) {
		this.threads = threads;
	}

	public int getApprovedThreads() {
		return approvedThreads;
	}

	void setApprovedThreads(int approvedThreads) {
		this.approvedThreads = approvedThreads;
	}

	public int getThreadsToApprove() {
		return threadsToApprove;
	}

	void setThreadsToApprove(int threadsToApprove) {
		this.threadsToApprove = threadsToApprove;
	}

	public ForumDataObject getForum() {
		return forum;
	}

	public void setForum(ForumDataObject forum) {
		this.forum = forum;
	}

	public ForumDataObject getThread() {
		return thread;
	}

	public void setThread(ForumDataObject thread) {
		this.thread = thread;
	}

	ElbedorForumModule getModule() {
		return module;
	}

	public void setModule(ElbedorForumModule module) {
		this.module = module;
	}
}
