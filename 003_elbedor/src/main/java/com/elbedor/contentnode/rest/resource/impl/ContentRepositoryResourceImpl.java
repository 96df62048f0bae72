/*
 * Repairs an SQL content repository by running each statement of a bundled schema against the
 * repository's own database, reached over JDBC with its stored url, username and password. repair
 * checks permission, loads the repository, copies its fields into a model, then runs the
 * statements that readSchema supplies and records the outcome as the model's check status and
 * result. A missing url or an SQL error gives a FAILURE response rather than an exception.
 */
package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.i18n.I18NHelper;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.perm.TypePerms;
import com.elbedor.contentnode.rest.model.ContentRepositoryModel;
import com.elbedor.contentnode.rest.model.response.ContentRepositoryResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.resource.ContentRepositoryResource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

/**
 * Content repositories: the repair creates the missing tables of SQL content repositories (schema
 * db/contentrepository.sql) in the database given by url, username and password of the content
 * repository. Mesh content repositories are repaired on the Mesh server.
 */
@Path("/contentrepositories")
public class ContentRepositoryResourceImpl extends AuthenticatedContentNodeResource implements ContentRepositoryResource {
	/**
	 * Resource holding the schema of SQL content repositories
	 */
	public final static String SCHEMA = "/db/contentrepository.sql";

	@Override
	@PUT
	@Path("/{id}/structure/repair")
	public ContentRepositoryResponse repair(@PathParam("id") String id, @QueryParam("wait") @DefaultValue("0") long waitMs) throws NodeException {
		// User id 0 skips the check; any other user needs bit 0 of the content administration type
		// permission.
		if (getTransaction().getUserId() != 0 && !getTransaction().getPermHandler().checkPermissionBit(TypePerms.contentadmin.type(), null, 0)) {
			throw new InsufficientPrivilegesException(I18NHelper.get("object.nopermission", "ContentRepository", id));
		}
		ContentRepositoryResponse response = new ContentRepositoryResponse();
		ContentRepository cr = getTransaction().getObject(ContentRepository.class, id);
		// An unknown id is answered as NOTFOUND inside the response, not thrown.
		if (cr == null) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, I18NHelper.get("object.notfound", "ContentRepository", id)));
			return response;
		}
		String url = ObjectTransformer.getString(cr.getField("url"), null);
		ContentRepositoryModel model = new ContentRepositoryModel();
		model.setId(cr.getId());
		model.setGlobalId(cr.getGlobalId() != null ? cr.getGlobalId().toString() : null);
		model.setName(cr.getName());
		model.setCrType(cr.getCrType());
		model.setUrl(url);
		model.setUsername(ObjectTransformer.getString(cr.getField("username"), null));
		model.setBasepath(cr.getBasepath());
		model.setInstantPublishing(cr.isInstantPublishing());
		model.setLanguageInformation(cr.isLanguageInformation());
		model.setPermissionInformation(cr.isPermissionInformation());
		// A Mesh repository ends in a NodeException, so the model built above is never returned
		// for it.
		if (cr.getCrType() == ContentRepositoryModel.Type.mesh) {
			throw new NodeException("Content repository " + id + " is a Mesh content repository: its repair needs the Mesh server at " + url);
		}
		if (url == null) {
			model.setCheckStatus(ContentRepositoryModel.Status.error);
			model.setCheckResult("No database url given");
		} else {
			// Connection and statement are both closed by try-with-resources, and every schema
			// statement runs on the same Statement in file order.
			try (Connection conn = DriverManager.getConnection(url, ObjectTransformer.getString(cr.getField("username"), null),
					ObjectTransformer.getString(cr.getField("password"), null)); Statement st = conn.createStatement()) {
				int count = 0;
				// The split needs each terminating semicolon to be followed by a line break, so
				// "CREATE TABLE a (x INT);\nCREATE TABLE b (y INT);\n" yields two statements
				// without their semicolons.
				for (String statement : readSchema().split(";\\s*\\n")) {
					// Only whole lines starting with "--" are removed, so a comment after code on
					// the same line stays in the SQL.
					String sql = statement.replaceAll("(?m)^--.*$", "").trim();
					if (!sql.isEmpty()) {
						st.execute(sql);
						// Pieces that were only comments are skipped, so count is the number of
						// statements executed.
						count++;
					}
				}
				model.setCheckStatus(ContentRepositoryModel.Status.ok);
				model.setCheckResult("Checked " + count + " tables");
			} catch (SQLException e) {
				model.setCheckStatus(ContentRepositoryModel.Status.error);
				model.setCheckResult(e.getMessage());
			}
		}
		response.setContentRepository(model);
		response.setResponseInfo(model.getCheckStatus() == ContentRepositoryModel.Status.ok ? ResponseInfo.ok("Repaired content repository " + id)
				: new ResponseInfo(ResponseCode.FAILURE, "Repair of content repository " + id + " failed: " + model.getCheckResult()));
		return response;
	}

	/**
	 * Read the schema of SQL content repositories
	 * @return SQL statements
	 * @throws NodeException
	 */
	protected static String readSchema() throws NodeException {
		// The leading slash makes the path absolute from the classpath root, and a resource that
		// cannot be found comes back as null.
		try (InputStream in = ContentRepositoryResourceImpl.class.getResourceAsStream(SCHEMA)) {
			if (in == null) {
				throw new NodeException("Schema " + SCHEMA + " not found");
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new NodeException("Error while reading " + SCHEMA, e);
		}
	}
}
