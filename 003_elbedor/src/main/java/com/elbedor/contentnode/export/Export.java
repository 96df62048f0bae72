package com.elbedor.contentnode.export;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.handler.AbstractImportExportHandler;
import com.elbedor.contentnode.export.handler.CTExportHandler;
import com.elbedor.contentnode.export.handler.ExportHandler;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.nodecopy.ExportController;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.lib.etc.IWorkPhase;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * Content staging export: writes the given objects with their dependencies through the export
 * handlers into a package in the work path. Each main object gets a file
 * &lt;table&gt;/&lt;global id&gt; with the export objects written while it is the current main
 * object; the list of all objects with their references is written to the file
 * {@link AbstractImportExport#OBJECT_FILE}.
 */
public class Export extends AbstractImportExport {

	/**
	 * True for a dry run (nothing is written)
	 */
	protected boolean dryrun;

	/**
	 * Excluded object types
	 */
	protected Set<Integer> excludedTypes = new HashSet<>();

	/**
	 * Global ids of excluded objects
	 */
	protected Set<GlobalId> excludedObjects = new HashSet<>();

	/**
	 * Ids of handled objects per table
	 */
	protected Map<String, List<Integer>> handledObjects = new HashMap<>();

	/**
	 * Entries of the object list
	 */
	protected List<ObjectEntry> objectEntries = new ArrayList<>();

	/**
	 * Objects contained in the package: table and global id (with the excluded flag)
	 */
	protected List<String> containedObjects = new ArrayList<>();

	/**
	 * Exporters of cross table entries by table
	 */
	protected Map<String, CTExportHandler> crossTableHandlers = new HashMap<>();

	/**
	 * Current main objects (the top one is the current)
	 */
	protected Deque<NodeObject> mainObjects = new ArrayDeque<>();

	/**
	 * Get the current main object
	 * @return current main object or null
	 */
	public NodeObject getCurrentMainObject() {
		return mainObjects.peek();
	}

	/**
	 * Streams of the current main objects (the top one is written to)
	 */
	protected Deque<ObjectOutputStream> mainObjectStreams = new ArrayDeque<>();

	/**
	 * Create an export into the work path
	 * @param workPath work path (created if missing)
	 * @param dryrun true for a dry run
	 */
	public Export(java.io.File workPath, boolean dryrun) {
		super(workPath);
		this.dryrun = dryrun;
		crossTableHandlers.put("objprop_node", new CTExportHandler("objprop_node", "objtag_id", "objtagdef", "node_id", "node"));
	}

	/**
	 * Id of the exported bundle build (for bundle exports)
	 */
	protected Integer buildId;

	/**
	 * Name of the source host written into the bundle build (for bundle exports)
	 */
	protected String sourceHost;

	/**
	 * Root work phase of a bundle export
	 */
	protected IWorkPhase workPhase;

	/**
	 * Create the export of a bundle build: {@link #invoke()} exports the objects selected for the build
	 * (table bundlecontainedobject) into a zip file in the bundle path and stores its name with the build
	 * @param buildId id of the bundle build
	 * @param dryrun true for a dry run (no file is written)
	 * @param sourceHost name of the source host
	 * @param workPhase root work phase
	 */
	public Export(Integer buildId, boolean dryrun, String sourceHost, IWorkPhase workPhase) {
		this(getBundlePath(), dryrun);
		this.buildId = buildId;
		this.sourceHost = sourceHost;
		this.workPhase = workPhase;
	}

	/**
	 * Export the bundle build
	 * @throws NodeException
	 */
	public void invoke() throws NodeException {
		if (buildId == null) {
			throw new NodeException("Cannot invoke an export without a bundle build");
		}
		Properties copyProps = new Properties();

		copyProps.setProperty("export", "yes");
		copyProps.setProperty("build", buildId.toString());
		copyProps.setProperty("userid", Integer.toString(TransactionManager.getCurrentTransaction().getUserId()));
		if (sourceHost != null) {
			copyProps.setProperty("sourcehost", sourceHost);
		}
		if (dryrun) {
			copyProps.setProperty("dryrun", "yes");
		}
		runStructureCopy(new ExportController(), workPhase, copyProps);
	}

	/**
	 * Get the path, the zip files of the bundle builds are written to
	 * @return output path
	 */
	public java.io.File getOutputPath() {
		return getBundlePath();
	}

	/**
	 * Get the name of the zip file written for the bundle build
	 * @return file name (null before the export, for dry runs and failed exports)
	 * @throws NodeException
	 */
	public String getFilename() throws NodeException {
		return buildId != null ? new BuildInformation(buildId).getFilename() : null;
	}

	/**
	 * Throw an exception if the thread of the export was interrupted
	 * @throws NodeException
	 */
	public static void checkInterrupted() throws NodeException {
		if (Thread.currentThread().isInterrupted()) {
			throw new NodeException("The export was interrupted");
		}
	}

	/**
	 * Export the objects (and their dependencies) and write the object list
	 * @param objects objects to export
	 * @throws NodeException
	 */
	public void doExport(NodeObject... objects) throws NodeException {
		try {
			for (NodeObject object : objects) {
				getExportHandler(getTType(object)).exportObject(this, object, true);
			}
			if (!dryrun) {
				workPath.mkdirs();
				try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new java.io.File(workPath, OBJECT_FILE)))) {
					out.writeObject(new ArrayList<>(objectEntries));
				}
			}
		} catch (IOException e) {
			throw new NodeException("Error while writing the object list to " + workPath, e);
		} finally {
			while (!mainObjectStreams.isEmpty()) {
				popCurrentMainObject();
			}
		}
	}

	/**
	 * Check whether this is a dry run
	 * @return true for a dry run
	 */
	public boolean isDryrun() {
		return dryrun;
	}

	/**
	 * Exclude the objects of the type from being auto-included
	 * @param ttype T_TYPE
	 */
	public void exclude(int ttype) {
		excludedTypes.add(ttype);
	}

	/**
	 * Exclude the object from being auto-included
	 * @param object object
	 */
	public void exclude(NodeObject object) {
		excludedObjects.add(object.getGlobalId());
	}

	/**
	 * Check whether the objects of the type are excluded
	 * @param ttype T_TYPE
	 * @return true if excluded
	 */
	public boolean isExcluded(int ttype) {
		return excludedTypes.contains(ttype);
	}

	/**
	 * Check whether the object is excluded (itself or by its type)
	 * @param object object
	 * @return true if excluded
	 * @throws NodeException
	 */
	public boolean isExcluded(NodeObject object) throws NodeException {
		return excludedObjects.contains(object.getGlobalId()) || isExcluded(getTType(object));
	}

	/**
	 * Make the object the current main object: the export objects written until the matching
	 * {@link #popCurrentMainObject()} go into its file
	 * @param object main object
	 * @throws NodeException
	 */
	public void pushCurrentMainObject(NodeObject object) throws NodeException {
		ObjectOutputStream out = null;

		if (!dryrun) {
			String table = ((AbstractImportExportHandler<?>) getExportHandler(getTType(object))).getTableId();
			java.io.File dir = new java.io.File(workPath, table);

			dir.mkdirs();
			try {
				out = new ObjectOutputStream(new FileOutputStream(new java.io.File(dir, object.getGlobalId().toString())));
			} catch (IOException e) {
				throw new NodeException("Error while exporting " + object, e);
			}
		}
		mainObjectStreams.push(out != null ? out : NO_STREAM);
		mainObjects.push(object);
	}

	/**
	 * Close the file of the current main object, the previous main object becomes current again
	 * @throws NodeException
	 */
	public void popCurrentMainObject() throws NodeException {
		ObjectOutputStream out = mainObjectStreams.pop();

		mainObjects.pop();
		if (out != NO_STREAM) {
			try {
				out.close();
			} catch (IOException e) {
				throw new NodeException("Error while closing an object file", e);
			}
		}
	}

	/**
	 * Get the handler for the T_TYPE
	 * @param ttype T_TYPE
	 * @return export handler
	 * @throws NodeException
	 */
	public ExportHandler getExportHandler(int ttype) throws NodeException {
		return getHandler(ttype);
	}

	/**
	 * Get the exporter of the entries of the cross table
	 * @param table cross table
	 * @return cross table export handler
	 * @throws NodeException if there is none
	 */
	public CTExportHandler getCTExportHandler(String table) throws NodeException {
		CTExportHandler handler = crossTableHandlers.get(table);

		if (handler == null) {
			throw new NodeException("No handler for cross table {" + table + "}");
		}
		return handler;
	}

	/**
	 * Get the handler for the table
	 * @param table table name
	 * @return export handler
	 * @throws NodeException
	 */
	public ExportHandler getExportHandler(String table) throws NodeException {
		return getHandler(table);
	}

	/**
	 * Get the (modifiable) list of ids of the objects of the table that were handled
	 * @param table table name
	 * @return list of ids
	 */
	public List<Integer> getHandledObjects(String table) {
		return handledObjects.computeIfAbsent(table, k -> new ArrayList<>());
	}

	/**
	 * Record an object as contained in the package
	 * @param table table name
	 * @param globalId global id
	 * @param excluded true if only its reference is contained
	 */
	public void addContainedObject(String table, GlobalId globalId, boolean excluded) {
		containedObjects.add(table + ":" + globalId + (excluded ? ":excluded" : ""));
	}

	/**
	 * Get the objects contained in the package, as table:globalid[:excluded]
	 * @return list of contained objects
	 */
	public List<String> getContainedObjects() {
		return containedObjects;
	}

	/**
	 * Add an object to the object list
	 * @param table table
	 * @param name name of the object
	 * @param globalId global id
	 * @param udate udate
	 * @param references references (null entries are skipped)
	 */
	public void writeToObjectFile(String table, String name, GlobalId globalId, int udate, Reference... references) {
		writeToObjectFile(table, name, globalId, udate, false, false, references);
	}

	/**
	 * Add an object to the object list
	 * @param table table
	 * @param name name of the object
	 * @param globalId global id
	 * @param udate udate
	 * @param excluded true for excluded objects
	 * @param deleted true for objects exported for deletion
	 * @param references references (null entries are skipped)
	 */
	public void writeToObjectFile(String table, String name, GlobalId globalId, int udate, boolean excluded, boolean deleted, Reference... references) {
		ObjectEntry entry = new ObjectEntry();

		entry.table = table;
		entry.name = name;
		entry.globalId = globalId;
		entry.udate = udate;
		entry.excluded = excluded;
		entry.deleted = deleted;
		Arrays.stream(references).filter(Objects::nonNull).forEach(entry.references::add);
		objectEntries.add(entry);
	}

	/**
	 * Write the export object into the file of the current main object
	 * @param exportObject export object
	 * @param reset true to reset the stream after writing (so it keeps no reference to the object)
	 * @throws NodeException
	 */
	public void writeExportObject(ExportObject exportObject, boolean reset) throws NodeException {
		ObjectOutputStream out = mainObjectStreams.peek();

		if (out == null) {
			throw new NodeException("Cannot write " + exportObject.getGlobalId() + " without a current main object");
		}
		if (out == NO_STREAM) {
			return;
		}
		try {
			out.writeUnshared(exportObject);
			if (reset) {
				out.reset();
			}
		} catch (IOException e) {
			throw new NodeException("Error while writing " + exportObject.getGlobalId(), e);
		}
	}

	/**
	 * Placeholder stream of main objects in a dry run
	 */
	private final static ObjectOutputStream NO_STREAM = noStream();

	/**
	 * Create the placeholder stream
	 * @return stream writing nowhere
	 */
	private static ObjectOutputStream noStream() {
		try {
			return new ObjectOutputStream(java.io.OutputStream.nullOutputStream());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
