-- Content repository (database portal_cr): objects of the content repository datasource
-- (com.elbedor.lib.datasource.CNDatasource / CNWriteableDatasource).

-- one row per object, contentid is "<obj_type>.<obj_id>"
CREATE TABLE IF NOT EXISTS contentmap (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	contentid VARCHAR(32) NOT NULL,
	obj_id INT NOT NULL,
	obj_type INT NOT NULL,
	mother_obj_id INT NOT NULL DEFAULT 0,
	mother_obj_type INT NOT NULL DEFAULT 0,
	motherid VARCHAR(32) NULL,
	updatetimestamp INT NOT NULL DEFAULT 0,
	channel_id INT NOT NULL DEFAULT 0,
	channelset_id INT NOT NULL DEFAULT 0,
	UNIQUE KEY contentid (contentid, channel_id),
	KEY obj_type (obj_type, obj_id),
	KEY motherid (motherid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- attribute values, multivalue attributes have one row per value (in sortorder)
CREATE TABLE IF NOT EXISTS contentattribute (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	contentid VARCHAR(32) NOT NULL,
	name VARCHAR(255) NOT NULL,
	value_text VARCHAR(255) NULL,
	value_int INT NULL,
	value_long BIGINT NULL,
	value_double DOUBLE NULL,
	value_date DATETIME NULL,
	value_blob LONGBLOB NULL,
	value_clob LONGTEXT NULL,
	sortorder INT NULL,
	channel_id INT NOT NULL DEFAULT 0,
	KEY contentid_name (contentid, name),
	KEY name_text (name, value_text(64)),
	KEY name_int (name, value_int)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- attribute definitions: attributetype 1 text, 2 link (contentid in value_text), 3 integer,
-- 5 long text, 6 binary, 8 long, 9 double, 10 date; objecttype 0 for all types; linkedobjecttype
-- the type of the objects that a link points at
CREATE TABLE IF NOT EXISTS contentattributetype (
	name VARCHAR(255) NOT NULL PRIMARY KEY,
	attributetype INT NOT NULL,
	multivalue INT NOT NULL DEFAULT 0,
	objecttype INT NOT NULL DEFAULT 0,
	linkedobjecttype INT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE contentattributetype ADD COLUMN IF NOT EXISTS linkedobjecttype INT NOT NULL DEFAULT 0;

-- attributes of the portal's todo datasource (users, groups, nodes, content groups, todos and their history),
-- written by the content server's TodoToolServlet and its replicators
INSERT IGNORE INTO contentattributetype (name, attributetype, multivalue, objecttype) VALUES
	('name', 1, 0, 0), ('login', 1, 0, 0), ('email', 1, 0, 0), ('pwd', 1, 0, 0), ('active', 1, 0, 0),
	('groups', 2, 1, 0), ('userid', 1, 0, 0), ('description', 1, 0, 0), ('parent', 2, 0, 0), ('usergroupid', 1, 0, 0),
	('nodeid', 1, 0, 0), ('contentgroups', 2, 1, 0), ('contentgroupid', 1, 0, 0), ('code', 1, 0, 0), ('receiver', 2, 1, 0),
	('creator', 2, 0, 0), ('subject', 1, 0, 0), ('type', 1, 0, 0), ('references', 1, 0, 0), ('created', 10, 0, 0),
	('deadline', 10, 0, 0), ('status', 1, 0, 0), ('history', 2, 0, 0), ('date', 10, 0, 0);

-- attributes of pages (10007) and files (10008) shown by the portal's content modules
INSERT IGNORE INTO contentattributetype (name, attributetype, multivalue, objecttype) VALUES
	('content', 5, 0, 0), ('binarycontent', 6, 0, 0), ('mimetype', 1, 0, 0), ('filename', 1, 0, 0);

-- attributes of the forum module's objects (81102 forums, threads and posts; 81103 subscriptions)
INSERT IGNORE INTO contentattributetype (name, attributetype, multivalue, objecttype) VALUES
	('forum_type', 3, 0, 0), ('forum_message', 5, 0, 0), ('forum_creator', 1, 0, 0), ('forum_creator_id', 1, 0, 0),
	('forum_creator_email', 1, 0, 0), ('forum_contentarea_id', 1, 0, 0), ('forum_group', 1, 0, 0), ('forum_mother_id', 1, 0, 0),
	('forum_root_id', 1, 0, 0), ('forum_flag_approved', 3, 0, 0), ('forum_id_to_replace', 1, 0, 0), ('forum_creation_time', 8, 0, 0),
	('forum_edit_time', 8, 0, 0);

-- an object type of its own (10097 authors), whose views the administration's GenerateViewAction writes
INSERT IGNORE INTO contentattributetype (name, attributetype, multivalue, objecttype) VALUES
	('author_name', 1, 0, 10097), ('author_age', 3, 0, 10097), ('author_biography', 5, 0, 10097);

-- the links of the folders of the folder navigation (10090) to their mother folder and start page (10091)
INSERT IGNORE INTO contentattributetype (name, attributetype, multivalue, objecttype, linkedobjecttype) VALUES
	('folder_id', 2, 0, 10090, 10090), ('startpage', 2, 0, 10090, 10091);

-- the places of the tree view (10098): the children of an object and its parent
INSERT IGNORE INTO contentattributetype (name, attributetype, multivalue, objecttype, linkedobjecttype) VALUES
	('subnodes', 2, 1, 10098, 10098), ('parentnode', 2, 0, 10098, 10098);
