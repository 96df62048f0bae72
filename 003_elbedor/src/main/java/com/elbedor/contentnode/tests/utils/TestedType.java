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
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.contentnode.rest.model.perm.PermType;
import com.elbedor.contentnode.rest.model.response.DisinheritResponse;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.LocalizationsResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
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
	 * @return response with the ids of the objects of the channel set by node id (NOTFOUND if the object does not exist)
	 * @throws NodeException
	 */
	public LocalizationsResponse localizations(int id) throws NodeException {
		LocalizationsResponse response = new LocalizationsResponse();
		NodeObject object = TransactionManager.getCurrentTransaction().getObject(clazz, id);
		if (!(object instanceof LocalizableNodeObject)) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, name() + " " + id + " does not exist"));
			return response;
		}
		LocalizableNodeObject<?> localizable = (LocalizableNodeObject<?>) object;
		NodeObject master = localizable.getMaster();
		Map<Integer, Integer> nodeIds = new HashMap<>(localizable.getChannelSet());
		response.setMasterId(master.getId());
		Node masterChannel = ((LocalizableNodeObject<?>) master).getChannel();
		response.setMasterNodeId(masterChannel != null ? masterChannel.getId() : null);
		nodeIds.values().remove(master.getId());
		response.setNodeIds(nodeIds);
		response.setTotal(nodeIds.size());
		response.setResponseInfo(ResponseInfo.ok("Loaded localizations"));
		return response;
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
		Node node = ((Disinheritable<?>) disinheritable.getMaster()).getChannel();
		if (node == null && disinheritable.getMaster() instanceof Folder) {
			node = ((Folder) disinheritable.getMaster()).getNode();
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
	 * Change the inheritance of the object, if the user may edit it, and save it
	 * @param object object
	 * @param change change
	 * @return response (PERMISSION if the user may not edit the object, FAILURE if the change is not possible)
	 * @throws NodeException
	 */
	protected GenericResponse change(LocalizableNodeObject<?> object, Change change) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Disinheritable<?> editable = reload(object);
		if (!t.getPermHandler().canEdit(editable)) {
			return new GenericResponse(null, new ResponseInfo(ResponseCode.PERMISSION, "No permission to change " + object));
		}
		try {
			change.apply(editable);
		} catch (NodeException e) {
			return new GenericResponse(null, new ResponseInfo(ResponseCode.FAILURE, e.getMessage()));
		}
		t.commit(false);
		return new GenericResponse(null, ResponseInfo.ok("Changed inheritance of " + object));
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
