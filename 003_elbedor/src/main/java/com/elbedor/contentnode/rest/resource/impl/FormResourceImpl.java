/*
 * Serves REST calls on forms: a plain text preview of a form with changed data, and moving a form
 * into another folder. Both start with getForm, which looks the form up by its numeric id and
 * loads its folder as a check. Preview works on an unsaved copy, while move needs edit rights on
 * both folders, saves the new folder id and answers with a model of the form.
 */
package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Form;
import com.elbedor.contentnode.perm.PermHandler.ObjectPermission;
import com.elbedor.contentnode.rest.exceptions.EntityNotFoundException;
import com.elbedor.contentnode.rest.model.form.FormModel;
import com.elbedor.contentnode.rest.model.form.FormResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.resource.FormResource;
import com.elbedor.contentnode.rest.util.MiscUtils;

import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Forms of the content server
 */
@Path("/form")
public class FormResourceImpl extends AuthenticatedContentNodeResource implements FormResource {

	@Override
	@POST
	@Path("/{id}/preview/{lang}")
	@Produces(MediaType.TEXT_PLAIN)
	public String preview(@PathParam("id") String id, @PathParam("lang") String language, FormModel model) throws NodeException {
		Form form = getForm(id);
		// the preview is made on a copy, that gets the data of the model and is not saved
		Form preview = form.copy();
		// With no model or no data, the preview shows the form's current data unchanged.
		if (model != null && model.getData() != null) {
			preview.setData(model.getData());
		}
		// Each indexable content entry for the language becomes one line of the plain text answer.
		return String.join("\n", preview.getIndexableContent(language));
	}

	@Override
	@PUT
	@Path("/{id}/folder/{folderId}")
	public FormResponse move(@PathParam("id") String id, @PathParam("folderId") String folderId) throws NodeException {
		FormResponse response = new FormResponse();
		Form form;
		Folder target;
		try {
			form = getForm(id);
			// The loaded folder is not kept; the call only checks edit rights on the folder the
			// form leaves.
			MiscUtils.load(Folder.class, String.valueOf(form.getFolderId()), ObjectPermission.edit);
			target = MiscUtils.load(Folder.class, folderId, ObjectPermission.edit);
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
			return response;
		}
		// The form is fetched again with the flag set to true, and that instance is the one
		// changed and saved.
		form = getTransaction().getObject(Form.class, form.getId(), true);
		form.setFolderId(target.getId());
		form.save();
		FormModel model = new FormModel();
		model.setId(form.getId());
		// A form without a global id gets null here, not the string "null".
		model.setGlobalId(form.getGlobalId() != null ? form.getGlobalId().toString() : null);
		model.setName(form.getName());
		model.setDescription(form.getDescription());
		model.setFolderId(form.getFolderId());
		model.setLanguages(form.getLanguages());
		model.setOnline(form.isOnline());
		model.setModified(form.isModified());
		model.setPlanned(form.isPlanned());
		response.setItem(model);
		response.setResponseInfo(ResponseInfo.ok("Moved form " + id + " into folder " + folderId));
		return response;
	}

	/**
	 * Get the form, which the user must be allowed to view (in its folder)
	 * @param id form id
	 * @return form
	 * @throws NodeException when it does not exist (404) or may not be viewed
	 */
	protected Form getForm(String id) throws NodeException {
		Form form = getTransaction().getObject(Form.class, ObjectTransformer.getInteger(id, null));
		if (form == null) {
			throw new EntityNotFoundException("Form " + id + " does not exist");
		}
		// The loaded folder is discarded; the call only serves as a check on the form's folder and
		// fails by throwing.
		MiscUtils.load(Folder.class, String.valueOf(form.getFolderId()));
		return form;
	}
}
