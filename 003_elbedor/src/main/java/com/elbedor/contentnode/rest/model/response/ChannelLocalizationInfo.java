package com.elbedor.contentnode.rest.model.response;

import java.io.Serializable;

/**
 * Numbers of local, inherited and localized objects of a folder in one channel
 */
public class ChannelLocalizationInfo implements Serializable {
	private static final long serialVersionUID = 1165298465L;

	private int channelId;

	private ObjectCount page;

	private ObjectCount folder;

	private ObjectCount template;

	private ObjectCount file;

	private ObjectCount image;

	/**
	 * Numbers of local, inherited and localized objects of one type
	 */
	public static class ObjectCount implements Serializable {
		private static final long serialVersionUID = 7142508532613311447L;

		private int local;

		private int inherited;

		private int localized;

		/**
		 * Get the number of local objects
		 * @return number of local objects
		 */
		public int getLocal() {
			return local;
		}

		/**
		 * Set the number of local objects
		 * @param local number
		 */
		public void setLocal(int local) {
			this.local = local;
		}

		/**
		 * Get the number of inherited objects
		 * @return number of inherited objects
		 */
		public int getInherited() {
			return inherited;
		}

		/**
		 * Set the number of inherited objects
		 * @param inherited number
		 */
		public void setInherited(int inherited) {
			this.inherited = inherited;
		}

		/**
		 * Get the number of localized objects
		 * @return number of localized objects
		 */
		public int getLocalized() {
			return localized;
		}

		/**
		 * Set the number of localized objects
		 * @param localized number
		 */
		public void setLocalized(int localized) {
			this.localized = localized;
		}
	}

	/**
	 * Get the id of the channel (0 for the master node)
	 * @return id of the channel (0 for the master node)
	 */
	public int getChannelId() {
		return channelId;
	}

	/**
	 * Set the id of the channel (0 for the master node)
	 * @param channelId id of the channel (0 for the master node)
	 */
	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	/**
	 * Get the page counts
	 * @return page counts
	 */
	public ObjectCount getPage() {
		return page;
	}

	/**
	 * Set the page counts
	 * @param page page counts
	 */
	public void setPage(ObjectCount page) {
		this.page = page;
	}

	/**
	 * Get the folder counts
	 * @return folder counts
	 */
	public ObjectCount getFolder() {
		return folder;
	}

	/**
	 * Set the folder counts
	 * @param folder folder counts
	 */
	public void setFolder(ObjectCount folder) {
		this.folder = folder;
	}

	/**
	 * Get the template counts
	 * @return template counts
	 */
	public ObjectCount getTemplate() {
		return template;
	}

	/**
	 * Set the template counts
	 * @param template template counts
	 */
	public void setTemplate(ObjectCount template) {
		this.template = template;
	}

	/**
	 * Get the file counts
	 * @return file counts
	 */
	public ObjectCount getFile() {
		return file;
	}

	/**
	 * Set the file counts
	 * @param file file counts
	 */
	public void setFile(ObjectCount file) {
		this.file = file;
	}

	/**
	 * Get the image counts
	 * @return image counts
	 */
	public ObjectCount getImage() {
		return image;
	}

	/**
	 * Set the image counts
	 * @param image image counts
	 */
	public void setImage(ObjectCount image) {
		this.image = image;
	}
}
