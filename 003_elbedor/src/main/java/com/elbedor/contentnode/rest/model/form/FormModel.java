package com.elbedor.contentnode.rest.model.form;

import com.elbedor.contentnode.rest.model.User;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.Serializable;
import java.util.List;

/**
 * REST model of a form
 */
public class FormModel implements Serializable {
	private static final long serialVersionUID = 316102281L;

	private Integer id;

	private String globalId;

	private String name;

	private String description;

	private Integer folderId;

	private List<String> languages;

	private ObjectNode data;

	private boolean online;

	private boolean modified;

	private boolean planned;

	private FormTimeManagement timeManagement;

	private FormDeleteInfo deleted;

	private int lockedSince;

	private User lockedBy;

	private FormVersion version;

	/**
	 * Version of a form
	 */
	public static class FormVersion implements Serializable {
		private static final long serialVersionUID = -3357244961374913620L;

		private String number;

		private int timestamp;

		/**
		 * Create an empty version
		 */
		public FormVersion() {
		}

		/**
		 * Create a version
		 * @param number version number
		 * @param timestamp version timestamp
		 */
		public FormVersion(String number, int timestamp) {
			this.number = number;
			this.timestamp = timestamp;
		}

		/**
		 * Get the version number
		 * @return version number
		 */
		public String getNumber() {
			return number;
		}

		/**
		 * Set the version number
		 * @param number version number
		 */
		public void setNumber(String number) {
			this.number = number;
		}

		/**
		 * Get the version timestamp
		 * @return timestamp
		 */
		public int getTimestamp() {
			return timestamp;
		}

		/**
		 * Set the version timestamp
		 * @param timestamp timestamp
		 */
		public void setTimestamp(int timestamp) {
			this.timestamp = timestamp;
		}
	}

	/**
	 * Time management of a form: planned publishing
	 */
	public static class FormTimeManagement implements Serializable {
		private static final long serialVersionUID = -2230380935016931224L;

		private int at;

		private FormVersion version;

		/**
		 * Get the timestamp of the planned publishing
		 * @return timestamp (0 if not planned)
		 */
		public int getAt() {
			return at;
		}

		/**
		 * Set the timestamp of the planned publishing
		 * @param at timestamp
		 */
		public void setAt(int at) {
			this.at = at;
		}

		/**
		 * Get the version that is published at the planned time
		 * @return version
		 */
		public FormVersion getVersion() {
			return version;
		}

		/**
		 * Set the version that is published at the planned time
		 * @param version version
		 */
		public void setVersion(FormVersion version) {
			this.version = version;
		}
	}

	/**
	 * Deletion info of a form in the wastebin
	 */
	public static class FormDeleteInfo implements Serializable {
		private static final long serialVersionUID = 4129440925113395010L;

		private int at;

		private User by;

		/**
		 * Create an instance of a form that is not deleted
		 */
		public FormDeleteInfo() {
		}

		/**
		 * Create an instance
		 * @param at timestamp of the deletion (0 if not deleted)
		 * @param by user who deleted (null if not deleted)
		 */
		public FormDeleteInfo(int at, User by) {
			this.at = at;
			this.by = by;
		}

		/**
		 * Get the timestamp of the deletion
		 * @return timestamp
		 */
		public int getAt() {
			return at;
		}

		/**
		 * Set the timestamp of the deletion
		 * @param at timestamp
		 */
		public void setAt(int at) {
			this.at = at;
		}

		/**
		 * Get the user who deleted the form
		 * @return user
		 */
		public User getBy() {
			return by;
		}

		/**
		 * Set the user who deleted the form
		 * @param by user
		 */
		public void setBy(User by) {
			this.by = by;
		}
	}

	/**
	 * Get the id of the form
	 * @return id of the form
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Set the id of the form
	 * @param id id of the form
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Get the global id of the form
	 * @return global id of the form
	 */
	public String getGlobalId() {
		return globalId;
	}

	/**
	 * Set the global id of the form
	 * @param globalId global id of the form
	 */
	public void setGlobalId(String globalId) {
		this.globalId = globalId;
	}

	/**
	 * Get the name of the form
	 * @return name of the form
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of the form
	 * @param name name of the form
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get the description of the form
	 * @return description of the form
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set the description of the form
	 * @param description description of the form
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Get the id of the folder
	 * @return id of the folder
	 */
	public Integer getFolderId() {
		return folderId;
	}

	/**
	 * Set the id of the folder
	 * @param folderId id of the folder
	 */
	public void setFolderId(Integer folderId) {
		this.folderId = folderId;
	}

	/**
	 * Get the language codes of the form
	 * @return language codes of the form
	 */
	public List<String> getLanguages() {
		return languages;
	}

	/**
	 * Set the language codes of the form
	 * @param languages language codes of the form
	 */
	public void setLanguages(List<String> languages) {
		this.languages = languages;
	}

	/**
	 * Get the form data
	 * @return form data
	 */
	public ObjectNode getData() {
		return data;
	}

	/**
	 * Set the form data
	 * @param data form data
	 */
	public void setData(ObjectNode data) {
		this.data = data;
	}

	/**
	 * Get the flag whether the form is online
	 * @return flag whether the form is online
	 */
	public boolean isOnline() {
		return online;
	}

	/**
	 * Set the flag whether the form is online
	 * @param online flag whether the form is online
	 */
	public void setOnline(boolean online) {
		this.online = online;
	}

	/**
	 * Get the flag whether the form was modified since it was published
	 * @return flag whether the form was modified since it was published
	 */
	public boolean isModified() {
		return modified;
	}

	/**
	 * Set the flag whether the form was modified since it was published
	 * @param modified flag whether the form was modified since it was published
	 */
	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * Get the flag whether the form has planned changes
	 * @return flag whether the form has planned changes
	 */
	public boolean isPlanned() {
		return planned;
	}

	/**
	 * Set the flag whether the form has planned changes
	 * @param planned flag whether the form has planned changes
	 */
	public void setPlanned(boolean planned) {
		this.planned = planned;
	}

	/**
	 * Get the time management
	 * @return time management
	 */
	public FormTimeManagement getTimeManagement() {
		return timeManagement;
	}

	/**
	 * Set the time management
	 * @param timeManagement time management
	 */
	public void setTimeManagement(FormTimeManagement timeManagement) {
		this.timeManagement = timeManagement;
	}

	/**
	 * Get the deletion info (of forms in the wastebin)
	 * @return deletion info (of forms in the wastebin)
	 */
	public FormDeleteInfo getDeleted() {
		return deleted;
	}

	/**
	 * Set the deletion info (of forms in the wastebin)
	 * @param deleted deletion info (of forms in the wastebin)
	 */
	public void setDeleted(FormDeleteInfo deleted) {
		this.deleted = deleted;
	}

	/**
	 * Get the timestamp since when the form is locked (-1 if not locked)
	 * @return timestamp since when the form is locked (-1 if not locked)
	 */
	public int getLockedSince() {
		return lockedSince;
	}

	/**
	 * Set the timestamp since when the form is locked (-1 if not locked)
	 * @param lockedSince timestamp since when the form is locked (-1 if not locked)
	 */
	public void setLockedSince(int lockedSince) {
		this.lockedSince = lockedSince;
	}

	/**
	 * Get the user who locked the form
	 * @return user who locked the form
	 */
	public User getLockedBy() {
		return lockedBy;
	}

	/**
	 * Set the user who locked the form
	 * @param lockedBy user who locked the form
	 */
	public void setLockedBy(User lockedBy) {
		this.lockedBy = lockedBy;
	}

	/**
	 * Get the current version
	 * @return current version
	 */
	public FormVersion getVersion() {
		return version;
	}

	/**
	 * Set the current version
	 * @param version current version
	 */
	public void setVersion(FormVersion version) {
		this.version = version;
	}
}
