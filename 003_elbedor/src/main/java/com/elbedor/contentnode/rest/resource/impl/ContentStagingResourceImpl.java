package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.export.Export;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.Import.ImportConflict;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Form;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.contentnode.perm.TypePerms;
import com.elbedor.contentnode.rest.model.perm.PermType;
import com.elbedor.contentnode.rest.model.response.ContentPackageLoadResponse;
import com.elbedor.contentnode.rest.filters.RequiredFeature;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.model.response.staging.ContentPackageListResponse;
import com.elbedor.contentnode.rest.model.staging.StagedContentPackage;
import com.elbedor.contentnode.rest.resource.ContentStagingResource;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;
import com.elbedor.contentnode.rest.util.ListBuilder;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.ws.rs.BeanParam;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

/**
 * Content staging: a content package is a directory below "[filepath]/content/content-packages",
 * with the file package.json (name, description, timestamp) and a directory per object type, that
 * holds one JSON file per object (global id, type and the columns of its row). The folders, pages,
 * files and images of the package are also written by the content staging export
 * ({@link Export}, with their contents, tags and values) into the directory "export" of the
 * package, from which {@link Import} brings them back; nodes and forms are imported from their rows.
 */
@RequiredFeature(Feature.CONTENT_STAGING)
@javax.ws.rs.Path("/content/package")
public class ContentStagingResourceImpl extends AuthenticatedContentNodeResource implements ContentStagingResource {
	/**
	 * Mapper of the JSON files
	 */
	protected final static ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Name of the file describing the package
	 */
	public final static String PACKAGE_FILE = "package.json";

	/**
	 * Directory of the content staging export in the package
	 */
	public final static String EXPORT_DIR = "export";

	/**
	 * Object types written by the content staging export (the others are imported from their rows)
	 */
	protected final static List<String> EXPORTED_TYPES = Arrays.asList("folder", "page", "file", "image");

	/**
	 * Object types in the order in which they are imported
	 */
	protected final static Map<String, Class<? extends NodeObject>> TYPES = new LinkedHashMap<>();

	static {
		TYPES.put("node", Node.class);
		TYPES.put("folder", Folder.class);
		TYPES.put("form", Form.class);
		TYPES.put("page", Page.class);
		TYPES.put("file", File.class);
		TYPES.put("image", ImageFile.class);
	}

	/**
	 * Get the global id of the object stored in the file
	 * @param file file of the content package
	 * @return global id, empty when the file holds no object
	 */
	public static Optional<String> getObjectId(java.nio.file.Path file) {
		if (!file.getFileName().toString().endsWith(".json") || PACKAGE_FILE.equals(file.getFileName().toString())) {
			return Optional.empty();
		}
		try {
			JsonNode json = MAPPER.readTree(file.toFile());
			return json != null && json.hasNonNull("globalId") ? Optional.of(json.get("globalId").asText()) : Optional.empty();
		} catch (IOException e) {
			return Optional.empty();
		}
	}

	@Override
	@GET
	public ContentPackageListResponse list(@BeanParam FilterParameterBean filter, @BeanParam SortParameterBean sorting,
			@BeanParam PagingParameterBean paging) throws NodeException {
		checkPermission();
		List<StagedContentPackage> packages = new ArrayList<>();
		java.nio.file.Path root = getRoot();
		if (Files.isDirectory(root)) {
			try (DirectoryStream<java.nio.file.Path> dirs = Files.newDirectoryStream(root, Files::isDirectory)) {
				for (java.nio.file.Path dir : dirs) {
					packages.add(load(dir));
				}
			} catch (IOException e) {
				throw new NodeException("Error while listing the content packages", e);
			}
		}
		Map<String, Function<StagedContentPackage, Object>> sortAttributes = new LinkedHashMap<>();
		sortAttributes.put("name", StagedContentPackage::getName);
		sortAttributes.put("description", StagedContentPackage::getDescription);
		sortAttributes.put("timestamp", StagedContentPackage::getTimestamp);
		sortAttributes.put("nodes", StagedContentPackage::getNodes);
		sortAttributes.put("folders", StagedContentPackage::getFolders);
		sortAttributes.put("pages", StagedContentPackage::getPages);
		sortAttributes.put("files", StagedContentPackage::getFiles);
		sortAttributes.put("images", StagedContentPackage::getImages);
		sortAttributes.put("forms", StagedContentPackage::getForms);
		List<Function<StagedContentPackage, Object>> filterAttributes = Arrays.asList(StagedContentPackage::getName, StagedContentPackage::getDescription);
		return ListBuilder.from(packages, (StagedContentPackage p) -> p).filter(AttributeSorting.filter(filter, filterAttributes))
				.sort(AttributeSorting.comparator(sorting, sortAttributes)).page(paging).to(new ContentPackageListResponse());
	}

	@Override
	@POST
	public ContentPackageLoadResponse create(StagedContentPackage contentPackage) throws NodeException {
		checkPermission();
		ContentPackageLoadResponse response = new ContentPackageLoadResponse();
		String name = contentPackage != null ? contentPackage.getName() : null;
		if (name == null || name.trim().isEmpty() || !name.matches("[\\w\\-. ]+") || name.startsWith(".")) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.INVALIDDATA, "Invalid name of the content package: " + name));
			return response;
		}
		java.nio.file.Path dir = getRoot().resolve(name);
		if (Files.exists(dir)) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.INVALIDDATA, "Content package " + name + " already exists"));
			return response;
		}
		try {
			Files.createDirectories(dir);
			ObjectNode json = MAPPER.createObjectNode();
			json.put("name", name);
			json.put("description", contentPackage.getDescription());
			json.put("timestamp", getTransaction().getUnixTimestamp());
			MAPPER.writerWithDefaultPrettyPrinter().writeValue(dir.resolve(PACKAGE_FILE).toFile(), json);
		} catch (IOException e) {
			throw new NodeException("Error while creating content package " + name, e);
		}
		response.setContentPackage(load(dir));
		response.setResponseInfo(ResponseInfo.ok("Created content package " + name));
		return response;
	}

	@Override
	@PUT
	@javax.ws.rs.Path("/{name}/{type}/{globalId}")
	public ContentPackageLoadResponse add(@PathParam("name") String name, @PathParam("type") String type, @PathParam("globalId") String globalId,
			@QueryParam("recursive") @DefaultValue("false") boolean recursive) throws NodeException {
		checkPermission();
		checkModifyPermission();
		ContentPackageLoadResponse response = new ContentPackageLoadResponse();
		java.nio.file.Path dir = getPackageDir(name);
		Class<? extends NodeObject> clazz = TYPES.get(type);
		if (dir == null || clazz == null) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, dir == null ? "Content package " + name + " does not exist" : "Unknown type " + type));
			return response;
		}
		NodeObject object = getTransaction().getObject(clazz, globalId);
		if (object == null) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, type + " " + globalId + " does not exist"));
			return response;
		}
		checkReadPermission(object);
		addObject(dir, type, object, recursive);
		exportPackage(dir);
		response.setContentPackage(load(dir));
		response.setResponseInfo(ResponseInfo.ok("Added " + type + " " + globalId + " to content package " + name));
		return response;
	}

	@Override
	@POST
	@javax.ws.rs.Path("/{name}/cms2fs")
	public GenericResponse exportFromCms(@PathParam("name") String name, @QueryParam("wait") @DefaultValue("0") long waitMs) throws NodeException {
		checkPermission();
		checkModifyPermission();
		java.nio.file.Path dir = getPackageDir(name);
		if (dir == null) {
			return response(ResponseCode.NOTFOUND, "Content package " + name + " does not exist");
		}
		int count = 0;
		for (Map.Entry<String, Class<? extends NodeObject>> type : TYPES.entrySet()) {
			for (java.nio.file.Path file : getObjectFiles(dir, type.getKey())) {
				Optional<String> globalId = getObjectId(file);
				NodeObject object = globalId.isPresent() ? getTransaction().getObject(type.getValue(), globalId.get()) : null;
				if (!globalId.isPresent()) {
					continue;
				}
				if (object == null || object.isDeleted()) {
					delete(file);
					continue;
				}
				addObject(dir, type.getKey(), object, false);
				count++;
			}
		}
		exportPackage(dir);
		touch(dir);
		return response(ResponseCode.OK, "Exported " + count + " objects into content package " + name);
	}

	@Override
	@POST
	@javax.ws.rs.Path("/{name}/fs2cms")
	public GenericResponse importIntoCms(@PathParam("name") String name, @QueryParam("wait") @DefaultValue("0") long waitMs) throws NodeException {
		checkPermission();
		java.nio.file.Path dir = getPackageDir(name);
		if (dir == null) {
			return response(ResponseCode.NOTFOUND, "Content package " + name + " does not exist");
		}
		Transaction t = getTransaction();
		int count = 0;
		for (Map.Entry<String, Class<? extends NodeObject>> type : TYPES.entrySet()) {
			if (EXPORTED_TYPES.contains(type.getKey())) {
				continue;
			}
			String table = t.getTable(type.getValue());
			for (java.nio.file.Path file : getObjectFiles(dir, type.getKey())) {
				JsonNode json;
				try {
					json = MAPPER.readTree(file.toFile());
				} catch (IOException e) {
					throw new NodeException("Error while reading " + file, e);
				}
				if (json == null || !json.hasNonNull("globalId") || !json.has("data")) {
					continue;
				}
				importRow(table, json.get("globalId").asText(), json.get("data"));
				count++;
			}
		}
		java.nio.file.Path exportDir = dir.resolve(EXPORT_DIR);
		if (Files.isRegularFile(exportDir.resolve(Import.OBJECT_FILE))) {
			Import theImport = new Import(exportDir.toFile(), null);
			if (!theImport.doImport(false, true)) {
				GenericResponse response = response(ResponseCode.FAILURE, "Error while importing");
				for (ImportConflict conflict : theImport.getConflicts()) {
					response.addMessage(new Message(Message.Type.CRITICAL, conflict.toString()));
				}
				return response;
			}
			count += theImport.getImportObjectActions().size();
		}
		return response(ResponseCode.OK, "Imported " + count + " objects from content package " + name);
	}

	/**
	 * Write the file of the object into the package, with the files of the folders containing it (and with recursive, the objects it contains)
	 * @param dir package directory
	 * @param type object type
	 * @param object object
	 * @param recursive true to add the contents of folders and nodes
	 * @throws NodeException
	 */
	protected void addObject(java.nio.file.Path dir, String type, NodeObject object, boolean recursive) throws NodeException {
		writeObject(dir, type, object);
		Folder container = null;
		if (object instanceof Folder) {
			container = ((Folder) object).getMother();
		} else if (object instanceof Page) {
			container = ((Page) object).getFolder();
		} else if (object instanceof File) {
			container = ((File) object).getFolder();
		} else if (object instanceof Form) {
			container = ((Form) object).getFolder();
		}
		for (Folder folder = container; folder != null && folder.getMother() != null; folder = folder.getMother()) {
			writeObject(dir, "folder", folder);
		}
		if (!recursive) {
			return;
		}
		Folder folder = object instanceof Node ? ((Node) object).getFolder() : object instanceof Folder ? (Folder) object : null;
		if (folder == null) {
			return;
		}
		if (object instanceof Node) {
			writeObject(dir, "folder", folder);
		}
		for (Page page : folder.getPages()) {
			writeObject(dir, "page", page);
		}
		for (File file : folder.getFiles()) {
			writeObject(dir, "file", file);
		}
		for (ImageFile image : folder.getImages()) {
			writeObject(dir, "image", image);
		}
		for (Folder child : folder.getChildFolders()) {
			addObject(dir, "folder", child, true);
		}
		touch(dir);
	}

	/**
	 * Write the file of the object: its global id, type and the columns of its row
	 * @param dir package directory
	 * @param type object type
	 * @param object object
	 * @throws NodeException
	 */
	protected void writeObject(java.nio.file.Path dir, String type, NodeObject object) throws NodeException {
		Transaction t = getTransaction();
		String table = t.getTable(TYPES.get(type));
		Map<String, Object> row = DBUtils.select("SELECT * FROM `" + table + "` WHERE id = ?", st -> st.setInt(1, object.getId()), rs -> {
			Map<String, Object> values = new LinkedHashMap<>();
			ResultSetMetaData meta = rs.getMetaData();
			if (rs.next()) {
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					values.put(meta.getColumnLabel(i), rs.getObject(i));
				}
			}
			return values;
		});
		String globalId = object.getGlobalId().toString();
		ObjectNode json = MAPPER.createObjectNode();
		json.put("globalId", globalId);
		json.put("type", type);
		json.set("data", MAPPER.valueToTree(row));
		try {
			java.nio.file.Path typeDir = dir.resolve(type);
			Files.createDirectories(typeDir);
			MAPPER.writerWithDefaultPrettyPrinter().writeValue(typeDir.resolve(globalId + ".json").toFile(), json);
		} catch (IOException e) {
			throw new NodeException("Error while writing " + type + " " + globalId + " into the content package", e);
		}
	}

	/**
	 * Write the row of the object into its table: update the row with the global id, insert it when there is none
	 * @param table table
	 * @param globalId global id
	 * @param data column values
	 * @throws NodeException
	 */
	protected void importRow(String table, String globalId, JsonNode data) throws NodeException {
		Integer id = DBUtils.select("SELECT id FROM `" + table + "` WHERE uuid = ?", st -> st.setString(1, globalId), DBUtils.firstInt("id"));
		List<String> columns = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		for (Iterator<Map.Entry<String, JsonNode>> fields = data.fields(); fields.hasNext();) {
			Map.Entry<String, JsonNode> field = fields.next();
			if ("id".equals(field.getKey()) || (id != null && "uuid".equals(field.getKey()))) {
				continue;
			}
			columns.add(field.getKey());
			JsonNode value = field.getValue();
			values.add(value.isNull() ? null : value.isNumber() ? value.numberValue() : value.isBoolean() ? value.asBoolean() : value.asText());
		}
		if (columns.isEmpty()) {
			return;
		}
		if (id != null) {
			StringBuilder sql = new StringBuilder("UPDATE `" + table + "` SET ");
			for (int i = 0; i < columns.size(); i++) {
				sql.append(i > 0 ? ", " : "").append("`").append(columns.get(i)).append("` = ?");
			}
			values.add(id);
			DBUtils.executeUpdate(sql.append(" WHERE id = ?").toString(), values.toArray());
		} else {
			String marks = String.join(", ", java.util.Collections.nCopies(columns.size(), "?"));
			DBUtils.executeInsert("INSERT INTO `" + table + "` (`" + String.join("`, `", columns) + "`) VALUES (" + marks + ")", values.toArray());
		}
	}

	/**
	 * Write the content staging export of the folders, pages, files and images of the package anew (objects that no longer
	 * exist are left out)
	 * @param dir package directory
	 * @throws NodeException
	 */
	protected void exportPackage(java.nio.file.Path dir) throws NodeException {
		java.nio.file.Path exportDir = dir.resolve(EXPORT_DIR);
		try {
			if (Files.exists(exportDir)) {
				try (Stream<java.nio.file.Path> paths = Files.walk(exportDir)) {
					for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
						Files.delete(path);
					}
				}
			}
		} catch (IOException e) {
			throw new NodeException("Error while removing the export of " + dir, e);
		}
		List<NodeObject> objects = new ArrayList<>();
		for (String type : EXPORTED_TYPES) {
			for (java.nio.file.Path file : getObjectFiles(dir, type)) {
				Optional<String> globalId = getObjectId(file);
				NodeObject object = globalId.isPresent() ? getTransaction().getObject(TYPES.get(type), globalId.get()) : null;
				if (object != null && !object.isDeleted()) {
					objects.add(object);
				}
			}
		}
		if (!objects.isEmpty()) {
			new Export(exportDir.toFile(), false).doExport(objects.toArray(new NodeObject[objects.size()]));
		}
	}

	/**
	 * Load the content package from its directory, counting its objects
	 * @param dir package directory
	 * @return content package
	 * @throws NodeException
	 */
	protected StagedContentPackage load(java.nio.file.Path dir) throws NodeException {
		StagedContentPackage contentPackage = new StagedContentPackage();
		contentPackage.setName(dir.getFileName().toString());
		java.nio.file.Path packageFile = dir.resolve(PACKAGE_FILE);
		if (Files.isRegularFile(packageFile)) {
			try {
				JsonNode json = MAPPER.readTree(packageFile.toFile());
				contentPackage.setDescription(json.hasNonNull("description") ? json.get("description").asText() : null);
				contentPackage.setTimestamp(json.hasNonNull("timestamp") ? json.get("timestamp").asInt() : null);
			} catch (IOException e) {
				throw new NodeException("Error while reading " + packageFile, e);
			}
		}
		contentPackage.setNodes(getObjectFiles(dir, "node").size());
		contentPackage.setFolders(getObjectFiles(dir, "folder").size());
		contentPackage.setPages(getObjectFiles(dir, "page").size());
		contentPackage.setFiles(getObjectFiles(dir, "file").size());
		contentPackage.setImages(getObjectFiles(dir, "image").size());
		contentPackage.setForms(getObjectFiles(dir, "form").size());
		return contentPackage;
	}

	/**
	 * Get the object files of the type in the package
	 * @param dir package directory
	 * @param type object type
	 * @return files
	 * @throws NodeException
	 */
	protected List<java.nio.file.Path> getObjectFiles(java.nio.file.Path dir, String type) throws NodeException {
		java.nio.file.Path typeDir = dir.resolve(type);
		List<java.nio.file.Path> files = new ArrayList<>();
		if (!Files.isDirectory(typeDir)) {
			return files;
		}
		try (Stream<java.nio.file.Path> stream = Files.list(typeDir)) {
			stream.filter(file -> file.getFileName().toString().endsWith(".json")).sorted().forEach(files::add);
		} catch (IOException e) {
			throw new NodeException("Error while reading " + typeDir, e);
		}
		return files;
	}

	/**
	 * Set the timestamp of the package to now
	 * @param dir package directory
	 * @throws NodeException
	 */
	protected void touch(java.nio.file.Path dir) throws NodeException {
		java.nio.file.Path packageFile = dir.resolve(PACKAGE_FILE);
		try {
			ObjectNode json = Files.isRegularFile(packageFile) ? (ObjectNode) MAPPER.readTree(packageFile.toFile()) : MAPPER.createObjectNode();
			json.put("timestamp", getTransaction().getUnixTimestamp());
			MAPPER.writerWithDefaultPrettyPrinter().writeValue(packageFile.toFile(), json);
		} catch (IOException e) {
			throw new NodeException("Error while writing " + packageFile, e);
		}
	}

	/**
	 * Delete the file
	 * @param file file
	 * @throws NodeException
	 */
	protected static void delete(java.nio.file.Path file) throws NodeException {
		try {
			Files.deleteIfExists(file);
		} catch (IOException e) {
			throw new NodeException("Error while deleting " + file, e);
		}
	}

	/**
	 * Get the directory of the existing package
	 * @param name package name
	 * @return directory or null when the package does not exist
	 */
	protected static java.nio.file.Path getPackageDir(String name) {
		if (name == null || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
			return null;
		}
		java.nio.file.Path dir = getRoot().resolve(name);
		return Files.isDirectory(dir) ? dir : null;
	}

	/**
	 * Get the root directory of the content packages
	 * @return root directory
	 */
	protected static java.nio.file.Path getRoot() {
		return Paths.get(NodeConfigRuntimeConfiguration.getPreferences().getProperty("filepath"), "content", "content-packages");
	}

	/**
	 * Check that the user may use content staging: read permission on the administration, the content administration and
	 * the content staging administration
	 * @throws NodeException when a permission is missing
	 */
	protected void checkPermission() throws NodeException {
		for (TypePerms type : new TypePerms[] { TypePerms.admin, TypePerms.contentadmin, TypePerms.contentstagingadmin }) {
			if (!getTransaction().getPermHandler().checkPermissionBit(type.type(), null, PermType.read.getBit())) {
				throw new InsufficientPrivilegesException("No permission for content staging");
			}
		}
	}

	/**
	 * Check that the user may change the content packages
	 * @throws NodeException when the permission is missing
	 */
	protected void checkModifyPermission() throws NodeException {
		if (!getTransaction().getPermHandler().checkPermissionBit(TypePerms.contentstagingadmin.type(), null, PermType.modifycontent.getBit())) {
			throw new InsufficientPrivilegesException("No permission to modify content packages");
		}
	}

	/**
	 * Check that the user may read the object: the read permission on its folder (on itself for folders, on the root
	 * folder for nodes) and for pages, files and images the read permission on the items of the folder, for forms the
	 * view permission on the forms of the folder
	 * @param object object
	 * @throws NodeException when the permission is missing
	 */
	protected void checkReadPermission(NodeObject object) throws NodeException {
		Folder folder;
		PermType perm;
		if (object instanceof Node) {
			folder = ((Node) object).getFolder();
			perm = PermType.read;
		} else if (object instanceof Folder) {
			folder = (Folder) object;
			perm = PermType.read;
		} else if (object instanceof Form) {
			folder = ((Form) object).getFolder();
			perm = PermType.viewform;
		} else if (object instanceof Page) {
			folder = ((Page) object).getFolder();
			perm = PermType.readitems;
		} else if (object instanceof File) {
			folder = ((File) object).getFolder();
			perm = PermType.readitems;
		} else {
			return;
		}
		PermHandler permHandler = getTransaction().getPermHandler();
		if (folder == null || !permHandler.checkPermissionBit(Folder.TYPE_FOLDER, folder.getId(), PermType.read.getBit())
				|| !permHandler.checkPermissionBit(Folder.TYPE_FOLDER, folder.getId(), perm.getBit())) {
			throw new InsufficientPrivilegesException("No permission to read " + object);
		}
	}
}
