/*
 * Exposes the translation tables over HTTP. A GET to /i18n/translations/{language} builds a Locale
 * from the path segment, such as "de", asks the TranslationManager for its core and custom maps,
 * and returns them wrapped in a TranslationResponse. permitAll opens the endpoint to every caller.
 */
package com.elbedor.contentnode.activiti.rest.api;

import com.elbedor.contentnode.activiti.i18n.TranslationManager;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TranslationResource {
	@Autowired
	protected TranslationManager translationManager;

	@PreAuthorize(value = "permitAll")
	@RequestMapping(value = "/i18n/translations/{language}", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
	public TranslationResponse getTranslations(@PathVariable String language, HttpServletRequest request) {
		return new TranslationResponse(translationManager.getTranslations(new Locale(language)));
	}
}
