package com.elbedor.contentnode.export;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.handler.AbstractImportExportHandler;
import com.elbedor.contentnode.export.handler.FileHandler;
import com.elbedor.contentnode.export.handler.ImageHandler;
import com.elbedor.contentnode.export.handler.ObjTagDefHandler;
import com.elbedor.contentnode.export.handler.PageHandler;
import com.elbedor.contentnode.export.handler.TableHandler;
import com.elbedor.contentnode.export.importhandler.ConstructCategoryImportObject;
import com.elbedor.contentnode.export.importhandler.ContentImportObject;
import com.elbedor.contentnode.export.importhandler.ContentRepositoryImportObject;
import com.elbedor.contentnode.export.importhandler.ContentTagImportObject;
import com.elbedor.contentnode.export.importhandler.CrFragmentEntryImportObject;
import com.elbedor.contentnode.export.importhandler.CrossTableImportObject;
import com.elbedor.contentnode.export.importhandler.CrFragmentImportObject;
import com.elbedor.contentnode.export.importhandler.DatasourceEntryImportObject;
import com.elbedor.contentnode.export.importhandler.DatasourceImportObject;
import com.elbedor.contentnode.export.importhandler.FolderImportObject;
import com.elbedor.contentnode.export.importhandler.FolderNodeImportObject;
import com.elbedor.contentnode.export.importhandler.NodeImportObject;
import com.elbedor.contentnode.export.importhandler.ObjectTagImportObject;
import com.elbedor.contentnode.export.importhandler.PartImportObject;
import com.elbedor.contentnode.export.importhandler.TagmapEntryImportObject;
import com.elbedor.contentnode.export.importhandler.TemplateImportObject;
import com.elbedor.contentnode.export.importhandler.TemplateTagImportObject;
import com.elbedor.contentnode.export.importhandler.ValueImportObject;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.publish.FilePublisher;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ConstructCategory;
import com.elbedor.contentnode.object.Content;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.Datasource;
import com.elbedor.contentnode.object.DatasourceEntry;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.ObjectTagDefinitionCategory;
import com.elbedor.contentnode.object.Part;
import com.elbedor.contentnode.object.TagmapEntry;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.object.cr.CrFragment;
import com.elbedor.contentnode.object.cr.CrFragmentEntry;
import com.elbedor.contentnode.object.NodeObject.GlobalId;

import com.elbedor.lib.cmd.dbcopy.CopyController;
import com.elbedor.lib.cmd.dbcopy.StructureCopy;
import com.elbedor.lib.cmd.dbcopy.StructureCopyException;
import com.elbedor.lib.etc.IWorkPhase;
import com.elbedor.lib.etc.NodePreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Common base of a content staging export and import: the package in the work path (the list of
 * objects in the file "objects" and one file per main object in the folder of its table) and the
 * handlers of the object types, in the order in which objects are imported.
 */
public abstract class AbstractImportExport {

	/**
	 * Name of the file holding the list of objects of a package
	 */
	public final static String OBJECT_FILE = "objects";

	/**
	 * Work path holding the package
	 */
	protected java.io.File workPath;

	/**
	 * Handlers by table name (in import order)
	 */
	protected Map<String, AbstractImportExportHandler<?>> handlersByTable = new LinkedHashMap<>();

	/**
	 * Handlers by T_TYPE
	 */
	protected Map<Integer, AbstractImportExportHandler<?>> handlersByType = new LinkedHashMap<>();

	/**
	 * Create an instance working on the package in the given path
	 * @param workPath work path
	 */
	protected AbstractImportExport(java.io.File workPath) {
		this.workPath = workPath;
		// main objects are imported in this order: objects are imported after those they reference
		register(new TableHandler("contentrepository", ContentRepository.TYPE, true, ContentRepositoryImportObject::new).withCrossTable("contentrepository_cr_fragment",
				"contentrepository_id", "cr_fragment_id", "cr_fragment"));
		register(new TableHandler("tagmap", TagmapEntry.TYPE, false, TagmapEntryImportObject::new, "contentrepository_id", "contentrepository"));
		register(new TableHandler("cr_fragment", CrFragment.TYPE, true, CrFragmentImportObject::new));
		register(new TableHandler("cr_fragment_entry", CrFragmentEntry.TYPE, false, CrFragmentEntryImportObject::new, "cr_fragment_id", "cr_fragment"));
		register(new TableHandler("contentrepository_cr_fragment", 0, false, CrossTableImportObject::new));
		register(new TableHandler("construct_category", ConstructCategory.TYPE, true, ConstructCategoryImportObject::new));
		register(new TableHandler("construct", Construct.TYPE_CONSTRUCT, true, () -> null));
		register(new TableHandler("datasource", Datasource.TYPE_DATASOURCE, true, DatasourceImportObject::new));
		register(new TableHandler("datasource_value", DatasourceEntry.TYPE_DATASOURCE_ENTRY, false, DatasourceEntryImportObject::new, "datasource_id", "datasource"));
		register(new TableHandler("part", Part.TYPE_PART, false, PartImportObject::new, "construct_id", "construct", "info_int", "datasource"));
		register(new TableHandler("defaultvalue", 0, false, () -> null, "part_id", "part"));
		register(new TableHandler("outputuser", 0, false, CrossTableImportObject::new));
		register(new TableHandler("dicuser", 0, false, CrossTableImportObject::new));
		register(new TableHandler("objprop_category", ObjectTagDefinitionCategory.TYPE, true, () -> null));
		register(new ObjTagDefHandler());
		register(new TableHandler("objprop", 0, false, CrossTableImportObject::new));
		register(new TableHandler("objprop_node", 0, false, CrossTableImportObject::new));
		register(new TableHandler("folder", Node.TYPE_NODE, true, FolderNodeImportObject::new, "node_id", "node").withSubTable("foldernode")
				.withChildren("node", "folder_id", Node.class));
		register(new TableHandler("node", 0, false, NodeImportObject::new, "contentrepository_id", "contentrepository").withMainObjectReference("folder_id"));
		register(new TableHandler("construct_node", 0, false, CrossTableImportObject::new));
		register(new TableHandler("node_contentgroup", 0, false, CrossTableImportObject::new));
		register(new TableHandler("contentgroup", ContentLanguage.TYPE_CONTENTLANGUAGE, false, () -> null));
		register(new TableHandler("folder", Folder.TYPE_FOLDER, true, FolderImportObject::new, "mother", "folder"));
		register(new TableHandler("templategroup", 0, false, () -> null));
		register(new TableHandler("template", Template.TYPE_TEMPLATE, true, TemplateImportObject::new, "folder_id", "folder", "templategroup_id", "templategroup")
				.withCrossTable("template_folder", "template_id", "folder_id", "folder").withChildren("templatetag", "template_id", TemplateTag.class));
		register(new TableHandler("template_folder", 0, false, CrossTableImportObject::new));
		register(new TableHandler("templatetag", TemplateTag.TYPE, false, TemplateTagImportObject::new, "template_id", "template", "construct_id", "construct")
				.withChildren("value", "templatetag_id", Value.class));
		register(new TableHandler("content", Content.TYPE_CONTENT, false, ContentImportObject::new).withChildren("contenttag", "content_id", ContentTag.class));
		register(new TableHandler("contenttag", ContentTag.TYPE, false, ContentTagImportObject::new, "content_id", "content", "construct_id", "construct")
				.withChildren("value", "contenttag_id", Value.class));
		register(new TableHandler("value", Value.TYPE_VALUE, false, ValueImportObject::new, "part_id", "part", "contenttag_id", "contenttag", "templatetag_id", "templatetag", "objtag_id",
				"objtag"));
		register(new TableHandler("ds", 0, false, () -> null, "contenttag_id", "contenttag"));
		register(new TableHandler("objtag", ObjectTag.TYPE, false, ObjectTagImportObject::new, "construct_id", "construct").withMainObjectReference("obj_id")
				.withChildren("value", "objtag_id", Value.class));
		register(new FileHandler());
		register(new ImageHandler());
		register(new PageHandler());
	}

	/**
	 * Register a handler for its table and T_TYPE
	 * @param handler handler
	 */
	protected void register(AbstractImportExportHandler<?> handler) {
		handlersByTable.put(handler.getTableId(), handler);
		if (handler.getTType() > 0) {
			handlersByType.putIfAbsent(handler.getTType(), handler);
		}
	}

	/**
	 * Get the work path, that holds the package
	 * @return work path
	 */
	public java.io.File getWorkPath() {
		return workPath;
	}

	/**
	 * Get the T_TYPE of the object: files are loaded as images, so the type of files that are no images is that of files;
	 * root folders are exported with their node (as "foldernode"), so their type is that of nodes
	 * @param object object
	 * @return T_TYPE
	 * @throws NodeException
	 */
	public int getTType(NodeObject object) throws NodeException {
		int ttype = TransactionManager.getCurrentTransaction().getTType(object.getClass());

		if (ttype == Folder.TYPE_FOLDER && ((Folder) object).getMotherId() == 0) {
			return Node.TYPE_NODE;
		}

		return ttype == ImageFile.TYPE_IMAGE && !((File) object).isImage() ? File.TYPE_FILE : ttype;
	}

	/**
	 * Get the handler of the table
	 * @param table table name
	 * @return handler
	 * @throws NodeException if there is none
	 */
	protected AbstractImportExportHandler<?> getHandler(String table) throws NodeException {
		AbstractImportExportHandler<?> handler = handlersByTable.get(table);

		if (handler == null) {
			throw new NodeException("No handler for table {" + table + "}");
		}
		return handler;
	}

	/**
	 * Get the handler of the T_TYPE
	 * @param ttype T_TYPE
	 * @return handler
	 * @throws NodeException if there is none
	 */
	protected AbstractImportExportHandler<?> getHandler(int ttype) throws NodeException {
		AbstractImportExportHandler<?> handler = handlersByType.get(ttype);

		if (handler == null) {
			throw new NodeException("No handler for objects of type {" + ttype + "}");
		}
		return handler;
	}

	/**
	 * Get the path of the bundle files (the exported zip files): system/bundles in the node path
	 * @return bundle path
	 */
	public static java.io.File getBundlePath() {
		return new java.io.File(NodeConfigRuntimeConfiguration.getConfigurationProperties().getProperty("contentnode.nodepath"), "system/bundles");
	}

	/**
	 * Run a bundle export or import: a structure copy with the node copy configuration, the given copy controller
	 * and copy properties (the bundle path, the path of the binary files, the storage of binary contents and the timestamp are added).
	 * The copy works on its own connection, so the current transaction is committed first (and stays open).
	 * @param controller copy controller (export or import controller)
	 * @param workPhase root work phase (may be null)
	 * @param copyProps copy properties
	 * @throws NodeException if the copy fails
	 */
	protected static void runStructureCopy(CopyController controller, IWorkPhase workPhase, Properties copyProps) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();

		t.commit(false);
		Properties props = NodeConfigRuntimeConfiguration.getConfigurationProperties();
		NodePreferences prefs = NodeConfigRuntimeConfiguration.getDefault().getNodeConfig().getDefaultPreferences();

		copyProps.setProperty("outpath", getBundlePath().getAbsolutePath());
		copyProps.setProperty("filepath", FilePublisher.getDBFilePath(prefs).getAbsolutePath());
		copyProps.setProperty("dbFileContentInDB", Boolean.toString(prefs.getFeature("contentfile_data_to_db")));
		copyProps.setProperty("timestamp", Integer.toString(t.getUnixTimestamp()));
		if (workPhase != null) {
			controller.setRootWorkPhase(workPhase);
		}
		StructureCopy copy = null;

		try {
			copy = new StructureCopy(props.getProperty("contentnode.global.config.nodecopy_configfile"), controller, props.getProperty("contentnode.db.settings.url"),
					props.getProperty("contentnode.db.settings.driverClass"), props.getProperty("contentnode.db.settings.login"),
					props.getProperty("contentnode.db.settings.pw"), copyProps);
			copy.startCopy();
			Map<?, ?> objectStructure = copy.getObjectStructure(false);

			copy.copyStructure(objectStructure, false);
			copy.finishCopy();
		} catch (StructureCopyException e) {
			if (copy != null) {
				try {
					copy.handleErrors(e);
				} catch (StructureCopyException e1) {
					e.addSuppressed(e1);
				}
			}
			throw new NodeException("Error during the bundle " + (copyProps.getProperty("import") != null ? "import" : "export"), e);
		}
		if (workPhase != null) {
			workPhase.finish(true);
		}
	}

	/**
	 * Entry of the object list of a package
	 */
	public static class ObjectEntry implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Table
		 */
		public String table;

		/**
		 * Name of the object
		 */
		public String name;

		/**
		 * Global id
		 */
		public GlobalId globalId;

		/**
		 * Udate (-1 if unknown)
		 */
		public int udate;

		/**
		 * True for excluded objects
		 */
		public boolean excluded;

		/**
		 * True for objects exported for deletion
		 */
		public boolean deleted;

		/**
		 * References of the object
		 */
		public List<Reference> references = new ArrayList<>();
	}
}
