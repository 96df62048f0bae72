package com.elbedor.contentnode.rest.model.request.migration;

import java.io.Serializable;

/**
 * REST request for the migration of tags from one tag type to another; passed to the migration pre- and postprocessors.
 */
public class TagTypeMigrationRequest implements Serializable {

	private static final long serialVersionUID = 1L;
}
