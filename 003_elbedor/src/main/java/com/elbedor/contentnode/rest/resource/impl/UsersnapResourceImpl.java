/*
 * Serves the Usersnap settings as JSON to authenticated callers who have the feature and
 * permission. The GET handler reads the "global.config.usersnap" property map from the runtime
 * preferences inside a transaction, converts it to a Jackson tree and wraps it in the response.
 */
package com.elbedor.contentnode.rest.resource.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.rest.filters.Authenticated;
import com.elbedor.contentnode.rest.filters.RequiredFeature;
import com.elbedor.contentnode.rest.filters.RequiredPerm;
import com.elbedor.contentnode.rest.model.response.UsersnapResponse;
import com.elbedor.contentnode.rest.resource.UsersnapResource;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Implementation of the {@link UsersnapResource}
 */
@Path("/usersnap")
@Produces(MediaType.APPLICATION_JSON)
@Authenticated
@RequiredFeature(Feature.USERSNAP)
@RequiredPerm(type = 90100, bit = 0)
public class UsersnapResourceImpl implements UsersnapResource {

	@Override
	@GET
	public UsersnapResponse getSettings() throws NodeException {
		try (Trx trx = ContentNodeHelper.trx()) {
			Map<String, Object> settingsMap = NodeConfigRuntimeConfiguration.getPreferences().getPropertyMap("global.config.usersnap");
			// Stays null when no map is configured, so the response then carries null settings.
			JsonNode settings = null;
			if (settingsMap != null) {
				ObjectMapper mapper = new ObjectMapper();
				// convertValue turns nested maps and lists into object and array nodes.
				settings = mapper.convertValue(settingsMap, JsonNode.class);
			}
			// Marks the transaction successful before try-with-resources closes it.
			trx.success();
			return new UsersnapResponse().setSettings(settings);
		}
	}
}
