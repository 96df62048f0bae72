package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.rest.model.TagStatus;
import com.elbedor.contentnode.rest.model.response.TagStatusResponse;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Template functions of the REST API
 */
public class TemplateResourceImpl {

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
			if (filter != null && filter.query != null && !tag.getName().toLowerCase().contains(filter.query.toLowerCase())) {
				continue;
			}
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

			items.sort(sort.sort.startsWith("-") ? byName.reversed() : byName);
		}
		if (paging != null && paging.pageSize > 0) {
			int from = Math.min(items.size(), (paging.pageNumber - 1) * paging.pageSize);

			items = new ArrayList<TagStatus>(items.subList(from, Math.min(items.size(), from + paging.pageSize)));
		}
		return new TagStatusResponse(items);
	}
}
