package com.elbedor.contentnode.factory.object;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Function;
import com.elbedor.contentnode.factory.ChannelTreeSegment;
import com.elbedor.contentnode.factory.MultichannellingFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Checks for the uniqueness of names and publish paths across the channels, in which objects are visible
 */
public class DisinheritUtils {

	/**
	 * Check whether the value of the property of the object is not used by another object of the same class in the same folder, that is
	 * visible in one of the nodes of the segment
	 * @param object object
	 * @param getter getter of the property value
	 * @param property name of the property (for messages)
	 * @param segment nodes to check
	 * @return true if the value is available
	 * @throws NodeException
	 */
	public static boolean isPropertyAvailable(LocalizableNodeObject<?> object, Function<ObjectInNode, String> getter, String property,
			ChannelTreeSegment segment) throws NodeException {
		String value = getter.apply(new ObjectInNode(object, segment.getStartChannel()));

		for (Node node : segment.getAllNodes()) {
			for (LocalizableNodeObject<?> sibling : getSiblings(object, node)) {
				if (Objects.equals(value, getter.apply(new ObjectInNode(sibling, node)))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Check whether the publish directory of the folder can be changed: no page or file of the folder, that is visible in a node of the
	 * folder's segment, would get the publish path of a page or file in another folder with the new publish directory, visible there
	 * @param folder folder
	 * @param newPubDir new publish directory
	 * @return true if the change is possible
	 * @throws NodeException
	 */
	public static boolean checkPubDirChangeConsistency(Folder folder, String newPubDir) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		ChannelTreeSegment segment = new ChannelTreeSegment(folder, false);
		String pubDir = normalize(newPubDir);
		List<Integer> otherFolderIds = DBUtils.select("SELECT id, pub_dir FROM folder", rs -> {
			List<Integer> ids = new ArrayList<>();
			while (rs.next()) {
				if (pubDir.equals(normalize(rs.getString("pub_dir")))) {
					ids.add(rs.getInt("id"));
				}
			}
			return ids;
		});
		Integer channelSetId = folder.getChannelSetId();

		for (Node node : segment.getAllNodes()) {
			Set<String> names = getPublishedNames(folder, node);

			for (Folder other : t.getObjects(Folder.class, otherFolderIds, false)) {
				if (Objects.equals(channelSetId, other.getChannelSetId(false)) || !MultichannellingFactory.isVisibleInNode(node, other)) {
					continue;
				}
				for (String name : getPublishedNames(other, node)) {
					if (names.contains(name)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Get the file names of the pages and files in the folder, that are visible in the node
	 * @param folder folder
	 * @param node node
	 * @return file names
	 * @throws NodeException
	 */
	protected static Set<String> getPublishedNames(Folder folder, Node node) throws NodeException {
		Set<String> names = new HashSet<>();

		for (LocalizableNodeObject<?> child : getChildren(folder, Page.class, "page", node)) {
			names.add(((Page) child).getFilename());
		}
		for (LocalizableNodeObject<?> child : getChildren(folder, File.class, "contentfile", node)) {
			names.add(child.getName());
		}
		return names;
	}

	/**
	 * Get the objects of the class in (any variant of) the folder, that are visible in the node
	 * @param folder folder
	 * @param clazz class of the objects
	 * @param table table of the objects
	 * @param node node
	 * @return objects
	 * @throws NodeException
	 */
	protected static List<LocalizableNodeObject<?>> getChildren(Folder folder, Class<? extends NodeObject> clazz, String table, Node node)
			throws NodeException {
		List<LocalizableNodeObject<?>> children = new ArrayList<>();
		Collection<Integer> folderIds = folder.getChannelSet().values();

		if (folderIds.isEmpty()) {
			return children;
		}
		String marks = folderIds.stream().map(id -> "?").collect(Collectors.joining(", "));
		List<Integer> ids = DBUtils.select("SELECT id FROM `" + table + "` WHERE " + ("folder".equals(table) ? "mother" : "folder_id") + " IN (" + marks + ")",
				st -> {
					int i = 1;
					for (Integer id : folderIds) {
						st.setInt(i++, id);
					}
				}, DBUtils.IDLIST);

		for (NodeObject child : TransactionManager.getCurrentTransaction().getObjects(clazz, ids, false)) {
			if (child instanceof LocalizableNodeObject && MultichannellingFactory.isVisibleInNode(node, (LocalizableNodeObject<?>) child)) {
				children.add((LocalizableNodeObject<?>) child);
			}
		}
		return children;
	}

	/**
	 * Get the other objects of the object's class in the object's folder (not of the object's channel set), that are visible in the node
	 * @param object object
	 * @param node node
	 * @return objects
	 * @throws NodeException
	 */
	protected static List<LocalizableNodeObject<?>> getSiblings(LocalizableNodeObject<?> object, Node node) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		boolean isFolder = object instanceof Folder;
		Integer parentId = ObjectTransformer.getInteger(object.getField(isFolder ? "mother" : "folder_id"), null);
		Folder parent = parentId != null ? t.getObject(Folder.class, parentId, false, false) : null;
		List<LocalizableNodeObject<?>> siblings = new ArrayList<>();

		if (parent == null) {
			return siblings;
		}
		Class<? extends NodeObject> clazz = isFolder ? Folder.class : object instanceof Page ? Page.class : File.class;
		Integer channelSetId = object.getChannelSetId(false);

		for (LocalizableNodeObject<?> child : getChildren(parent, clazz, t.getTable(clazz), node)) {
			if (!child.getId().equals(object.getId()) && (channelSetId == null || !channelSetId.equals(child.getChannelSetId(false)))) {
				siblings.add(child);
			}
		}
		return siblings;
	}

	/**
	 * Normalize a publish directory: with a slash at start and end
	 * @param pubDir publish directory
	 * @return normalized publish directory
	 */
	protected static String normalize(String pubDir) {
		String normalized = "/" + ObjectTransformer.getString(pubDir, "") + "/";

		return normalized.replaceAll("/+", "/");
	}

	/**
	 * An object as seen in a node
	 */
	public static class ObjectInNode {

		/**
		 * Object
		 */
		protected NodeObject object;

		/**
		 * Node
		 */
		protected Node node;

		/**
		 * Create an instance
		 * @param object object
		 * @param node node
		 */
		public ObjectInNode(NodeObject object, Node node) {
			this.object = object;
			this.node = node;
		}

		/**
		 * Get the object
		 * @return object
		 */
		public NodeObject getObject() {
			return object;
		}

		/**
		 * Get the node
		 * @return node
		 */
		public Node getNode() {
			return node;
		}
	}
}
