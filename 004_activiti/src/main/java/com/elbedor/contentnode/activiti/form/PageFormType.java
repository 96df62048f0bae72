/*
 * Converts an Activiti form value of type "page" between a page id string and a Page object loaded
 * over REST, giving null for null or empty ids and for model values that are not Page instances.
 */
package com.elbedor.contentnode.activiti.form;

import com.elbedor.contentnode.activiti.session.RestClientManager;
import com.elbedor.contentnode.rest.client.exceptions.RestException;
import com.elbedor.contentnode.rest.model.Page;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import javax.ws.rs.core.MultivaluedMap;

import org.activiti.engine.form.AbstractFormType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

/**
 * FormType that converts from Page-ID-String to Actual Page.
 */
@Configuration
public class PageFormType extends AbstractFormType {

	private static final long serialVersionUID = 123922204968596003L;
	
	/**
	 * Spring injects this field, and convertFormValueToModelValue needs it to fetch the page.
	 */
	@Autowired
	protected RestClientManager restClientManager;
	
	@Override
	public String getName() {
		return "page";
	}

	@Override
	public Object convertFormValueToModelValue(String propertyValue) {
		if (propertyValue == null) {
			return null;
		} else if (propertyValue.isEmpty()) {
			return null;
		} else {
			try {
				MultivaluedMap<String, String> params = new MultivaluedMapImpl();
				// Sends langvars=true as a request parameter with each page load.
				params.add("langvars", "true");
				return restClientManager.load(Page.class, propertyValue, params);
			} catch (RestException e) {
				// A failed REST load is reported as an invalid form value, with the RestException
				// kept as the cause.
				throw new IllegalArgumentException(e.getLocalizedMessage(), e);
			}
		}
	}

	@Override
	public String convertModelValueToFormValue(Object modelValue) {
		if (modelValue instanceof Page) {
			// This is the reverse of the load and returns the id's toString() form.
			return ((Page) modelValue).getId().toString();
		}
		return null;
	}

}
