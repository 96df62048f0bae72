package com.elbedor.contentnode.rest.model.request.migration;

import java.io.Serializable;

/**
 * REST request for the migration of pages from one template to another; passed to the migration pre- and postprocessors.
 */
public class TemplateMigrationRequest implements Serializable {

	private static final long serialVersionUID = 1L;
}
