package com.elbedor.contentnode.export.importhandler;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.object.NodeObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Import object of an entry of a cross table (e.g. template_folder), that links the objects it
 * references. The objects themselves store the links when they are imported.
 */
public class CrossTableImportObject extends ImportObject<NodeObject> {

	/**
	 * References by name
	 */
	protected Map<String, Reference> references = new HashMap<>();

	@Override
	public void addReference(Reference ref) throws NodeException {
		references.put(ref.getName(), ref);
	}

	@Override
	public Reference getReference(String name) throws NodeException {
		return references.get(name);
	}

	@Override
	public boolean references(ImportObject<? extends NodeObject> object, String name) throws NodeException {
		Reference ref = references.get(name);

		return object != null && ref != null && object.getGlobalId().equals(ref.getGlobalId());
	}

	@Override
	public int getNumObjects(Import theImport) throws NodeException {
		return 0;
	}

	@Override
	public int getTType() {
		return 0;
	}

	@Override
	public List<ImportObject<? extends NodeObject>> getMainObjects(Import theImport) throws NodeException {
		return Collections.emptyList();
	}

	@Override
	public String toString() {
		return "Entry " + getGlobalId() + " " + references.values();
	}
}
