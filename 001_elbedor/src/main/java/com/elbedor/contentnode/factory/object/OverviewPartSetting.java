package com.elbedor.contentnode.factory.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.Part;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

/**
 * Settings of an overview part, stored as JSON in the part's info text: the object types and
 * selection types the overviews may use, whether the sort option is hidden and whether the
 * overviews keep the channel, in which objects were selected (sticky channel).
 */
public class OverviewPartSetting {

	/**
	 * Types of listed objects
	 */
	public enum ObjectType {
		folder, page, file, image
	}

	/**
	 * Kinds of selection
	 */
	public enum SelectionType {
		folder, single, parent
	}

	/**
	 * JSON mapper
	 */
	private final static ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Stored form of the settings
	 */
	public static class Stored {
		public Set<ObjectType> restrictedObjectTypes = new TreeSet<>();

		public Set<SelectionType> restrictedSelectionTypes = new TreeSet<>();

		public boolean hideSortOption;

		public boolean stickyChannel;
	}

	/**
	 * Settings
	 */
	private Stored stored;

	/**
	 * Read the settings of the part
	 * @param part part
	 * @throws NodeException if the stored settings cannot be read
	 */
	public OverviewPartSetting(Part part) throws NodeException {
		String json = part.getInfoText();

		try {
			stored = json != null && json.startsWith("{") ? MAPPER.readValue(json, Stored.class) : new Stored();
		} catch (IOException e) {
			throw new NodeException("Cannot read the overview settings of " + part, e);
		}
	}

	/**
	 * Get the object types the overviews may list (empty for all); changes are stored by {@link #setTo(Part)}
	 * @return object types
	 */
	public Set<ObjectType> getRestrictedObjectTypes() {
		return stored.restrictedObjectTypes;
	}

	/**
	 * Get the selection types the overviews may use (empty for all); changes are stored by {@link #setTo(Part)}
	 * @return selection types
	 */
	public Set<SelectionType> getRestrictedSelectionTypes() {
		return stored.restrictedSelectionTypes;
	}

	/**
	 * Check whether the sort option is hidden
	 * @return true if hidden
	 */
	public boolean isHideSortOption() {
		return stored.hideSortOption;
	}

	/**
	 * Set whether the sort option is hidden
	 * @param hideSortOption true to hide it
	 */
	public void setHideSortOption(boolean hideSortOption) {
		stored.hideSortOption = hideSortOption;
	}

	/**
	 * Check whether the overviews keep the channel of the selected objects
	 * @return true for sticky channels
	 */
	public boolean isStickyChannel() {
		return stored.stickyChannel;
	}

	/**
	 * Set whether the overviews keep the channel of the selected objects
	 * @param stickyChannel true for sticky channels
	 */
	public void setStickyChannel(boolean stickyChannel) {
		stored.stickyChannel = stickyChannel;
	}

	/**
	 * Write the settings into the part (stored when the part is saved)
	 * @param part part
	 * @throws NodeException if the settings cannot be written
	 */
	public void setTo(Part part) throws NodeException {
		try {
			part.setInfoText(MAPPER.writeValueAsString(stored));
		} catch (IOException e) {
			throw new NodeException("Cannot write the overview settings of " + part, e);
		}
	}
}
