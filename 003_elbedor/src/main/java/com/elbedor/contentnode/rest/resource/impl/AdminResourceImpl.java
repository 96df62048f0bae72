/*
 * Serves the /admin REST endpoints for content maintenance: publish queue counts per node, bulk
 * actions on queued objects, and listing, summarizing, deleting or retrying dirt queue entries.
 * Every endpoint first calls checkPermission, with true only for the two that change dirt queue
 * rows. Node selection always goes through getNodes, which applies the view permission. Publish
 * queue counts flow through count and getClasses into PublishQueue, and actions map maintenance
 * types to object types through getObjTypes or dirt. Delete and redo must pass checkFailed before
 * touching the row.
 */
package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.events.Events;
import com.elbedor.contentnode.exception.RestMappedException;
import com.elbedor.contentnode.i18n.I18NHelper;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Form;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.contentnode.perm.PermHandler.ObjectPermission;
import com.elbedor.contentnode.perm.TypePerms;
import com.elbedor.contentnode.publish.PublishQueue;
import com.elbedor.contentnode.publish.PublishQueue.Action;
import com.elbedor.contentnode.rest.exceptions.EntityNotFoundException;
import com.elbedor.contentnode.rest.exceptions.InsufficientPrivilegesException;
import com.elbedor.contentnode.rest.model.ContentMaintenanceAction;
import com.elbedor.contentnode.rest.model.ContentMaintenanceType;
import com.elbedor.contentnode.rest.model.DirtQueueEntry;
import com.elbedor.contentnode.rest.model.DirtQueueSummaryEntry;
import com.elbedor.contentnode.rest.model.request.ContentMaintenanceActionRequest;
import com.elbedor.contentnode.rest.model.response.DirtQueueEntryList;
import com.elbedor.contentnode.rest.model.response.DirtQueueSummaryResponse;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.PublishQueueCounts;
import com.elbedor.contentnode.rest.model.response.PublishQueueResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.model.response.admin.ObjectCount;
import com.elbedor.contentnode.rest.resource.AdminResource;
import com.elbedor.contentnode.rest.util.PermissionFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Administration of the contents: the publish queue (the objects dirted for publishing in the
 * nodes the user may view) and the dirt queue (events waiting to be handled)
 */
@Path("/admin")
public class AdminResourceImpl extends AuthenticatedContentNodeResource implements AdminResource {
	/**
	 * Object type of the content maintenance permission
	 */
	public final static int TYPE_CONTENT_MAINTENANCE = 10032;

	@Override
	@GET
	@Path("/content/publishqueue")
	public PublishQueueResponse getPublishQueue() throws NodeException {
		// Reading needs only the base permission bits, not the update bit.
		checkPermission(false);
		Map<Integer, PublishQueueCounts> counts = new LinkedHashMap<>();
		// getNodes returns nodes ordered by id, and the LinkedHashMap keeps that order in the
		// response.
		for (Node node : getNodes(null)) {
			// The files count passes both the file and the image type, so count adds the dirted
			// files and the dirted images into one figure.
			counts.put(node.getId(), new PublishQueueCounts().setFiles(count(node, File.TYPE_FILE, ImageFile.TYPE_IMAGE))
					.setFolders(count(node, Folder.TYPE_FOLDER)).setPages(count(node, Page.TYPE_PAGE)));
		}
		PublishQueueResponse response = new PublishQueueResponse();
		response.setNodes(counts);
		response.setResponseInfo(ResponseInfo.ok("Loaded the publish queue"));
		return response;
	}

	@Override
	@POST
	@Path("/content/publishqueue")
	public GenericResponse performContentMaintenanceAction(ContentMaintenanceActionRequest request) throws NodeException {
		checkPermission(false);
		// A missing request or action is answered with an INVALIDDATA response rather than an
		// exception.
		if (request == null || request.getAction() == null) {
			return response(ResponseCode.INVALIDDATA, "No action given");
		}
		List<Node> nodes = getNodes(request.getNodes());
		int[] nodeIds = nodes.stream().mapToInt(Node::getId).toArray();
		// A missing or empty type set defaults to file, folder and page, so forms are handled only
		// when asked for explicitly.
		Set<ContentMaintenanceType> types = request.getTypes() != null && !request.getTypes().isEmpty() ? request.getTypes()
				: EnumSet.of(ContentMaintenanceType.file, ContentMaintenanceType.folder, ContentMaintenanceType.page);
		// Zero start or end means no timestamp restriction in the PublishQueue calls.
		int start = request.getStart() != null ? request.getStart() : 0;
		int end = request.getEnd() != null ? request.getEnd() : 0;
		// Null attributes means all attributes are affected.
		String[] attributes = request.getAttributes() != null && !request.getAttributes().isEmpty() ? request.getAttributes().toArray(new String[0]) : null;
		// Requested node ids that do not exist or are not viewable have already been dropped, so
		// this also covers a request naming only such nodes.
		if (nodeIds.length == 0) {
			return response(ResponseCode.OK, "No nodes to handle");
		}
		for (ContentMaintenanceType type : types) {
			// The action is the same for every type, so it is switched on inside the loop once per
			// type.
			switch (request.getAction()) {
			case dirt:
				dirt(type, nodes, nodeIds, attributes, start, end);
				break;
			case delay:
			case publishDelayed:
				for (int objType : getObjTypes(type)) {
					// delay and publishDelayed share this call; the boolean is true for delay and
					// false for publishDelayed.
					PublishQueue.delayDirtedObjects(nodeIds, request.getAction() == ContentMaintenanceAction.delay, objType, null, start, end);
				}
				break;
			case markPublished:
				for (int objType : getObjTypes(type)) {
					// markPublished removes objects from the queue instead of publishing them.
					PublishQueue.undirtObjects(nodeIds, objType, null, start, end);
				}
				break;
			default:
				break;
			}
		}
		return response(ResponseCode.OK, "Performed " + request.getAction() + " for " + types);
	}

	@Override
	@GET
	@Path("/content/dirtqueue")
	public DirtQueueEntryList getDirtQueue(@QueryParam("failed") @DefaultValue("false") boolean failed) throws NodeException {
		checkPermission(false);
		// The only variable part of the SQL is a fixed WHERE clause chosen by the boolean, and
		// rows come in id order.
		List<DirtQueueEntry> entries = DBUtils.select("SELECT * FROM dirtqueue" + (failed ? " WHERE failed = 1" : "") + " ORDER BY id", rs -> {
			List<DirtQueueEntry> list = new ArrayList<>();
			while (rs.next()) {
				// The label is derived from the events bit mask by getLabel rather than stored.
				list.add(new DirtQueueEntry().setId(rs.getInt("id")).setObjType(rs.getInt("obj_type")).setObjId(rs.getInt("obj_id"))
						.setTimestamp(rs.getInt("timestamp")).setLabel(getLabel(rs.getInt("events"))).setFailed(rs.getBoolean("failed"))
						.setFailReason(rs.getString("failreason")));
			}
			return list;
		});
		DirtQueueEntryList response = new DirtQueueEntryList();
		response.setItems(entries);
		response.setNumItems(entries.size());
		response.setResponseInfo(ResponseInfo.ok("Loaded " + entries.size() + " dirt queue entries"));
		return response;
	}

	@Override
	@GET
	@Path("/content/dirtqueue/summary")
	public DirtQueueSummaryResponse getDirtQueueSummary() throws NodeException {
		checkPermission(false);
		// Only entries that have not failed are counted.
		Map<String, Integer> counts = DBUtils.select("SELECT events FROM dirtqueue WHERE failed = 0 ORDER BY id", rs -> {
			Map<String, Integer> map = new LinkedHashMap<>();
			while (rs.next()) {
				// merge counts one per row under its label, and the LinkedHashMap orders labels by
				// first appearance. Example: rows with PUBLISH, MAINTENANCE, PUBLISH give publish
				// 2, then maintenance 1.
				map.merge(getLabel(rs.getInt("events")), 1, Integer::sum);
			}
			return map;
		});
		List<DirtQueueSummaryEntry> entries = new ArrayList<>();
		counts.forEach((label, count) -> entries.add(new DirtQueueSummaryEntry().setLabel(label).setCount(count)));
		DirtQueueSummaryResponse response = new DirtQueueSummaryResponse();
		response.setItems(entries);
		response.setNumItems(entries.size());
		response.setResponseInfo(ResponseInfo.ok("Loaded the dirt queue summary"));
		return response;
	}

	@Override
	@DELETE
	@Path("/content/dirtqueue/{id}")
	public GenericResponse deleteDirtQueueEntry(@PathParam("id") int id) throws NodeException {
		// Changing the dirt queue needs the update bit in addition to the read bits.
		checkPermission(true);
		// Throws 404 for an unknown id and 409 for an entry that has not failed, so only failed
		// entries can be deleted.
		checkFailed(id);
		DBUtils.executeUpdate("DELETE FROM dirtqueue WHERE id = ?", id);
		return response(ResponseCode.OK, "Deleted dirt queue entry " + id);
	}

	@Override
	@PUT
	@Path("/content/dirtqueue/{id}/redo")
	public GenericResponse redoDirtQueueEntry(@PathParam("id") int id) throws NodeException {
		checkPermission(true);
		checkFailed(id);
		// Clearing the flag and reason moves the entry back into the non-failed set that the
		// summary counts.
		DBUtils.executeUpdate("UPDATE dirtqueue SET failed = 0, failreason = NULL WHERE id = ?", id);
		return response(ResponseCode.OK, "Dirt queue entry " + id + " will be handled again");
	}

	/**
	 * Dirt the objects of the type in the nodes
	 * @param type type
	 * @param nodes nodes
	 * @param nodeIds node ids
	 * @param attributes dirted attributes (null for all)
	 * @param start start timestamp (0 for no restriction)
	 * @param end end timestamp (0 for no restriction)
	 * @throws NodeException
	 */
	protected void dirt(ContentMaintenanceType type, List<Node> nodes, int[] nodeIds, String[] attributes, int start, int end) throws NodeException {
		switch (type) {
		case file:
			// One call covers both images and files.
			PublishQueue.dirtImagesAndFiles(nodeIds, attributes, start, end, Action.MODIFY);
			break;
		case folder:
			PublishQueue.dirtFolders(nodeIds, attributes, start, end, Action.MODIFY);
			break;
		case page:
			PublishQueue.dirtPublishedPages(nodeIds, attributes, start, end, Action.MODIFY);
			break;
		case form:
			// forms belong to the master nodes
			for (Node node : nodes) {
				if (node.isChannel()) {
					continue;
				}
				List<Integer> formIds = DBUtils.select("SELECT f.id FROM form f JOIN folder fo ON f.folder_id = fo.id WHERE fo.node_id = ?",
						st -> st.setInt(1, node.getId()), DBUtils.IDLIST);
				for (Integer formId : formIds) {
					// Forms are dirted one by one by id, with the same attributes as the other
					// types.
					PublishQueue.dirtObject(Form.TYPE_FORM, formId, Action.MODIFY, 0, attributes);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Count the objects of the types in the publish queue of the node
	 * @param node node
	 * @param objTypes object types
	 * @return count
	 * @throws NodeException
	 */
	protected ObjectCount count(Node node, int... objTypes) throws NodeException {
		// Starts at zero and sums over every class, so unknown types contribute nothing.
		ObjectCount count = new ObjectCount();
		for (Class<? extends com.elbedor.contentnode.object.NodeObject> clazz : getClasses(objTypes)) {
			// Each class is queried twice, once for objects to publish and once for delayed ones.
			// Example: count(node, TYPE_FILE, TYPE_IMAGE) gives toPublish equal to file ids plus
			// image ids.
			count.setToPublish(count.getToPublish() + PublishQueue.getDirtedObjectIds(clazz, false, node).size());
			count.setDelayed(count.getDelayed() + PublishQueue.getDirtedObjectIds(clazz, true, node).size());
		}
		return count;
	}

	/**
	 * Get the object classes of the types
	 * @param objTypes object types
	 * @return classes
	 */
	protected static List<Class<? extends com.elbedor.contentnode.object.NodeObject>> getClasses(int... objTypes) {
		List<Class<? extends com.elbedor.contentnode.object.NodeObject>> classes = new ArrayList<>();
		for (int objType : objTypes) {
			// Types without a class are silently skipped, and a repeated type adds its class
			// twice, so count would count it twice.
			switch (objType) {
			case File.TYPE_FILE:
				classes.add(File.class);
				break;
			case ImageFile.TYPE_IMAGE:
				classes.add(ImageFile.class);
				break;
			case Folder.TYPE_FOLDER:
				classes.add(Folder.class);
				break;
			case Page.TYPE_PAGE:
				classes.add(Page.class);
				break;
			default:
				break;
			}
		}
		return classes;
	}

	/**
	 * Get the object types of the maintenance type
	 * @param type maintenance type
	 * @return object types
	 */
	protected static List<Integer> getObjTypes(ContentMaintenanceType type) {
		switch (type) {
		case file:
			return Arrays.asList(File.TYPE_FILE, ImageFile.TYPE_IMAGE);
		case folder:
			return Arrays.asList(Folder.TYPE_FOLDER);
		case page:
			return Arrays.asList(Page.TYPE_PAGE);
		default:
			// The default branch returns the form type for form and for any other maintenance
			// type.
			return Arrays.asList(Form.TYPE_FORM);
		}
	}

	/**
	 * Get the nodes (and channels) the user may view
	 * @param nodeIds ids of the requested nodes, null or empty for all
	 * @return nodes
	 * @throws NodeException
	 */
	protected List<Node> getNodes(Set<Integer> nodeIds) throws NodeException {
		List<Node> nodes = new ArrayList<>();
		// Loads every node in id order and filters afterwards, so requested ids that match no node
		// are ignored.
		for (Node node : getTransaction().getObjects(Node.class, DBUtils.select("SELECT id FROM node ORDER BY id", DBUtils.IDLIST))) {
			// An empty id set selects all nodes, like null, and every node must also pass the view
			// permission.
			if ((nodeIds == null || nodeIds.isEmpty() || nodeIds.contains(node.getId())) && PermissionFilter.check(node, ObjectPermission.view)) {
				nodes.add(node);
			}
		}
		return nodes;
	}

	/**
	 * Get the label of a dirt queue entry by its events
	 * @param events event mask
	 * @return label
	 */
	protected static String getLabel(int events) {
		// The checks run in order of precedence. Example: a mask with both PUBLISH and MAINTENANCE
		// gets the publish label, and a mask with none of the three bits gets the dependencies
		// label.
		if ((events & Events.PUBLISH) != 0) {
			return I18NHelper.get("dirtqueue.publish");
		} else if ((events & Events.CR_MAINTENANCE) != 0) {
			return I18NHelper.get("dirtqueue.crmaintenance");
		} else if ((events & Events.MAINTENANCE) != 0) {
			return I18NHelper.get("dirtqueue.maintenance");
		}
		return I18NHelper.get("dirtqueue.dependencies");
	}

	/**
	 * Check that the dirt queue entry exists and failed
	 * @param id entry id
	 * @throws NodeException when it does not exist (404) or did not fail (409)
	 */
	protected void checkFailed(int id) throws NodeException {
		// Null signals that no row exists, which is told apart from a false flag.
		Boolean failed = DBUtils.select("SELECT failed FROM dirtqueue WHERE id = ?", st -> st.setInt(1, id), rs -> rs.next() ? rs.getBoolean("failed") : null);
		if (failed == null) {
			throw new EntityNotFoundException(I18NHelper.get("object.notfound", "Dirt queue entry", String.valueOf(id)));
		}
		if (!failed) {
			// Reports a conflict with status 409 and response code INVALIDDATA.
			RestMappedException e = new RestMappedException(I18NHelper.get("dirtqueue.notfailed", String.valueOf(id)));
			e.setResponseCode(ResponseCode.INVALIDDATA);
			e.setStatus(Response.Status.CONFLICT);
			throw e;
		}
	}

	/**
	 * Check the permissions for the content maintenance
	 * @param update true for changes
	 * @throws NodeException when the permission is missing
	 */
	protected void checkPermission(boolean update) throws NodeException {
		PermHandler perms = getTransaction().getPermHandler();
		// All three permission types must grant bit 0. Updates also need bit 2 of the maintenance
		// type, and any missing bit throws.
		if (!perms.checkPermissionBit(TypePerms.admin.type(), null, 0) || !perms.checkPermissionBit(TypePerms.contentadmin.type(), null, 0)
				|| !perms.checkPermissionBit(TYPE_CONTENT_MAINTENANCE, null, 0) || (update && !perms.checkPermissionBit(TYPE_CONTENT_MAINTENANCE, null, 2))) {
			throw new InsufficientPrivilegesException(I18NHelper.get("contentmaintenance.nopermission"));
		}
	}
}
