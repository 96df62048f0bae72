package com.elbedor.contentnode.devtools;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.devtools.model.DefaultValueModel;
import com.elbedor.contentnode.devtools.model.OverviewItemModel;
import com.elbedor.contentnode.devtools.model.OverviewModel;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.Overview;
import com.elbedor.contentnode.object.OverviewEntry;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Part;
import com.elbedor.contentnode.object.Tag;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.object.parttype.OverviewPartType;
import com.elbedor.contentnode.rest.model.Overview.ListType;
import com.elbedor.contentnode.rest.model.Overview.OrderBy;
import com.elbedor.contentnode.rest.model.Overview.OrderDirection;
import com.elbedor.contentnode.rest.model.Overview.SelectType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Synchronizer of one devtools package: writes templates and constructs into the package folder and
 * synchronizes them back from the files. Layout of the package folder:
 * <ul>
 * <li>templates/&lt;name&gt;/gentics_structure.json (global id, name, description, channel, tags), source.html,
 * templatetags/&lt;tag&gt;/part.&lt;keyword&gt;.html (text values) or .json (overviews), objecttags/&lt;name&gt;/...,
 * localized copies in channels/&lt;global id of the channel's root folder&gt;/</li>
 * <li>constructs/&lt;keyword&gt;/gentics_structure.json: the rows of the construct, its parts and their default values</li>
 * </ul>
 */
public class PackageSynchronizer {

	/**
	 * Name of the structure files
	 */
	public final static String STRUCTURE_FILE = "gentics_structure.json";

	/**
	 * Name of the source file of templates
	 */
	public final static String SOURCE_FILE = "source.html";

	/**
	 * Folder of the templates
	 */
	public final static String TEMPLATES_DIR = "templates";

	/**
	 * Folder of the constructs
	 */
	public final static String CONSTRUCTS_DIR = "constructs";

	/**
	 * Folder of the localized copies of a template
	 */
	public final static String CHANNELS_DIR = "channels";

	/**
	 * Folder of the template tags of a template
	 */
	public final static String TEMPLATETAGS_DIR = "templatetags";

	/**
	 * Folder of the object tags of a template
	 */
	public final static String OBJECTTAGS_DIR = "objecttags";

	/**
	 * Selection types by their number in overviews
	 */
	protected final static SelectType[] SELECT_TYPES = { SelectType.UNDEFINED, SelectType.FOLDER, SelectType.MANUAL, SelectType.AUTO };

	/**
	 * Orders by their number in overviews
	 */
	protected final static OrderBy[] ORDER_BYS = { OrderBy.UNDEFINED, OrderBy.ALPHABETICALLY, OrderBy.CDATE, OrderBy.EDATE, OrderBy.PDATE, OrderBy.FILESIZE,
			OrderBy.SELF, OrderBy.PRIORITY };

	/**
	 * Order directions by their number in overviews
	 */
	protected final static OrderDirection[] ORDER_DIRECTIONS = { OrderDirection.UNDEFINED, OrderDirection.ASC, OrderDirection.DESC };

	/**
	 * Columns of the construct rows, that are not written into the package
	 */
	protected final static Set<String> LOCAL_COLUMNS = new HashSet<>(Arrays.asList("id", "construct_id", "part_id", "contenttag_id", "templatetag_id", "objtag_id"));

	/**
	 * JSON mapper
	 */
	protected final static ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

	/**
	 * Package folder
	 */
	protected Path packagePath;

	/**
	 * Create the synchronizer of the package in the folder
	 * @param packagePath package folder
	 */
	public PackageSynchronizer(Path packagePath) {
		this.packagePath = packagePath;
	}

	/**
	 * Get the package folder
	 * @return package folder
	 */
	public Path getPackagePath() {
		return packagePath;
	}

	/**
	 * Get the package name
	 * @return package name
	 */
	public String getName() {
		return packagePath.getFileName().toString();
	}

	/**
	 * Write the object into the package
	 * @param object template or construct
	 * @param add true to add the object, if it is not contained in the package, false to only update contained objects
	 * @throws NodeException if the object cannot be written (e.g. another object of the package has the same name)
	 */
	public void synchronize(NodeObject object, boolean add) throws NodeException {
		if (object instanceof Template) {
			synchronizeTemplate((Template) object, add);
		} else if (object instanceof Construct) {
			synchronizeConstruct((Construct) object, add);
		} else {
			throw new NodeException("Cannot synchronize " + object + " with a package");
		}
	}

	/**
	 * Get the objects of the class contained in the package (templates: without their localized copies)
	 * @param clazz class (Template or Construct)
	 * @param <T> type of the objects
	 * @return list of package objects
	 * @throws NodeException
	 */
	public <T extends NodeObject> List<PackageObject<T>> getObjects(Class<T> clazz) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		List<PackageObject<T>> objects = new ArrayList<>();

		for (java.io.File dir : getObjectDirs(clazz)) {
			T object = t.getObject(clazz, new GlobalId(readGlobalId(dir)));

			if (object != null) {
				objects.add(new PackageObject<>(object));
			}
		}
		return objects;
	}

	/**
	 * Synchronize all objects of the class from the package into the content server
	 * @param clazz class (Template or Construct)
	 * @param <T> type of the objects
	 * @return number of synchronized objects
	 * @throws NodeException if synchronizing fails
	 */
	public <T extends NodeObject> int syncAllFromFilesystem(Class<T> clazz) throws NodeException {
		int count = 0;

		for (java.io.File dir : getObjectDirs(clazz)) {
			if (Template.class.isAssignableFrom(clazz)) {
				syncTemplateFromFilesystem(dir);
			} else {
				syncConstructFromFilesystem(dir);
			}
			count++;
		}
		return count;
	}

	/**
	 * Get the folders of the objects of the class
	 * @param clazz class
	 * @return folders holding a structure file
	 * @throws NodeException if the class cannot be synchronized
	 */
	protected List<java.io.File> getObjectDirs(Class<? extends NodeObject> clazz) throws NodeException {
		String dirName;

		if (Template.class.isAssignableFrom(clazz)) {
			dirName = TEMPLATES_DIR;
		} else if (Construct.class.isAssignableFrom(clazz)) {
			dirName = CONSTRUCTS_DIR;
		} else {
			throw new NodeException("Cannot synchronize objects of " + clazz.getSimpleName() + " with a package");
		}
		java.io.File[] dirs = packagePath.resolve(dirName).toFile().listFiles(dir -> new java.io.File(dir, STRUCTURE_FILE).isFile());
		List<java.io.File> result = new ArrayList<>(dirs != null ? Arrays.asList(dirs) : new ArrayList<>());

		result.sort(null);
		return result;
	}

	/**
	 * Find the folder of the object with the global id
	 * @param dirName folder of the object type
	 * @param globalId global id
	 * @return folder or null
	 * @throws NodeException
	 */
	protected java.io.File findDir(String dirName, GlobalId globalId) throws NodeException {
		java.io.File[] dirs = packagePath.resolve(dirName).toFile().listFiles(dir -> new java.io.File(dir, STRUCTURE_FILE).isFile());

		if (dirs != null && globalId != null) {
			for (java.io.File dir : dirs) {
				if (globalId.toString().equals(readGlobalId(dir))) {
					return dir;
				}
			}
		}
		return null;
	}

	/**
	 * Write the template into the package; a master template is written with its localized copies, a localized copy into
	 * the folder of its master
	 * @param template template
	 * @param add true to add the template, if it is not contained
	 * @throws NodeException
	 */
	protected void synchronizeTemplate(Template template, boolean add) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		int[] channel = getChannelInfo(template);

		if (channel[2] == 0) {
			Integer masterId = DBUtils.select("SELECT id FROM template WHERE channelset_id = ? AND is_master = 1", st -> st.setInt(1, channel[1]),
					rs -> rs.next() ? rs.getInt("id") : null);
			Template master = masterId != null ? t.getObject(Template.class, masterId) : null;
			java.io.File masterDir = master != null ? findDir(TEMPLATES_DIR, master.getGlobalId()) : null;

			if (masterDir == null) {
				if (add) {
					throw new NodeException("Cannot add " + template + " to package " + getName() + ": its master is not contained");
				}
				return;
			}
			writeTemplate(template, new java.io.File(new java.io.File(masterDir, CHANNELS_DIR), getChannelKey(channel[0])));
			return;
		}
		java.io.File dir = findDir(TEMPLATES_DIR, template.getGlobalId());

		if (dir == null) {
			if (!add) {
				return;
			}
			dir = packagePath.resolve(TEMPLATES_DIR).resolve(template.getName()).toFile();
			if (dir.exists()) {
				throw new NodeException("Cannot add " + template + " to package " + getName() + ": another template with the name " + template.getName() + " is contained");
			}
		}
		writeTemplate(template, dir);

		if (channel[1] != 0) {
			List<Integer> copyIds = DBUtils.select("SELECT id FROM template WHERE channelset_id = ? AND is_master = 0", st -> st.setInt(1, channel[1]), DBUtils.IDLIST);

			for (Integer copyId : copyIds) {
				Template copy = t.getObject(Template.class, copyId);

				writeTemplate(copy, new java.io.File(new java.io.File(dir, CHANNELS_DIR), getChannelKey(getChannelInfo(copy)[0])));
			}
		}
	}

	/**
	 * Get the channel id, channelset id and master flag of the template
	 * @param template template
	 * @return array of channel id, channelset id and master flag (1 for masters)
	 * @throws NodeException
	 */
	protected int[] getChannelInfo(Template template) throws NodeException {
		return DBUtils.select("SELECT channel_id, channelset_id, is_master FROM template WHERE id = ?", st -> st.setInt(1, template.getId()),
				rs -> rs.next() ? new int[] { rs.getInt("channel_id"), rs.getInt("channelset_id"), rs.getInt("is_master") } : new int[] { 0, 0, 1 });
	}

	/**
	 * Get the key of the channel in the package: the global id of its root folder
	 * @param channelId channel id
	 * @return key or null for no channel
	 * @throws NodeException
	 */
	protected String getChannelKey(int channelId) throws NodeException {
		if (channelId == 0) {
			return null;
		}
		return DBUtils.select("SELECT f.uuid FROM node n JOIN folder f ON f.id = n.folder_id WHERE n.id = ?", st -> st.setInt(1, channelId),
				rs -> rs.next() ? rs.getString("uuid") : Integer.toString(channelId));
	}

	/**
	 * Write the template into the folder
	 * @param template template
	 * @param dir folder
	 * @throws NodeException
	 */
	protected void writeTemplate(Template template, java.io.File dir) throws NodeException {
		Map<String, Object> structure = new LinkedHashMap<>();

		structure.put("globalId", String.valueOf(template.getGlobalId()));
		structure.put("name", template.getName());
		structure.put("description", template.getDescription());
		structure.put("channelId", getChannelKey(getChannelInfo(template)[0]));
		List<Map<String, Object>> tags = new ArrayList<>();

		for (TemplateTag tag : template.getTemplateTags().values()) {
			Map<String, Object> tagInfo = getTagInfo(tag);

			tagInfo.put("public", tag.isPublic());
			tagInfo.put("mandatory", tag.isMandatory());
			tags.add(tagInfo);
			writeParts(tag, new java.io.File(new java.io.File(dir, TEMPLATETAGS_DIR), tag.getName()));
		}
		structure.put("templateTags", tags);
		List<Map<String, Object>> objectTags = new ArrayList<>();

		for (ObjectTag tag : template.getObjectTags().values()) {
			objectTags.add(getTagInfo(tag));
			writeParts(tag, new java.io.File(new java.io.File(dir, OBJECTTAGS_DIR), tag.getName()));
		}
		structure.put("objectTags", objectTags);
		writeFile(new java.io.File(dir, SOURCE_FILE), template.getSource());
		writeJson(new java.io.File(dir, STRUCTURE_FILE), structure);
	}

	/**
	 * Get the data of the tag written into the structure file
	 * @param tag tag
	 * @return tag data
	 * @throws NodeException
	 */
	protected Map<String, Object> getTagInfo(Tag tag) throws NodeException {
		Map<String, Object> info = new LinkedHashMap<>();
		Construct construct = tag.getConstruct();

		info.put("globalId", String.valueOf(tag.getGlobalId()));
		info.put("name", tag.getName());
		info.put("constructId", construct != null ? String.valueOf(construct.getGlobalId()) : null);
		info.put("active", tag.isEnabled());
		return info;
	}

	/**
	 * Write the values of the tag into part files in the folder: part.&lt;keyword&gt;.json for overviews,
	 * part.&lt;keyword&gt;.html for all other values
	 * @param tag tag
	 * @param dir folder
	 * @throws NodeException
	 */
	protected void writeParts(Tag tag, java.io.File dir) throws NodeException {
		Construct construct = tag.getConstruct();

		dir.mkdirs();
		if (construct == null) {
			return;
		}
		for (Part part : construct.getParts()) {
			if (part.getKeyname() == null || part.getKeyname().isEmpty()) {
				continue;
			}
			Value value = tag.getValues().getByKeyname(part.getKeyname());

			if (part.getPartType(value) instanceof OverviewPartType) {
				writeJson(new java.io.File(dir, "part." + part.getKeyname() + ".json"), new DefaultValueModel().setOverview(getOverviewModel(value)));
			} else {
				writeFile(new java.io.File(dir, "part." + part.getKeyname() + ".html"), value != null ? value.getValueText() : null);
			}
		}
	}

	/**
	 * Get the model of the overview of the value (the template of the overview is the text of the value)
	 * @param value value (may be null)
	 * @return overview model
	 * @throws NodeException
	 */
	protected OverviewModel getOverviewModel(Value value) throws NodeException {
		OverviewModel model = new OverviewModel();
		Overview overview = value != null ? value.getOverview() : null;

		if (overview == null) {
			return model;
		}
		model.setSource(value.getValueText());
		switch (overview.getObjectType()) {
		case Page.TYPE_PAGE:
			model.setListType(ListType.PAGE);
			break;
		case Folder.TYPE_FOLDER:
			model.setListType(ListType.FOLDER);
			break;
		case File.TYPE_FILE:
			model.setListType(ListType.FILE);
			break;
		case ImageFile.TYPE_IMAGE:
			model.setListType(ListType.IMAGE);
			break;
		default:
			model.setListType(ListType.UNDEFINED);
		}
		model.setSelectType(get(SELECT_TYPES, overview.getSelectionType()));
		model.setOrderBy(get(ORDER_BYS, overview.getOrderKind()));
		model.setOrderDirection(get(ORDER_DIRECTIONS, overview.getOrderWay()));
		model.setMaxItems(overview.getMaxObjects());
		model.setRecursive(overview.doRecursion());
		Transaction t = TransactionManager.getCurrentTransaction();
		Class<? extends NodeObject> entryClass = overview.getSelectionType() == 1 ? Folder.class : overview.getObjectClass();
		List<OverviewItemModel> selection = new ArrayList<>();

		for (OverviewEntry entry : overview.getOverviewEntries()) {
			NodeObject object = entryClass != null ? t.getObject(entryClass, entry.getObjectId()) : null;

			if (object != null) {
				selection.add(new OverviewItemModel().setId(object.getGlobalId().toString()));
			}
		}
		model.setSelection(selection);
		return model;
	}

	/**
	 * Get the element of the array, the first element for indices out of range
	 * @param values array
	 * @param index index
	 * @param <T> type of the elements
	 * @return element
	 */
	protected static <T> T get(T[] values, int index) {
		return index >= 0 && index < values.length ? values[index] : values[0];
	}

	/**
	 * Write the construct with its parts and their default values into the package
	 * @param construct construct
	 * @param add true to add the construct, if it is not contained
	 * @throws NodeException
	 */
	protected void synchronizeConstruct(Construct construct, boolean add) throws NodeException {
		java.io.File dir = findDir(CONSTRUCTS_DIR, construct.getGlobalId());

		if (dir == null) {
			if (!add) {
				return;
			}
			dir = packagePath.resolve(CONSTRUCTS_DIR).resolve(construct.getKeyword()).toFile();
			if (dir.exists()) {
				throw new NodeException("Cannot add " + construct + " to package " + getName() + ": another construct with the keyword " + construct.getKeyword()
						+ " is contained");
			}
		}
		Map<String, Object> structure = new LinkedHashMap<>();
		Map<String, Object> row = readRow("construct", "id = ?", construct.getId()).get(0);

		structure.put("globalId", row.get("uuid"));
		structure.put("construct", row);
		List<Map<String, Object>> parts = new ArrayList<>();

		for (Map<String, Object> part : readRow("part", "construct_id = ? ORDER BY id", construct.getId())) {
			Map<String, Object> partInfo = new LinkedHashMap<>();
			int partId = DBUtils.select("SELECT id FROM part WHERE uuid = ?", st -> st.setString(1, (String) part.get("uuid")), DBUtils.firstInt("id"));

			partInfo.put("part", part);
			partInfo.put("defaultValues", readRow("value", "part_id = ? AND contenttag_id = 0 AND templatetag_id = 0 AND objtag_id = 0 ORDER BY id", partId));
			parts.add(partInfo);
		}
		structure.put("parts", parts);
		writeJson(new java.io.File(dir, STRUCTURE_FILE), structure);
	}

	/**
	 * Read the rows of the table (without the local id columns); rows without global id get one
	 * @param table table
	 * @param where condition with one parameter
	 * @param param parameter
	 * @return rows
	 * @throws NodeException
	 */
	protected List<Map<String, Object>> readRow(String table, String where, Object param) throws NodeException {
		List<Integer> ids = DBUtils.select("SELECT id FROM `" + table + "` WHERE " + where, st -> st.setObject(1, param), DBUtils.IDLIST);

		for (Integer id : ids) {
			GlobalId.getGlobalId(table, id, -1, true);
		}
		return DBUtils.select("SELECT * FROM `" + table + "` WHERE " + where, st -> st.setObject(1, param), rs -> {
			List<Map<String, Object>> rows = new ArrayList<>();
			ResultSetMetaData meta = rs.getMetaData();

			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();

				for (int i = 1; i <= meta.getColumnCount(); i++) {
					String column = meta.getColumnLabel(i);

					if (!LOCAL_COLUMNS.contains(column)) {
						row.put(column, rs.getObject(i));
					}
				}
				rows.add(row);
			}
			return rows;
		});
	}

	/**
	 * Synchronize the construct in the folder into the content server: the rows of the construct, its parts and their default
	 * values are updated (or inserted), parts not contained in the package are removed
	 * @param dir folder
	 * @throws NodeException
	 */
	@SuppressWarnings("unchecked")
	protected void syncConstructFromFilesystem(java.io.File dir) throws NodeException {
		Map<String, Object> structure = readJson(new java.io.File(dir, STRUCTURE_FILE));
		int constructId = writeRow("construct", (Map<String, Object>) structure.get("construct"), null, 0);
		List<Integer> partIds = new ArrayList<>();

		for (Map<String, Object> partInfo : (List<Map<String, Object>>) structure.get("parts")) {
			int partId = writeRow("part", (Map<String, Object>) partInfo.get("part"), "construct_id", constructId);

			partIds.add(partId);
			for (Map<String, Object> value : (List<Map<String, Object>>) partInfo.get("defaultValues")) {
				writeRow("value", value, "part_id", partId);
			}
		}
		List<Integer> oldPartIds = DBUtils.select("SELECT id FROM part WHERE construct_id = ?", st -> st.setInt(1, constructId), DBUtils.IDLIST);

		for (Integer oldPartId : oldPartIds) {
			if (!partIds.contains(oldPartId)) {
				DBUtils.executeUpdate("DELETE FROM `value` WHERE part_id = ? AND contenttag_id = 0 AND templatetag_id = 0 AND objtag_id = 0", oldPartId);
				DBUtils.executeUpdate("DELETE FROM part WHERE id = ?", oldPartId);
			}
		}
		TransactionManager.getCurrentTransaction().dirtObjectCache(Construct.class, constructId);
	}

	/**
	 * Update the row with the global id of the given row, or insert it
	 * @param table table
	 * @param row column values (the columns must exist in the table)
	 * @param parentColumn column referencing the parent row (may be null)
	 * @param parentId id of the parent row
	 * @return id of the row
	 * @throws NodeException if a column does not exist
	 */
	protected int writeRow(String table, Map<String, Object> row, String parentColumn, int parentId) throws NodeException {
		Set<String> columns = DBUtils.select("SELECT * FROM `" + table + "` WHERE 1 = 0", rs -> {
			Set<String> names = new HashSet<>();

			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				names.add(rs.getMetaData().getColumnLabel(i));
			}
			return names;
		});
		Map<String, Object> values = new LinkedHashMap<>(row);

		if (parentColumn != null) {
			values.put(parentColumn, parentId);
		}
		for (String column : values.keySet()) {
			if (!columns.contains(column)) {
				throw new NodeException("Cannot synchronize " + table + " from package " + getName() + ": unknown column " + column);
			}
		}
		Integer id = DBUtils.select("SELECT id FROM `" + table + "` WHERE uuid = ?", st -> st.setObject(1, row.get("uuid")), rs -> rs.next() ? rs.getInt("id") : null);
		List<String> names = new ArrayList<>(values.keySet());

		if (id != null) {
			List<Object> params = new ArrayList<>(values.values());

			params.add(id);
			DBUtils.executeUpdate("UPDATE `" + table + "` SET `" + String.join("` = ?, `", names) + "` = ? WHERE id = ?", params.toArray());
			return id;
		}
		return DBUtils.executeInsert("INSERT INTO `" + table + "` (`" + String.join("`, `", names) + "`) VALUES (" + String.join(", ", java.util.Collections.nCopies(names.size(), "?"))
				+ ")", values.values().toArray()).get(0);
	}

	/**
	 * Synchronize the template in the folder into the content server: name, description, source and the values of its tags
	 * @param dir folder
	 * @throws NodeException if the template cannot be synchronized (e.g. a construct of a tag is missing)
	 */
	@SuppressWarnings("unchecked")
	protected void syncTemplateFromFilesystem(java.io.File dir) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Map<String, Object> structure = readJson(new java.io.File(dir, STRUCTURE_FILE));
		GlobalId globalId = new GlobalId((String) structure.get("globalId"));
		Template template = t.getObject(Template.class, globalId, true);

		if (template == null) {
			template = t.createObject(Template.class);
			template.setGlobalId(globalId);
			// a template of a channel is created in the channel of its key; a localized copy (in the channels folder of its master) belongs to the master
			if (structure.get("channelId") != null) {
				Template master = CHANNELS_DIR.equals(dir.getParentFile().getName()) ? t.getObject(Template.class, new GlobalId(readGlobalId(dir.getParentFile().getParentFile()))) : null;

				template.setChannelInfo(DBUtils.select("SELECT n.id FROM node n JOIN folder f ON f.id = n.folder_id WHERE f.uuid = ?",
						st -> st.setObject(1, structure.get("channelId")), DBUtils.firstInt("id")), master != null ? master.getChannelSetId() : null, false);
			}
		}
		template.setName((String) structure.get("name"));
		template.setDescription((String) structure.get("description"));
		template.setSource(readFile(new java.io.File(dir, SOURCE_FILE)));

		for (Map<String, Object> tagInfo : (List<Map<String, Object>>) structure.get("templateTags")) {
			String name = (String) tagInfo.get("name");
			Construct construct = getConstruct(tagInfo, template);
			TemplateTag tag = template.getTemplateTags().get(name);

			if (tag == null) {
				tag = t.createObject(TemplateTag.class);
				tag.setName(name);
				template.getTemplateTags().put(name, tag);
			}
			tag.setConstructId(construct.getId());
			tag.setEnabled(Boolean.TRUE.equals(tagInfo.get("active")));
			tag.setPublic(Boolean.TRUE.equals(tagInfo.get("public")));
			tag.setMandatory(Boolean.TRUE.equals(tagInfo.get("mandatory")));
			readParts(tag, construct, new java.io.File(new java.io.File(dir, TEMPLATETAGS_DIR), name));
		}
		for (Map<String, Object> tagInfo : (List<Map<String, Object>>) structure.get("objectTags")) {
			String name = (String) tagInfo.get("name");
			ObjectTag tag = template.getObjectTags().get(name);

			if (tag != null) {
				readParts(tag, getConstruct(tagInfo, template), new java.io.File(new java.io.File(dir, OBJECTTAGS_DIR), name));
			}
		}
		template.save();

		java.io.File[] channelDirs = new java.io.File(dir, CHANNELS_DIR).listFiles(channelDir -> new java.io.File(channelDir, STRUCTURE_FILE).isFile());

		if (channelDirs != null) {
			for (java.io.File channelDir : channelDirs) {
				syncTemplateFromFilesystem(channelDir);
			}
		}
	}

	/**
	 * Get the construct of the tag described in the structure file
	 * @param tagInfo tag data
	 * @param template template
	 * @return construct
	 * @throws NodeException if the construct does not exist
	 */
	protected Construct getConstruct(Map<String, Object> tagInfo, Template template) throws NodeException {
		Object constructId = tagInfo.get("constructId");
		Construct construct = constructId != null ? TransactionManager.getCurrentTransaction().getObject(Construct.class, new GlobalId(constructId.toString())) : null;

		if (construct == null) {
			throw new NodeException("Cannot synchronize " + template + " from package " + getName() + ": construct " + constructId + " of tag " + tagInfo.get("name")
					+ " does not exist");
		}
		return construct;
	}

	/**
	 * Read the values of the tag from the part files in the folder
	 * @param tag tag
	 * @param construct construct of the tag
	 * @param dir folder
	 * @throws NodeException
	 */
	protected void readParts(Tag tag, Construct construct, java.io.File dir) throws NodeException {
		for (Part part : construct.getParts()) {
			Value value = tag.getValues().getByKeyname(part.getKeyname());
			java.io.File jsonFile = new java.io.File(dir, "part." + part.getKeyname() + ".json");
			java.io.File textFile = new java.io.File(dir, "part." + part.getKeyname() + ".html");

			if (value == null) {
				continue;
			}
			if (jsonFile.isFile()) {
				try {
					DefaultValueModel model = MAPPER.readValue(jsonFile, DefaultValueModel.class);

					if (model.getOverview() != null) {
						setOverview(value, model.getOverview());
					}
				} catch (IOException e) {
					throw new NodeException("Error while reading " + jsonFile, e);
				}
			} else if (textFile.isFile()) {
				value.setValueText(readFile(textFile));
			}
		}
	}

	/**
	 * Set the overview of the value from the model
	 * @param value value
	 * @param model overview model
	 * @throws NodeException if a selected object does not exist
	 */
	protected void setOverview(Value value, OverviewModel model) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Overview overview = value.getOverview();

		if (overview == null) {
			overview = t.createObject(Overview.class);
			value.setOverview(overview);
		}
		value.setValueText(model.getSource());
		Class<? extends NodeObject> objectClass = null;

		if (model.getListType() != null) {
			switch (model.getListType()) {
			case PAGE:
				objectClass = Page.class;
				break;
			case FOLDER:
				objectClass = Folder.class;
				break;
			case FILE:
				objectClass = File.class;
				break;
			case IMAGE:
				objectClass = ImageFile.class;
				break;
			default:
				break;
			}
		}
		if (objectClass != null) {
			overview.setObjectClass(objectClass);
		}
		overview.setSelectionType(Math.max(0, Arrays.asList(SELECT_TYPES).indexOf(model.getSelectType())));
		overview.setOrderKind(Math.max(0, Arrays.asList(ORDER_BYS).indexOf(model.getOrderBy())));
		overview.setOrderWay(Math.max(0, Arrays.asList(ORDER_DIRECTIONS).indexOf(model.getOrderDirection())));
		overview.setMaxObjects(model.getMaxItems());
		overview.setRecursion(model.isRecursive());
		Class<? extends NodeObject> entryClass = model.getSelectType() == SelectType.FOLDER ? Folder.class : objectClass;
		List<OverviewEntry> entries = overview.getOverviewEntries();

		entries.clear();
		if (model.getSelection() != null && entryClass != null) {
			int order = 1;

			for (OverviewItemModel item : model.getSelection()) {
				NodeObject object = t.getObject(entryClass, new GlobalId(item.getId()));

				if (object == null) {
					throw new NodeException("Cannot synchronize the overview from package " + getName() + ": object " + item.getId() + " does not exist");
				}
				OverviewEntry entry = t.createObject(OverviewEntry.class);

				entry.setObjectId(object.getId());
				entry.setObjectOrder(order++);
				entries.add(entry);
			}
		}
	}

	/**
	 * Read the global id from the structure file in the folder
	 * @param dir folder (or structure file)
	 * @return global id or null
	 * @throws NodeException
	 */
	public static String readGlobalId(java.io.File dir) throws NodeException {
		Object globalId = readJson(dir.isDirectory() ? new java.io.File(dir, STRUCTURE_FILE) : dir).get("globalId");

		return globalId != null ? globalId.toString() : null;
	}

	/**
	 * Read a JSON file as map
	 * @param file file
	 * @return map
	 * @throws NodeException
	 */
	@SuppressWarnings("unchecked")
	protected static Map<String, Object> readJson(java.io.File file) throws NodeException {
		try {
			return MAPPER.readValue(file, Map.class);
		} catch (IOException e) {
			throw new NodeException("Error while reading " + file, e);
		}
	}

	/**
	 * Write the object as JSON file
	 * @param file file
	 * @param object object
	 * @throws NodeException
	 */
	protected static void writeJson(java.io.File file, Object object) throws NodeException {
		try {
			file.getParentFile().mkdirs();
			MAPPER.writeValue(file, object);
		} catch (IOException e) {
			throw new NodeException("Error while writing " + file, e);
		}
	}

	/**
	 * Write the text file
	 * @param file file
	 * @param text text (null for an empty file)
	 * @throws NodeException
	 */
	protected static void writeFile(java.io.File file, String text) throws NodeException {
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), (text != null ? text : "").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new NodeException("Error while writing " + file, e);
		}
	}

	/**
	 * Read the text file
	 * @param file file
	 * @return text (empty for missing files)
	 * @throws NodeException
	 */
	protected static String readFile(java.io.File file) throws NodeException {
		try {
			return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			throw new NodeException("Error while reading " + file, e);
		}
	}
}
