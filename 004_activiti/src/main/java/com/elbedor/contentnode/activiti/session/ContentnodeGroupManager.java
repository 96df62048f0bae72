/*
 * Replaces Activiti's stored groups with a read-only view of the groups served by
 * RestClientManager. Every write method throws through failReadonly, and so do both native-query
 * methods. The query methods load the whole group list and keep the groups accepted by
 * GroupQueryPredicate. They sort with GroupQueryComparator when the query asks for an order, page
 * in memory, and wrap each result as a ContentnodeGroup typed by RestClientManager. Failures,
 * including REST errors raised while building the predicate, are rethrown as ActivitiException.
 */
package com.elbedor.contentnode.activiti.session;

import com.elbedor.contentnode.rest.model.User;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.activiti.engine.ActivitiException;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.GroupQuery;
import org.activiti.engine.impl.GroupQueryImpl;
import org.activiti.engine.impl.GroupQueryProperty;
import org.activiti.engine.impl.Page;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.persistence.entity.GroupEntityManager;

public class ContentnodeGroupManager extends GroupEntityManager {

	protected RestClientManager restClientManager;

	public ContentnodeGroupManager(RestClientManager restClientManager) {
		this.restClientManager = restClientManager;
	}

	@Override
	public Group createNewGroup(String groupId) {
		failReadonly();
		return null;
	}

	@Override
	public void insertGroup(Group group) {
		failReadonly();
	}

	@Override
	public void updateGroup(org.activiti.engine.identity.Group updatedGroup) {
		failReadonly();
	}

	@Override
	public boolean isNewGroup(Group group) {
		failReadonly();
		return false;
	}

	@Override
	public void deleteGroup(String groupId) {
		failReadonly();
	}

	@Override
	public List<org.activiti.engine.identity.Group> findGroupByQueryCriteria(GroupQueryImpl query, Page page) {
		try {
			Stream<com.elbedor.contentnode.rest.model.Group> stream = restClientManager.getGroups().stream().filter(new GroupQueryPredicate(query));

			if (query.getOrderBy() != null) {
				stream = stream.sorted(new GroupQueryComparator(query));
			}

			// Paging is applied after filtering and sorting, e.g. firstResult 20 with maxResults
			// 10 returns the 21st to 30th matching groups.
			return stream.skip(query.getFirstResult()).limit(query.getMaxResults()).map(ele -> (org.activiti.engine.identity.Group) new ContentnodeGroup(ele, restClientManager.getGroupType(ele))).collect(Collectors.toList());
		} catch (Exception e) {
			throw new ActivitiException("Error while getting groups", e);
		}
	}

	@Override
	public long findGroupCountByQueryCriteria(GroupQueryImpl query) {
		try {
			// Counts all matching groups: the paging of the list does not apply to the count.
			return restClientManager.getGroups().stream().filter(new GroupQueryPredicate(query)).count();
		} catch (Exception e) {
			throw new ActivitiException("Error while counting groups", e);
		}
	}

	@Override
	public List<org.activiti.engine.identity.Group> findGroupsByUser(String userId) {
		try {
			// Groups come from the user's own record, found by comparing ids as strings. An
			// unknown user id yields an empty list, not an error.
			Optional<User> user = restClientManager.getUsers().stream().filter(u -> userId.equals(u.getId().toString())).findFirst();

			if (user.isPresent()) {
				return user.get().getGroups().stream().map(g -> (org.activiti.engine.identity.Group) new ContentnodeGroup(g, restClientManager.getGroupType(g))).collect(Collectors.toList());
			} else {
				return Collections.emptyList();
			}
		} catch (Exception e) {
			throw new ActivitiException("Error while getting groups for user " + userId, e);
		}
	}

	@Override
	public GroupQuery createNewGroupQuery() {
		// The query takes its command executor from the process engine configuration held in
		// Activiti's Context.
		return new GroupQueryImpl(Context.getProcessEngineConfiguration().getCommandExecutor());
	}

	@Override
	public List<Group> findGroupsByNativeQuery(Map<String, Object> parameterMap, int firstResult, int maxResults) {
		throw new ActivitiException("Not implemented");
	}

	@Override
	public long findGroupCountByNativeQuery(Map<String, Object> parameterMap) {
		throw new ActivitiException("Not implemented");
	}

	protected void failReadonly() {
		throw new ActivitiException(this.getClass().getSimpleName() + " does not support modifications");
	}

	protected enum Order {
		id, name;
	}

	/**
	 * Defaults to ascending id order. The orderBy text is matched by prefix against the GROUP_ID
	 * and NAME property names, and a trailing "desc" sets direction to -1 to reverse every
	 * comparison.
	 */
	protected class GroupQueryComparator implements Comparator<com.elbedor.contentnode.rest.model.Group> {

		protected int direction = 1;

		protected Order orderBy = Order.id;

		public GroupQueryComparator(GroupQueryImpl query) {
			if (query.getOrderBy().startsWith(GroupQueryProperty.GROUP_ID.getName())) {
				orderBy = Order.id;
			} else if (query.getOrderBy().startsWith(GroupQueryProperty.NAME.getName())) {
				orderBy = Order.name;
			}
			if (query.getOrderBy().endsWith("desc")) {
				direction = -1;
			}
		}

		@Override
		public int compare(com.elbedor.contentnode.rest.model.Group o1, com.elbedor.contentnode.rest.model.Group o2) {
			switch (orderBy) {
			case id:
				// Ids are compared numerically by subtraction, and names are compared ignoring
				// case.
				return (o1.getId() - o2.getId()) * direction;
			case name:
				return o1.getName().compareToIgnoreCase(o2.getName()) * direction;
			default:
				return 0;
			}
		}

	}

	/**
	 * Accepts a group only if it meets every criterion set on the query; unset criteria are
	 * skipped. The nameLike pattern and the user's group ids are computed once in the constructor,
	 * which calls RestClientManager and may throw.
	 */
	protected class GroupQueryPredicate implements Predicate<com.elbedor.contentnode.rest.model.Group> {

		protected GroupQueryImpl query;
		protected Pattern namePattern;
		protected List<Integer> groups;

		public GroupQueryPredicate(GroupQueryImpl query) throws Exception {
			this.query = query;
			if (query.getNameLike() != null) {
				namePattern = restClientManager.getLikePattern(query.getNameLike());
			}

			if (query.getUserId() != null) {
				Optional<User> user = restClientManager.getUsers().stream().filter(u -> query.getUserId().equals(u.getId().toString())).findFirst();
				if (user.isPresent()) {
					groups = user.get().getGroups().stream().map(g -> g.getId()).collect(Collectors.toList());
				} else {
					// An unknown user gives an empty id list, so a query with that userId matches
					// no group.
					groups = Collections.emptyList();
				}
			}
		}

		@Override
		public boolean test(com.elbedor.contentnode.rest.model.Group group) {
			if (query.getId() != null && !query.getId().equals(group.getId().toString())) {
				return false;
			} else if (query.getName() != null && !query.getName().equalsIgnoreCase(group.getName())) {
				return false;
			} else if (namePattern != null && !namePattern.matcher(group.getName()).matches()) {
				return false;
			} else if (query.getUserId() != null && !groups.contains(group.getId())) {
				return false;
			} else if (query.getType() != null) {
				// The type check runs last and decides the result once all other criteria have
				// passed.
				return restClientManager.isGroupType(group, query.getType());
			}

			return true;
		}
	}

}
