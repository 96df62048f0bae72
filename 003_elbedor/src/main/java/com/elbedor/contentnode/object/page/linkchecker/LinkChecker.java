package com.elbedor.contentnode.object.page.linkchecker;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.factory.object.UpdatePagesResult;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.perm.PermHandler.ObjectPermission;
import com.elbedor.contentnode.rest.model.linkchecker.ExternalLink;
import com.elbedor.contentnode.rest.model.linkchecker.ExternalLinkCheckHistoryEntry;
import com.elbedor.contentnode.rest.model.linkchecker.ExternalLinkStatus;
import com.elbedor.contentnode.rest.model.linkchecker.ReplaceScope;
import com.elbedor.contentnode.rest.resource.impl.internal.JobProgress;
import com.elbedor.contentnode.rest.util.PermissionFilter;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.log.NodeLogger;

import io.reactivex.Completable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Checker of the external links in the contents of pages of the nodes for which the feature
 * link_checker is activated (table node_feature). Links are found in the values of the content
 * tags (table external_link, one row per link and content tag), checked by an HTTP request and
 * each check is kept in the history (table external_link_check).
 */
public final class LinkChecker {

	/**
	 * Logger
	 */
	protected static NodeLogger logger = NodeLogger.getNodeLogger(LinkChecker.class);

	/**
	 * Pattern of links in HTML ("href" attributes, with the link text)
	 */
	protected final static Pattern HREF = Pattern.compile("<a\\s[^>]*href\\s*=\\s*[\"'](https?://[^\"']+)[\"'][^>]*>(.*?)</a>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Pattern of plain URLs
	 */
	protected final static Pattern URL_PATTERN = Pattern.compile("https?://[^\\s\"'<>]+", Pattern.CASE_INSENSITIVE);

	/**
	 * Timeout of a check in milliseconds
	 */
	protected final static int TIMEOUT_MS = 5000;

	/**
	 * True while the link checker job runs
	 */
	protected static AtomicBoolean running = new AtomicBoolean();

	/**
	 * Mark the link checker job as running
	 */
	public static void start() {
		running.set(true);
	}

	/**
	 * Mark the link checker job as stopped, which ends a running {@link #checkLinks(JobProgress)}
	 */
	public static void stop() {
		running.set(false);
	}

	/**
	 * Get the total number of links
	 * @return number of links
	 * @throws NodeException
	 */
	public static int getTotalLinks() throws NodeException {
		return DBUtils.select("SELECT COUNT(*) c FROM external_link", DBUtils.firstInt("c"));
	}

	/**
	 * Find the links in the contents of pages of activated nodes that were not parsed yet
	 * @throws NodeException
	 */
	public static void parseMissingPages() throws NodeException {
		List<Integer> contentIds = DBUtils.select("SELECT DISTINCT page.content_id id FROM page, folder, node_feature"
				+ " WHERE page.folder_id = folder.id AND folder.node_id = node_feature.node_id AND node_feature.feature = ?"
				+ " AND page.deleted = 0 AND page.content_id NOT IN (SELECT content_id FROM external_link_content)",
				st -> st.setString(1, Feature.LINK_CHECKER.toString()), DBUtils.IDLIST);
		for (Integer contentId : contentIds) {
			parseContent(contentId);
		}
	}

	/**
	 * Parse the values of the content's tags for external links and store them
	 * @param contentId content id
	 * @throws NodeException
	 */
	public static void parseContent(int contentId) throws NodeException {
		List<Object[]> values = DBUtils.select("SELECT contenttag.id, value.value_text FROM contenttag, `value`"
				+ " WHERE contenttag.content_id = ? AND value.contenttag_id = contenttag.id", st -> st.setInt(1, contentId), rs -> {
					List<Object[]> result = new ArrayList<>();
					while (rs.next()) {
						result.add(new Object[] { rs.getInt(1), rs.getString(2) });
					}
					return result;
				});
		DBUtils.executeUpdate("DELETE FROM external_link WHERE content_id = ?", contentId);
		for (Object[] value : values) {
			for (Map.Entry<String, String> link : findLinks((String) value[1]).entrySet()) {
				DBUtils.executeUpdate("INSERT INTO external_link (content_id, contenttag_id, url, text, last_status) VALUES (?, ?, ?, ?, ?)",
						contentId, value[0], link.getKey(), link.getValue(), ExternalLinkStatus.unchecked.getCode());
			}
		}
		DBUtils.executeUpdate("INSERT INTO external_link_content (content_id) VALUES (?) ON DUPLICATE KEY UPDATE content_id = content_id", contentId);
	}

	/**
	 * Find the external links in the text
	 * @param text text
	 * @return map of URL to link text (the URL itself for plain URLs)
	 */
	public static Map<String, String> findLinks(String text) {
		Map<String, String> links = new LinkedHashMap<>();
		if (text == null) {
			return links;
		}
		Matcher m = HREF.matcher(text);
		while (m.find()) {
			links.putIfAbsent(m.group(1), m.group(2).replaceAll("<[^>]*>", "").trim());
		}
		m = URL_PATTERN.matcher(HREF.matcher(text).replaceAll(" "));
		while (m.find()) {
			links.putIfAbsent(m.group(), m.group());
		}
		return links;
	}

	/**
	 * Remove the links (and parse marks) of contents that no longer belong to a page that is not deleted
	 * @throws NodeException
	 */
	public static void cleanEntries() throws NodeException {
		DBUtils.executeUpdate("DELETE FROM external_link WHERE content_id NOT IN (SELECT content_id FROM page WHERE deleted = 0)");
		DBUtils.executeUpdate("DELETE FROM external_link_content WHERE content_id NOT IN (SELECT content_id FROM page WHERE deleted = 0)");
		DBUtils.executeUpdate("DELETE FROM external_link_check WHERE link_id NOT IN (SELECT id FROM external_link)");
	}

	/**
	 * Check all links, each URL once, and store the results. Every link adds one to the done items
	 * of the progress. The check ends early when the job is stopped or the thread interrupted.
	 * @param progress progress
	 * @return completable of the check
	 */
	public static Completable checkLinks(JobProgress progress) {
		return Completable.fromAction(() -> {
			Map<Integer, String> links = Trx.supply(() -> DBUtils.select("SELECT id, url FROM external_link ORDER BY id", rs -> {
				Map<Integer, String> result = new LinkedHashMap<>();
				while (rs.next()) {
					result.put(rs.getInt("id"), rs.getString("url"));
				}
				return result;
			}));
			Map<String, Pair<ExternalLinkStatus, String>> results = new HashMap<>();
			for (Map.Entry<Integer, String> link : links.entrySet()) {
				if (!running.get() || Thread.currentThread().isInterrupted()) {
					break;
				}
				Pair<ExternalLinkStatus, String> result = results.computeIfAbsent(link.getValue(), LinkChecker::check);
				Trx.operate(() -> storeResult(link.getKey(), result.getLeft(), result.getRight()));
				if (progress != null) {
					progress.incDone();
				}
			}
		});
	}

	/**
	 * Store the result of a check
	 * @param linkId link id
	 * @param status status
	 * @param reason reason
	 * @throws NodeException
	 */
	protected static void storeResult(int linkId, ExternalLinkStatus status, String reason) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		int now = t.getUnixTimestamp();
		DBUtils.executeUpdate("UPDATE external_link SET last_status = ?, last_reason = ?, last_check = ? WHERE id = ?", status.getCode(), reason, now,
				linkId);
		DBUtils.executeUpdate("INSERT INTO external_link_check (link_id, timestamp, status, reason) VALUES (?, ?, ?, ?)", linkId, now,
				status.getCode(), reason);
		// only the last checks are kept
		DBUtils.executeUpdate("DELETE FROM external_link_check WHERE link_id = ? AND id NOT IN (SELECT id FROM (SELECT id FROM external_link_check"
				+ " WHERE link_id = ? ORDER BY id DESC LIMIT " + HISTORY_SIZE + ") kept)", linkId, linkId);
	}

	/**
	 * Number of checks kept in the history of a link
	 */
	protected final static int HISTORY_SIZE = 5;

	/**
	 * Times (in ms), until which no URLs of a host are checked, because the host answered 429 with Retry-After
	 */
	protected static Map<String, Long> retryAfter = new java.util.concurrent.ConcurrentHashMap<>();

	/**
	 * Prepare the link checker for checking: hosts blocked by Retry-After are checked again
	 */
	public static void init() {
		resetRetryAfterMap();
	}

	/**
	 * Forget the hosts blocked by Retry-After answers
	 */
	public static void resetRetryAfterMap() {
		retryAfter.clear();
	}

	/**
	 * Load the history of checks of the links, oldest first
	 * @param objects objects standing for the links
	 * @param linkId function giving the link id of an object
	 * @return histories by link id
	 * @throws NodeException
	 */
	public static <T> Map<Integer, List<ExternalLinkCheckHistoryEntry>> loadStatusHistory(Collection<T> objects, java.util.function.Function<Object, Integer> linkId)
			throws NodeException {
		Map<Integer, List<ExternalLinkCheckHistoryEntry>> histories = new LinkedHashMap<>();
		for (T object : objects) {
			int id = linkId.apply(object);
			histories.put(id, DBUtils.select("SELECT timestamp, status, reason FROM external_link_check WHERE link_id = ? ORDER BY id", st -> st.setInt(1, id), rs -> {
				List<ExternalLinkCheckHistoryEntry> history = new ArrayList<>();
				while (rs.next()) {
					history.add(new ExternalLinkCheckHistoryEntry().setTimestamp(rs.getInt("timestamp"))
							.setStatus(ExternalLinkStatus.getForCode(rs.getInt("status"))).setReason(rs.getString("reason")));
				}
				return history;
			}));
		}
		return histories;
	}

	/**
	 * Check whether the URL is one that the link checker checks (http and https)
	 * @param url URL
	 * @return true when checked
	 */
	public static boolean isChecked(String url) {
		return url != null && url.matches("(?i)https?://.+");
	}

	/**
	 * Check the URL with a HEAD request (GET when HEAD is not allowed or the service is unavailable).
	 * Answers below 400 are valid (without reason), others invalid with the status code as reason; unknown
	 * hosts, timeouts (setting contentnode.global.config.link_checker.call_timeout in seconds) and
	 * malformed URLs are invalid. A 429 answer leaves the link unchecked and blocks the host for the time
	 * given by its Retry-After header.
	 * @param url URL
	 * @return status and reason
	 */
	public static Pair<ExternalLinkStatus, String> check(String url) {
		URL parsed;
		try {
			parsed = new URL(url);
			if (ObjectTransformer.isEmpty(parsed.getHost()) || !url.matches("(?i)https?://[^/].*")) {
				return Pair.of(ExternalLinkStatus.invalid, "Invalid URL: " + url);
			}
		} catch (MalformedURLException e) {
			return Pair.of(ExternalLinkStatus.invalid, "Invalid URL: " + url);
		}
		Long blockedUntil = retryAfter.get(parsed.getHost());
		if (blockedUntil != null && blockedUntil > System.currentTimeMillis()) {
			return Pair.of(ExternalLinkStatus.unchecked, "Blocked due to prior 429");
		}
		try {
			int code = request(parsed, "HEAD");
			if (code == HttpURLConnection.HTTP_BAD_METHOD || code == HttpURLConnection.HTTP_NOT_IMPLEMENTED
					|| code == HttpURLConnection.HTTP_UNAVAILABLE) {
				code = request(parsed, "GET");
			}
			if (code == 429) {
				return Pair.of(ExternalLinkStatus.unchecked, "429");
			}
			if (code < 400) {
				return Pair.of(ExternalLinkStatus.valid, null);
			}
			return Pair.of(ExternalLinkStatus.invalid, Integer.toString(code));
		} catch (UnknownHostException e) {
			return Pair.of(ExternalLinkStatus.invalid, "unknown host");
		} catch (SocketTimeoutException e) {
			return Pair.of(ExternalLinkStatus.invalid, "timeout");
		} catch (IOException | IllegalArgumentException e) {
			return Pair.of(ExternalLinkStatus.invalid, e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	/**
	 * Get the timeout of a check in milliseconds (setting contentnode.global.config.link_checker.call_timeout in seconds)
	 * @return timeout
	 */
	protected static int getTimeout() {
		String timeout = NodeConfigRuntimeConfiguration.getPreferences().getProperty("contentnode.global.config.link_checker.call_timeout");
		return timeout != null ? ObjectTransformer.getInt(timeout, TIMEOUT_MS / 1000) * 1000 : TIMEOUT_MS;
	}

	/**
	 * Do a request, following redirects; a 429 answer with Retry-After blocks the host
	 * @param url URL
	 * @param method method
	 * @return HTTP status code
	 * @throws IOException
	 */
	protected static int request(URL url, String method) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setRequestMethod(method);
			conn.setConnectTimeout(getTimeout());
			conn.setReadTimeout(getTimeout());
			conn.setInstanceFollowRedirects(true);
			int code = conn.getResponseCode();
			String retry = conn.getHeaderField("Retry-After");
			if (code == 429 && retry != null && retry.trim().matches("[0-9]+")) {
				retryAfter.put(url.getHost(), System.currentTimeMillis() + Long.parseLong(retry.trim()) * 1000L);
			}
			return code;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Load the links of the content
	 * @param contentId content id
	 * @return links
	 * @throws NodeException
	 */
	public static List<ExternalLink> load(int contentId) throws NodeException {
		return DBUtils.select("SELECT * FROM external_link WHERE content_id = ? ORDER BY id", st -> st.setInt(1, contentId), rs -> {
			List<ExternalLink> result = new ArrayList<>();
			while (rs.next()) {
				result.add(new ExternalLink().setId(rs.getInt("id")).setContenttagId(rs.getInt("contenttag_id")).setUrl(rs.getString("url"))
						.setText(rs.getString("text")).setLastStatus(ExternalLinkStatus.getForCode(rs.getInt("last_status")))
						.setLastReason(rs.getString("last_reason")).setLastCheckTimestamp(rs.getInt("last_check")));
			}
			return result;
		});
	}

	/**
	 * Load the link of the content
	 * @param contentId content id
	 * @param linkId link id
	 * @return link or null
	 * @throws NodeException
	 */
	public static ExternalLink load(int contentId, int linkId) throws NodeException {
		return load(contentId).stream().filter(link -> link.getId() == linkId).findFirst().orElse(null);
	}

	/**
	 * Attach the history of checks to the links
	 * @param links links
	 * @throws NodeException
	 */
	public static void attachStatusHistory(Collection<ExternalLink> links) throws NodeException {
		for (ExternalLink link : links) {
			link.setHistory(DBUtils.select("SELECT timestamp, status, reason FROM external_link_check WHERE link_id = ? ORDER BY id DESC",
					st -> st.setInt(1, link.getId()), rs -> {
						List<ExternalLinkCheckHistoryEntry> history = new ArrayList<>();
						while (rs.next()) {
							history.add(new ExternalLinkCheckHistoryEntry().setTimestamp(rs.getInt("timestamp"))
									.setStatus(ExternalLinkStatus.getForCode(rs.getInt("status"))).setReason(rs.getString("reason")));
						}
						return history;
					}));
		}
	}

	/**
	 * Set the status of the links by hand
	 * @param links links with their new status
	 * @throws NodeException
	 */
	public static void updateStatus(Collection<ExternalLink> links) throws NodeException {
		for (ExternalLink link : links) {
			storeResult(link.getId(), link.getLastStatus(), "");
		}
	}

	/**
	 * Get the number of links per status for every node with the activated link checker
	 * @return map of node to counts per status
	 * @throws NodeException
	 */
	public static Map<Node, Map<ExternalLinkStatus, Integer>> getLinkStats() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Map<Node, Map<ExternalLinkStatus, Integer>> stats = new LinkedHashMap<>();
		List<Integer> nodeIds = DBUtils.select("SELECT node_id id FROM node_feature WHERE feature = ? ORDER BY node_id",
				st -> st.setString(1, Feature.LINK_CHECKER.toString()), DBUtils.IDLIST);
		for (Integer nodeId : nodeIds) {
			Node node = t.getObject(Node.class, nodeId);
			if (node == null) {
				continue;
			}
			Map<ExternalLinkStatus, Integer> counts = DBUtils.select("SELECT external_link.last_status, COUNT(DISTINCT external_link.id) c"
					+ " FROM external_link, page, folder WHERE external_link.content_id = page.content_id AND page.deleted = 0"
					+ " AND page.folder_id = folder.id AND folder.node_id = ? GROUP BY external_link.last_status", st -> st.setInt(1, nodeId), rs -> {
						Map<ExternalLinkStatus, Integer> result = new HashMap<>();
						while (rs.next()) {
							result.put(ExternalLinkStatus.getForCode(rs.getInt("last_status")), rs.getInt("c"));
						}
						return result;
					});
			stats.put(node, counts);
		}
		return stats;
	}

	/**
	 * Condition selecting the pages of a node (or channel) from page and folder, with two parameters (the node id)
	 */
	protected final static String NODE_PAGES = "(page.channel_id = ? OR (page.channel_id = 0 AND folder.node_id = ?))";

	/**
	 * Count the occurrences of the URL in the page, in the node (or channel) and globally
	 * @param url URL
	 * @param pageId page id
	 * @param nodeId node or channel id
	 * @return occurrences in the page, the node and globally
	 * @throws NodeException
	 */
	public static Triple<Integer, Integer, Integer> findOccurrences(String url, Integer pageId, int nodeId) throws NodeException {
		int inPage = DBUtils.select("SELECT COUNT(*) c FROM external_link, page WHERE external_link.url = ? AND external_link.content_id = page.content_id"
				+ " AND page.id = ?", st -> {
					st.setString(1, url);
					st.setInt(2, pageId);
				}, DBUtils.firstInt("c"));
		int inNode = DBUtils.select("SELECT COUNT(*) c FROM external_link WHERE url = ? AND content_id IN (SELECT page.content_id FROM page, folder"
				+ " WHERE page.folder_id = folder.id AND page.deleted = 0 AND " + NODE_PAGES + ")", st -> {
					st.setString(1, url);
					st.setInt(2, nodeId);
					st.setInt(3, nodeId);
				}, DBUtils.firstInt("c"));
		int global = DBUtils.select("SELECT COUNT(*) c FROM external_link WHERE url = ?", st -> st.setString(1, url), DBUtils.firstInt("c"));
		return Triple.of(inPage, inNode, global);
	}

	/**
	 * Replace the URL in the text where it stands whole (ending like the URLs that the link checker finds)
	 * @param text text
	 * @param url URL
	 * @param newUrl new URL
	 * @return text with the URL replaced
	 */
	private static String replaceUrl(String text, String url, String newUrl) {
		return Pattern.compile(Pattern.quote(url) + "(?=[\\s\"'<>]|$)").matcher(text).replaceAll(Matcher.quoteReplacement(newUrl));
	}

	/**
	 * Replace the URL of a link by a new URL in the values of the contents in the scope: the
	 * single link, the page, the pages of the node (or channel) or all pages. Pages that the user
	 * may not edit are left out and counted.
	 * @param url URL
	 * @param linkId id of the link
	 * @param newUrl new URL
	 * @param pageId page id
	 * @param nodeId node or channel id
	 * @param scope scope
	 * @return result
	 * @throws NodeException
	 */
	public static UpdatePagesResult updateOccurrences(String url, int linkId, String newUrl, Integer pageId, int nodeId, ReplaceScope scope)
			throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		UpdatePagesResult result = new UpdatePagesResult();
		List<Integer> pageIds;
		switch (scope != null ? scope : ReplaceScope.link) {
		case global:
			pageIds = DBUtils.select("SELECT DISTINCT page.id FROM page, external_link WHERE page.content_id = external_link.content_id"
					+ " AND page.deleted = 0 AND external_link.url = ?", st -> st.setString(1, url), DBUtils.IDLIST);
			break;
		case node:
			pageIds = DBUtils.select("SELECT DISTINCT page.id FROM page, folder, external_link WHERE page.folder_id = folder.id"
					+ " AND page.content_id = external_link.content_id AND page.deleted = 0 AND external_link.url = ? AND " + NODE_PAGES, st -> {
						st.setString(1, url);
						st.setInt(2, nodeId);
						st.setInt(3, nodeId);
					}, DBUtils.IDLIST);
			break;
		default:
			pageIds = java.util.Collections.singletonList(pageId);
			break;
		}
		for (Page page : t.getObjects(Page.class, pageIds)) {
			if (!PermissionFilter.check(page, ObjectPermission.edit)) {
				result.incNoPermission();
				continue;
			}
			int contentId = page.getContent().getId();
			List<Integer> linkIds = scope == ReplaceScope.link || scope == null ? java.util.Collections.singletonList(linkId)
					: DBUtils.select("SELECT id FROM external_link WHERE content_id = ? AND url = ?", st -> {
						st.setInt(1, contentId);
						st.setString(2, url);
					}, DBUtils.IDLIST);
			boolean changed = false;
			for (Integer id : linkIds) {
				Integer contenttagId = DBUtils.select("SELECT contenttag_id FROM external_link WHERE id = ? AND content_id = ?", st -> {
					st.setInt(1, id);
					st.setInt(2, contentId);
				}, rs -> rs.next() ? rs.getInt(1) : null);
				if (contenttagId == null) {
					continue;
				}
				List<String> texts = DBUtils.select("SELECT value_text FROM `value` WHERE contenttag_id = ?", st -> st.setInt(1, contenttagId), rs -> {
					List<String> found = new ArrayList<>();
					while (rs.next()) {
						found.add(rs.getString(1));
					}
					return found;
				});
				for (String text : texts) {
					if (text == null) {
						continue;
					}
					String replaced = replaceUrl(text, url, newUrl);
					if (!replaced.equals(text)) {
						DBUtils.executeUpdate("UPDATE `value` SET value_text = ? WHERE contenttag_id = ? AND value_text = ?", replaced, contenttagId, text);
					}
				}
				DBUtils.executeUpdate("UPDATE external_link SET url = ?, last_status = ?, last_reason = NULL WHERE id = ?", newUrl,
						ExternalLinkStatus.unchecked.getCode(), id);
				changed = true;
			}
			if (changed) {
				result.incUpdated();
			}
		}
		return result;
	}
}
