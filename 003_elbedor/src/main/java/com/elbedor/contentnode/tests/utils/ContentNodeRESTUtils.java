package com.elbedor.contentnode.tests.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.resource.impl.FileResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.FolderResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.FormResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.ImageResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.NodeResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.PageResourceImpl;

import java.util.List;

/**
 * Static helpers of the tests of the REST resources: resource instances working in the current
 * transaction and assertions on the responses
 */
public class ContentNodeRESTUtils {

	/**
	 * Assert that the response is OK
	 * @param response response
	 */
	public static void assertResponseOK(GenericResponse response) {
		assertResponse(response, ResponseCode.OK);
	}

	/**
	 * Assert the response code
	 * @param response response
	 * @param code expected code
	 */
	public static void assertResponse(GenericResponse response, ResponseCode code) {
		assertNotNull("Response must not be null", response);
		assertNotNull("Response info must not be null", response.getResponseInfo());
		assertEquals("Response code (" + response.getResponseInfo().getResponseMessage() + ")", code, response.getResponseInfo().getResponseCode());
	}

	/**
	 * Assert the response code and message
	 * @param response response
	 * @param code expected code
	 * @param message expected response message
	 */
	public static void assertResponse(GenericResponse response, ResponseCode code, String message) {
		assertResponse(response, code);
		assertEquals("Response message", message, response.getResponseInfo().getResponseMessage());
	}

	/**
	 * Assert the response code, message and messages
	 * @param response response
	 * @param code expected code
	 * @param message expected response message
	 * @param messages expected messages (type and text, in order)
	 */
	public static void assertResponse(GenericResponse response, ResponseCode code, String message, Message... messages) {
		assertResponse(response, code, message);
		List<Message> actual = response.getMessages();
		assertEquals("Number of messages", messages.length, actual != null ? actual.size() : 0);
		for (int i = 0; i < messages.length; i++) {
			assertEquals("Type of message " + i, messages[i].getType(), actual.get(i).getType());
			assertEquals("Text of message " + i, messages[i].getMessage(), actual.get(i).getMessage());
		}
	}

	/**
	 * Get the page resource
	 * @return page resource
	 */
	public static PageResourceImpl getPageResource() {
		return new PageResourceImpl();
	}

	/**
	 * Get the folder resource
	 * @return folder resource
	 */
	public static FolderResourceImpl getFolderResource() {
		return new FolderResourceImpl();
	}

	/**
	 * Get the node resource
	 * @return node resource
	 */
	public static NodeResourceImpl getNodeResource() {
		return new NodeResourceImpl();
	}

	/**
	 * Get the file resource
	 * @return file resource
	 */
	public static FileResourceImpl getFileResource() {
		return new FileResourceImpl();
	}

	/**
	 * Get the image resource
	 * @return image resource
	 */
	public static ImageResourceImpl getImageResource() {
		return new ImageResourceImpl();
	}

	/**
	 * Get the form resource
	 * @return form resource
	 */
	public static FormResourceImpl getFormResource() {
		return new FormResourceImpl();
	}
}
