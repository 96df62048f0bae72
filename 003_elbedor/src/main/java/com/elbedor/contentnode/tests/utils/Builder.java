package com.elbedor.contentnode.tests.utils;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Consumer;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.AbstractContentObject;
import com.elbedor.contentnode.object.Form;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;

/**
 * Fluent builder that creates or updates an object of the object model in its own transaction
 * @param <T> type of the object
 */
public class Builder<T extends NodeObject> {

	/**
	 * Class of a new object
	 */
	protected Class<T> clazz;

	/**
	 * Object to update (null to create one)
	 */
	protected T object;

	/**
	 * Initializer or updater
	 */
	protected Consumer<T> handler;

	/**
	 * Timestamp of the transaction in seconds (0 for the current time)
	 */
	protected int timestamp;

	/**
	 * Whether to save the object
	 */
	protected boolean save = true;

	/**
	 * Whether to publish the page afterwards
	 */
	protected boolean publish;

	/**
	 * Time of the planned publishing in seconds (0 to publish now)
	 */
	protected int publishAt;

	/**
	 * Whether to take the page offline afterwards
	 */
	protected boolean takeOffline;

	/**
	 * Time of planned taking offline in seconds (0 to take offline now)
	 */
	protected int offlineAt;

	/**
	 * Whether to unlock the object afterwards
	 */
	protected boolean unlock;

	/**
	 * Get a builder creating an object
	 * @param clazz class
	 * @param init initializer
	 * @param <T> type
	 * @return builder
	 */
	public static <T extends NodeObject> Builder<T> create(Class<T> clazz, Consumer<T> init) {
		Builder<T> builder = new Builder<>();
		builder.clazz = clazz;
		builder.handler = init;
		return builder;
	}

	/**
	 * Get a builder updating an object
	 * @param object object
	 * @param change updater
	 * @param <T> type
	 * @return builder
	 */
	public static <T extends NodeObject> Builder<T> update(T object, Consumer<T> change) {
		Builder<T> builder = new Builder<>();
		builder.object = object;
		builder.handler = change;
		return builder;
	}

	/**
	 * Build at the time
	 * @param timestamp time in seconds
	 * @return this builder
	 */
	public Builder<T> at(int timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	/**
	 * Publish the (page) object after saving it
	 * @return this builder
	 */
	public Builder<T> publish() {
		publish = true;
		return this;
	}

	/**
	 * Plan publishing the (page) object at the time after saving it
	 * @param timestamp time in seconds
	 * @return this builder
	 */
	public Builder<T> publish(int timestamp) {
		publish = true;
		publishAt = timestamp;
		return this;
	}

	/**
	 * Take the (page) object offline after saving it
	 * @return this builder
	 */
	public Builder<T> takeOffline() {
		takeOffline = true;
		return this;
	}

	/**
	 * Plan taking the (page) object offline at the time after saving it
	 * @param timestamp time in seconds
	 * @return this builder
	 */
	public Builder<T> takeOffline(int timestamp) {
		takeOffline = true;
		offlineAt = timestamp;
		return this;
	}

	/**
	 * Unlock the object after saving it
	 * @return this builder
	 */
	public Builder<T> unlock() {
		unlock = true;
		return this;
	}

	/**
	 * Do not save the object (a new object is returned unsaved)
	 * @return this builder
	 */
	public Builder<T> doNotSave() {
		save = false;
		return this;
	}

	/**
	 * Build the object: run the initializer or updater in a transaction, save, publish, take offline and unlock as asked
	 * @return the object
	 * @throws NodeException
	 */
	public T build() throws NodeException {
		if (TransactionManager.getCurrentTransactionOrNull() != null && !save) {
			return ContentNodeTestDataUtils.create(clazz, handler, false);
		}
		try (Trx trx = new Trx()) {
			if (timestamp > 0) {
				trx.at(timestamp);
			}
			Transaction t = trx.getTransaction();
			T result;
			if (object == null) {
				result = ContentNodeTestDataUtils.create(clazz, handler, save);
			} else {
				result = ContentNodeTestDataUtils.update(object, handler);
			}
			if (save && result instanceof Page) {
				if (publish && publishAt > 0) {
					((Page) result).publish(publishAt, null);
				} else if (publish) {
					((Page) result).publish();
				}
				if (takeOffline && offlineAt > 0) {
					((Page) result).takeOffline(offlineAt);
				} else if (takeOffline) {
					((Page) result).takeOffline();
				}
			} else if (save && result instanceof Form) {
				if (publish && publishAt > 0) {
					((Form) result).publish(publishAt, false);
				} else if (publish) {
					((Form) result).publish();
				}
				if (takeOffline && offlineAt > 0) {
					((Form) result).takeOffline(offlineAt);
				} else if (takeOffline) {
					((Form) result).takeOffline();
				}
			}
			if (save && unlock && result instanceof AbstractContentObject) {
				((AbstractContentObject) result).unlock();
			}
			trx.success();
			if (save) {
				t.commit(false);
			}
			return result;
		}
	}
}
