package com.elbedor.contentnode.object.search;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.BiFunction;
import com.elbedor.contentnode.etc.Function;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.factory.Wastebin;
import com.elbedor.contentnode.factory.WastebinFilter;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Form;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Page;

import io.reactivex.Flowable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * List of object types to index
 */
public enum IndexType {
	/**
	 * Files and images are split on the filetype prefix "image/". A NULL filetype fails both LIKE
	 * and NOT LIKE in SQL, so such a row belongs to neither type.
	 */
	file(File.class, File.TYPE_FILE, false, false,
			"FROM contentfile WHERE filetype NOT LIKE 'image/%'",
			"AND folder_id = ?",
			"SELECT contentfile.id FROM contentfile, folder WHERE contentfile.folder_id = folder.id AND contentfile.filetype NOT LIKE 'image/%' AND folder.node_id = ?"),
	image(ImageFile.class, ImageFile.TYPE_IMAGE, false, false,
			"FROM contentfile WHERE filetype LIKE 'image/%'",
			"AND folder_id = ?",
			"SELECT contentfile.id FROM contentfile, folder WHERE contentfile.folder_id = folder.id AND contentfile.filetype LIKE 'image/%' AND folder.node_id = ?"),
	/**
	 * Folders with mother 0 are never indexed. The folder restriction matches on mother, so
	 * childIds and childCount cover only direct subfolders.
	 */
	folder(Folder.class, Folder.TYPE_FOLDER, false, false,
			"FROM folder WHERE mother != 0",
			"AND mother = ?",
			"SELECT id FROM folder WHERE mother != 0 AND node_id = ?"),
	/**
	 * Page is the only type with both flags set, so its clauses alone start with a contentgroup_id
	 * placeholder. The per-language branches bind that placeholder at index 1 and the folder or
	 * node id at index 2, so the parameter order must match the clause text.
	 */
	page(Page.class, Page.TYPE_PAGE, true, true,
			"FROM page WHERE contentgroup_id = ?",
			"AND folder_id = ?",
			"SELECT page.id FROM page, folder WHERE page.folder_id = folder.id AND page.contentgroup_id = ? AND folder.node_id = ?"),
	/**
	 * Form is multi-language without per-language instances, so its clauses carry no language
	 * placeholder. Its language is checked in memory through getIndexLanguages, and only the
	 * folder or node id is bound.
	 */
	form(Form.class, Form.TYPE_FORM, true, false,
			"FROM form",
			"WHERE folder_id = ?",
			"SELECT form.id FROM form, folder WHERE form.folder_id = folder.id AND folder.node_id = ?");

	/**
	 * Corresponding class
	 */
	private Class<? extends IndexableNodeObject> clazz;

	/**
	 * Object type
	 */
	private int objectType;

	/**
	 * Flag to mark indexed types as multi language
	 */
	private boolean multiLanguage;

	/**
	 * Flag to mark indexed types as having one index instance per language
	 */
	private boolean languagePerInstance;

	/**
	 * Select clause
	 */
	private String selectSql;

	/**
	 * Count clause
	 */
	private String countSql;

	/**
	 * Clause to select objects contained in a folder
	 */
	private String inFolderSelectSql;

	/**
	 * Clause to count objects contained in a folder
	 */
	private String inFolderCountSql;

	/**
	 * Clause to select objects contained in a node
	 */
	private String inNodeSelectSql;

	/**
	 * Create instance with given object class, object type and flag
	 * @param clazz class
	 * @param objectType object type
	 * @param multiLanguage multilanguage flag
	 * @param languagePerInstance flag
	 * @param sql base clause
	 * @param inFolderClause clause to restrict select to a folder
	 * @param inNodeSelectSql clause to select all ids inside a node
	 */
	private IndexType(Class<? extends IndexableNodeObject> clazz, int objectType, boolean multiLanguage,
			boolean languagePerInstance, String sql, String inFolderClause, String inNodeSelectSql) {
		this.clazz = clazz;
		this.objectType = objectType;
		this.multiLanguage = multiLanguage;
		this.languagePerInstance = languagePerInstance;
		// The base clause is prefixed with the id or count column, and the folder clause is
		// appended after it. For example, folder gives "SELECT id FROM folder WHERE mother != 0
		// AND mother = ?", and form gives "SELECT id FROM form WHERE folder_id = ?", because its
		// base clause has no WHERE.
		this.selectSql = String.format("SELECT id %s", sql);
		this.countSql = String.format("SELECT count(id) c %s", sql);
		this.inFolderSelectSql = String.format("SELECT id %s %s", sql, inFolderClause);
		this.inFolderCountSql = String.format("SELECT count(id) c %s %s", sql, inFolderClause);
		this.inNodeSelectSql = inNodeSelectSql;
	}

	/**
	 * Get the class
	 * @return class
	 */
	public Class<? extends IndexableNodeObject> getObjectClass() {
		return clazz;
	}

	/**
	 * Get the object type
	 * @return object type
	 */
	public int getObjectType() {
		return objectType;
	}

	/**
	 * Get multilanguage flag
	 * @return multilanguage flag
	 */
	public boolean isMultiLanguage() {
		return multiLanguage;
	}

	/**
	 * Get languagePerInstance flag
	 * @return flag
	 */
	public boolean isLanguagePerInstance() {
		return languagePerInstance;
	}

	/**
	 * Return the function to get the IDs of objects in this type for the given language code
	 * @return ids function
	 */
	public Function<String, Set<Integer>> ids() {
		return language -> Trx.supply(t -> {
			// A null language binds contentgroup_id 0, so only pages stored with contentgroup_id 0
			// are returned.
			if (multiLanguage && languagePerInstance) {
				// use the given language
				int contentGroupId = language != null ? DBUtils.select("SELECT id FROM contentgroup WHERE code = ?",
						ps -> ps.setString(1, language), DBUtils.firstInt("id")) : 0;
				return DBUtils.select(selectSql, ps -> {
					ps.setInt(1, contentGroupId);
				}, DBUtils.IDS);
			} else if (multiLanguage && !languagePerInstance) {
				// filter the possible ids by checking the language
				try (WastebinFilter wbf = Wastebin.INCLUDE.set()) {
					List<? extends IndexableNodeObject> objects = t.getObjects(clazz, DBUtils.select(selectSql, DBUtils.IDS));
					return new HashSet<>(Flowable.fromIterable(objects).filter(o -> {
						Set<String> languages = o.getIndexLanguages();
						if (language == null) {
							return languages.isEmpty();
						} else {
							return languages.contains(language);
						}
					}).map(o -> o.getId()).toList().blockingGet());
				}
			} else {
				// ignore language and select all
				return DBUtils.select(selectSql, DBUtils.IDS);
			}
		});
	}

	/**
	 * Return the bifunction to get the ids of objects having the given language inside the folder with the given id
	 * @return child ids bifunction
	 */
	public BiFunction<String, Integer, Set<Integer>> childIds() {
		// Only objects directly in the given folder are returned, because the clause matches
		// folder_id or mother and not the whole subtree. inNodeIds covers a whole node instead.
		return (language, folderId) -> Trx.supply(t -> {
			if (multiLanguage && languagePerInstance) {
				// use the given language
				int contentGroupId = language != null ? DBUtils.select("SELECT id FROM contentgroup WHERE code = ?",
						ps -> ps.setString(1, language), DBUtils.firstInt("id")) : 0;
				return DBUtils.select(inFolderSelectSql, ps -> {
					ps.setInt(1, contentGroupId);
					ps.setInt(2, folderId);
				}, DBUtils.IDS);
			} else if (multiLanguage && !languagePerInstance) {
				// filter the possible ids by checking the language
				try (WastebinFilter wbf = Wastebin.INCLUDE.set()) {
					List<? extends IndexableNodeObject> objects = t.getObjects(clazz,
							DBUtils.select(inFolderSelectSql, ps -> ps.setInt(1, folderId), DBUtils.IDS));
					return new HashSet<>(Flowable.fromIterable(objects).filter(o -> {
						Set<String> languages = o.getIndexLanguages();
						if (language == null) {
							return languages.isEmpty();
						} else {
							return languages.contains(language);
						}
					}).map(o -> o.getId()).toList().blockingGet());
				}
			} else {
				// ignore language and select all
				return DBUtils.select(inFolderSelectSql, ps -> ps.setInt(1, folderId), DBUtils.IDS);
			}
		});
	}

	/**
	 * Return the BiFunction to get the ids of objects having the given language inside the node (tree) with the given id
	 * @return in node ids bifunction
	 */
	public BiFunction<String, Integer, Set<Integer>> inNodeIds() {
		return (language, nodeId) -> Trx.supply(t -> {
			if (multiLanguage && languagePerInstance) {
				// use the given language
				int contentGroupId = language != null ? DBUtils.select("SELECT id FROM contentgroup WHERE code = ?",
						ps -> ps.setString(1, language), DBUtils.firstInt("id")) : 0;
				// The node clauses join on folder.node_id, so every object in any folder of the
				// node is included.
				return DBUtils.select(inNodeSelectSql, ps -> {
					ps.setInt(1, contentGroupId);
					ps.setInt(2, nodeId);
				}, DBUtils.IDS);
			} else if (multiLanguage && !languagePerInstance) {
				// filter the possible ids by checking the language
				try (WastebinFilter wbf = Wastebin.INCLUDE.set()) {
					List<? extends IndexableNodeObject> objects = t.getObjects(clazz,
							DBUtils.select(inNodeSelectSql, ps -> ps.setInt(1, nodeId), DBUtils.IDS));
					return new HashSet<>(Flowable.fromIterable(objects).filter(o -> {
						Set<String> languages = o.getIndexLanguages();
						if (language == null) {
							return languages.isEmpty();
						} else {
							return languages.contains(language);
						}
					}).map(o -> o.getId()).toList().blockingGet());
				}
			} else {
				// ignore language and select all
				return DBUtils.select(inNodeSelectSql, ps -> ps.setInt(1, nodeId), DBUtils.IDS);
			}
		});
	}

	/**
	 * Return the function to get the number of objects of this type for the given language
	 * @return count function
	 */
	public Function<String, Integer> count() {
		return language -> Trx.supply(t -> {
			if (multiLanguage && languagePerInstance) {
				// use the given language
				int contentGroupId = language != null ? DBUtils.select("SELECT id FROM contentgroup WHERE code = ?",
						ps -> ps.setString(1, language), DBUtils.firstInt("id")) : 0;
				return DBUtils.select(countSql, ps -> {
					ps.setInt(1, contentGroupId);
				}, DBUtils.firstInt("c"));
			} else if (multiLanguage && !languagePerInstance) {
				// filter the possible ids by checking the language
				try (WastebinFilter wbf = Wastebin.INCLUDE.set()) {
					// Counting in this branch loads and filters the same objects as ids(), so for
					// a given language the result equals the size of that id set.
					List<? extends IndexableNodeObject> objects = t.getObjects(clazz, DBUtils.select(selectSql, DBUtils.IDS));
					return Flowable.fromIterable(objects).filter(o -> {
						Set<String> languages = o.getIndexLanguages();
						if (language == null) {
							return languages.isEmpty();
						} else {
							return languages.contains(language);
						}
					}).count().map(Long::intValue).blockingGet();
				}
			} else {
				// ignore language and count all
				return DBUtils.select(countSql, DBUtils.firstInt("c"));
			}
		});
	}

	/**
	 * Load the object with the given id (including wastebin object in a new transaction)
	 * @param id id
	 * @return object
	 * @throws NodeException
	 */
	public IndexableNodeObject load(int id) throws NodeException {
		// A separate transaction is opened and marked successful before returning, so the load
		// does not depend on a transaction of the caller. Wastebin objects are included, so
		// deleted objects can still be loaded.
		try (Trx trx = new Trx(); WastebinFilter wbf = Wastebin.INCLUDE.set()) {
			IndexableNodeObject object = trx.getTransaction().getObject(clazz, id, -1, false);
			trx.success();
			return object;
		}
	}

	/**
	 * Function to get the number of objects inside the folder with the given ID
	 * @return child count bifunction
	 */
	public BiFunction<String, Integer, Integer> childCount() {
		return (language, folderId) -> Trx.supply(t -> {
			if (multiLanguage && languagePerInstance) {
				// use the given language
				int contentGroupId = language != null ? DBUtils.select("SELECT id FROM contentgroup WHERE code = ?",
						ps -> ps.setString(1, language), DBUtils.firstInt("id")) : 0;
				return DBUtils.select(inFolderCountSql, ps -> {
					ps.setInt(1, contentGroupId);
					ps.setInt(2, folderId);
				}, DBUtils.firstInt("c"));
			} else if (multiLanguage && !languagePerInstance) {
				// filter the possible ids by checking the language
				try (WastebinFilter wbf = Wastebin.INCLUDE.set()) {
					// The folder count for this branch is taken from the select clause rather than
					// the count clause, because each loaded object's languages have to be checked.
					List<? extends IndexableNodeObject> objects = t.getObjects(clazz,
							DBUtils.select(inFolderSelectSql, ps -> ps.setInt(1, folderId), DBUtils.IDS));
					return Flowable.fromIterable(objects).filter(o -> {
						Set<String> languages = o.getIndexLanguages();
						if (language == null) {
							return languages.isEmpty();
						} else {
							return languages.contains(language);
						}
					}).count().map(Long::intValue).blockingGet();
				}
			} else {
				// ignore language and select all
				return DBUtils.select(inFolderCountSql, ps -> ps.setInt(1, folderId), DBUtils.firstInt("c"));
			}
		});
	}
}
