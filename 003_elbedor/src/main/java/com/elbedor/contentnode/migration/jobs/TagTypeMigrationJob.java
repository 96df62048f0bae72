package com.elbedor.contentnode.migration.jobs;

import com.elbedor.api.contentnode.migration.IMigrationPostprocessor;
import com.elbedor.api.contentnode.migration.MigrationException;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.job.AbstractUserActionJob;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Part;
import com.elbedor.contentnode.object.Tag;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.rest.model.migration.MigrationPartMapping;
import com.elbedor.contentnode.rest.model.migration.MigrationPostProcessor;
import com.elbedor.contentnode.rest.model.migration.TagTypeMigrationMapping;
import com.elbedor.contentnode.rest.model.request.migration.TagTypeMigrationRequest;
import com.elbedor.contentnode.rest.util.ModelBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;

/**
 * Job migrating tags from one tag type (construct) to another: the tags get the new construct and their
 * values the mapped parts (values of unmapped parts are removed). The "global" migration handles the tags
 * of pages, of templates (with the tags of the same name in their pages) and of object property
 * definitions (with the object tags of the objects), in the nodes the request is restricted to (all
 * nodes if none). The enabled post processors are called for each migrated page, template and folder.
 */
public class TagTypeMigrationJob extends AbstractUserActionJob {

	/**
	 * Logger given to the post processors
	 */
	protected final static Logger MIGRATION_LOGGER = Logger.getLogger(TagTypeMigrationJob.class);

	/**
	 * Migration request
	 */
	protected TagTypeMigrationRequest request;

	/**
	 * Migrated pages, templates and folders (owning migrated object tags), post processed at the end
	 */
	protected Set<Page> migratedPages = new LinkedHashSet<>();

	protected Set<Template> migratedTemplates = new LinkedHashSet<>();

	protected Set<Folder> migratedFolders = new LinkedHashSet<>();

	@Override
	protected boolean getJobParameters(JobDataMap m) {
		request = (TagTypeMigrationRequest) m.get("request");
		return request != null && request.getMappings() != null;
	}

	@Override
	public String getJobDescription() {
		return "Tag type migration";
	}

	/**
	 * Get the exceptions, that occurred in the job
	 * @return list of exceptions (empty if none)
	 */
	public List<Exception> getExceptions() {
		return error != null ? Collections.singletonList(error) : Collections.emptyList();
	}

	@Override
	protected void processAction() throws Exception {
		if (!"global".equals(request.getType())) {
			throw new NodeException("Tag type migrations of type {" + request.getType() + "} are not supported");
		}
		for (TagTypeMigrationMapping mapping : request.getMappings()) {
			Construct to = t.getObject(Construct.class, mapping.getToTagTypeId());
			if (to == null) {
				throw new NodeException("Construct {" + mapping.getToTagTypeId() + "} does not exist");
			}
			Map<Integer, Integer> partMap = new HashMap<>();
			for (MigrationPartMapping partMapping : mapping.getPartMappings() != null ? mapping.getPartMappings() : Collections.<MigrationPartMapping> emptyList()) {
				if (partMapping.getFromPartId() != null && partMapping.getToPartId() != null) {
					partMap.put(partMapping.getFromPartId(), partMapping.getToPartId());
				}
			}
			int fromId = mapping.getFromTagTypeId();

			if (request.isHandleGlobalTemplates()) {
				migrateTemplates(fromId, to, partMap);
			}
			if (request.isHandleGlobalPages()) {
				migratePages(fromId, to, partMap);
			}
			if (request.isHandleGlobalObjTagDefs()) {
				migrateObjTagDefs(fromId, to, partMap);
			}
		}
		postProcess();
	}

	/**
	 * Check whether an object in the nodes is handled
	 * @param nodeIds nodes of the object
	 * @return true if the request is not restricted or restricted to one of the nodes
	 */
	protected boolean isHandled(Set<Integer> nodeIds) {
		List<Integer> restricted = request.getRestrictedNodeIds();
		if (restricted == null || restricted.isEmpty()) {
			return true;
		}
		for (Integer nodeId : nodeIds) {
			if (restricted.contains(nodeId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Migrate the template tags of the construct in the handled templates, with the page tags of the same name
	 * @param fromId construct to migrate from
	 * @param to construct to migrate to
	 * @param partMap part mapping
	 * @throws Exception
	 */
	protected void migrateTemplates(int fromId, Construct to, Map<Integer, Integer> partMap) throws Exception {
		List<Integer> templateIds = DBUtils.select("SELECT DISTINCT template_id id FROM templatetag WHERE construct_id = ? ORDER BY template_id",
				st -> st.setInt(1, fromId), DBUtils.IDLIST);
		for (Integer templateId : templateIds) {
			Set<Integer> nodeIds = new LinkedHashSet<>(DBUtils.select("SELECT channel_id id FROM template WHERE id = ? AND channel_id > 0",
					st -> st.setInt(1, templateId), DBUtils.IDLIST));
			if (nodeIds.isEmpty()) {
				nodeIds.addAll(DBUtils.select("SELECT DISTINCT folder.node_id id FROM template_folder, folder WHERE template_folder.folder_id = folder.id"
						+ " AND template_folder.template_id = ?", st -> st.setInt(1, templateId), DBUtils.IDLIST));
			}
			if (!isHandled(nodeIds)) {
				continue;
			}
			Template template = t.getObject(Template.class, templateId);
			for (TemplateTag tag : template.getTemplateTags().values()) {
				if (tag.getConstruct() != null && tag.getConstruct().getId() == fromId) {
					migrateTag(tag, to, partMap);
					for (Page page : template.getPages()) {
						ContentTag pageTag = page.getContentTag(tag.getName());
						if (pageTag != null && pageTag.getConstruct() != null && pageTag.getConstruct().getId() == fromId) {
							migrateTag(pageTag, to, partMap);
							migratedPages.add(page);
						}
					}
				}
			}
			migratedTemplates.add(template);
		}
	}

	/**
	 * Migrate the content tags of the construct in the handled pages
	 * @param fromId construct to migrate from
	 * @param to construct to migrate to
	 * @param partMap part mapping
	 * @throws Exception
	 */
	protected void migratePages(int fromId, Construct to, Map<Integer, Integer> partMap) throws Exception {
		List<Object[]> rows = DBUtils.select("SELECT contenttag.id tag_id, page.id page_id, page.channel_id, folder.node_id FROM contenttag, page, folder"
				+ " WHERE contenttag.content_id = page.content_id AND page.folder_id = folder.id AND contenttag.construct_id = ? ORDER BY contenttag.id",
				st -> st.setInt(1, fromId), rs -> {
					List<Object[]> found = new ArrayList<>();
					while (rs.next()) {
						found.add(new Object[] { rs.getInt("tag_id"), rs.getInt("page_id"), rs.getInt("channel_id") > 0 ? rs.getInt("channel_id") : rs.getInt("node_id") });
					}
					return found;
				});
		for (Object[] row : rows) {
			if (!isHandled(Collections.singleton((Integer) row[2]))) {
				continue;
			}
			ContentTag tag = t.getObject(ContentTag.class, (Integer) row[0], true);
			if (tag != null) {
				migrateTag(tag, to, partMap);
				migratedPages.add(t.getObject(Page.class, row[1]));
			}
		}
	}

	/**
	 * Migrate the object property definitions of the construct, that are handled, with the object tags of their objects
	 * @param fromId construct to migrate from
	 * @param to construct to migrate to
	 * @param partMap part mapping
	 * @throws Exception
	 */
	protected void migrateObjTagDefs(int fromId, Construct to, Map<Integer, Integer> partMap) throws Exception {
		List<Integer> defIds = DBUtils.select("SELECT id FROM objtag WHERE obj_id = 0 AND construct_id = ? ORDER BY id", st -> st.setInt(1, fromId), DBUtils.IDLIST);
		for (Integer defId : defIds) {
			Set<Integer> nodeIds = new LinkedHashSet<>(DBUtils.select("SELECT objprop_node.node_id id FROM objprop, objprop_node"
					+ " WHERE objprop_node.objprop_id = objprop.id AND objprop.objtag_id = ?", st -> st.setInt(1, defId), DBUtils.IDLIST));
			if (!nodeIds.isEmpty() && !isHandled(nodeIds)) {
				continue;
			}
			ObjectTag definitionTag = t.getObject(ObjectTag.class, defId, true);
			migrateTag(definitionTag, to, partMap);
			List<Object[]> tags = DBUtils.select("SELECT id, obj_type, obj_id FROM objtag WHERE obj_id > 0 AND obj_type = ? AND name = ? AND construct_id = ?", st -> {
				st.setInt(1, definitionTag.getField("obj_type") instanceof Number ? ((Number) definitionTag.getField("obj_type")).intValue() : 0);
				st.setString(2, definitionTag.getName());
				st.setInt(3, fromId);
			}, rs -> {
				List<Object[]> found = new ArrayList<>();
				while (rs.next()) {
					found.add(new Object[] { rs.getInt("id"), rs.getInt("obj_type"), rs.getInt("obj_id") });
				}
				return found;
			});
			for (Object[] row : tags) {
				migrateTag(t.getObject(ObjectTag.class, (Integer) row[0], true), to, partMap);
				if (((Integer) row[1]) == Folder.TYPE_FOLDER) {
					migratedFolders.add(t.getObject(Folder.class, row[2]));
				}
			}
		}
	}

	/**
	 * Migrate the tag: its values get the mapped parts (values of unmapped parts are removed), the tag the new construct
	 * @param tag tag
	 * @param to construct to migrate to
	 * @param partMap part mapping
	 * @throws NodeException
	 */
	protected void migrateTag(Tag tag, Construct to, Map<Integer, Integer> partMap) throws NodeException {
		if (tag == null) {
			return;
		}
		for (Iterator<Value> it = tag.getValues().iterator(); it.hasNext();) {
			Value value = it.next();
			Integer toPartId = partMap.get(value.getPartId());
			Part toPart = toPartId != null ? t.getObject(Part.class, toPartId) : null;
			if (toPart == null) {
				it.remove();
			} else {
				value.setPart(toPart);
			}
		}
		tag.setConstructId(to.getId());
		tag.save();
	}

	/**
	 * Call the enabled post processors (in their order) for the migrated pages, templates and folders; changed
	 * names of pages are stored
	 * @throws Exception
	 */
	protected void postProcess() throws Exception {
		List<MigrationPostProcessor> enabled = new ArrayList<>(request.getEnabledPostProcessors() != null ? request.getEnabledPostProcessors()
				: Collections.<MigrationPostProcessor> emptyList());
		enabled.sort(Comparator.comparing(p -> p.getOrderId() != null ? p.getOrderId() : 0));
		for (MigrationPostProcessor config : enabled) {
			IMigrationPostprocessor processor;
			try {
				processor = (IMigrationPostprocessor) Class.forName(config.getClassName()).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | ClassCastException e) {
				throw new MigrationException("Cannot create the post processor " + config.getClassName(), e);
			}
			for (Template template : migratedTemplates) {
				processor.applyPostMigrationProcessing(ModelBuilder.getTemplate(template, null), request, MIGRATION_LOGGER);
			}
			for (Page page : migratedPages) {
				com.elbedor.contentnode.rest.model.Page model = ModelBuilder.getPage(page);
				processor.applyPostMigrationProcessing(model, request, MIGRATION_LOGGER);
				if (model.getName() != null && !model.getName().equals(page.getName())) {
					Page editable = t.getObject(Page.class, page.getId(), true);
					editable.setName(model.getName());
					editable.save();
				}
			}
			for (Folder folder : migratedFolders) {
				processor.applyPostMigrationProcessing(ModelBuilder.getFolder(folder), request, MIGRATION_LOGGER);
			}
		}
	}
}
