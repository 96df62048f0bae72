/*
 * REST endpoints for templates. get loads a template inside a channel transaction, checks it
 * against the template's folders, swaps in the node's channel variant and returns it as a model
 * with its object and template tags. unlocalize and getSyncableObjects pass Template.class to the
 * generic handlers of the base class. The static getTagStatus counts, for each template tag, how
 * the pages using the template match it, then sorts and pages the result.
 */
package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.ChannelTrx;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.perm.PermHandler.ObjectPermission;
import com.elbedor.contentnode.rest.exceptions.EntityNotFoundException;
import com.elbedor.contentnode.rest.model.Reference;
import com.elbedor.contentnode.rest.model.TagStatus;
import com.elbedor.contentnode.rest.model.request.UnlocalizeRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ReferencedSyncableObjectsListResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.model.response.TagStatusResponse;
import com.elbedor.contentnode.rest.model.response.TemplateLoadResponse;
import com.elbedor.contentnode.rest.resource.TemplateResource;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;
import com.elbedor.contentnode.rest.util.PermissionFilter;
import com.elbedor.contentnode.rest.util.ModelBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

/**
 * Template functions of the REST API
 */
@Path("/template")
public class TemplateResourceImpl extends AuthenticatedContentNodeResource implements TemplateResource {

	@Override
	@GET
	@Path("/{id}")
	public TemplateLoadResponse get(@PathParam("id") String id, @QueryParam("nodeId") Integer nodeId, @QueryParam("update") @DefaultValue("false") boolean update,
			@QueryParam("construct") @DefaultValue("false") boolean construct) throws NodeException {
		TemplateLoadResponse response = new TemplateLoadResponse();
		// The try-with-resources closes the channel transaction on every exit. Only
		// EntityNotFoundException is caught and becomes a NOTFOUND response, so an
		// InsufficientPrivilegesException still propagates to the caller.
		try (ChannelTrx ctrx = channelTrx(nodeId)) {
			Template template = getTransaction().getObject(Template.class, ObjectTransformer.getInteger(id, null));
			if (template == null) {
				throw new EntityNotFoundException("Template " + id + " does not exist");
			}
			// templates may be viewed by the users who may view one of the folders they are linked to
			boolean permitted = template.getFolders().isEmpty();
			for (com.elbedor.contentnode.object.Folder folder : template.getFolders()) {
				permitted |= PermissionFilter.check(folder, update ? ObjectPermission.edit : ObjectPermission.view);
			}
			if (!permitted) {
				throw new InsufficientPrivilegesException("No permission on template " + id);
			}
			// A nodeId of 0 is treated like no nodeId. If the node has no channel variant, the
			// master template is returned.
			if (nodeId != null && nodeId != 0) {
				Template variant = template.getChannelVariant(getTransaction().getObject(Node.class, nodeId));
				template = variant != null ? variant : template;
			}
			response.setTemplate(ModelBuilder.getTemplate(template, Arrays.asList(Reference.OBJECT_TAGS, Reference.TEMPLATE_TAGS)));
			response.setResponseInfo(ResponseInfo.ok("Loaded template with id { " + id + " } successfully"));
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
		}
		return response;
	}

	@Override
	@POST
	@Path("/{id}/unlocalize")
	public GenericResponse unlocalize(@PathParam("id") Integer id, UnlocalizeRequest request) throws NodeException {
		// Delegates to the inherited generic unlocalize for the Template class.
		return unlocalize(Template.class, id, request);
	}

	/**
	 * Get the status of the template's tags in the pages using the template
	 * @param template template
	 * @param sort sorting by "name" or "-name" (may be null)
	 * @param filter filter on the tag names (may be null)
	 * @param paging paging (may be null)
	 * @return tag status
	 * @throws NodeException
	 */
	public static TagStatusResponse getTagStatus(Template template, SortParameterBean sort, FilterParameterBean filter, PagingParameterBean paging)
			throws NodeException {
		List<TagStatus> items = new ArrayList<TagStatus>();

		for (TemplateTag tag : template.getTags().values()) {
			// The filter is a case-insensitive substring match on the tag name.
			if (filter != null && filter.query != null && !tag.getName().toLowerCase().contains(filter.query.toLowerCase())) {
				continue;
			}
			// Each SUM adds up boolean comparisons, so it counts rows. The LEFT JOIN yields one
			// row per page. A page without a content tag of this name has NULL columns, so it
			// counts only as missing, because both construct comparisons are NULL there. Pages
			// whose tag uses the template tag's construct are in sync, and pages whose tag uses
			// another construct are out of sync.
			int[] counts = DBUtils.select("SELECT SUM(ct.construct_id = ?) AS insync, SUM(ct.construct_id != ?) AS outofsync, SUM(ct.id IS NULL) AS missing"
					+ " FROM page LEFT JOIN contenttag ct ON ct.content_id = page.content_id AND ct.name = ? WHERE page.template_id = ?", st -> {
						st.setInt(1, tag.getConstruct().getId());
						st.setInt(2, tag.getConstruct().getId());
						st.setString(3, tag.getName());
						st.setInt(4, template.getId());
					}, rs -> rs.next() ? new int[] { rs.getInt("insync"), rs.getInt("outofsync"), rs.getInt("missing") } : new int[3]);

			items.add(new TagStatus(tag.getName(), counts[0], counts[1], counts[2]));
		}
		if (sort != null && sort.sort != null) {
			Comparator<TagStatus> byName = Comparator.comparing(TagStatus::getName);

			// Any sort value starting with "-" sorts descending. Every other non-null value sorts
			// ascending by name.
			items.sort(sort.sort.startsWith("-") ? byName.reversed() : byName);
		}
		if (paging != null && paging.pageSize > 0) {
			// Page numbers start at 1. For example, 25 items with pageSize 10 and pageNumber 3
			// give from 20 and end 25, which is 5 items. A page past the end starts at
			// items.size() and yields an empty list.
			int from = Math.min(items.size(), (paging.pageNumber - 1) * paging.pageSize);

			items = new ArrayList<TagStatus>(items.subList(from, Math.min(items.size(), from + paging.pageSize)));
		}
		return new TagStatusResponse(items);
	}

	@Override
	@GET
	@Path("/syncableObjects")
	public ReferencedSyncableObjectsListResponse getSyncableObjects(@QueryParam("ids") List<Integer> ids, @QueryParam("srcNodeId") Integer srcNodeId,
			@QueryParam("dstNodeId") Integer dstNodeId) throws NodeException {
		// Delegates to the inherited generic lookup for the Template class.
		return getSyncableObjects(Template.class, ids, srcNodeId, dstNodeId);
	}
}
