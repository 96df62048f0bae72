package com.elbedor.contentnode.export.importhandler;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.i18n.I18nString;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.MissingPartImportException;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.Datasource;
import com.elbedor.contentnode.object.DatasourceEntry;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.Overview;
import com.elbedor.contentnode.object.Part;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.object.parttype.DatasourcePartType;
import com.elbedor.contentnode.object.parttype.FileURLPartType;
import com.elbedor.contentnode.object.parttype.FolderURLPartType;
import com.elbedor.contentnode.object.parttype.ImageURLPartType;
import com.elbedor.contentnode.object.parttype.NodePartType;
import com.elbedor.contentnode.object.parttype.OverviewPartType;
import com.elbedor.contentnode.object.parttype.PageURLPartType;
import com.elbedor.contentnode.object.parttype.PartType;
import com.elbedor.contentnode.object.parttype.TagPartType;
import com.elbedor.contentnode.object.parttype.UrlPartType;
import com.elbedor.lib.i18n.CNI18nString;

import java.util.List;
import java.util.Map;

/**
 * Import handling for tag values. References held by a value are either resolved at once
 * (datasources, overviews) or postponed until the main object is imported.
 */
public class ValueImportObject extends ImportObject<Value> {
	@ImportReference("contenttag_id")
	protected Reference contenttag;

	@ImportReference("templatetag_id")
	protected Reference templatetag;

	@ImportReference("objtag_id")
	protected Reference objtag;

	@ImportReference("value_ref")
	protected Reference value;

	@ImportReference("info")
	protected Reference info;

	/**
	 * The value_text column is read as a reference. It is passed as the node of postponed URL
	 * references.
	 */
	@ImportReference("value_text")
	protected Reference node;

	@ImportReference("part_id")
	protected Reference part;

	@Override
	public int getNumObjects(Import theImport) throws NodeException {
		return 1;
	}

	@Override
	public int getTType() {
		return Value.TYPE_VALUE;
	}

	@Override
	public List<ImportObject<? extends NodeObject>> getMainObjects(Import theImport) throws NodeException {
		// The main objects are those of the owning contenttag, templatetag or objtag.
		ImportObject<NodeObject> importedTag = getReferencedImportObject(theImport, true, contenttag, templatetag, objtag);

		return importedTag.getMainObjects(theImport);
	}

	/**
	 * Get the first main object for this object
	 * @param theImport import
	 * @return first main object
	 * @throws NodeException
	 */
	protected ImportObject<? extends NodeObject> getFirstMainObject(Import theImport) throws NodeException {
		List<ImportObject<? extends NodeObject>> mainObjects = getMainObjects(theImport);

		// An empty list is an error, because the first main object owns the postponed references.
		if (mainObjects.size() == 0) {
			throw new NodeException("Error while getting first main object, no main object found");
		}

		return mainObjects.get(0);
	}

	/**
	 * Get the tag, to which this value belongs
	 * @param theImport import
	 * @return tag, to which this value belongs
	 * @throws NodeException
	 */
	protected ImportObject<NodeObject> getTag(Import theImport) throws NodeException {
		return getReferencedImportObject(theImport, true, contenttag, templatetag, objtag);
	}

	/**
	 * Get the name of the tag, to which this value belongs
	 * @param theImport import
	 * @param objectMap map of exported objects
	 * @return name of the tag, to which this value belongs
	 * @throws NodeException
	 */
	protected String getTagname(Import theImport, Map<String, Map<NodeObject.GlobalId, ExportObject>> objectMap) throws NodeException {
		return getTag(theImport).getName();
	}

	/**
	 * Get the construct reference
	 * @param theImport import
	 * @return construct reference or null
	 * @throws NodeException
	 */
	public Reference getConstructReference(Import theImport) throws NodeException {
		return getTag(theImport).getReference("construct_id");
	}

	@Override
	protected Value getObjectToImport(Import theImport, Map<String, Map<NodeObject.GlobalId, ExportObject>> objectMap,
			boolean copyObject) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		// The export table is chosen by getTableId(), so overriding it changes which exported data
		// is read.
		ExportObject exportObject = objectMap.get(getTableId()).get(getGlobalId());
		Value localValue = createLocalObject(theImport, Value.class, getLocalObject(Value.class), copyObject);

		// The part must be set first, because the part type checked below is read from the value
		// after this.
		localValue.setPart(getPart(theImport, objectMap));

		Map<String, Object> dataMap = exportObject.getDataMap();

		// value_ref and info must not be set directly for referencing part
		// types, since the references are resolved to local objects below
		PartType partType = localValue.getPartType();

		if (partType instanceof UrlPartType) {
			// we do not set the value_ref directly, since it may refer to IDs
			// that are not valid in the current system
			dataMap.remove("value_ref");
		}
		// For tag parts, both value_ref and info are filled in later through a postponed
		// reference.
		if (partType instanceof TagPartType) {
			dataMap.remove("value_ref");
			dataMap.remove("info");
		}
		// For datasource parts, value_ref is set below from the locally resolved datasource.
		if (partType instanceof DatasourcePartType) {
			dataMap.remove("value_ref");
		}

		t.setFieldData(localValue, dataMap);

		// add the references
		if (partType instanceof DatasourcePartType && value != null) {
			// resolve the ds
			Datasource ds = theImport.getReferencedObject(Datasource.class, value.getGlobalId());

			// The referenced datasource must exist locally; otherwise the value is not imported.
			if (ds == null) {
				throw new NodeException("Error while importing value " + getGlobalId() + " onto value " + localValue + ": could not find referenced datasource with ID " + value.getGlobalId());
			}

			localValue.setValueRef(ObjectTransformer.getInt(ds.getId(), 0));
			if (dataMap.containsKey("ds_selection")) {
				String selectionString = ObjectTransformer.getString(dataMap.get("ds_selection"), null);
				if (!ObjectTransformer.isEmpty(selectionString)) {
					// ds_selection holds comma-separated global IDs. They are turned into local
					// dsids joined by "|-|", e.g. "A,B" becomes "3|-|7". Entries that are missing
					// or belong to another datasource are dropped, and if none match, the text
					// becomes empty. If ds_selection is empty, the value text keeps what the field
					// data set.
					String[] selectionIds = selectionString.split(",");
					StringBuilder selection = new StringBuilder();
					for (String selId : selectionIds) {
						DatasourceEntry entry = t.getObject(DatasourceEntry.class, new NodeObject.GlobalId(selId));
						// only append, if the entry can be found locally and is
						// from the referenced datasource
						if (entry != null && ds.equals(entry.getDatasource())) {
							if (selection.length() > 0) {
								selection.append("|-|");
							}
							selection.append(entry.getDsid());
						}
					}
					localValue.setValueText(selection.toString());
				}
			}
		} else if (partType instanceof FileURLPartType && value != null) {
			// URL references are postponed under the first main object, keyed by tag name and
			// part. Node parts pass no node, and tag parts pass info instead.
			theImport.addPostponedReference(getFirstMainObject(theImport),
					new Import.PostponedValueReference(getTagname(theImport, objectMap),
					localValue.getPart(), value, node, null));
		} else if (partType instanceof NodePartType && value != null) {
			theImport.addPostponedReference(getFirstMainObject(theImport),
					new Import.PostponedValueReference(getTagname(theImport, objectMap),
					localValue.getPart(), value, null, null));
		} else if (partType instanceof FolderURLPartType && value != null) {
			theImport.addPostponedReference(getFirstMainObject(theImport),
					new Import.PostponedValueReference(getTagname(theImport, objectMap),
					localValue.getPart(), value, node, null));
		} else if (partType instanceof ImageURLPartType && value != null) {
			theImport.addPostponedReference(getFirstMainObject(theImport),
					new Import.PostponedValueReference(getTagname(theImport, objectMap),
					localValue.getPart(), value, node, null));
		} else if (partType instanceof PageURLPartType && value != null) {
			theImport.addPostponedReference(getFirstMainObject(theImport),
					new Import.PostponedValueReference(getTagname(theImport, objectMap),
					localValue.getPart(), value, node, null));
		} else if (partType instanceof TagPartType && value != null && info != null) {
			theImport.addPostponedReference(getFirstMainObject(theImport),
					new Import.PostponedValueReference(getTagname(theImport, objectMap),
					localValue.getPart(), value, null, info));
		} else if (partType instanceof OverviewPartType) {
			// import the overview
			Overview overview = getOverview(theImport, objectMap, copyObject);

			// Without an imported overview, the part type is left unchanged.
			if (overview != null) {
				((OverviewPartType) partType).setOverview(overview);
			}
		}

		return localValue;
	}

	protected String getTableId() {
		return "value";
	}

	/**
	 * Get the part, to which this value belongs
	 * @param theImport import
	 * @param objectMap map of exported objects
	 * @return part
	 * @throws NodeException
	 */
	protected Part getPart(Import theImport, Map<String, Map<NodeObject.GlobalId, ExportObject>> objectMap) throws NodeException {
		// make sure, that the part reference is set
		if (part == null) {
			throw new NodeException("Error while importing value " + getGlobalId() + ": no part reference set");
		}

		Part localPart = theImport.getReferencedObject(Part.class, part.getGlobalId());

		// A part that cannot be resolved locally raises MissingPartImportException naming the
		// construct keyword and the part's global ID. A NodeException is raised only if the
		// construct itself cannot be found.
		if (localPart == null) {
			Reference constructReference = getConstructReference(theImport);

			if (constructReference == null) {
				throw new NodeException("Can't get construct reference of part " + this);
			}

			Construct construct = TransactionManager.getCurrentTransaction().getObject(Construct.class,
					constructReference.getGlobalId());

			if (construct == null) {
				throw new NodeException("Can't get local construct " + constructReference.getGlobalId()
						+ " of part " + this);
			}

			I18nString i18nMessage = new CNI18nString("import.missingvaluepart");

			i18nMessage.setParameter("0", construct.getKeyword());

			i18nMessage.setParameter("1", part.getGlobalId());

			throw new MissingPartImportException(i18nMessage.toString());
		}
		return localPart;
	}

	/**
	 * Get the overview for this value
	 * @param theImport import
	 * @param objectMap map of exported objects
	 * @param copyObject copy flag
	 * @return overview or null
	 * @throws NodeException
	 */
	protected Overview getOverview(Import theImport, Map<String, Map<NodeObject.GlobalId, ExportObject>> objectMap,
			boolean copyObject) throws NodeException {
		ImportObject<NodeObject> importedTag = getReferencedImportObject(theImport, true, contenttag, templatetag, objtag);
		String referenceName = null;

		// ttypes of contenttag, templatetag and objtag
		switch (importedTag.getTType()) {
		case ContentTag.TYPE:
			referenceName = "contenttag_id";
			break;
		// This matches TemplateTagImportObject.getTType().
		case TemplateTag.TYPE:
			referenceName = "templatetag_id";
			break;
		case ObjectTag.TYPE:
			referenceName = "objtag_id";
			break;
		default:
			throw new NodeException(
					"Error while getting overview. Imported tag is of unknown ttype " + importedTag.getTType());
		}

		ImportHandler overviewHandler = theImport.getImportHandler("ds");
		List<ImportObject<Overview>> overviews = overviewHandler.getReferencingObjects(theImport, Overview.class, importedTag, referenceName);

		// Only the first referencing overview is imported; if there is none, null is returned.
		if (overviews.size() > 0) {
			return overviews.get(0).getObjectToImport(theImport, objectMap, copyObject);
		} else {
			return null;
		}
	}
}
