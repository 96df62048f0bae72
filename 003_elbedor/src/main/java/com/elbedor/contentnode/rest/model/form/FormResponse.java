package com.elbedor.contentnode.rest.model.form;

import com.elbedor.contentnode.rest.model.response.GenericResponse;

/**
 * Response holding one form
 */
public class FormResponse extends GenericResponse {
	private static final long serialVersionUID = 1006494868L;

	private FormModel item;

	/**
	 * Get the form
	 * @return form
	 */
	public FormModel getItem() {
		return item;
	}

	/**
	 * Set the form
	 * @param item form
	 */
	public void setItem(FormModel item) {
		this.item = item;
	}
}
