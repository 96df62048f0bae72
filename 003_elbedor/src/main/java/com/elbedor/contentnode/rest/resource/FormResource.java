package com.elbedor.contentnode.rest.resource;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.rest.model.form.FormModel;
import com.elbedor.contentnode.rest.model.form.FormResponse;

/**
 * Resource for forms
 */
public interface FormResource {
	/**
	 * Render a preview of the form in the language, with the data of the model (the stored data when the model has none)
	 * @param id form id
	 * @param language language code
	 * @param model form model, may be null
	 * @return preview
	 * @throws NodeException
	 */
	String preview(String id, String language, FormModel model) throws NodeException;

	/**
	 * Move the form into the folder
	 * @param id form id
	 * @param folderId target folder id
	 * @return response with the moved form
	 * @throws NodeException
	 */
	FormResponse move(String id, String folderId) throws NodeException;
}
