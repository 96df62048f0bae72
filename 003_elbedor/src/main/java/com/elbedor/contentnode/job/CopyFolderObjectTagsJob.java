/*
 * Copies chosen object tags of one source folder onto a list of target folders as a user-action
 * job. The three-argument constructor stores the folder ID, tag names and target IDs as job
 * parameters. getJobParameters reads them back into the fields and returns false when any is
 * missing or empty. processAction then filters the source folder's tags, copies them into each
 * target folder, saves each target and commits once, with instant publishing turned off for the
 * whole run.
 */
package com.elbedor.contentnode.job;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.lib.i18n.CNI18nString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionException;

/**
 * Job for copying object properties of a folder to other folders
 */
public class CopyFolderObjectTagsJob extends AbstractUserActionJob {

	/**
	 * Parameter storing the id of the folder
	 */
	public final String PARAM_FOLDER_ID = "folderId";

	/**
	 * Parameter for storing the tag names
	 */
	public final String PARAM_TAGS = "tags";

	/**
	 * Parameter for storing the target folder Ids
	 */
	public final String PARAM_TARGET_FOLDER_IDS = "targetFolderIds";

	/**
	 * Filled by getJobParameters from the job data map, not by the constructor, which only writes
	 * parameters.
	 */
	protected int folderId;
	protected List<String> tagNames;
	protected List<Integer> targetFolderIds;

	/**
	 * Empty constructor
	 */
	public CopyFolderObjectTagsJob() {
		// empty
	}

	/**
	 * Create an instance of the job
	 * @param folderId ID of the folder whose object tags shall be copied
	 * @param tagNames list of tag names
	 * @param targetFolderIds list of IDs of the target folders
	 */
	public CopyFolderObjectTagsJob(int folderId, List<String> tagNames, List<Integer> targetFolderIds) {
		addParameter(PARAM_FOLDER_ID, folderId);
		// Lists are stored as arrays and read back later through ObjectTransformer.getCollection
		// into fresh ArrayLists.
		addParameter(PARAM_TAGS, tagNames.toArray(new String[tagNames.size()]));
		addParameter(PARAM_TARGET_FOLDER_IDS, targetFolderIds.toArray(new Integer[targetFolderIds.size()]));
	}

	@Override
	public String getJobDescription() {
		return new CNI18nString("job.copyobjprop").toString();
	}

	@Override
	protected boolean getJobParameters(JobDataMap map) {
		folderId = ObjectTransformer.getInt(map.get(PARAM_FOLDER_ID), 0);
		tagNames = new ArrayList<String>(ObjectTransformer.getCollection(map.get(PARAM_TAGS), Collections.emptyList()));
		targetFolderIds = new ArrayList<Integer>(ObjectTransformer.getCollection(map.get(PARAM_TARGET_FOLDER_IDS), Collections.emptyList()));

		// A folder ID of 0, or an empty tag or target list, makes this false, for example when a
		// parameter is absent and the defaults apply.
		return folderId > 0 && !tagNames.isEmpty() && !targetFolderIds.isEmpty();
	}

	@Override
	protected void processAction() throws InsufficientPrivilegesException, NodeException, JobExecutionException {
		boolean instant = t.isInstantPublishingEnabled();
		// The previous setting is kept in instant and restored in the finally block, even on the
		// early returns or an exception.
		t.setInstantPublishingEnabled(false);

		try {
			Folder folder = t.getObject(Folder.class, folderId);

			if (folder == null) {
				return;
			}

			// Copied into a new list so that removing unwanted tags below leaves the folder's own
			// tag map untouched.
			List<ObjectTag> tags = new ArrayList<ObjectTag>(folder.getObjectTags().values());

			// filter tags
			for (Iterator<ObjectTag> it = tags.iterator(); it.hasNext();) {
				ObjectTag tag = it.next();
				String name = tag.getName();
				// Strips the prefix by length, so "object.color" gives "color".
				String shortName = name.substring("object.".length());
				String tagId = ObjectTransformer.getString(tag.getId(), null);

				// A tag is kept if the requested names contain its full name, its short name or
				// its ID as a string, so ["color"] keeps "object.color".
				if (!(tagNames.contains(name) || tagNames.contains(shortName) || tagNames.contains(tagId))) {
					it.remove();
				}
			}

			if (tags.isEmpty()) {
				return;
			}

			for (Integer targetFolderId : targetFolderIds) {
				Folder editableFolder = t.getObject(Folder.class, targetFolderId, true);
				if (editableFolder == null) {
					// Target folders that cannot be loaded are skipped without error.
					continue;
				}

				// add tags
				for (ObjectTag tag : tags) {
					String name = tag.getName();
					if (name.startsWith("object.")) {
						name = name.substring("object.".length());
					}

					// Tags on the target are looked up by short name, without the "object."
					// prefix.
					ObjectTag editableTag = editableFolder.getObjectTag(name);

					// A missing in-tag is created only when the target already has a containing
					// tag of the same short name. It is then put into the target's tag map so that
					// saving includes it.
					if (tag.isIntag() && editableTag == null) {
						ObjectTag containingTag = tag.getInTagObject();
						if (containingTag != null) {
							String containingTagName = containingTag.getName();
							if (containingTagName.startsWith("object.")) {
								containingTagName = containingTagName.substring("object.".length());
							}
							ObjectTag newContainingTag = editableFolder.getObjectTag(containingTagName);
							if (newContainingTag != null) {
								editableTag = t.createObject(ObjectTag.class);
								editableTag.setInTagObject(newContainingTag);
								editableFolder.getObjectTags().put(name, editableTag);
							}
						}
					}

					if (editableTag != null) {
						editableTag.copyFrom(tag);
					}
				}

				// Each target is saved on its own, but nothing is committed until every target has
				// been handled.
				editableFolder.save();
			}

			// Reached only when tags were copied. The early returns for a missing folder or an
			// empty filtered list skip this commit.
			t.commit(false);
		} finally {
			t.setInstantPublishingEnabled(instant);
		}
	}

}
