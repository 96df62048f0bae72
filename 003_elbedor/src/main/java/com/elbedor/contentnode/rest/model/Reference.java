package com.elbedor.contentnode.rest.model;

/**
 * Optional references that loading a page fills in
 */
public enum Reference {
	TEMPLATE, FOLDER, LANGUAGEVARIANTS, PAGEVARIANTS, WORKFLOW, VERSIONS, CONTENT_TAGS, OBJECT_TAGS, OBJECT_TAGS_VISIBLE, TEMPLATE_TAGS, TEMPLATE_SOURCE, TRANSLATIONSTATUS
}
