package com.elbedor.contentnode.export.importhandler;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.NodeObject.GlobalId;

import java.util.List;

/**
 * Import side of a handler: the import objects of its table in an import
 */
public interface ImportHandler {

	/**
	 * Get the import object with the global id
	 * @param theImport import
	 * @param clazz class of the imported object
	 * @param globalId global id
	 * @param mustExist true to fail when the package does not hold the object
	 * @return import object or null
	 * @throws NodeException
	 */
	<T extends NodeObject> ImportObject<T> getImportObject(Import theImport, Class<T> clazz, GlobalId globalId, boolean mustExist) throws NodeException;

	/**
	 * Get the import objects, that reference the given object with the named reference
	 * @param theImport import
	 * @param clazz class of the referencing objects
	 * @param object referenced import object
	 * @param referenceName name of the reference
	 * @return list of referencing import objects
	 * @throws NodeException
	 */
	<T extends NodeObject> List<ImportObject<T>> getReferencingObjects(Import theImport, Class<T> clazz, ImportObject<?> object, String referenceName) throws NodeException;
}
