package com.elbedor.contentnode.tests.utils;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Disinheritable;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.OpResult;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.UserGroup;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.contentnode.rest.model.perm.PermType;
import com.elbedor.contentnode.rest.model.response.DisinheritResponse;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.LocalizationsResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Types of localizable objects the multichannelling tests run for, with the operations the tests
 * do on objects of the type: creating, localizing and publishing them, and the inheritance
 * operations (answered like the REST API answers them: a response with the response code)
 */
public enum TestedType {
	folder(Folder.class), page(Page.class), file(File.class), image(ImageFile.class);

	/**
	 * Class of the objects
	 */
	private final Class<? extends NodeObject> clazz;

	TestedType(Class<? extends NodeObject> clazz) {
		this.clazz = clazz;
	}

	/**
	 * Get the class of the objects
	 * @return class
	 */
	public Class<? extends NodeObject> getClazz() {
		return clazz;
	}

	/**
	 * Create an object in the folder with a name made from the type
	 * @param folder folder
	 * @param template template (for pages)
	 * @return object
	 * @throws NodeException
	 */
	public LocalizableNodeObject<?> create(Folder folder, Template template) throws NodeException {
		return create(folder, null, template);
	}

	/**
	 * Create an object in the folder
	 * @param folder folder
	 * @param name name (null for a name made from the type)
	 * @param template template (for pages)
	 * @return object
	 * @throws NodeException
	 */
	public LocalizableNodeObject<?> create(Folder folder, String name, Template template) throws NodeException {
		return create(folder, name, template, null);
	}

	/**
	 * Create an object in the folder and channel
	 * @param folder folder
	 * @param name name (null for a name made from the type)
	 * @param template template (for pages)
	 * @param channel channel (null for the master)
	 * @return object
	 * @throws NodeException
	 */
	public LocalizableNodeObject<?> create(Folder folder, String name, Template template, Node channel) throws NodeException {
		String objectName = name != null ? name : "Tested " + name() + " " + Long.toHexString(System.nanoTime());
		switch (this) {
		case folder:
			return ContentNodeTestDataUtils.createFolder(folder, objectName, channel);
		case page:
			return ContentNodeTestDataUtils.createPage(folder, template, objectName, channel);
		case file:
			return ContentNodeTestDataUtils.createFile(folder, objectName + ".txt", ("Contents of " + objectName).getBytes(), channel);
		default:
			return ContentNodeTestDataUtils.createImage(folder, objectName + ".png", TestData.PNG, channel);
		}
	}

	/**
	 * Localize the object in the channel
	 * @param object master object
	 * @param channel channel
	 * @return localized copy
	 * @throws NodeException
	 */
	public LocalizableNodeObject<?> localize(LocalizableNodeObject<?> object, Node channel) throws NodeException {
		return ContentNodeTestDataUtils.localize(object, channel);
	}

	/**
	 * Publish the object (pages are published, other objects are online when stored)
	 * @param object object
	 * @return the object
	 * @throws NodeException
	 */
	public LocalizableNodeObject<?> publish(LocalizableNodeObject<?> object) throws NodeException {
		if (object instanceof Page) {
			Transaction t = TransactionManager.getCurrentTransaction();
			t.getObject(Page.class, object.getId(), true).publish();
			t.commit(false);
			return t.getObject(Page.class, object.getId());
		}
		return object;
	}

	/**
	 * Get the localizations of the object
	 * @param object object (master or localized copy)
	 * @return response with the ids of the objects of the channel set by node id
	 * @throws NodeException
	 */
	public LocalizationsResponse localizations(LocalizableNodeObject<?> object) throws NodeException {
		return localizations(object.getId());
	}

	/**
	 * Get the localizations of the object with the id
	 * @param id object id
	 * @return response with the master, the total number of localized variants and the ids of the nodes of the
	 *         variants that the user sees by object id (NOTFOUND if the object does not exist, PERMISSION if the user
	 *         does not see its node)
	 * @throws NodeException
	 */
	public LocalizationsResponse localizations(int id) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		LocalizationsResponse response = new LocalizationsResponse();
		NodeObject object = t.getObject(clazz, id);
		if (!(object instanceof LocalizableNodeObject)) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, name() + " " + id + " does not exist"));
			return response;
		}
		LocalizableNodeObject<?> localizable = (LocalizableNodeObject<?>) object;
		if (!isVisible(getOwningNode(localizable))) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.PERMISSION, "No permission on " + object));
			return response;
		}
		NodeObject master = localizable.getMaster();
		Map<Integer, Integer> nodeIds = new HashMap<>();
		int total = 0;
		for (Map.Entry<Integer, Integer> variant : localizable.getChannelSet().entrySet()) {
			if (variant.getKey() == 0 || variant.getValue().equals(master.getId())) {
				continue;
			}
			total++;
			Node channel = t.getObject(Node.class, variant.getKey());
			if (channel != null && isVisible(channel)) {
				nodeIds.put(variant.getValue(), variant.getKey());
			}
		}
		Node masterNode = getOwningNode((LocalizableNodeObject<?>) master);
		List<Node> masterNodes = masterNode.getMasterNodes();
		response.setMasterId(master.getId());
		response.setMasterNodeId(masterNodes.isEmpty() ? masterNode.getId() : masterNodes.get(masterNodes.size() - 1).getId());
		response.setNodeIds(nodeIds);
		response.setTotal(total);
		response.setResponseInfo(ResponseInfo.ok("Loaded localizations"));
		return response;
	}

	/**
	 * Get the node (or channel) the object belongs to
	 * @param object object
	 * @return node
	 * @throws NodeException
	 */
	protected Node getOwningNode(LocalizableNodeObject<?> object) throws NodeException {
		Node channel = object.getChannel();
		if (channel != null) {
			return channel;
		}
		return object instanceof Folder ? ((Folder) object).getNode() : object instanceof Page ? ((Page) object).getFolder().getNode()
				: ((File) object).getFolder().getNode();
	}

	/**
	 * Check whether the user of the transaction sees the node: one of the user's groups is not restricted to other nodes
	 * @param node node
	 * @return true if the user sees the node
	 * @throws NodeException
	 */
	protected boolean isVisible(Node node) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		SystemUser user = t.getObject(SystemUser.class, t.getUserId());
		if (user == null) {
			return true;
		}
		Map<Integer, Set<Integer>> restrictions = user.getGroupNodeRestrictions();
		for (UserGroup group : user.getUserGroups()) {
			Set<Integer> nodes = restrictions.get(group.getId());
			if (nodes == null || nodes.contains(node.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Move the object into the folder
	 * @param object object
	 * @param target target folder
	 * @return response
	 * @throws NodeException
	 */
	public GenericResponse move(LocalizableNodeObject<?> object, Folder target) throws NodeException {
		return move(object, target, null);
	}

	/**
	 * Move the object into the folder of the channel
	 * @param object object
	 * @param target target folder
	 * @param channel target channel (null for the node of the folder)
	 * @return response (FAILURE with the messages if the move is not possible)
	 * @throws NodeException
	 */
	public GenericResponse move(LocalizableNodeObject<?> object, Folder target, Node channel) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		NodeObject editable = t.getObject(clazz, object.getId(), true);
		int channelId = channel != null ? channel.getId() : 0;
		OpResult result;
		if (editable instanceof Folder) {
			result = ((Folder) editable).move(target, channelId);
		} else if (editable instanceof Page) {
			result = ((Page) editable).move(target, channelId, true);
		} else {
			result = ((File) editable).move(target, channelId);
		}
		if (!result.isOK()) {
			return new GenericResponse(null, new ResponseInfo(ResponseCode.FAILURE, String.join(", ", result.getMessages())));
		}
		t.commit(false);
		return new GenericResponse(null, ResponseInfo.ok("Moved " + object));
	}

	/**
	 * Get the inheritance settings of the object
	 * @param object object
	 * @return response
	 * @throws NodeException
	 */
	public DisinheritResponse getInheritance(LocalizableNodeObject<?> object) throws NodeException {
		Disinheritable<?> disinheritable = reload(object);
		DisinheritResponse response = new DisinheritResponse();
		if (!canView(disinheritable)) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.PERMISSION, "No permission on " + object));
			return response;
		}
		response.setExclude(disinheritable.isExcluded());
		response.setDisinheritDefault(disinheritable.isDisinheritDefault());
		Set<Integer> disinherited = new HashSet<>();
		for (Node channel : disinheritable.getDisinheritedChannels()) {
			disinherited.add(channel.getId());
		}
		response.setDisinherit(disinherited);
		Set<Integer> inheritable = new HashSet<>();
		NodeObject master = disinheritable.getMaster();
		Node node = ((LocalizableNodeObject<?>) master).getChannel();
		if (node == null) {
			node = master instanceof Folder ? ((Folder) master).getNode() : master instanceof Page ? ((Page) master).getFolder().getNode()
					: ((File) master).getFolder().getNode();
		}
		if (node != null) {
			for (Node channel : node.getAllChannels()) {
				inheritable.add(channel.getId());
			}
		}
		response.setInheritable(inheritable);
		response.setResponseInfo(ResponseInfo.ok("Loaded inheritance"));
		return response;
	}

	/**
	 * Check whether the user may see the object: read permission on the folder (and readitems on the folder of other objects)
	 * @param object object
	 * @return true if granted
	 * @throws NodeException
	 */
	protected boolean canView(NodeObject object) throws NodeException {
		PermHandler perms = TransactionManager.getCurrentTransaction().getPermHandler();
		if (object instanceof Folder) {
			return perms.checkPermissionBit(Folder.TYPE_FOLDER, object.getId(), PermType.read.getBit());
		}
		Folder parent = object instanceof Page ? ((Page) object).getFolder() : ((File) object).getFolder();
		return perms.checkPermissionBit(Folder.TYPE_FOLDER, parent.getId(), PermType.read.getBit())
				&& perms.checkPermissionBit(Folder.TYPE_FOLDER, parent.getId(), PermType.readitems.getBit());
	}

	/**
	 * Exclude the object from multichannelling
	 * @param object object
	 * @return response
	 * @throws NodeException
	 */
	public GenericResponse exclude(LocalizableNodeObject<?> object) throws NodeException {
		return change(object, o -> o.changeMultichannellingRestrictions(true, o.getDisinheritedChannels(), false));
	}

	/**
	 * Include the object in multichannelling again
	 * @param object object
	 * @return response
	 * @throws NodeException
	 */
	public GenericResponse include(LocalizableNodeObject<?> object) throws NodeException {
		return change(object, o -> o.changeMultichannellingRestrictions(false, o.getDisinheritedChannels(), false));
	}

	/**
	 * Disinherit the object in the channels
	 * @param object object
	 * @param channels channels
	 * @return response
	 * @throws NodeException
	 */
	public GenericResponse disinherit(LocalizableNodeObject<?> object, Node... channels) throws NodeException {
		return change(object, o -> {
			Set<Node> disinherited = new HashSet<>(o.getDisinheritedChannels());
			disinherited.addAll(Arrays.asList(channels));
			o.changeMultichannellingRestrictions(o.isExcluded(), disinherited, false);
		});
	}

	/**
	 * Inherit the object in the channels again
	 * @param object object
	 * @param channels channels
	 * @return response
	 * @throws NodeException
	 */
	public GenericResponse reinherit(LocalizableNodeObject<?> object, Node... channels) throws NodeException {
		return change(object, o -> {
			Set<Node> disinherited = new HashSet<>(o.getDisinheritedChannels());
			disinherited.removeAll(Arrays.asList(channels));
			o.changeMultichannellingRestrictions(o.isExcluded(), disinherited, false);
		});
	}

	/**
	 * Disinherit the object in new channels
	 * @param object object
	 * @return response
	 * @throws NodeException
	 */
	public GenericResponse disinheritDefault(LocalizableNodeObject<?> object) throws NodeException {
		return change(object, o -> o.setDisinheritDefault(true, false));
	}

	/**
	 * Inherit the object in new channels again
	 * @param object object
	 * @return response
	 * @throws NodeException
	 */
	public GenericResponse reinheritDefault(LocalizableNodeObject<?> object) throws NodeException {
		return change(object, o -> o.setDisinheritDefault(false, false));
	}

	/**
	 * Load the object for update
	 * @param object object
	 * @return editable object
	 * @throws NodeException
	 */
	protected Disinheritable<?> reload(LocalizableNodeObject<?> object) throws NodeException {
		return (Disinheritable<?>) TransactionManager.getCurrentTransaction().getObject(clazz, object.getId(), true);
	}

	/**
	 * Permission bit of the root folder of the master node (type node) for changing the inheritance of objects
	 */
	public final static int INHERITANCE_BIT = 29;

	/**
	 * Change the inheritance of the object, if the user may, and save it
	 * @param object object
	 * @param change change
	 * @return response (PERMISSION if the user may not change the inheritance, INVALIDDATA if the change is not possible)
	 * @throws NodeException
	 */
	protected GenericResponse change(LocalizableNodeObject<?> object, Change change) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Disinheritable<?> editable = reload(object);
		if (!canChangeInheritance(editable)) {
			return new GenericResponse(null, new ResponseInfo(ResponseCode.PERMISSION, "No permission to change the inheritance of " + object));
		}
		try {
			change.apply(editable);
		} catch (NodeException e) {
			return new GenericResponse(null, new ResponseInfo(ResponseCode.INVALIDDATA, e.getMessage()));
		}
		t.commit(false);
		return new GenericResponse(null, ResponseInfo.ok("Changed inheritance of " + object));
	}

	/**
	 * Check whether the user may change the inheritance of the object: the inheritance bit on the root folder of the
	 * master node, and for folders read and delete on the folder and its subfolders, for other objects read, read
	 * items and delete items on their folder
	 * @param object object
	 * @return true if granted
	 * @throws NodeException
	 */
	protected boolean canChangeInheritance(Disinheritable<?> object) throws NodeException {
		PermHandler perms = TransactionManager.getCurrentTransaction().getPermHandler();
		Node node = getOwningNode(object);
		List<Node> masters = node.getMasterNodes();
		Node masterNode = masters.isEmpty() ? node : masters.get(masters.size() - 1);
		if (!perms.checkPermissionBit(Node.TYPE_NODE, masterNode.getFolder().getId(), INHERITANCE_BIT)) {
			return false;
		}
		if (object instanceof Folder) {
			List<Folder> folders = new ArrayList<>();
			folders.add((Folder) object);
			for (int i = 0; i < folders.size(); i++) {
				Folder folder = folders.get(i);
				if (!perms.checkPermissionBit(Folder.TYPE_FOLDER, folder.getId(), PermType.read.getBit())
						|| !perms.checkPermissionBit(Folder.TYPE_FOLDER, folder.getId(), PermType.deletefolder.getBit())) {
					return false;
				}
				folders.addAll(folder.getChildFolders());
			}
			return true;
		}
		Folder parent = object instanceof Page ? ((Page) object).getFolder() : ((File) object).getFolder();
		return perms.checkPermissionBit(Folder.TYPE_FOLDER, parent.getId(), PermType.read.getBit())
				&& perms.checkPermissionBit(Folder.TYPE_FOLDER, parent.getId(), PermType.readitems.getBit())
				&& perms.checkPermissionBit(Folder.TYPE_FOLDER, parent.getId(), PermType.deleteitems.getBit());
	}

	/**
	 * Change of the inheritance of an object
	 */
	@FunctionalInterface
	protected interface Change {
		/**
		 * Apply the change
		 * @param object editable object
		 * @throws NodeException
		 */
		void apply(Disinheritable<?> object) throws NodeException;
	}

	/**
	 * Data of test images
	 */
	protected static class TestData {
		/**
		 * A PNG image of 1x1 pixel
		 */
		protected final static byte[] PNG = java.util.Base64.getDecoder()
				.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
	}
}
