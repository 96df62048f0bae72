package com.elbedor.contentnode.tests.assertj;

import static org.assertj.core.api.Assertions.assertThat;

import com.elbedor.contentnode.rest.model.form.FormModel;

import org.assertj.core.api.AbstractAssert;

/**
 * Assertj for {@link FormModel}
 */
public class FormModelAssert extends AbstractAssert<FormModelAssert, FormModel> {
	protected FormModelAssert(FormModel actual) {
		super(actual, FormModelAssert.class);
	}

	/**
	 * Assert that the object is online
	 * @return assert
	 */
	public FormModelAssert isOnline() {
		assertThat(actual.isOnline()).as(descriptionText() + " online").isTrue();
		return this;
	}

	/**
	 * Assert that the object is offline
	 * @return assert
	 */
	public FormModelAssert isOffline() {
		// Offline reuses the " online" label, so a failure shows the online flag expected to be
		// false.
		assertThat(actual.isOnline()).as(descriptionText() + " online").isFalse();
		return this;
	}

	/**
	 * Assert that the object is modified
	 * @return assert
	 */
	public FormModelAssert isModified() {
		assertThat(actual.isModified()).as(descriptionText() + " modified").isTrue();
		return this;
	}

	/**
	 * Assert that the object is not modified
	 * @return assert
	 */
	public FormModelAssert isNotModified() {
		assertThat(actual.isModified()).as(descriptionText() + " modified").isFalse();
		return this;
	}

	/**
	 * Assert that the object is planned to go online
	 * @param at planned timestamp
	 * @param version version
	 * @return assert
	 */
	public FormModelAssert isPlannedOnline(int at, String version) {
		// The null check on time management must run before the version line below, so a missing
		// one gives an assertion failure instead of a NullPointerException.
		assertThat(actual.getTimeManagement()).as(descriptionText() + " time management").isNotNull()
				.hasFieldOrPropertyWithValue("at", at);
		// The version number is compared as a string with equals, so "1.0" does not match "1.00".
		assertThat(actual.getTimeManagement().getVersion()).as(descriptionText() + " time management version").isNotNull()
				.hasFieldOrPropertyWithValue("number", version);
		return this;
	}

	/**
	 * Assert that the object is not planned to go online
	 * @return assert
	 */
	public FormModelAssert isNotPlannedOnline() {
		// Not planned online needs time management to be present with at 0 and no version; a null
		// time management fails rather than passing.
		assertThat(actual.getTimeManagement()).as(descriptionText() + " time management").isNotNull()
				.hasFieldOrPropertyWithValue("at", 0);
		assertThat(actual.getTimeManagement().getVersion()).as(descriptionText() + " time management version").isNull();
		return this;
	}

	/**
	 * Assert that the object is planned to go offline
	 * @param at planned timestamp
	 * @return assert
	 */
	public FormModelAssert isPlannedOffline(int at) {
		assertThat(actual.getTimeManagement()).as(descriptionText() + " time management").isNotNull()
				.hasFieldOrPropertyWithValue("offlineAt", at);
		return this;
	}

	/**
	 * Assert that the object is not planned to go offline
	 * @return assert
	 */
	public FormModelAssert isNotPlannedOffline() {
		assertThat(actual.getTimeManagement()).as(descriptionText() + " time management").isNotNull()
				.hasFieldOrPropertyWithValue("offlineAt", 0);
		return this;
	}

	/**
	 * Assert that the object is not planned to go online or offline
	 * @return assert
	 */
	public FormModelAssert isNotPlanned() {
		// This checks only the planned flag, not the online and offline times in time management.
		assertThat(actual.isPlanned()).as(descriptionText() + " planned").isFalse();
		return this;
	}

	/**
	 * Assert that the object is deleted
	 * @return assert
	 */
	public FormModelAssert isDeleted() {
		// This runs first so that getAt and getBy below never hit a null deleted object.
		assertThat(actual.getDeleted()).as(descriptionText() + " deleted").isNotNull();
		assertThat(actual.getDeleted().getAt()).as(descriptionText() + " deleted at").isGreaterThan(0);
		assertThat(actual.getDeleted().getBy()).as(descriptionText() + " deleted by").isNotNull();
		return this;
	}

	/**
	 * Assert that the object is not deleted
	 * @return assert
	 */
	public FormModelAssert isNotDeleted() {
		// A missing deleted object fails here instead of counting as not deleted; only a present
		// one with at 0 and no user passes.
		assertThat(actual.getDeleted()).as(descriptionText() + " deleted").isNotNull();
		assertThat(actual.getDeleted().getAt()).as(descriptionText() + " deleted at").isEqualTo(0);
		assertThat(actual.getDeleted().getBy()).as(descriptionText() + " deleted by").isNull();
		return this;
	}

	/**
	 * Assert that the object is locked
	 * @return assert
	 */
	public FormModelAssert isLocked() {
		assertThat(actual.getLockedSince()).as(descriptionText() + " locked since").isGreaterThan(0);
		assertThat(actual.getLockedBy()).as(descriptionText() + " locked by").isNotNull();
		return this;
	}

	/**
	 * Assert that the object is not locked
	 * @return assert
	 */
	public FormModelAssert isNotLocked() {
		// Unlocked is encoded as -1, while isLocked needs a value above 0, so a lockedSince of 0
		// passes neither check.
		assertThat(actual.getLockedSince()).as(descriptionText() + " locked since").isEqualTo(-1);
		assertThat(actual.getLockedBy()).as(descriptionText() + " locked by").isNull();
		return this;
	}

	/**
	 * Assert the version number
	 * @param version version number
	 * @return this assert
	 */
	public FormModelAssert hasVersion(String version) {
		assertThat(actual.getVersion()).as(descriptionText() + " version").isNotNull()
				.hasFieldOrPropertyWithValue("number", version);
		return this;
	}

	/**
	 * Assert the name
	 * @param name name
	 * @return this assert
	 */
	public FormModelAssert hasName(String name) {
		assertThat(actual.getName()).as(descriptionText() + " name").isEqualTo(name);
		return this;
	}

	/**
	 * Assert the description
	 * @param description description
	 * @return this assert
	 */
	public FormModelAssert hasDescription(String description) {
		assertThat(actual.getDescription()).as(descriptionText() + " description").isEqualTo(description);
		return this;
	}

	/**
	 * Assert the folder id
	 * @param folderId folder ID
	 * @return this assert
	 */
	public FormModelAssert hasFolder(int folderId) {
		assertThat(actual.getFolderId()).as(descriptionText() + " folder ID").isEqualTo(folderId);
		return this;
	}
}
