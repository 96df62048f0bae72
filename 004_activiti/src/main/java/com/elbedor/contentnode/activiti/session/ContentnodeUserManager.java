/*
 * Serves Activiti's user lookups from the user list that a RestClientManager supplies, and rejects
 * every create, insert, update, delete and picture-setting call through failReadonly. Each query
 * fetches the full user list and filters it in memory with a UserQueryPredicate. It then sorts the
 * matches with a UserQueryComparator, applies the offset and limit, and wraps each REST user in a
 * ContentnodeUser. Both helper types can be built from an Activiti UserQueryImpl or from a
 * native-query parameter map, so the two query styles share one filter and one ordering. Counts
 * use the same filter without sorting, and password checks are handed to the REST client's
 * authenticate.
 */
package com.elbedor.contentnode.activiti.session;

import com.elbedor.contentnode.activiti.authentication.GcnSessionSecretCredentials;
import com.elbedor.contentnode.activiti.session.NativeUserQueryParameter.MultiValueParameter;
import com.elbedor.contentnode.activiti.session.NativeUserQueryParameter.SingleValueParameter;
import com.elbedor.contentnode.rest.client.exceptions.RestException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.activiti.engine.ActivitiException;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.Picture;
import org.activiti.engine.identity.User;
import org.activiti.engine.identity.UserQuery;
import org.activiti.engine.impl.Page;
import org.activiti.engine.impl.UserQueryImpl;
import org.activiti.engine.impl.UserQueryProperty;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.persistence.entity.IdentityInfoEntity;
import org.activiti.engine.impl.persistence.entity.UserEntityManager;

/**
 * Content.Node UserEntityManager.
 * This user manager does only allow for reading of the data, but not to create, update or delete users.
 */
public class ContentnodeUserManager extends UserEntityManager {

	/** The rest client manager */
	protected RestClientManager restClientManager;

	/**
	 * Create an instance of the user manager
	 * @param restClientManager rest client manager
	 */
	public ContentnodeUserManager(RestClientManager restClientManager) {
		this.restClientManager = restClientManager;
	}

	@Override
	public User createNewUser(String userId) {
		// failReadonly always throws, so this return is never reached and only satisfies the
		// compiler.
		failReadonly();
		return null;
	}

	@Override
	public void deleteUser(String userId) {
		failReadonly();
	}

	@Override
	public void insertUser(User user) {
		failReadonly();
	}

	@Override
	public void updateUser(User updatedUser) {
		failReadonly();
	}

	@Override
	public User findUserById(String userId) {
		try {
			// Scans all users on each call and compares ids as strings, so userId "7" matches user
			// 7 but "07" does not.
			Optional<com.elbedor.contentnode.rest.model.User> user = restClientManager.getUsers().stream()
					.filter(u -> u.getId().toString().equals(userId)).findFirst();
			// An unknown id gives null rather than an exception.
			if (!user.isPresent()) {
				return null;
			} else {
				return new ContentnodeUser(user.get());
			}
		} catch (Exception e) {
			// Any failure, including the checked exceptions that getUsers may throw, is wrapped so
			// callers only see ActivitiException.
			throw new ActivitiException("Error while getting user by ID", e);
		}
	}

	@Override
	public List<Group> findGroupsByUser(String userId) {
		try {
			Optional<com.elbedor.contentnode.rest.model.User> user = restClientManager.getUsers().stream()
					.filter(u -> u.getId().toString().equals(userId)).findFirst();
			if (!user.isPresent()) {
				// An unknown user gives null, while a known user without groups gives an empty
				// list.
				return null;
			} else {
				List<Group> groups = new ArrayList<>(user.get().getGroups().size());
				for (com.elbedor.contentnode.rest.model.Group group : user.get().getGroups()) {
					// Each group is paired with the type string that the REST client derives for
					// it.
					groups.add(new ContentnodeGroup(group, restClientManager.getGroupType(group)));
				}
				return groups;
			}
		} catch (Exception e) {
			throw new ActivitiException("Error while getting groups for user", e);
		}
	}

	/**
	 * Shared by criteria queries and native queries; the order of steps is filter, then sort, then
	 * skip, then limit.
	 */
	private List<User> findUserByQueryPredicate(UserQueryPredicate predicate, UserQueryComparator comparator, Integer firstResult, Integer maxResults) {
		try {
			Stream<com.elbedor.contentnode.rest.model.User> stream = restClientManager.getUsers().stream().filter(predicate);
			// Sorting comes before skip and limit so that paging applies to the ordered result.
			// For example, firstResult 2 and maxResults 3 over 10 matches return the 3rd to 5th
			// users in sort order.
			stream = stream.sorted(comparator);
			// A null offset or limit means that step is not applied.
			if (firstResult != null) {
				stream = stream.skip(firstResult);
			}
			if (maxResults != null) {
				stream = stream.limit(maxResults);
			}
			return stream
					.map(u -> new ContentnodeUser(u))
					.collect(Collectors.toList());
		} catch (Exception e) {
			throw new ActivitiException("Error while getting users", e);
		}
	}

	@Override
	public List<User> findUserByQueryCriteria(UserQueryImpl query, Page page) {
		// The page argument is not used; paging comes from the query's own first and max result
		// values.
		return findUserByQueryPredicate(new UserQueryPredicate(query), new UserQueryComparator(query), query.getFirstResult(), query.getMaxResults());
	}

	/**
	 * Both callers pass null for offset and limit, so the full number of matching users is
	 * counted.
	 */
	private long findUserCountByPredicate(UserQueryPredicate predicate, Integer firstResult, Integer maxResults) {
		try {
			Stream<com.elbedor.contentnode.rest.model.User> stream = restClientManager.getUsers().stream().filter(predicate);
			if (firstResult != null) {
				stream = stream.skip(firstResult);
			}
			if (maxResults != null) {
				stream = stream.limit(maxResults);
			}
			return stream.count();
		} catch (Exception e) {
			throw new ActivitiException("Error while counting users", e);
		}
	}

	@Override
	public long findUserCountByQueryCriteria(UserQueryImpl query) {
		// The count ignores paging, so it reports all matches and not just the size of one page.
		return findUserCountByPredicate(new UserQueryPredicate(query), null, null);
	}

	@Override
	public IdentityInfoEntity findUserInfoByUserIdAndKey(String userId, String key) {
		throw new ActivitiException("Not Implemented");
	}

	@Override
	public List<String> findUserInfoKeysByUserIdAndType(String userId, String type) {
		throw new ActivitiException("Not Implemented");
	}

	@Override
	public UserQuery createNewUserQuery() {
		// Binds the query to the command executor of the current engine configuration, so this
		// needs an active Activiti Context.
		return new UserQueryImpl(Context.getProcessEngineConfiguration().getCommandExecutor());
	}

	@Override
	public Boolean checkPassword(String userId, String password) {
		GcnSessionSecretCredentials credentials;
		try {
			// The password is first read as JSON session-secret credentials. If that parse fails
			// with IllegalArgumentException, the raw userId and password are wrapped instead.
			credentials = GcnSessionSecretCredentials.instanceFromJSON(password);
		} catch (IllegalArgumentException e) {
			credentials = new GcnSessionSecretCredentials(userId, password);
		}
		// No user or a RestException turns into false; any other runtime exception propagates to
		// the caller.
		try {
			return restClientManager.authenticate(credentials) != null;
		} catch (RestException e) {
			return false;
		}
	}

	protected void failReadonly() {
		// Uses the runtime class name, so a subclass reports its own name in the message.
		throw new ActivitiException(getClass().getSimpleName() + " does not support modifications");
	}

	@Override
	public List<User> findPotentialStarterUsers(String proceDefId) {
		throw new ActivitiException("Not Implemented");
	}

	@Override
	public List<User> findUsersByNativeQuery(Map<String, Object> parameterMap, int firstResult, int maxResults) {
		// The int arguments are boxed and never null, so skip and limit are always applied;
		// firstResult 0 skips nothing.
		return findUserByQueryPredicate(new UserQueryPredicate(parameterMap), new UserQueryComparator(parameterMap), firstResult, maxResults);
	}

	@Override
	public long findUserCountByNativeQuery(Map<String, Object> parameterMap) {
		return findUserCountByPredicate(new UserQueryPredicate(parameterMap), null, null);
	}

	@Override
	public boolean isNewUser(User user) {
		// Every user is reported as already existing.
		return false;
	}

	@Override
	public Picture getUserPicture(String userId) {
		// No picture is ever returned.
		return null;
	}

	@Override
	public void setUserPicture(String userId, Picture picture) {
		failReadonly();
	}

	/**
	 * Predicate for filtering users
	 */
	protected class UserQueryPredicate implements Predicate<com.elbedor.contentnode.rest.model.User> {
		/**
		 * Maps parameter names to exact-match criteria; a value may be a single String, a String
		 * array or a Collection.
		 */
		protected Map<String, Object> query;
		/**
		 * Each pattern stays null when its like criterion is absent, and test then skips that
		 * check.
		 */
		protected Pattern firstNamePattern;
		protected Pattern lastNamePattern;
		protected Pattern fullNamePattern;
		protected Pattern eMailPattern;

		/**
		 * Stores criteria under the MultiValueParameter names, so criteria queries reuse the same
		 * test logic as native maps. Each value here is one String.
		 */
		protected Map<String, Object> getQueryParams(UserQueryImpl query) {
			Map<String, Object> queryParams = new HashMap<>();
			if (query.getId() != null) {
				queryParams.put(MultiValueParameter.id.toString(), query.getId());
			}
			if (query.getFirstName() != null) {
				queryParams.put(MultiValueParameter.firstName.toString(), query.getFirstName());
			}
			if (query.getLastName() != null) {
				queryParams.put(MultiValueParameter.lastName.toString(), query.getLastName());
			}
			if (query.getEmail() != null) {
				queryParams.put(MultiValueParameter.email.toString(), query.getEmail());
			}
			if (query.getGroupId() != null) {
				queryParams.put(MultiValueParameter.group.toString(), query.getGroupId());
			}
			return queryParams;
		}

		public UserQueryPredicate(UserQueryImpl query) {
			// Like criteria are not put into the map; they are compiled into patterns below.
			this.query = getQueryParams(query);
			if (query.getFirstNameLike() != null) {
				firstNamePattern = restClientManager.getLikePattern(query.getFirstNameLike());
			}
			if (query.getLastNameLike() != null) {
				lastNamePattern = restClientManager.getLikePattern(query.getLastNameLike());
			}
			if (query.getFullNameLike() != null) {
				fullNamePattern = restClientManager.getLikePattern(query.getFullNameLike());
			}
			if (query.getEmailLike() != null) {
				eMailPattern = restClientManager.getLikePattern(query.getEmailLike());
			}
		}

		public UserQueryPredicate(Map<String, Object> parameterMap) {
			// The caller's map is held as it is, so later changes to it affect this predicate.
			query = parameterMap;
			if (parameterMap.containsKey(SingleValueParameter.firstNameLike.toString())) {
				// Each like value is converted with toString before a pattern is built from it.
				firstNamePattern = restClientManager.getLikePattern(parameterMap.get(SingleValueParameter.firstNameLike.toString()).toString());
			}
			if (parameterMap.containsKey(SingleValueParameter.lastNameLike.toString())) {
				lastNamePattern = restClientManager.getLikePattern(parameterMap.get(SingleValueParameter.lastNameLike.toString()).toString());
			}
			if (parameterMap.containsKey(SingleValueParameter.fullNameLike.toString())) {
				fullNamePattern = restClientManager.getLikePattern(parameterMap.get(SingleValueParameter.fullNameLike.toString()).toString());
			}
			if (parameterMap.containsKey(SingleValueParameter.emailLike.toString())) {
				eMailPattern = restClientManager.getLikePattern(parameterMap.get(SingleValueParameter.emailLike.toString()).toString());
			}
		}

		/**
		 * An Integer 5 becomes ["5"]; array and Collection elements are each turned into strings.
		 */
		private List<String> getListFromObject(Object value) {
			List<String> list = null;
			if (value instanceof String[]) {
				list = Arrays.asList((String[]) value);
			} else if (value instanceof Collection<?>) {
				list = ((Collection<?>)value).stream().map(o -> o.toString()).collect(Collectors.toList());
			} else {
				list = Arrays.asList(value.toString());
			}
			return list;
		}

		/**
		 * An absent parameter matches every user. A present one must equal the field ignoring
		 * case, or equal any list element, so ["anna","Ben"] matches "ANNA".
		 */
		private Boolean queryParamMatchesIgnoreCase(MultiValueParameter param, Object obj) {
			if (query.containsKey(param.toString())) {
				Object value = query.get(param.toString());
				if (value instanceof String) {
					return value.toString().equalsIgnoreCase(obj.toString());
				} else {
					return getListFromObject(value).stream().filter(s -> s.equalsIgnoreCase(obj.toString())).findFirst().isPresent();
				}
			} else {
				return true;
			}
		}

		@Override
		public boolean test(com.elbedor.contentnode.rest.model.User user) {
			// The id check is case-sensitive, unlike the name and email checks that follow.
			if (query.containsKey(MultiValueParameter.id.toString())) {
				Object value = query.get(MultiValueParameter.id.toString());
				if (value instanceof String) {
					if (!value.equals(user.getId().toString())) {
						return false;
					}
				} else {
					if (!getListFromObject(value).stream().filter(s -> s.equals(user.getId().toString())).findFirst().isPresent()) {
						return false;
					}
				}
			}
			if (!queryParamMatchesIgnoreCase(MultiValueParameter.firstName, user.getFirstName())) {
				return false;
			}
			// When both an exact and a like criterion are given for a field, both must pass.
			if (firstNamePattern != null && !firstNamePattern.matcher(user.getFirstName()).matches()) {
				return false;
			}
			if (!queryParamMatchesIgnoreCase(MultiValueParameter.lastName, user.getLastName())) {
				return false;
			}
			if (lastNamePattern != null && !lastNamePattern.matcher(user.getLastName()).matches()) {
				return false;
			}
			if (!queryParamMatchesIgnoreCase(MultiValueParameter.email, user.getEmail())) {
				return false;
			}
			if (eMailPattern != null && !eMailPattern.matcher(user.getEmail()).matches()) {
				return false;
			}
			// The full-name pattern is tested against first name, one space and last name, for
			// example "Anna Berg".
			if (fullNamePattern != null && !fullNamePattern.matcher(user.getFirstName() + " " + user.getLastName()).matches()) {
				return false;
			}
			if (query.containsKey(MultiValueParameter.group.toString())) {
				Object value = query.get(MultiValueParameter.group.toString());
				// A single String is compared directly and other values are checked as a list. The
				// user passes if at least one of their group ids matches.
				final List<String> list = (value instanceof String) ? null : getListFromObject(value);
				if (!user.getGroups().stream().map(g -> g.getId().toString()).filter(id -> {
					return list != null ? list.contains(id) : id.equals(value);
				}).findFirst().isPresent()) {
					return false;
				}
			}
			// getQueryParams never adds groupType, so this check only comes into play for
			// parameter maps passed in directly.
			if (query.containsKey(MultiValueParameter.groupType.toString())) {
				Object value = query.get(MultiValueParameter.groupType.toString());
				List<String> list = getListFromObject(value);
				// The user needs at least one group whose type is in the list, as isGroupType
				// decides.
				if (!user.getGroups().stream().filter(g -> restClientManager.isGroupType(g, list)).findFirst().isPresent()) {
					return false;
				}
			}
			// All present criteria passed, so an empty criteria map matches every user.
			return true;
		}
	}

	/**
	 * Comparator for sorting and ordering users
	 */
	protected class UserQueryComparator implements Comparator<com.elbedor.contentnode.rest.model.User> {
		/**
		 * Multiplies every comparison result: 1 gives ascending order and -1 gives descending.
		 */
		protected int direction = 1;
		protected Order orderBy = Order.id; // sort by user ID by default

		public UserQueryComparator(UserQueryImpl query) {
			String orderByStr = query.getOrderBy();
			// The order string is matched by prefix against Activiti property names, and a "desc"
			// suffix reverses it. A string that starts with no known name keeps the default order
			// by id.
			if (orderByStr.startsWith(UserQueryProperty.USER_ID.getName())) {
				orderBy = Order.id;
			} else if (orderByStr.startsWith(UserQueryProperty.FIRST_NAME.getName())) {
				orderBy = Order.firstname;
			} else if (orderByStr.startsWith(UserQueryProperty.LAST_NAME.getName())) {
				orderBy = Order.lastname;
			} else if (orderByStr.startsWith(UserQueryProperty.EMAIL.getName())) {
				orderBy = Order.email;
			}
			if (orderByStr.endsWith("desc")) {
				direction = -1;
			}
		}

		public UserQueryComparator(Map<String, Object> parameterMap) {
			// Without a sort key the default, id ascending, is kept.
			if (!parameterMap.containsKey(SingleValueParameter.sort.toString())) {
				// keep default ordering
				return;
			}
			String sort = parameterMap.get(SingleValueParameter.sort.toString()).toString();
			// Sort names are matched ignoring case; an unrecognized value keeps the order by id.
			if (sort.equalsIgnoreCase(MultiValueParameter.id.toString())) {
				orderBy = Order.id;
			} else if (sort.equalsIgnoreCase(MultiValueParameter.firstName.toString())) {
				orderBy = Order.firstname;
			} else if (sort.equalsIgnoreCase(MultiValueParameter.lastName.toString())) {
				orderBy = Order.lastname;
			} else if (sort.equalsIgnoreCase(MultiValueParameter.email.toString())) {
				orderBy = Order.email;
			}
			// Only the exact, case-sensitive value "desc" reverses the order.
			if (parameterMap.containsKey(SingleValueParameter.order.toString()) && parameterMap.get(SingleValueParameter.order.toString()).equals("desc")) {
				direction = -1;
			}
		}

		@Override
		public int compare(com.elbedor.contentnode.rest.model.User o1, com.elbedor.contentnode.rest.model.User o2) {
			switch (orderBy) {
			case id:
				// Ids are compared by subtraction. Ids 3 and 7 give -4, which becomes 4 when
				// descending and puts 7 first.
				return (o1.getId() - o2.getId()) * direction;
			case firstname:
				// String fields are compared ignoring case, so "anna" and "Anna" count as equal.
				return o1.getFirstName().compareToIgnoreCase(o2.getFirstName()) * direction;
			case lastname:
				return o1.getLastName().compareToIgnoreCase(o2.getLastName()) * direction;
			case email:
				return o1.getEmail().compareToIgnoreCase(o2.getEmail()) * direction;
			default:
				return 0;
			}
		}
	}

	/**
	 * Possible ordering properties
	 */
	protected enum Order {
		id, firstname, lastname, email
	}
}
