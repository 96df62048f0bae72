package com.elbedor.contentnode.rest.util;

import com.elbedor.contentnode.factory.object.UpdatePagesResult;
import com.elbedor.contentnode.rest.model.Page;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.Message;

/**
 * Transforms objects into their REST models
 */
public final class ModelBuilder {

	/**
	 * Get the REST model of the page
	 * @param page page
	 * @return REST model
	 */
	public static Page getPage(com.elbedor.contentnode.object.Page page) {
		Page model = new Page();
		model.setId(page.getId());
		model.setName(page.getName());
		return model;
	}

	/**
	 * Add the messages of the operation result to the response
	 * @param result operation result
	 * @param response response
	 */
	public static void addMessagesFromOpResult(UpdatePagesResult result, GenericResponse response) {
		for (String message : result.getMessages()) {
			response.addMessage(new Message(Message.Type.WARNING, message));
		}
	}
}
