/*
 * REST endpoints for the workflow integration: listing, assigning and deleting page tasks, reading
 * the process queue and reporting the engine status. Every endpoint first calls assertFeature and
 * then assertPermission, and delegates the work to ActivitiIntegration. processQueue asks
 * buildProcessQueueSql for a UNION query and, through a shared list, for the parameters in
 * placeholder order. It then binds them, maps each row to a ProcessQueueEntry and, if a sort field
 * is given, passes the list to sortProcessQueueEntries.
 */
package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.activiti.ActivitiIntegration;
import com.elbedor.contentnode.activiti.ActivitiJob;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.AutoCommit;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.contentnode.rest.model.request.activiti.PageTask;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.ProcessQueueEntry;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.model.response.activiti.ActivitiStatusResponse;
import com.elbedor.contentnode.rest.model.response.activiti.PageTaskListResponse;
import com.elbedor.contentnode.rest.model.response.activiti.ProcessQueueResponse;
import com.elbedor.contentnode.rest.resource.ActivitiResource;
import com.elbedor.lib.db.SQLExecutor;
import com.elbedor.lib.i18n.CNI18nString;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringJoiner;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.apache.commons.httpclient.NameValuePair;
import org.json.JSONObject;

/**
 * Implementation of the activiti endpoint. 
 */
@Path("activiti")
public class ActivitiResourceImpl extends AuthenticatedContentNodeResource implements ActivitiResource {
	
	@GET
	@Path("/task/{id}")
	public PageTaskListResponse get(@PathParam("id") String id) throws Exception {
		ActivitiIntegration.assertFeature();
		ActivitiIntegration.assertPermission();
		PageTaskListResponse response = new PageTaskListResponse(null, new ResponseInfo(ResponseCode.OK, ""));
		response.setPages(ActivitiIntegration.getAssigned(id));
		return response;
	}
	
	@POST
	@Path("/task/{id}")
	public GenericResponse assign(@PathParam("id") String id, PageTask pageTask) throws Exception {
		ActivitiIntegration.assertFeature();
		ActivitiIntegration.assertPermission();
		// trx.success() is reached only when both getPage and assignPage return without throwing.
		try (AutoCommit trx = new AutoCommit()) {
			// The caller must have view permission on the page before it can be assigned.
			Page page = PageResourceImpl.getPage(pageTask.getPageId(), PermHandler.ObjectPermission.view);
			ActivitiIntegration.assignPage(page, id, pageTask.getCompleteOn());
			trx.success();
		}
		return new GenericResponse(null, new ResponseInfo(ResponseCode.OK, ""));
	}
	
	@DELETE
	@Path("/task/{id}")
	public GenericResponse delete(@PathParam("id") String id) throws Exception {
		ActivitiIntegration.assertFeature();
		ActivitiIntegration.assertPermission();
		try (AutoCommit trx = new AutoCommit()) {
			ActivitiIntegration.deleteTask(id);
			trx.success();
		}
		return new GenericResponse(null, new ResponseInfo(ResponseCode.OK, ""));
	}

	@Override
	@GET
	@Path("/processqueue")
	public ProcessQueueResponse processQueue(@QueryParam("objtypes") List<String> objTypes,
			@QueryParam("states") List<String> states, @QueryParam("sortby") @DefaultValue("") String sortBy,
			@QueryParam("sortorder") @DefaultValue("asc") String sortOrder) throws NodeException {
		ActivitiIntegration.assertFeature();
		ActivitiIntegration.assertPermission();

		final List<ProcessQueueEntry> entries = new ArrayList<>();

		// buildProcessQueueSql fills this list, and prepareStatement binds it in the same order.
		final List<String> params = new ArrayList<>();
		String sql = buildProcessQueueSql(objTypes, states, params);
		SQLExecutor exec = new SQLExecutor() {
			@Override
			public void prepareStatement(PreparedStatement stmt) throws SQLException {
				// JDBC parameter indexes start at 1.
				int index = 1;
				for (String param : params) {
					stmt.setString(index++, param);
				}
			}

			@Override
			public void handleResultSet(ResultSet rs) throws SQLException {
				while (rs.next()) {
					ProcessQueueEntry entry = new ProcessQueueEntry();
					int id = rs.getInt("id");
					String objectType = rs.getString("object_type");
					// Entry ids come from separate tables and may repeat, so the type is prefixed:
					// row 12 of the page table becomes "page/12".
					entry.setId(objectType + "/" + id);
					entry.setEntryId(id);
					entry.setObjectId(rs.getInt("object_id"));
					entry.setObjectType(objectType);
					entry.setProcessKey(rs.getString("process_key"));
					entry.setData(rs.getString("data"));
					entry.setState(rs.getString("state"));
					entry.setTimestamp(rs.getLong("timestamp"));
					entries.add(entry);
				}
			}
		};

		// A load failure is reported as a FAILURE response with a localized message instead of
		// being thrown.
		try {
			DBUtils.executeStatement(sql, exec);
		} catch (NodeException e) {
			CNI18nString msg = new CNI18nString("rest.activiti.processqueue.loaderror");
			msg.addParameter(e.getLocalizedMessage());
			return new ProcessQueueResponse(new Message(Message.Type.CRITICAL, msg.toString()), new ResponseInfo(
					ResponseCode.FAILURE, "Could not load process queue entries: " + e.getMessage()));
		}

		// With an empty sortBy the entries keep the order returned by the database.
		if (!ObjectTransformer.isEmpty(sortBy)) {
			sortProcessQueueEntries(entries, sortBy, sortOrder);
		}

		// The count sets the ending: 1 gives "entry", and 0 or 2 give "entries".
		String infoMsg = "Successfullly loaded " + entries.size() + " process queue entr"
				+ (entries.size() == 1 ? "y" : "ies");
		return new ProcessQueueResponse(entries, null, new ResponseInfo(ResponseCode.OK, infoMsg));
	}

	@GET
	@Path("/status")
	public GenericResponse status() throws Exception {
		ActivitiIntegration.assertFeature();
		ActivitiIntegration.assertPermission();
		try {
			// query the process definitions via REST
			String response = ActivitiIntegration.getFromActiviti("/service/repository/process-definitions", Arrays.asList(new NameValuePair[] {
				new NameValuePair("latest", "true")
			}));
			JSONObject jsonResponse = new JSONObject(response);
			// optInt yields 0 when the response has no "size" field.
			return new ActivitiStatusResponse(jsonResponse.optInt("size"));
		} catch (NodeException e) {
			// A NodeException from the status query becomes a FAILURE response instead of an
			// error.
			ActivitiStatusResponse response = new ActivitiStatusResponse();
			response.setResponseInfo(new ResponseInfo(ResponseCode.FAILURE, e.getLocalizedMessage()));
			return response;
		}
	}

	/**
	 * Builds the SQL query for fetching the process queue.
	 * 
	 * @param objTypes
	 *            Object types to include in the queue
	 * @param states
	 *            States to include in the queue
	 * @param params
	 *            List that receives the statement parameters in placeholder order
	 * @return SQL statement with one UNION part per object type
	 */
	private String buildProcessQueueSql(List<String> objTypes, List<String> states, List<String> params) {
		// The state placeholders and values are built once and then repeated for every object
		// type's SELECT.
		List<String> stateParams = new ArrayList<>();
		StringJoiner joiner = new StringJoiner(", ", "(", ")");
		// With no states given, the query matches NEW plus every InvocationResult value.
		if (ObjectTransformer.isEmpty(states)) {
			joiner.add("?");
			stateParams.add("NEW");
			for (ActivitiJob.InvocationResult result : ActivitiJob.InvocationResult.values()) {
				joiner.add("?");
				stateParams.add(result.toString());
			}
		} else {
			for (String state : states) {
				joiner.add("?");
				stateParams.add(state);
			}
		}

		// %1$s appears three times, so for "page" the format gives page_id, the literal 'page' and
		// the table page_processes.
		String sql = "SELECT id, %1$s_id AS object_id, '%1$s' AS object_type, process_key, data, state, UNIX_TIMESTAMP(timestamp) AS timestamp FROM %1$s_processes WHERE state IN " + joiner.toString();
		joiner = new StringJoiner(" UNION ");
		// With no object types given, the five built-in types are queried.
		if (ObjectTransformer.isEmpty(objTypes)) {
			objTypes = Arrays.asList("contentfile", "folder", "page", "template", "form");
		}
		for (String objType : objTypes) {
			// object types are used as table name parts, so only plain identifiers are allowed
			if (!objType.matches("\\w+")) {
				continue;
			}
			joiner.add(String.format(sql, objType));
			params.addAll(stateParams);
		}
		return joiner.toString();
	}

	/**
	 * Sorts the given list of {@link ProcessQueueEntry}s.
	 * 
	 * @param entries
	 *            Entries to sort
	 * @param sortBy
	 *            Sort field
	 * @param sortOrder
	 *            Sort order ("asc" or "desc")
	 */
	private void sortProcessQueueEntries(List<ProcessQueueEntry> entries, String sortBy, String sortOrder) {
		// Only "desc", in any case, reverses the order; any other value, including an empty one,
		// sorts ascending.
		final int order = !ObjectTransformer.isEmpty(sortOrder) && sortOrder.toLowerCase().equals("desc") ? -1 : 1;
		Comparator<ProcessQueueEntry> comp = null;
		// default shares its branch with the id cases, so an unknown sort field sorts by entry id.
		switch (sortBy.toLowerCase()) {
		case "id":
		case "entry_id":
		case "entryid":
		default:
			comp = new Comparator<ProcessQueueEntry>() {
				@Override
				public int compare(ProcessQueueEntry e1, ProcessQueueEntry e2) {
					// Multiplying by order turns the ascending comparison into a descending one
					// for "desc".
					return order * (e1.getEntryId() - e2.getEntryId());
				}
			};
			break;
		// All of these aliases compare the object id, whatever the entry's object type.
		case "object_id":
		case "objectid":
		case "contentfile_id":
		case "contentfileid":
		case "folder_id":
		case "folderid":
		case "page_id":
		case "pageid":
		case "template_id":
		case "templateid":
			comp = new Comparator<ProcessQueueEntry>() {
				@Override
				public int compare(ProcessQueueEntry e1, ProcessQueueEntry e2) {
					return order * (e1.getObjectId() - e2.getObjectId());
				}
			};
			break;
		case "process_key":
		case "processkey":
			comp = new Comparator<ProcessQueueEntry>() {
				@Override
				public int compare(ProcessQueueEntry e1, ProcessQueueEntry e2) {
					// Process keys are compared in natural String order, which is case-sensitive.
					return order * e1.getProcessKey().compareTo(e2.getProcessKey());
				}
			};
			break;
		case "data":
			comp = new Comparator<ProcessQueueEntry>() {
				@Override
				public int compare(ProcessQueueEntry e1, ProcessQueueEntry e2) {
					return order * e1.getData().compareTo(e2.getData());
				}
			};
			break;
		case "state":
			comp = new Comparator<ProcessQueueEntry>() {
				@Override
				public int compare(ProcessQueueEntry e1, ProcessQueueEntry e2) {
					return order * e1.getState().compareTo(e2.getState());
				}
			};
			break;
		case "timestamp":
			comp = new Comparator<ProcessQueueEntry>() {
				@Override
				public int compare(ProcessQueueEntry e1, ProcessQueueEntry e2) {
					// Long.compare compares the Unix timestamps produced by the SQL.
					return order * Long.compare(e1.getTimestamp(), e2.getTimestamp());
				}
			};
			break;
		}
		// Collections.sort is stable, so entries that compare equal keep their database order.
		Collections.sort(entries, comp);
	}
}
