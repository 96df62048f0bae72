/*
 * REST resource under /linkChecker that reports and changes the results of external link checks.
 * Each endpoint opens a transaction with ContentNodeHelper.trx(), loads the objects it needs,
 * checks the LINK_CHECKER feature, and calls trx.success() only after the response is fully built,
 * so an exception leaves the transaction unmarked. The statistics and page list endpoints build
 * SQL by appending optional clauses, and their binding lambdas must set parameters in exactly the
 * same order as the clauses. Per-link data is loaded and changed through LinkChecker, while
 * permissions are checked after querying: per folder for statistics and per page for listings.
 */
package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.etc.NodeSetup;
import com.elbedor.contentnode.etc.NodeSetupValuePair;
import com.elbedor.contentnode.exception.MissingFieldException;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.factory.object.UpdatePagesResult;
import com.elbedor.contentnode.i18n.I18NHelper;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.page.linkchecker.LinkChecker;
import com.elbedor.contentnode.object.utility.PageComparator;
import com.elbedor.contentnode.perm.PermHandler.ObjectPermission;
import com.elbedor.contentnode.rest.exceptions.EntityNotFoundException;
import com.elbedor.contentnode.rest.filters.Authenticated;
import com.elbedor.contentnode.rest.filters.RequiredFeature;
import com.elbedor.contentnode.rest.model.linkchecker.CheckExternalLinkRequest;
import com.elbedor.contentnode.rest.model.linkchecker.CheckResponse;
import com.elbedor.contentnode.rest.model.linkchecker.ExternalLink;
import com.elbedor.contentnode.rest.model.linkchecker.ExternalLinkList;
import com.elbedor.contentnode.rest.model.linkchecker.ExternalLinkResponse;
import com.elbedor.contentnode.rest.model.linkchecker.ExternalLinkStatistics;
import com.elbedor.contentnode.rest.model.linkchecker.ExternalLinkStatus;
import com.elbedor.contentnode.rest.model.linkchecker.PageList;
import com.elbedor.contentnode.rest.model.linkchecker.PageWithExternalLinks;
import com.elbedor.contentnode.rest.model.linkchecker.ReplaceExternalLinkRequest;
import com.elbedor.contentnode.rest.model.linkchecker.UpdateExternalLinkStatusRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.resource.LinkCheckerResource;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LinkCheckerFilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PermsParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;
import com.elbedor.contentnode.rest.util.ListBuilder;
import com.elbedor.contentnode.rest.util.MiscUtils;
import com.elbedor.contentnode.rest.util.ModelBuilder;
import com.elbedor.contentnode.rest.util.NodeObjectFilter;
import com.elbedor.contentnode.rest.util.Operator;
import com.elbedor.contentnode.rest.util.PermissionFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * The class-level filters apply to every endpoint below. Several methods also call
 * MiscUtils.require for the specific node or page they work on.
 */
@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
@Authenticated
@RequiredFeature(Feature.LINK_CHECKER)
@Path("/linkChecker")
public class LinkCheckerResourceImpl implements LinkCheckerResource {

	// Returns totals of valid, invalid and unchecked links, plus the last link checker run if one
	// is stored. SQL counts links per folder and status, and Java then sums only the rows whose
	// folder the user may view pages in.
	@Override
	@GET
	@Path("/stats")
	public ExternalLinkStatistics getStats(@QueryParam("nodeId") Integer nodeId, @QueryParam("online") Boolean online) throws NodeException {
		try (Trx trx = ContentNodeHelper.trx()) {
			Transaction t = trx.getTransaction();

			// filters
			Node node = null;
			Node channel = null;

			// A channel id is split into its master node and the channel itself. For example,
			// channel 5 of master 2 binds folder.node_id = 2 and page.channel_id = 5, while a
			// plain node 2 binds 2 and 0.
			if (nodeId != null) {
				node = MiscUtils.load(Node.class, Integer.toString(nodeId));

				if (node.isChannel()) {
					channel = node;
					node = channel.getMaster();
				}

				MiscUtils.require(Feature.LINK_CHECKER, node);
			}

			// Deleted pages are excluded, and grouping by folder lets permissions be applied per
			// folder afterwards.
			StringBuilder sql = new StringBuilder("SELECT page.folder_id, external_link.last_status, count(*) c FROM external_link, page, folder");
			sql.append(" WHERE external_link.content_id = page.content_id AND page.deleted = 0 AND page.folder_id = folder.id");
			if (node != null) {
				sql.append(" AND folder.node_id = ? AND page.channel_id = ?");
			}
			if (online != null) {
				sql.append(" AND page.online = ?");
			}
			sql.append(" GROUP BY page.folder_id, external_link.last_status");

			Node finalNode = node;
			Node finalChannel = channel;
			// Parameters are bound in the same order the optional clauses were appended: node and
			// channel first, then online.
			List<Triple<Integer, ExternalLinkStatus, Integer>> counts = DBUtils.select(sql.toString(), stmt -> {
				int index = 1;
				if (finalNode != null) {
					stmt.setInt(index++, finalNode.getId());
					stmt.setInt(index++, finalChannel != null ? finalChannel.getId() : 0);
				}
				if (online != null) {
					stmt.setBoolean(index++, online);
				}
			}, rs -> {
				List<Triple<Integer, ExternalLinkStatus, Integer>> result = new ArrayList<>();

				while (rs.next()) {
					result.add(Triple.of(rs.getInt("folder_id"), ExternalLinkStatus.getForCode(rs.getInt("last_status")), rs.getInt("c")));
				}

				return result;
			});

			int valid = 0;
			int invalid = 0;
			int unchecked = 0;

			// evaluate each group of count data (grouped per folder and linkstatus)
			for (Triple<Integer, ExternalLinkStatus, Integer> triple : counts) {
				int folderId = triple.getLeft();
				ExternalLinkStatus status = triple.getMiddle();
				int count = triple.getRight();

				// Folders without view permission for pages drop out of the totals. For example,
				// if folder 10 has 3 valid links and folder 11 has 2 invalid ones, a user who may
				// view only folder 10 gets valid 3 and invalid 0.
				Folder folder = t.getObject(Folder.class, folderId);
				if (!t.canView(folder, Page.class, null)) {
					continue;
				}

				switch (status) {
				case valid:
					valid += count;
					break;
				case invalid:
					invalid += count;
					break;
				case unchecked:
					unchecked += count;
					break;
				}
			}

			ExternalLinkStatistics response = new ExternalLinkStatistics()
					.setValid(valid)
					.setInvalid(invalid)
					.setUnchecked(unchecked);

			// lastRun is set only when the node setup holds a value under the linkchecker key;
			// otherwise it stays unset.
			NodeSetupValuePair linkcheckerInfo = NodeSetup.getKeyValue(NodeSetup.NODESETUP_KEY.linkchecker);
			if (linkcheckerInfo != null) {
				response.setLastRun(linkcheckerInfo.getIntValue());
			}

			response.setResponseInfo(ResponseInfo.ok(""));
			trx.success();
			return response;
		}
	}

	// Lists pages that have external links, filtered by node, link status, creator, editor,
	// language, online state and a free-text search. Each returned page carries its links,
	// narrowed to the requested statuses, with status history attached.
	@Override
	@GET
	@Path("/pages")
	public PageList getPages(@BeanParam FilterParameterBean filter, @BeanParam SortParameterBean sorting,
			@BeanParam PagingParameterBean paging, @BeanParam LinkCheckerFilterParameterBean linkFilter,
			@BeanParam PermsParameterBean perms) throws NodeException {
		try (Trx trx = ContentNodeHelper.trx()) {
			// check filter
			boolean filterLastStatus = linkFilter != null && !ObjectTransformer.isEmpty(linkFilter.status);
			boolean filterNode = linkFilter != null && linkFilter.nodeId != null;
			boolean filterEditable = linkFilter != null && linkFilter.editable;
			boolean filterCreator = linkFilter != null && linkFilter.creator;
			boolean filterEditor = linkFilter != null && linkFilter.editor;
			boolean filterLanguage = linkFilter != null && !ObjectTransformer.isEmpty(linkFilter.language);
			boolean filterOnline = linkFilter != null && linkFilter.online != null;
			boolean search = filter != null && !ObjectTransformer.isEmpty(filter.query);
			Set<Integer> filteredContentGroupIds = new HashSet<>();

			Node node = null;
			Node channel = null;

			if (filterNode) {
				node = MiscUtils.load(Node.class, Integer.toString(linkFilter.nodeId));
				if (node.isChannel()) {
					channel = node;
					node = channel.getMaster();
				}

				MiscUtils.require(Feature.LINK_CHECKER, node);
			}

			// assemble the sql to evaluate the pages
			StringBuilder sql = new StringBuilder("SELECT DISTINCT page.id FROM external_link, page");
			if (filterNode) {
				sql.append(", folder");
			}
			sql.append(" WHERE external_link.content_id = page.content_id");
			if (filterNode) {
				// The folder table is joined only when a node filter is present, because only that
				// clause refers to it.
				sql.append(" AND page.folder_id = folder.id AND folder.node_id = ? AND page.channel_id = ?");
			}
			if (filterLastStatus) {
				sql.append(" AND last_status IN (");
				// Produces one placeholder per requested status, for example "?,?" for two
				// statuses.
				sql.append(StringUtils.repeat("?", ",", linkFilter.status.size()));
				sql.append(")");
			}
			if (filterCreator) {
				sql.append(" AND page.creator = ?");
			}
			if (filterEditor) {
				sql.append(" AND page.editor = ?");
			}
			if (filterLanguage) {
				// Loads every content language and keeps those whose id or code appears in the
				// filter. For example, the filter ["de","0"] with "de" having id 2 yields {2, 0}.
				// The value "0" adds content group 0. If nothing matches, -1 is added so the IN
				// list is never empty.
				Set<Integer> contentGroupIds = DBUtils.select("SELECT id FROM contentgroup", DBUtils.IDS);
				filteredContentGroupIds.addAll(trx.getTransaction().getObjects(ContentLanguage.class, contentGroupIds).stream()
						.filter(lang -> linkFilter.language.contains(lang.getId().toString()) || linkFilter.language.contains(lang.getCode()))
						.map(NodeObject::getId)
						.collect(Collectors.toSet()));

				if (linkFilter.language.contains("0")) {
					filteredContentGroupIds.add(0);
				}

				if (filteredContentGroupIds.isEmpty()) {
					filteredContentGroupIds.add(-1);
				}

				sql.append(" AND contentgroup_id IN (");
				sql.append(StringUtils.repeat("?", ",", filteredContentGroupIds.size()));
				sql.append(")");
			}
			if (filterOnline) {
				sql.append(" AND page.online = ?");
			}
			// A page matches the search if its id equals the query, or if the lower-cased query
			// occurs in the page name, filename, description or nice URL, or in any link URL or
			// link text.
			if (search) {
				sql.append(" AND (");
				sql.append("page.id = ?");
				sql.append(" OR LOWER(page.name) LIKE ?");
				sql.append(" OR LOWER(page.filename) LIKE ?");
				sql.append(" OR LOWER(page.description) LIKE ?");
				sql.append(" OR LOWER(page.nice_url) LIKE ?");
				sql.append(" OR LOWER(external_link.url) LIKE ?");
				sql.append(" OR LOWER(external_link.text) LIKE ?");
				sql.append(")");
			}

			Node finalNode = node;
			Node finalChannel = channel;

			// The binding order mirrors the SQL assembly above: node/channel, statuses, creator,
			// editor, languages, online, then the seven search values.
			Set<Integer> pageIds = DBUtils.select(sql.toString(), stmt -> {
				int index = 1;
				if (filterNode) {
					stmt.setInt(index++, finalNode.getId());
					stmt.setInt(index++, finalChannel != null ? finalChannel.getId() : 0);
				}
				if (filterLastStatus) {
					for (ExternalLinkStatus status : linkFilter.status) {
						stmt.setInt(index++, status.getCode());
					}
				}
				if (filterCreator) {
					// Both the creator and the editor filter compare against the current
					// transaction's user id.
					stmt.setInt(index++, trx.getTransaction().getUserId());
				}
				if (filterEditor) {
					stmt.setInt(index++, trx.getTransaction().getUserId());
				}
				if (filterLanguage) {
					for (Integer id : filteredContentGroupIds) {
						stmt.setInt(index++, id);
					}
				}
				if (filterOnline) {
					stmt.setBoolean(index++, linkFilter.online);
				}
				if (search) {
					// The query "Foo" becomes "%foo%" for the LIKE clauses, while the raw query
					// string is bound against page.id.
					String patternLike = "%" + filter.query.toLowerCase() + "%";
					stmt.setObject(index++, filter.query);
					stmt.setObject(index++, patternLike);
					stmt.setObject(index++, patternLike);
					stmt.setObject(index++, patternLike);
					stmt.setObject(index++, patternLike);
					stmt.setObject(index++, patternLike);
					stmt.setObject(index++, patternLike);
				}
			}, DBUtils.IDS);

			List<Page> pages = trx.getTransaction().getObjects(Page.class, pageIds);

			// The filter for the listed pages requires edit permission when "editable" is
			// requested and view permission otherwise. The editable flag on each entry is always
			// computed with edit permission.
			NodeObjectFilter permFilter = PermissionFilter.get(filterEditable ? ObjectPermission.edit : ObjectPermission.view);
			NodeObjectFilter editableFilter = PermissionFilter.get(ObjectPermission.edit);

			// For each page, all links of its content are loaded again. The SQL only chose which
			// pages qualify, so the links are narrowed to the requested statuses here before
			// history is attached. The builder chain then applies the permission filter,
			// permission flags, sorting and paging.
			PageList response = ListBuilder.from(pages, p -> {
				Collection<ExternalLink> links = LinkChecker.load(p.getContent().getId());

				// now filter the links for every page according to the filters
				// TODO we could create a correct sql
				if (linkFilter != null && !ObjectTransformer.isEmpty(linkFilter.status)) {
					links = links.stream().filter(link -> linkFilter.status.contains(link.getLastStatus())).collect(Collectors.toList());
				}

				LinkChecker.attachStatusHistory(links);

				return new PageWithExternalLinks()
						.setPage(ModelBuilder.getPage(p))
						.setLinks(links)
						.setEditable(editableFilter.matches(p));
			}).filter(o -> permFilter.matches(o))
					.perms(MiscUtils.permFunction(perms, ObjectPermission.view, ObjectPermission.edit, ObjectPermission.delete, ObjectPermission.publish))
					.sort(PageComparator.get(sorting))
					.page(paging)
					.to(new PageList());

			trx.success();
			return response;
		}
	}

	// Returns every link of one page with its status history, without status filtering. The page
	// is loaded without an explicit permission argument, unlike updateLinkStatus, which asks for
	// edit.
	@Override
	@GET
	@Path("/pages/{id}")
	public ExternalLinkList getLinks(@PathParam("id") String pageId) throws NodeException {
		try (Trx trx = ContentNodeHelper.trx()) {
			Page page = MiscUtils.load(Page.class, pageId);
			// The feature is checked against the node that owns the page.
			MiscUtils.require(Feature.LINK_CHECKER, page.getOwningNode());

			Collection<ExternalLink> links = LinkChecker.load(page.getContent().getId());
			LinkChecker.attachStatusHistory(links);

			ExternalLinkList response = ListBuilder.from(links, o -> o).to(new ExternalLinkList());
			trx.success();
			return response;
		}
	}

	// Sets link statuses manually on a page the user may edit. Only submitted items that exist on
	// this page are written.
	@Override
	@POST
	@Path("/pages/{id}")
	public GenericResponse updateLinkStatus(@PathParam("id") String pageId, UpdateExternalLinkStatusRequest request) throws NodeException {
		try (Trx trx = ContentNodeHelper.trx()) {
			Page page = MiscUtils.load(Page.class, pageId, ObjectPermission.edit);
			MiscUtils.require(Feature.LINK_CHECKER, page.getOwningNode());

			// A missing request or an empty item list is rejected with a MissingFieldException for
			// "items".
			if (request == null || ObjectTransformer.isEmpty(request.getItems())) {
				throw new MissingFieldException("items");
			}

			// filter the given links so only those of the page are considered
			Set<Integer> idSet = LinkChecker.load(page.getContent().getId()).stream().map(ExternalLink::getId).collect(Collectors.toSet());
			List<ExternalLink> updated = request.getItems().stream().filter(
					link -> idSet.contains(link.getId()) && (link.getLastStatus() == ExternalLinkStatus.valid || link.getLastStatus() == ExternalLinkStatus.invalid))
					.collect(Collectors.toList());

			LinkChecker.updateStatus(updated);

			trx.success();
			return new GenericResponse(null, ResponseInfo.ok("Successfully updated external link status"));
		}
	}

	// Checks a single URL immediately and reports the outcome without storing it.
	@Override
	@POST
	@Path("/check")
	public CheckResponse checkLink(CheckExternalLinkRequest request) throws Exception {
		try (Trx trx = ContentNodeHelper.trx()) {
			MiscUtils.require(Feature.LINK_CHECKER);

			if (request == null || StringUtils.isEmpty(request.getUrl())) {
				throw new MissingFieldException("url");
			}

			CheckResponse response = new CheckResponse();

			// When LinkChecker.isChecked returns false, the response carries neither a valid flag
			// nor a reason, only an OK response info.
			if (LinkChecker.isChecked(request.getUrl())) {
				Pair<ExternalLinkStatus, String> result = LinkChecker.check(request.getUrl());
				Boolean valid = null;

				// valid and invalid map to true and false, and any other status leaves valid null.
				switch (result.getLeft()) {
				case valid:
					valid = true;
					break;
				case invalid:
					valid = false;
					break;
				default:
					// unchecked means we were unable to check - response has valid = null and an appropriate reason
					break;
				}

				response.setValid(valid).setReason(result.getRight());
			}

			response.setResponseInfo(ResponseInfo.ok(""));
			trx.success();
			return response;
		}
	}

	// Returns one link of a page together with how often its URL occurs in that page, in the
	// page's node and globally.
	@Override
	@GET
	@Path("/pages/{pageId}/links/{id}")
	public ExternalLinkResponse getLink(@PathParam("pageId") String pageId, @PathParam("id") int linkId) throws NodeException {
		try (Trx trx = ContentNodeHelper.trx()) {
			Page page = MiscUtils.load(Page.class, pageId);
			MiscUtils.require(Feature.LINK_CHECKER);

			ExternalLink link = LinkChecker.load(page.getContent().getId(), linkId);
			if (link == null) {
				throw new EntityNotFoundException(I18NHelper.get("linkchecker.link.notfound", Integer.toString(linkId)));
			}

			// Occurrences are counted against the channel when the page belongs to one, and
			// otherwise against the page's node. The triple's left, middle and right values become
			// the page, node and global counts.
			int nodeId = page.getNode().getId();
			Node channel = page.getChannel();
			if (channel != null) {
				nodeId = channel.getId();
			}
			Triple<Integer, Integer, Integer> occurrences = LinkChecker.findOccurrences(link.getUrl(), page.getId(), nodeId);

			ExternalLinkResponse response = new ExternalLinkResponse();
			response.setResponseInfo(ResponseInfo.ok(""));
			response.setLink(link);
			response.setPage(occurrences.getLeft());
			response.setNode(occurrences.getMiddle());
			response.setGlobal(occurrences.getRight());

			trx.success();
			return response;
		}
	}

	// Replaces one link's URL with the requested URL across the requested scope. The work runs
	// inside Operator.execute with the given wait time (default 0 ms), and the response produced
	// by the lambda is returned.
	@Override
	@POST
	@Path("/pages/{pageId}/links/{id}")
	public GenericResponse updateLink(@PathParam("pageId") String pageId, @PathParam("id") int linkId,
			@QueryParam("wait") @DefaultValue("0") long waitMs, ReplaceExternalLinkRequest request) throws NodeException {
		try (Trx trx = ContentNodeHelper.trx()) {
			GenericResponse resp = Operator.execute(I18NHelper.get("linkchecker.link.update"), waitMs, () -> {
				// Edit permission on the page itself is required before any replacement is
				// attempted.
				Page page = MiscUtils.load(Page.class, pageId, ObjectPermission.edit);
				MiscUtils.require(Feature.LINK_CHECKER);

				ExternalLink link = LinkChecker.load(page.getContent().getId(), linkId);
				if (link == null) {
					throw new EntityNotFoundException(I18NHelper.get("linkchecker.link.notfound", Integer.toString(linkId)));
				}

				int nodeId = page.getNode().getId();
				if (page.getChannel() != null) {
					nodeId = page.getChannel().getId();
				}

				// UpdatePagesResult reports how many pages were changed and how many were skipped
				// for lacking permission or for being locked, and these counts drive the message
				// below.
				UpdatePagesResult opResult = LinkChecker.updateOccurrences(link.getUrl(), link.getId(), request.getUrl(), page.getId(), nodeId, request.getScope());

				GenericResponse response = new GenericResponse();
				StringBuilder msg = new StringBuilder();
				// The singular text is used only for exactly one page. For example, 0 or 3 updated
				// pages use the plural key.
				if (opResult.getNumPagesUpdated() == 1) {
					msg.append(I18NHelper.get("linkchecker.link.replace.changed.singular", Integer.toString(opResult.getNumPagesUpdated())));
				} else {
					msg.append(I18NHelper.get("linkchecker.link.replace.changed", Integer.toString(opResult.getNumPagesUpdated())));
				}
				// Lines for pages skipped due to missing permission or locks are appended,
				// newline-separated, only when their count is above zero.
				if (opResult.getNoPermission() > 0) {
					if (opResult.getNoPermission() == 1) {
						msg.append("\n").append(I18NHelper.get("linkchecker.link.replace.nopermission.singular", Integer.toString(opResult.getNoPermission())));
					} else {
						msg.append("\n").append(I18NHelper.get("linkchecker.link.replace.nopermission", Integer.toString(opResult.getNoPermission())));
					}
				}
				if (opResult.getLocked() > 0) {
					if (opResult.getLocked() == 1) {
						msg.append("\n").append(I18NHelper.get("linkchecker.link.replace.locked.singular", Integer.toString(opResult.getLocked())));
					} else {
						msg.append("\n").append(I18NHelper.get("linkchecker.link.replace.locked", Integer.toString(opResult.getLocked())));
					}
				}
				response.addMessage(new Message(Message.Type.INFO, msg.toString()));
				// The response code follows opResult.isOK(). The operation's own messages are
				// added after the summary message.
				if (opResult.isOK()) {
					response.setResponseInfo(ResponseInfo.ok(""));
				} else {
					response.setResponseInfo(new ResponseInfo(ResponseCode.FAILURE, ""));
				}
				ModelBuilder.addMessagesFromOpResult(opResult, response);
				return response;
			});
			// The outer transaction is marked successful only after Operator.execute has returned
			// a response.
			trx.success();
			return resp;
		}
	}
}
