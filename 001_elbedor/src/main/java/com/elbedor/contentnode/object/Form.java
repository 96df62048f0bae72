package com.elbedor.contentnode.object;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.ContentNodeDate;
import com.elbedor.contentnode.factory.object.PageFactory;
import com.elbedor.contentnode.object.search.IndexableNodeObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A form in a folder, available in several languages (column languages: comma separated codes).
 * Its elements are stored as JSON in the column data.
 */
public class Form extends AbstractContentObject implements IndexableNodeObject, StageableVersionedNodeObject {

	/**
	 * T_TYPE of forms
	 */
	public final static int TYPE_FORM = 10050;

	/**
	 * Mapper of the JSON data
	 */
	private final static ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Create the form from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public Form(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * Create a new form, that is not stored yet
	 */
	public Form() {
	}

	@Override
	protected String getTableName() {
		return "form";
	}

	public String getName() {
		return ObjectTransformer.getString(getField("name"), null);
	}

	/**
	 * Set the name
	 * @param name name
	 * @return the former name
	 */
	public String setName(String name) {
		String old = getName();

		setField("name", name);
		return old;
	}

	public int getFolderId() {
		return ObjectTransformer.getInt(getField("folder_id"), 0);
	}

	/**
	 * Set the folder
	 * @param folderId folder id
	 */
	public void setFolderId(Integer folderId) {
		setField("folder_id", folderId);
	}

	/**
	 * Get the folder
	 * @return folder
	 * @throws NodeException
	 */
	public Folder getFolder() throws NodeException {
		return t().getObject(Folder.class, getFolderId());
	}

	/**
	 * Get the folder of the form
	 * @return folder
	 * @throws NodeException
	 */
	public Folder getParentObject() throws NodeException {
		return getFolder();
	}

	/**
	 * Set the languages of the form
	 * @param languages language codes
	 */
	public void setLanguages(List<String> languages) {
		setField("languages", String.join(",", languages));
	}

	/**
	 * Get the languages of the form
	 * @return language codes
	 */
	public List<String> getLanguages() {
		return new ArrayList<>(getIndexLanguages());
	}

	/**
	 * Set the data (elements) of the form
	 * @param data JSON data
	 */
	public void setData(ObjectNode data) {
		setField("data", data != null ? data.toString() : null);
	}

	/**
	 * Get the data (elements) of the form
	 * @return JSON data (empty if none)
	 * @throws NodeException
	 */
	public ObjectNode getData() throws NodeException {
		String json = ObjectTransformer.getString(getField("data"), null);

		try {
			return json != null ? (ObjectNode) MAPPER.readTree(json) : MAPPER.createObjectNode();
		} catch (IOException | ClassCastException e) {
			throw new NodeException("The data of " + this + " is no JSON object", e);
		}
	}

	/**
	 * Get the texts of the form in the language: every text value of the data, that is given for the language
	 * (as value of a property named like the language code)
	 * @param language language code
	 * @return texts
	 * @throws NodeException
	 */
	public List<String> getIndexableContent(String language) throws NodeException {
		List<String> texts = new ArrayList<>();

		collectTexts(getData(), language, texts);
		return texts;
	}

	/**
	 * Collect the texts of the language in the JSON node and its children
	 * @param node JSON node
	 * @param language language code
	 * @param texts list of texts to fill
	 */
	private static void collectTexts(JsonNode node, String language, List<String> texts) {
		if (node.isObject()) {
			for (Iterator<Map.Entry<String, JsonNode>> fields = node.fields(); fields.hasNext();) {
				Map.Entry<String, JsonNode> field = fields.next();

				if (field.getKey().equals(language) && field.getValue().isTextual()) {
					texts.add(field.getValue().asText());
				} else {
					collectTexts(field.getValue(), language, texts);
				}
			}
		} else if (node.isArray()) {
			for (JsonNode child : node) {
				collectTexts(child, language, texts);
			}
		}
	}

	/**
	 * Check whether the form is online
	 * @return true if online
	 */
	public boolean isOnline() {
		return ObjectTransformer.getBoolean(getField("online"), false);
	}

	/**
	 * Check whether the form was changed since it was published
	 * @return true if modified
	 */
	public boolean isModified() {
		return ObjectTransformer.getBoolean(getField("modified"), false);
	}

	/**
	 * Check whether publishing or taking offline is planned
	 * @return true if planned
	 */
	public boolean isPlanned() {
		return ObjectTransformer.getBoolean(getField("planned"), false);
	}

	/**
	 * Get the time of the planned publishing
	 * @return date (timestamp 0 for none)
	 */
	public ContentNodeDate getTimePub() {
		return new ContentNodeDate(ObjectTransformer.getInt(getField("time_pub"), 0));
	}

	/**
	 * Get the time of the planned taking offline
	 * @return date (timestamp 0 for none)
	 */
	public ContentNodeDate getTimeOff() {
		return new ContentNodeDate(ObjectTransformer.getInt(getField("time_off"), 0));
	}

	/**
	 * Get the date of the last publishing
	 * @return date (timestamp 0 for never)
	 */
	public ContentNodeDate getPDate() {
		return new ContentNodeDate(ObjectTransformer.getInt(getField("pdate"), 0));
	}

	/**
	 * Get the user, who published the form last
	 * @return user or null
	 * @throws NodeException
	 */
	public SystemUser getPublisher() throws NodeException {
		return t().getObject(SystemUser.class, getField("publisher"));
	}

	/**
	 * Save the form; a saved change makes a published form modified
	 * @return true if anything was written
	 * @throws NodeException
	 */
	@Override
	public boolean save() throws NodeException {
		boolean modified = super.save();

		if (modified) {
			PageFactory.createVersion(TYPE_FORM, id, false, null);
			updateState("modified = (SELECT nodeversion NOT LIKE '%.0' FROM nodeversion WHERE o_type = " + TYPE_FORM
					+ " AND o_id = form.id ORDER BY timestamp DESC, id DESC LIMIT 1)");
		}
		return modified;
	}

	/**
	 * Get the versions of the form, the current version first
	 * @return versions
	 * @throws NodeException
	 */
	public NodeObjectVersion[] getVersions() throws NodeException {
		return loadVersions(TYPE_FORM);
	}

	/**
	 * Publish the (saved) form now
	 * @throws NodeException
	 */
	public void publish() throws NodeException {
		updateState("online = 1, modified = 0, planned = 0, time_pub = 0, pdate = ?, publisher = ?", t().getUnixTimestamp(), t().getUserId());
		PageFactory.publishVersion(TYPE_FORM, id, true);
	}

	/**
	 * Plan publishing the (saved) form at the time
	 * @param timestamp time of publishing
	 * @param keepOnline true to leave a published form online until then (else it is taken offline now)
	 * @throws NodeException
	 */
	public void publish(int timestamp, boolean keepOnline) throws NodeException {
		if (keepOnline) {
			updateState("time_pub = ?, planned = 1", timestamp);
		} else {
			updateState("time_pub = ?, planned = 1, online = 0", timestamp);
		}
		PageFactory.publishVersion(TYPE_FORM, id, keepOnline ? null : false);
	}

	/**
	 * Take the (saved) form offline now
	 * @throws NodeException
	 */
	public void takeOffline() throws NodeException {
		updateState("online = 0, time_off = 0, planned = time_pub > 0");
		PageFactory.setPublishedVersion(TYPE_FORM, id, false);
	}

	/**
	 * Plan taking the (saved) form offline at the time
	 * @param timestamp time of taking offline
	 * @throws NodeException
	 */
	public void takeOffline(int timestamp) throws NodeException {
		updateState("time_off = ?, planned = 1", timestamp);
	}

	/**
	 * Update the publish state of the saved form and load the changed columns
	 * @param assignments SET clause
	 * @param params values of the SET clause
	 * @throws NodeException
	 */
	private void updateState(String assignments, Object... params) throws NodeException {
		List<Object> values = new ArrayList<>(Arrays.asList(params));

		values.add(id);
		DBUtils.executeUpdate("UPDATE form SET " + assignments + " WHERE id = ?", values.toArray());
		DBUtils.select("SELECT online, modified, planned, time_pub, time_off, pdate, publisher FROM form WHERE id = ?", st -> st.setInt(1, id), rs -> {
			if (rs.next()) {
				for (String column : new String[] { "online", "modified", "planned", "time_pub", "time_off", "pdate", "publisher" }) {
					data.put(column, rs.getInt(column));
				}
			}
			return null;
		});
	}

	/**
	 * Delete the form at once with its versions
	 * @throws NodeException
	 */
	@Override
	protected void performDelete() throws NodeException {
		DBUtils.executeUpdate("DELETE FROM nodeversion WHERE o_type = ? AND o_id = ?", TYPE_FORM, id);
		super.performDelete();
	}

	@Override
	public boolean isWastebinType() {
		return true;
	}

	@Override
	public Form copy() throws NodeException {
		return (Form) super.copy();
	}

	@Override
	public Form reload() throws NodeException {
		return (Form) super.reload();
	}

	public Set<String> getIndexLanguages() {
		Set<String> codes = new LinkedHashSet<>();
		String languages = ObjectTransformer.getString(getField("languages"), null);

		if (languages != null) {
			Arrays.stream(languages.split(",")).map(String::trim).filter(code -> !code.isEmpty()).forEach(codes::add);
		}
		return codes;
	}
}
