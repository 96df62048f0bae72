-- Schema of the content server database node_db (MariaDB).

-- key/value settings of the installation
CREATE TABLE IF NOT EXISTS nodesetup (
	name VARCHAR(255) NOT NULL,
	intvalue INT NOT NULL DEFAULT 0,
	textvalue TEXT,
	PRIMARY KEY (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- content server objects (object model of contentnode.object, loaded by the object factories)
CREATE TABLE IF NOT EXISTS node (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	folder_id INT NOT NULL DEFAULT 0,
	host VARCHAR(255),
	pub_dir VARCHAR(255),
	publish_fs TINYINT NOT NULL DEFAULT 0,
	publish_contentmap TINYINT NOT NULL DEFAULT 0,
	pub_dir_segment TINYINT NOT NULL DEFAULT 0,
	utf8 TINYINT NOT NULL DEFAULT 1,
	https TINYINT NOT NULL DEFAULT 0,
	omit_page_extension TINYINT NOT NULL DEFAULT 0,
	urlrenderway_pages INT NOT NULL DEFAULT 0,
	urlrenderway_files INT NOT NULL DEFAULT 0,
	mesh_preview_url VARCHAR(255),
	insecure_preview_url TINYINT NOT NULL DEFAULT 0,
	publish_fs_files TINYINT NOT NULL DEFAULT 1,
	publish_fs_pages TINYINT NOT NULL DEFAULT 1,
	publish_contentmap_folders TINYINT NOT NULL DEFAULT 1,
	publish_contentmap_pages TINYINT NOT NULL DEFAULT 1,
	publish_contentmap_files TINYINT NOT NULL DEFAULT 1,
	page_language_code VARCHAR(16),
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS folder (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	channel_id INT NOT NULL DEFAULT 0,
	channelset_id INT NOT NULL DEFAULT 0,
	is_master TINYINT NOT NULL DEFAULT 1,
	mc_exclude TINYINT NOT NULL DEFAULT 0,
	disinherit_default TINYINT NOT NULL DEFAULT 0,
	name VARCHAR(255),
	mother INT NOT NULL DEFAULT 0,
	node_id INT NOT NULL DEFAULT 0,
	pub_dir VARCHAR(255),
	description VARCHAR(255),
	cdate INT NOT NULL DEFAULT 0,
	edate INT NOT NULL DEFAULT 0,
	creator INT NOT NULL DEFAULT 0,
	editor INT NOT NULL DEFAULT 0,
	deleted INT NOT NULL DEFAULT 0,
	deletedby INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS page (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	channel_id INT NOT NULL DEFAULT 0,
	channelset_id INT NOT NULL DEFAULT 0,
	is_master TINYINT NOT NULL DEFAULT 1,
	mc_exclude TINYINT NOT NULL DEFAULT 0,
	disinherit_default TINYINT NOT NULL DEFAULT 0,
	name VARCHAR(255),
	filename VARCHAR(255),
	folder_id INT NOT NULL DEFAULT 0,
	template_id INT NOT NULL DEFAULT 0,
	content_id INT NOT NULL DEFAULT 0,
	contentgroup_id INT NOT NULL DEFAULT 0,
	cdate INT NOT NULL DEFAULT 0,
	edate INT NOT NULL DEFAULT 0,
	pdate INT NOT NULL DEFAULT 0,
	publisher INT NOT NULL DEFAULT 0,
	pub_queue INT NOT NULL DEFAULT 0,
	time_pub_queue INT NOT NULL DEFAULT 0,
	off_queue INT NOT NULL DEFAULT 0,
	time_off_queue INT NOT NULL DEFAULT 0,
	locked INT NOT NULL DEFAULT 0,
	locked_by INT NOT NULL DEFAULT 0,
	deletedby INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS template (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	channel_id INT NOT NULL DEFAULT 0,
	channelset_id INT NOT NULL DEFAULT 0,
	is_master TINYINT NOT NULL DEFAULT 1,
	mc_exclude TINYINT NOT NULL DEFAULT 0,
	disinherit_default TINYINT NOT NULL DEFAULT 0,
	name VARCHAR(255),
	ml_id INT NOT NULL DEFAULT 0,
	ustext MEDIUMTEXT,
	description VARCHAR(255),
	cdate INT NOT NULL DEFAULT 0,
	edate INT NOT NULL DEFAULT 0,
	creator INT NOT NULL DEFAULT 0,
	editor INT NOT NULL DEFAULT 0,
	locked INT NOT NULL DEFAULT 0,
	locked_by INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- markup languages
CREATE TABLE IF NOT EXISTS ml (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	name VARCHAR(255),
	ext VARCHAR(32),
	contenttype VARCHAR(255),
	feature VARCHAR(64),
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- content languages
CREATE TABLE IF NOT EXISTS contentgroup (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	name VARCHAR(255),
	code VARCHAR(16),
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS node_contentgroup (
	node_id INT NOT NULL,
	contentgroup_id INT NOT NULL,
	sortorder INT NOT NULL DEFAULT 0,
	PRIMARY KEY (node_id, contentgroup_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- constructs (tag types), their parts, the tags and their values
CREATE TABLE IF NOT EXISTS construct (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	name VARCHAR(255),
	keyword VARCHAR(64),
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS part (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	construct_id INT NOT NULL DEFAULT 0,
	keyword VARCHAR(64),
	name VARCHAR(255),
	partorder INT NOT NULL DEFAULT 0,
	hidden TINYINT NOT NULL DEFAULT 0,
	editable TINYINT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS contenttag (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	content_id INT NOT NULL DEFAULT 0,
	construct_id INT NOT NULL DEFAULT 0,
	name VARCHAR(255),
	enabled TINYINT NOT NULL DEFAULT 1,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS templatetag (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	template_id INT NOT NULL DEFAULT 0,
	construct_id INT NOT NULL DEFAULT 0,
	name VARCHAR(255),
	enabled TINYINT NOT NULL DEFAULT 1,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS objtag (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	obj_type INT NOT NULL DEFAULT 0,
	obj_id INT NOT NULL DEFAULT 0,
	construct_id INT NOT NULL DEFAULT 0,
	name VARCHAR(255),
	enabled TINYINT NOT NULL DEFAULT 1,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `value` (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	part_id INT NOT NULL DEFAULT 0,
	contenttag_id INT NOT NULL DEFAULT 0,
	templatetag_id INT NOT NULL DEFAULT 0,
	objtag_id INT NOT NULL DEFAULT 0,
	value_text MEDIUMTEXT,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- overviews of tags and datasource (selection list) entries
CREATE TABLE IF NOT EXISTS ds (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	o_type INT NOT NULL DEFAULT 0,
	max_obj INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS datasource_value (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	datasource_id INT NOT NULL DEFAULT 0,
	dskey VARCHAR(255),
	value TEXT,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- files, their binaries and page versions
CREATE TABLE IF NOT EXISTS contentfile (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	channel_id INT NOT NULL DEFAULT 0,
	channelset_id INT NOT NULL DEFAULT 0,
	is_master TINYINT NOT NULL DEFAULT 1,
	mc_exclude TINYINT NOT NULL DEFAULT 0,
	disinherit_default TINYINT NOT NULL DEFAULT 0,
	name VARCHAR(255),
	filetype VARCHAR(255),
	filesize INT NOT NULL DEFAULT 0,
	folder_id INT NOT NULL DEFAULT 0,
	sizex INT NOT NULL DEFAULT 0,
	sizey INT NOT NULL DEFAULT 0,
	nice_url VARCHAR(255),
	cdate INT NOT NULL DEFAULT 0,
	edate INT NOT NULL DEFAULT 0,
	creator INT NOT NULL DEFAULT 0,
	editor INT NOT NULL DEFAULT 0,
	deleted INT NOT NULL DEFAULT 0,
	deletedby INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS contentfiledata (
	contentfile_id INT NOT NULL,
	binarycontent LONGBLOB,
	PRIMARY KEY (contentfile_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS nodeversion (
	id INT NOT NULL AUTO_INCREMENT,
	timestamp INT NOT NULL DEFAULT 0,
	user_id INT NOT NULL DEFAULT 0,
	o_type INT NOT NULL DEFAULT 0,
	o_id INT NOT NULL DEFAULT 0,
	nodeversion VARCHAR(16),
	published INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id),
	KEY (o_type, o_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- users, groups, sessions and permissions
CREATE TABLE IF NOT EXISTS systemuser (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	firstname VARCHAR(255),
	lastname VARCHAR(255),
	login VARCHAR(255),
	email VARCHAR(255),
	active TINYINT NOT NULL DEFAULT 1,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS usergroup (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	name VARCHAR(255),
	description TEXT,
	mother INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS user_group (
	user_id INT NOT NULL,
	usergroup_id INT NOT NULL,
	PRIMARY KEY (user_id, usergroup_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS systemsession (
	id VARCHAR(64) NOT NULL,
	user_id INT NOT NULL,
	secret VARCHAR(64),
	ip VARCHAR(64),
	agent VARCHAR(255),
	cookie INT NOT NULL DEFAULT 0,
	since INT NOT NULL DEFAULT 0,
	language INT NOT NULL DEFAULT 0,
	val MEDIUMTEXT,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- permission bits ('0'/'1' per bit) of a group on an object
CREATE TABLE IF NOT EXISTS perm (
	usergroup_id INT NOT NULL,
	o_type INT NOT NULL,
	o_id INT NOT NULL,
	perm VARCHAR(64) NOT NULL,
	PRIMARY KEY (usergroup_id, o_type, o_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- roles: permission bits on objects of a type (and language, 0 for all) in the folders a role is assigned to for a group
CREATE TABLE IF NOT EXISTS roleperm (
	role_id INT NOT NULL,
	o_type INT NOT NULL,
	contentgroup_id INT NOT NULL DEFAULT 0,
	perm VARCHAR(64) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS role_usergroup (
	id INT NOT NULL AUTO_INCREMENT,
	role_id INT NOT NULL,
	usergroup_id INT NOT NULL,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS role_usergroup_assignment (
	role_usergroup_id INT NOT NULL,
	obj_type INT NOT NULL,
	obj_id INT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- action log
CREATE TABLE IF NOT EXISTS logcmd (
	id INT NOT NULL AUTO_INCREMENT,
	user_id INT NOT NULL DEFAULT 0,
	cmd_desc_id INT NOT NULL DEFAULT 0,
	o_type INT NOT NULL DEFAULT 0,
	o_id INT NOT NULL DEFAULT 0,
	o_id2 INT NOT NULL DEFAULT 0,
	info TEXT,
	timestamp INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- dependencies of rendered objects on other objects
CREATE TABLE IF NOT EXISTS dependencymap (
	mod_type INT NOT NULL,
	mod_id INT NOT NULL,
	mod_event_type INT NOT NULL DEFAULT 0,
	dep_type INT NOT NULL,
	dep_id INT NOT NULL,
	link_type INT NOT NULL DEFAULT 0,
	ignore_events INT NOT NULL DEFAULT 0,
	KEY (mod_type, mod_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- global ids of objects and the sequence their numbers come from
CREATE TABLE IF NOT EXISTS mappedglobalid (
	globalprefix VARCHAR(16) NOT NULL,
	globalid VARCHAR(64) NOT NULL,
	localid INT NOT NULL DEFAULT 0,
	localid2 INT NOT NULL DEFAULT 0,
	tablename VARCHAR(64),
	PRIMARY KEY (globalprefix, globalid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS mappedglobalidsequence (
	id INT NOT NULL AUTO_INCREMENT,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- REST resources, link checker, workflow integration (003)
ALTER TABLE page ADD COLUMN IF NOT EXISTS deleted INT NOT NULL DEFAULT 0;
ALTER TABLE page ADD COLUMN IF NOT EXISTS online INT NOT NULL DEFAULT 0;
ALTER TABLE page ADD COLUMN IF NOT EXISTS channel_id INT NOT NULL DEFAULT 0;
ALTER TABLE page ADD COLUMN IF NOT EXISTS creator INT NOT NULL DEFAULT 0;
ALTER TABLE page ADD COLUMN IF NOT EXISTS editor INT NOT NULL DEFAULT 0;
ALTER TABLE page ADD COLUMN IF NOT EXISTS description VARCHAR(255);
ALTER TABLE page ADD COLUMN IF NOT EXISTS nice_url VARCHAR(255);

-- channel sets of localizable objects: the ids of new channel sets
CREATE TABLE IF NOT EXISTS channelset (
	id INT NOT NULL AUTO_INCREMENT,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- channels, in which the objects of a channel set (folder, page, template or file) are disinherited
CREATE TABLE IF NOT EXISTS disinherit (
	obj_type INT NOT NULL,
	channelset_id INT NOT NULL,
	channel_id INT NOT NULL,
	PRIMARY KEY (obj_type, channelset_id, channel_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- per node activation of features (e.g. link_checker)
CREATE TABLE IF NOT EXISTS node_feature (
	node_id INT NOT NULL,
	feature VARCHAR(64) NOT NULL,
	PRIMARY KEY (node_id, feature)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- external links found in contents, the parsed contents and the history of checks
CREATE TABLE IF NOT EXISTS external_link (
	id INT NOT NULL AUTO_INCREMENT,
	content_id INT NOT NULL DEFAULT 0,
	contenttag_id INT NOT NULL DEFAULT 0,
	url VARCHAR(2048),
	text VARCHAR(1024),
	last_status INT NOT NULL DEFAULT 0,
	last_reason VARCHAR(1024),
	last_check INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id),
	KEY (content_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS external_link_content (
	content_id INT NOT NULL,
	PRIMARY KEY (content_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS external_link_check (
	id INT NOT NULL AUTO_INCREMENT,
	link_id INT NOT NULL,
	timestamp INT NOT NULL DEFAULT 0,
	status INT NOT NULL DEFAULT 0,
	reason VARCHAR(1024),
	PRIMARY KEY (id),
	KEY (link_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- pages assigned to workflow tasks
CREATE TABLE IF NOT EXISTS page_task (
	page_id INT NOT NULL,
	task_id VARCHAR(64) NOT NULL,
	complete VARCHAR(32),
	handle INT NOT NULL DEFAULT 0,
	PRIMARY KEY (page_id, task_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- process queues of the workflow integration
CREATE TABLE IF NOT EXISTS contentfile_processes (
	id INT NOT NULL AUTO_INCREMENT,
	contentfile_id INT NOT NULL,
	process_key VARCHAR(255),
	data TEXT,
	state VARCHAR(32),
	timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS folder_processes (
	id INT NOT NULL AUTO_INCREMENT,
	folder_id INT NOT NULL,
	process_key VARCHAR(255),
	data TEXT,
	state VARCHAR(32),
	timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS page_processes (
	id INT NOT NULL AUTO_INCREMENT,
	page_id INT NOT NULL,
	process_key VARCHAR(255),
	data TEXT,
	state VARCHAR(32),
	timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS template_processes (
	id INT NOT NULL AUTO_INCREMENT,
	template_id INT NOT NULL,
	process_key VARCHAR(255),
	data TEXT,
	state VARCHAR(32),
	timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS form_processes (
	id INT NOT NULL AUTO_INCREMENT,
	form_id INT NOT NULL,
	process_key VARCHAR(255),
	data TEXT,
	state VARCHAR(32),
	timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- channels: a node with a master node is a channel of it
ALTER TABLE node ADD COLUMN IF NOT EXISTS master_id INT NOT NULL DEFAULT 0;

-- pages changed since their last published version
ALTER TABLE page ADD COLUMN IF NOT EXISTS modified INT NOT NULL DEFAULT 0;

-- versions of the rows of pages, content tags and values (TableVersion): the columns of the table
-- and the version information
CREATE TABLE IF NOT EXISTS page_nodeversion (
	id INT NOT NULL,
	uuid VARCHAR(41),
	name VARCHAR(255),
	filename VARCHAR(255),
	folder_id INT NOT NULL DEFAULT 0,
	template_id INT NOT NULL DEFAULT 0,
	content_id INT NOT NULL DEFAULT 0,
	contentgroup_id INT NOT NULL DEFAULT 0,
	deleted INT NOT NULL DEFAULT 0,
	online INT NOT NULL DEFAULT 0,
	channel_id INT NOT NULL DEFAULT 0,
	creator INT NOT NULL DEFAULT 0,
	editor INT NOT NULL DEFAULT 0,
	description VARCHAR(255),
	nice_url VARCHAR(255),
	modified INT NOT NULL DEFAULT 0,
	nodeversiontimestamp INT NOT NULL DEFAULT 0,
	nodeversion_user VARCHAR(255),
	nodeversionlatest INT NOT NULL DEFAULT 0,
	nodeversionremoved INT NOT NULL DEFAULT 0,
	KEY (id, nodeversiontimestamp)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS contenttag_nodeversion (
	id INT NOT NULL,
	uuid VARCHAR(41),
	content_id INT NOT NULL DEFAULT 0,
	construct_id INT NOT NULL DEFAULT 0,
	name VARCHAR(255),
	enabled TINYINT NOT NULL DEFAULT 1,
	nodeversiontimestamp INT NOT NULL DEFAULT 0,
	nodeversion_user VARCHAR(255),
	nodeversionlatest INT NOT NULL DEFAULT 0,
	nodeversionremoved INT NOT NULL DEFAULT 0,
	KEY (id, nodeversiontimestamp)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS value_nodeversion (
	id INT NOT NULL,
	uuid VARCHAR(41),
	part_id INT NOT NULL DEFAULT 0,
	contenttag_id INT NOT NULL DEFAULT 0,
	templatetag_id INT NOT NULL DEFAULT 0,
	objtag_id INT NOT NULL DEFAULT 0,
	value_text MEDIUMTEXT,
	nodeversiontimestamp INT NOT NULL DEFAULT 0,
	nodeversion_user VARCHAR(255),
	nodeversionlatest INT NOT NULL DEFAULT 0,
	nodeversionremoved INT NOT NULL DEFAULT 0,
	KEY (id, nodeversiontimestamp)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- forms, in folders, available in several languages (comma separated codes)
CREATE TABLE IF NOT EXISTS form (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	name VARCHAR(255),
	folder_id INT NOT NULL DEFAULT 0,
	languages VARCHAR(255),
	description VARCHAR(255),
	data MEDIUMTEXT,
	online INT NOT NULL DEFAULT 0,
	modified INT NOT NULL DEFAULT 0,
	planned INT NOT NULL DEFAULT 0,
	time_pub INT NOT NULL DEFAULT 0,
	time_off INT NOT NULL DEFAULT 0,
	pdate INT NOT NULL DEFAULT 0,
	publisher INT NOT NULL DEFAULT 0,
	cdate INT NOT NULL DEFAULT 0,
	edate INT NOT NULL DEFAULT 0,
	creator INT NOT NULL DEFAULT 0,
	editor INT NOT NULL DEFAULT 0,
	deleted INT NOT NULL DEFAULT 0,
	deletedby INT NOT NULL DEFAULT 0,
	udate INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- object tags placed in other object tags
ALTER TABLE objtag ADD COLUMN IF NOT EXISTS intag INT NOT NULL DEFAULT 0;

-- passwords of the users (MD5 of the password, hex) and secrets of the sessions (cookie GCN_SESSION_SECRET)
ALTER TABLE systemuser ADD COLUMN IF NOT EXISTS password VARCHAR(32);
ALTER TABLE systemsession ADD COLUMN IF NOT EXISTS secret VARCHAR(64);

-- messages to users (REST msg/send)
CREATE TABLE IF NOT EXISTS msg (
	id INT NOT NULL AUTO_INCREMENT,
	from_user_id INT NOT NULL DEFAULT 0,
	to_user_id INT NOT NULL,
	msg TEXT,
	timestamp INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- the administrator "node" (password "node", the workflow engine's login: activiti.contentnode.rest.login) in the root group,
-- and the session with which the content server calls the workflow engine (contentnode.global.config.activiti.user/.password)
INSERT IGNORE INTO systemuser (id, firstname, lastname, login, password, email, active) VALUES (1, '.Node', 'Elbedor', 'node', MD5('node'), '', 1);
INSERT IGNORE INTO usergroup (id, name, description, mother) VALUES (1, 'Node Super', 'administrators', 0);
INSERT IGNORE INTO user_group (user_id, usergroup_id) VALUES (1, 1);
INSERT IGNORE INTO systemsession (id, user_id, secret) VALUES ('activiti', 1, '705c377d8be3409d94885be89946b24cd1a7ae2e451c7783');
-- the root group holds all bits of the type permissions (object id 1) that the code checks: administration (1), groups (4),
-- object tag definitions (40), workflow engine (110, bits 0 user and 2 admin), content (10000, bit 8 creates nodes), nodes (10001),
-- templates (10006), content administration (10010), datasources (10024), content maintenance (10032), content staging (10050),
-- construct categories (10203), content repositories (10208), content repository fragments (10301) and usersnap (90100)
INSERT IGNORE INTO perm (usergroup_id, o_type, o_id, perm) VALUES (1, 1, 1, '11111111111111111111111111111111'),
	(1, 4, 1, '11111111111111111111111111111111'), (1, 40, 1, '11111111111111111111111111111111'), (1, 110, 1, '11111111111111111111111111111111'),
	(1, 10000, 1, '11111111111111111111111111111111'), (1, 10001, 1, '11111111111111111111111111111111'),
	(1, 10006, 1, '11111111111111111111111111111111'), (1, 10010, 1, '11111111111111111111111111111111'),
	(1, 10024, 1, '11111111111111111111111111111111'), (1, 10032, 1, '11111111111111111111111111111111'),
	(1, 10050, 1, '11111111111111111111111111111111'), (1, 10203, 1, '11111111111111111111111111111111'),
	(1, 10208, 1, '11111111111111111111111111111111'), (1, 10301, 1, '11111111111111111111111111111111'),
	(1, 90100, 1, '11111111111111111111111111111111');
-- the markup languages that the code and its tests name: HTML (1, the templates of the test utilities), CSS, JavaScript and XML
-- (9 to 11, ElbedorContentPortlet), and the e-mail templates of forms (21, feature "forms", not published)
INSERT IGNORE INTO ml (id, name, ext, contenttype, feature) VALUES (1, 'HTML', 'html', 'text/html', NULL), (9, 'CSS', 'css', 'text/css', NULL),
	(10, 'JavaScript', 'js', 'application/javascript', NULL), (11, 'XML', 'xml', 'text/xml', NULL), (21, 'Forms E-Mail', 'html', 'text/html', 'forms');

-- content staging (export/import of objects): contents and content sets with their global ids,
-- the columns that the export handlers carry, and the time of the last import of each object
CREATE TABLE IF NOT EXISTS content (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	node_id INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS contentset (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS staging_import (
	uuid VARCHAR(41) NOT NULL,
	import_time INT NOT NULL DEFAULT 0,
	PRIMARY KEY (uuid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

ALTER TABLE page ADD COLUMN IF NOT EXISTS contentset_id INT NOT NULL DEFAULT 0;
ALTER TABLE page ADD COLUMN IF NOT EXISTS priority INT NOT NULL DEFAULT 1;
ALTER TABLE page ADD COLUMN IF NOT EXISTS status INT NOT NULL DEFAULT 0;
ALTER TABLE page ADD COLUMN IF NOT EXISTS planned INT NOT NULL DEFAULT 0;
ALTER TABLE page ADD COLUMN IF NOT EXISTS time_pub INT NOT NULL DEFAULT 0;
ALTER TABLE page ADD COLUMN IF NOT EXISTS time_off INT NOT NULL DEFAULT 0;
ALTER TABLE page ADD COLUMN IF NOT EXISTS delay_publish INT NOT NULL DEFAULT 0;
ALTER TABLE page ADD COLUMN IF NOT EXISTS custom_cdate INT NOT NULL DEFAULT 0;
ALTER TABLE page ADD COLUMN IF NOT EXISTS custom_edate INT NOT NULL DEFAULT 0;
ALTER TABLE page ADD COLUMN IF NOT EXISTS udate INT NOT NULL DEFAULT 0;
ALTER TABLE contentfile ADD COLUMN IF NOT EXISTS description VARCHAR(255);
ALTER TABLE contentfile ADD COLUMN IF NOT EXISTS force_online INT NOT NULL DEFAULT 0;
ALTER TABLE contentfile ADD COLUMN IF NOT EXISTS udate INT NOT NULL DEFAULT 0;
ALTER TABLE folder ADD COLUMN IF NOT EXISTS udate INT NOT NULL DEFAULT 0;
ALTER TABLE folder ADD COLUMN IF NOT EXISTS name_i18n TEXT;
ALTER TABLE folder ADD COLUMN IF NOT EXISTS pub_dir_i18n TEXT;
ALTER TABLE folder ADD COLUMN IF NOT EXISTS description_i18n TEXT;

-- alternate URLs of pages and files (by the table and id of the object)
CREATE TABLE IF NOT EXISTS alternate_url (
	obj_table VARCHAR(32) NOT NULL,
	obj_id INT NOT NULL,
	url VARCHAR(255) NOT NULL,
	PRIMARY KEY (obj_table, obj_id, url)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- templates linked to folders
CREATE TABLE IF NOT EXISTS template_folder (
	template_id INT NOT NULL,
	folder_id INT NOT NULL,
	PRIMARY KEY (template_id, folder_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE contentfile ADD COLUMN IF NOT EXISTS dpix INT NOT NULL DEFAULT 0;
ALTER TABLE contentfile ADD COLUMN IF NOT EXISTS dpiy INT NOT NULL DEFAULT 0;
ALTER TABLE contentfile ADD COLUMN IF NOT EXISTS fpx FLOAT NOT NULL DEFAULT 0.5;
ALTER TABLE contentfile ADD COLUMN IF NOT EXISTS fpy FLOAT NOT NULL DEFAULT 0.5;

-- node copy: bundles, their builds and contained objects (export), imports of builds with their objects and
-- conflicts (import), references to objects not yet imported, the modification dates of objects (written by the
-- triggers below, except in imports, which set @isimport), and the function giving new global ids
ALTER TABLE mappedglobalid MODIFY localid2 INT NULL DEFAULT NULL;

CREATE TABLE IF NOT EXISTS bundle (
	id INT NOT NULL AUTO_INCREMENT,
	name VARCHAR(255),
	description TEXT,
	globalprefix VARCHAR(16),
	globalid INT NOT NULL DEFAULT 0,
	creator INT NOT NULL DEFAULT 0,
	password VARCHAR(255),
	isimported TINYINT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS bundlebuild (
	id INT NOT NULL AUTO_INCREMENT,
	bundle_id INT NOT NULL DEFAULT 0,
	date INT NOT NULL DEFAULT 0,
	changelog TEXT,
	filename VARCHAR(255),
	statuscode INT NULL,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS bundlecontainedobject (
	id INT NOT NULL AUTO_INCREMENT,
	bundle_id INT NOT NULL DEFAULT 0,
	bundlebuild_id INT NOT NULL DEFAULT 0,
	obj_type INT NOT NULL DEFAULT 0,
	obj_id INT NOT NULL DEFAULT 0,
	channel_id INT NOT NULL DEFAULT 0,
	autoadded TINYINT NOT NULL DEFAULT 0,
	referrer_obj_type INT NOT NULL DEFAULT 0,
	referrer_obj_id INT NOT NULL DEFAULT 0,
	excluded TINYINT NOT NULL DEFAULT 0,
	accepted TINYINT NOT NULL DEFAULT 0,
	cause_obj_type INT NULL,
	cause_obj_id INT NULL,
	PRIMARY KEY (id),
	KEY (bundle_id, bundlebuild_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS bundleimport (
	id INT NOT NULL AUTO_INCREMENT,
	bundlebuild_id INT NOT NULL DEFAULT 0,
	date INT NOT NULL DEFAULT 0,
	user_id INT NOT NULL DEFAULT 0,
	group_id INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS bundleimportobject (
	id INT NOT NULL AUTO_INCREMENT,
	bundleimport_id INT NOT NULL DEFAULT 0,
	udate INT NOT NULL DEFAULT 0,
	globalprefix VARCHAR(16),
	globalid INT NOT NULL DEFAULT 0,
	obj_type INT NOT NULL DEFAULT 0,
	action VARCHAR(16) NULL,
	maxudate INT NOT NULL DEFAULT 0,
	numobjects INT NOT NULL DEFAULT 0,
	copy_id INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id),
	KEY (globalprefix, globalid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS bundleimportconflict (
	id INT NOT NULL AUTO_INCREMENT,
	bundleimportobject_id INT NOT NULL DEFAULT 0,
	reason_obj_type INT NOT NULL DEFAULT 0,
	reason_obj_id INT NULL,
	reason VARCHAR(32),
	recoverable TINYINT NOT NULL DEFAULT 0,
	name VARCHAR(255),
	conflict_behaviour INT NULL,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS node_package (
	node_id INT NOT NULL DEFAULT 0,
	package VARCHAR(255) NOT NULL,
	PRIMARY KEY (node_id, package)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS missingreference (
	id INT NOT NULL AUTO_INCREMENT,
	source_tablename VARCHAR(64),
	source_id INT NOT NULL DEFAULT 0,
	reference_name VARCHAR(64),
	target_globalprefix VARCHAR(16),
	target_globalid INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS udate (
	o_id INT NOT NULL,
	tablename VARCHAR(64) NOT NULL,
	udate INT NOT NULL DEFAULT 0,
	PRIMARY KEY (o_id, tablename)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- tables of the node copy configuration (nodecopy.xml) that the content server schema above does not hold
CREATE TABLE IF NOT EXISTS construct_node (
	construct_id INT NOT NULL,
	node_id INT NOT NULL,
	PRIMARY KEY (construct_id, node_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS outputuser (
	id INT NOT NULL AUTO_INCREMENT,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS dicuser (
	id INT NOT NULL AUTO_INCREMENT,
	output_id INT NOT NULL DEFAULT 0,
	language_id INT NOT NULL DEFAULT 0,
	value TEXT,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS objprop (
	id INT NOT NULL AUTO_INCREMENT,
	objtag_id INT NOT NULL DEFAULT 0,
	name_id INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

ALTER TABLE node ADD COLUMN IF NOT EXISTS pub_dir_bin VARCHAR(255) NOT NULL DEFAULT '';
ALTER TABLE page ADD COLUMN IF NOT EXISTS ddate INT NOT NULL DEFAULT 0;

-- new global ids: the numbers come from the table mappedglobalidsequence (the function stands in one line, ended by ";;",
-- as each statement of this file ends at the end of a line)
DELIMITER ;;
CREATE FUNCTION IF NOT EXISTS generateMappedGlobalId() RETURNS INT NOT DETERMINISTIC MODIFIES SQL DATA BEGIN INSERT INTO mappedglobalidsequence (id) VALUES (NULL); RETURN LAST_INSERT_ID(); END;;
DELIMITER ;
CREATE TRIGGER IF NOT EXISTS udate_node_insert AFTER INSERT ON node FOR EACH ROW INSERT INTO udate (o_id, tablename, udate) SELECT NEW.id, 'node', UNIX_TIMESTAMP() FROM DUAL WHERE @isimport IS NULL ON DUPLICATE KEY UPDATE udate = VALUES(udate);
CREATE TRIGGER IF NOT EXISTS udate_node_update AFTER UPDATE ON node FOR EACH ROW INSERT INTO udate (o_id, tablename, udate) SELECT NEW.id, 'node', UNIX_TIMESTAMP() FROM DUAL WHERE @isimport IS NULL ON DUPLICATE KEY UPDATE udate = VALUES(udate);
CREATE TRIGGER IF NOT EXISTS udate_folder_insert AFTER INSERT ON folder FOR EACH ROW INSERT INTO udate (o_id, tablename, udate) SELECT NEW.id, 'folder', UNIX_TIMESTAMP() FROM DUAL WHERE @isimport IS NULL ON DUPLICATE KEY UPDATE udate = VALUES(udate);
CREATE TRIGGER IF NOT EXISTS udate_folder_update AFTER UPDATE ON folder FOR EACH ROW INSERT INTO udate (o_id, tablename, udate) SELECT NEW.id, 'folder', UNIX_TIMESTAMP() FROM DUAL WHERE @isimport IS NULL ON DUPLICATE KEY UPDATE udate = VALUES(udate);
CREATE TRIGGER IF NOT EXISTS udate_page_insert AFTER INSERT ON page FOR EACH ROW INSERT INTO udate (o_id, tablename, udate) SELECT NEW.id, 'page', UNIX_TIMESTAMP() FROM DUAL WHERE @isimport IS NULL ON DUPLICATE KEY UPDATE udate = VALUES(udate);
CREATE TRIGGER IF NOT EXISTS udate_page_update AFTER UPDATE ON page FOR EACH ROW INSERT INTO udate (o_id, tablename, udate) SELECT NEW.id, 'page', UNIX_TIMESTAMP() FROM DUAL WHERE @isimport IS NULL ON DUPLICATE KEY UPDATE udate = VALUES(udate);
CREATE TRIGGER IF NOT EXISTS udate_template_insert AFTER INSERT ON template FOR EACH ROW INSERT INTO udate (o_id, tablename, udate) SELECT NEW.id, 'template', UNIX_TIMESTAMP() FROM DUAL WHERE @isimport IS NULL ON DUPLICATE KEY UPDATE udate = VALUES(udate);
CREATE TRIGGER IF NOT EXISTS udate_template_update AFTER UPDATE ON template FOR EACH ROW INSERT INTO udate (o_id, tablename, udate) SELECT NEW.id, 'template', UNIX_TIMESTAMP() FROM DUAL WHERE @isimport IS NULL ON DUPLICATE KEY UPDATE udate = VALUES(udate);
CREATE TRIGGER IF NOT EXISTS udate_contentfile_insert AFTER INSERT ON contentfile FOR EACH ROW INSERT INTO udate (o_id, tablename, udate) SELECT NEW.id, 'contentfile', UNIX_TIMESTAMP() FROM DUAL WHERE @isimport IS NULL ON DUPLICATE KEY UPDATE udate = VALUES(udate);
CREATE TRIGGER IF NOT EXISTS udate_contentfile_update AFTER UPDATE ON contentfile FOR EACH ROW INSERT INTO udate (o_id, tablename, udate) SELECT NEW.id, 'contentfile', UNIX_TIMESTAMP() FROM DUAL WHERE @isimport IS NULL ON DUPLICATE KEY UPDATE udate = VALUES(udate);

-- datasources (selection lists) of the parts of selection types
CREATE TABLE IF NOT EXISTS datasource (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	name VARCHAR(255),
	udate INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE datasource_value ADD COLUMN IF NOT EXISTS sorder INT NOT NULL DEFAULT 0;
ALTER TABLE datasource_value ADD COLUMN IF NOT EXISTS dsid INT NOT NULL DEFAULT 0;
ALTER TABLE part ADD COLUMN IF NOT EXISTS type_id INT NOT NULL DEFAULT 0;
ALTER TABLE part ADD COLUMN IF NOT EXISTS info_int INT NOT NULL DEFAULT 0;

-- content repositories with their tagmap and fragments, construct categories and the constructs of nodes
CREATE TABLE IF NOT EXISTS contentrepository (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	name VARCHAR(255),
	udate INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tagmap (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	contentrepository_id INT NOT NULL DEFAULT 0,
	tagname VARCHAR(255),
	mapname VARCHAR(255),
	object INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS cr_fragment (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	name VARCHAR(255),
	udate INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS cr_fragment_entry (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	cr_fragment_id INT NOT NULL DEFAULT 0,
	tagname VARCHAR(255),
	mapname VARCHAR(255),
	obj_type INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS contentrepository_cr_fragment (
	contentrepository_id INT NOT NULL,
	cr_fragment_id INT NOT NULL,
	PRIMARY KEY (contentrepository_id, cr_fragment_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS construct_category (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	name VARCHAR(255),
	udate INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

ALTER TABLE construct ADD COLUMN IF NOT EXISTS category_id INT NOT NULL DEFAULT 0;
ALTER TABLE node ADD COLUMN IF NOT EXISTS contentrepository_id INT NOT NULL DEFAULT 0;
ALTER TABLE node ADD COLUMN IF NOT EXISTS disable_publish INT NOT NULL DEFAULT 0;
ALTER TABLE node ADD COLUMN IF NOT EXISTS default_file_folder_id INT NOT NULL DEFAULT 0;
ALTER TABLE node ADD COLUMN IF NOT EXISTS default_image_folder_id INT NOT NULL DEFAULT 0;

-- overview entries of content tags (ds, ds_obj) and their versions, written with the page versions of imported pages
ALTER TABLE ds ADD COLUMN IF NOT EXISTS contenttag_id INT NOT NULL DEFAULT 0;

CREATE TABLE IF NOT EXISTS ds_obj (
	id INT NOT NULL AUTO_INCREMENT,
	contenttag_id INT NOT NULL DEFAULT 0,
	o_id INT NOT NULL DEFAULT 0,
	obj_order INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ds_nodeversion (
	id INT NOT NULL,
	contenttag_id INT NOT NULL DEFAULT 0,
	o_type INT NOT NULL DEFAULT 0,
	max_obj INT NOT NULL DEFAULT 0,
	nodeversiontimestamp INT NOT NULL DEFAULT 0,
	nodeversion_user VARCHAR(255),
	nodeversionlatest INT NOT NULL DEFAULT 0,
	nodeversionremoved INT NOT NULL DEFAULT 0,
	KEY (id, nodeversiontimestamp)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ds_obj_nodeversion (
	id INT NOT NULL,
	contenttag_id INT NOT NULL DEFAULT 0,
	o_id INT NOT NULL DEFAULT 0,
	obj_order INT NOT NULL DEFAULT 0,
	nodeversiontimestamp INT NOT NULL DEFAULT 0,
	nodeversion_user VARCHAR(255),
	nodeversionlatest INT NOT NULL DEFAULT 0,
	nodeversionremoved INT NOT NULL DEFAULT 0,
	KEY (id, nodeversiontimestamp)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- template groups (a template and its localized copies), the folder a template was created in
CREATE TABLE IF NOT EXISTS templategroup (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE template ADD COLUMN IF NOT EXISTS folder_id INT NOT NULL DEFAULT 0;
ALTER TABLE template ADD COLUMN IF NOT EXISTS templategroup_id INT NOT NULL DEFAULT 0;
ALTER TABLE template ADD COLUMN IF NOT EXISTS udate INT NOT NULL DEFAULT 0;
ALTER TABLE `value` ADD COLUMN IF NOT EXISTS value_ref INT NOT NULL DEFAULT 0;
ALTER TABLE `value` ADD COLUMN IF NOT EXISTS info INT NOT NULL DEFAULT 0;

-- object property definitions: the objprop row of the definition's object tag, its category and nodes
ALTER TABLE objtag ADD COLUMN IF NOT EXISTS inheritable INT NOT NULL DEFAULT 0;
ALTER TABLE objtag ADD COLUMN IF NOT EXISTS required INT NOT NULL DEFAULT 0;
ALTER TABLE objtag ADD COLUMN IF NOT EXISTS udate INT NOT NULL DEFAULT 0;
ALTER TABLE objprop ADD COLUMN IF NOT EXISTS uuid VARCHAR(41);
ALTER TABLE objprop ADD COLUMN IF NOT EXISTS description_id INT NOT NULL DEFAULT 0;
ALTER TABLE objprop ADD COLUMN IF NOT EXISTS keyword VARCHAR(255);
ALTER TABLE objprop ADD COLUMN IF NOT EXISTS category_id INT NOT NULL DEFAULT 0;
ALTER TABLE objprop ADD COLUMN IF NOT EXISTS sync_contentset INT NOT NULL DEFAULT 0;
ALTER TABLE objprop ADD COLUMN IF NOT EXISTS sync_variants INT NOT NULL DEFAULT 0;
ALTER TABLE objprop ADD COLUMN IF NOT EXISTS sync_channelset INT NOT NULL DEFAULT 0;
ALTER TABLE outputuser ADD COLUMN IF NOT EXISTS uuid VARCHAR(41);
ALTER TABLE dicuser ADD COLUMN IF NOT EXISTS uuid VARCHAR(41);
CREATE TABLE IF NOT EXISTS objprop_category (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	name_id INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS objprop_node (
	objprop_id INT NOT NULL,
	node_id INT NOT NULL,
	PRIMARY KEY (objprop_id, node_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- publish queue: objects dirted for the publish process (PublishQueue)
CREATE TABLE IF NOT EXISTS publishqueue (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	obj_type INT NOT NULL,
	obj_id INT NOT NULL,
	action VARCHAR(32) NOT NULL,
	channel_id INT NOT NULL DEFAULT 0,
	timestamp INT NOT NULL DEFAULT 0,
	attributes TEXT NULL,
	delay TINYINT NOT NULL DEFAULT 0,
	KEY obj (obj_type, obj_id)
);

-- dirt queue: events of objects waiting to be handled (ContentNodeProcessor.QueueEntry, DependencyManager)
CREATE TABLE IF NOT EXISTS dirtqueue (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	timestamp INT NOT NULL DEFAULT 0,
	obj_type INT NOT NULL DEFAULT 0,
	obj_id INT NOT NULL DEFAULT 0,
	events INT NOT NULL DEFAULT 0,
	property TEXT NULL,
	channel_id INT NOT NULL DEFAULT 0,
	sid VARCHAR(64) NULL,
	failed TINYINT NOT NULL DEFAULT 0,
	failreason TEXT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- content repository tables that the portal's ElbedorNavigationModule reads from the back end database (DB.query)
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


-- settings of constructs, parts, tags, overviews, content repositories and their tagmap entries
ALTER TABLE construct ADD COLUMN IF NOT EXISTS description TEXT;
ALTER TABLE construct ADD COLUMN IF NOT EXISTS icon VARCHAR(255);
ALTER TABLE construct ADD COLUMN IF NOT EXISTS autoenable TINYINT NOT NULL DEFAULT 0;
ALTER TABLE construct ADD COLUMN IF NOT EXISTS ml_id INT NOT NULL DEFAULT 0;
ALTER TABLE construct ADD COLUMN IF NOT EXISTS external_editor_url VARCHAR(255);
ALTER TABLE construct ADD COLUMN IF NOT EXISTS hopedit_hook TEXT;
ALTER TABLE construct ADD COLUMN IF NOT EXISTS live_editor_tag_name VARCHAR(255);
ALTER TABLE construct ADD COLUMN IF NOT EXISTS may_be_subtag TINYINT NOT NULL DEFAULT 1;
ALTER TABLE construct ADD COLUMN IF NOT EXISTS may_contain_subtags TINYINT NOT NULL DEFAULT 1;
ALTER TABLE construct ADD COLUMN IF NOT EXISTS new_editor TINYINT NOT NULL DEFAULT 0;
ALTER TABLE part ADD COLUMN IF NOT EXISTS required TINYINT NOT NULL DEFAULT 0;
ALTER TABLE part ADD COLUMN IF NOT EXISTS hide_in_editor TINYINT NOT NULL DEFAULT 0;
ALTER TABLE part ADD COLUMN IF NOT EXISTS external_editor_url VARCHAR(255);
ALTER TABLE part ADD COLUMN IF NOT EXISTS ml_id INT NOT NULL DEFAULT 0;
ALTER TABLE templatetag ADD COLUMN IF NOT EXISTS pub TINYINT NOT NULL DEFAULT 0;
ALTER TABLE templatetag ADD COLUMN IF NOT EXISTS mandatory TINYINT NOT NULL DEFAULT 0;
ALTER TABLE ds ADD COLUMN IF NOT EXISTS templatetag_id INT NOT NULL DEFAULT 0;
ALTER TABLE ds ADD COLUMN IF NOT EXISTS objtag_id INT NOT NULL DEFAULT 0;
ALTER TABLE ds ADD COLUMN IF NOT EXISTS orderkind INT NOT NULL DEFAULT 0;
ALTER TABLE ds ADD COLUMN IF NOT EXISTS orderway INT NOT NULL DEFAULT 0;
ALTER TABLE ds ADD COLUMN IF NOT EXISTS is_folder INT NOT NULL DEFAULT 0;
ALTER TABLE ds ADD COLUMN IF NOT EXISTS recursion TINYINT NOT NULL DEFAULT 0;
ALTER TABLE ds_obj ADD COLUMN IF NOT EXISTS ds_id INT NOT NULL DEFAULT 0;
ALTER TABLE ds_obj ADD COLUMN IF NOT EXISTS templatetag_id INT NOT NULL DEFAULT 0;
ALTER TABLE ds_obj ADD COLUMN IF NOT EXISTS objtag_id INT NOT NULL DEFAULT 0;
ALTER TABLE contentrepository ADD COLUMN IF NOT EXISTS basepath VARCHAR(255);
ALTER TABLE contentrepository ADD COLUMN IF NOT EXISTS instant_publishing TINYINT NOT NULL DEFAULT 0;
ALTER TABLE contentrepository ADD COLUMN IF NOT EXISTS language_information TINYINT NOT NULL DEFAULT 0;
ALTER TABLE contentrepository ADD COLUMN IF NOT EXISTS permission_information TINYINT NOT NULL DEFAULT 0;
ALTER TABLE contentrepository ADD COLUMN IF NOT EXISTS permission_property VARCHAR(255);
ALTER TABLE contentrepository ADD COLUMN IF NOT EXISTS multichannelling TINYINT NOT NULL DEFAULT 0;
-- database of the content repository (read by the publish process, CnMapPublisher)
ALTER TABLE contentrepository ADD COLUMN IF NOT EXISTS dbtype VARCHAR(32);
ALTER TABLE contentrepository ADD COLUMN IF NOT EXISTS url VARCHAR(255);
ALTER TABLE contentrepository ADD COLUMN IF NOT EXISTS username VARCHAR(255);
ALTER TABLE contentrepository ADD COLUMN IF NOT EXISTS password VARCHAR(255);
ALTER TABLE tagmap ADD COLUMN IF NOT EXISTS attributetype INT NOT NULL DEFAULT 0;
ALTER TABLE tagmap ADD COLUMN IF NOT EXISTS targettype INT NOT NULL DEFAULT 0;
ALTER TABLE tagmap ADD COLUMN IF NOT EXISTS optimized TINYINT NOT NULL DEFAULT 0;
ALTER TABLE tagmap ADD COLUMN IF NOT EXISTS multivalue TINYINT NOT NULL DEFAULT 0;
ALTER TABLE tagmap ADD COLUMN IF NOT EXISTS filesystem TINYINT NOT NULL DEFAULT 0;
ALTER TABLE tagmap ADD COLUMN IF NOT EXISTS foreignlinkattribute VARCHAR(255);
ALTER TABLE tagmap ADD COLUMN IF NOT EXISTS foreignlinkattributerule TEXT;
ALTER TABLE tagmap ADD COLUMN IF NOT EXISTS category VARCHAR(255);
ALTER TABLE datasource ADD COLUMN IF NOT EXISTS source_type INT NOT NULL DEFAULT 0;
ALTER TABLE tagmap ADD COLUMN IF NOT EXISTS static TINYINT NOT NULL DEFAULT 0;
ALTER TABLE tagmap ADD COLUMN IF NOT EXISTS segmentfield TINYINT NOT NULL DEFAULT 0;
ALTER TABLE tagmap ADD COLUMN IF NOT EXISTS displayfield TINYINT NOT NULL DEFAULT 0;
ALTER TABLE tagmap ADD COLUMN IF NOT EXISTS urlfield TINYINT NOT NULL DEFAULT 0;
ALTER TABLE ds_obj ADD COLUMN IF NOT EXISTS node_id INT NOT NULL DEFAULT 0;
ALTER TABLE `value` ADD COLUMN IF NOT EXISTS node_id INT NOT NULL DEFAULT 0;
ALTER TABLE contentrepository ADD COLUMN IF NOT EXISTS url VARCHAR(255);

-- nodes, a user's membership in a group is restricted to (none: all nodes)
CREATE TABLE IF NOT EXISTS user_group_node (
	user_id INT NOT NULL,
	usergroup_id INT NOT NULL,
	node_id INT NOT NULL,
	PRIMARY KEY (user_id, usergroup_id, node_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE objprop_category ADD COLUMN IF NOT EXISTS sortorder INT NOT NULL DEFAULT 0;
ALTER TABLE contentrepository ADD COLUMN IF NOT EXISTS crtype VARCHAR(16);
ALTER TABLE part ADD COLUMN IF NOT EXISTS info_text TEXT;

-- online status of files per node (files not used by online pages are offline, when the feature is active)
CREATE TABLE IF NOT EXISTS contentfile_online (
	contentfile_id INT NOT NULL,
	node_id INT NOT NULL,
	PRIMARY KEY (contentfile_id, node_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- tasks of the scheduler (commands executed by scheduled jobs)
CREATE TABLE IF NOT EXISTS scheduler_task (
	id INT NOT NULL AUTO_INCREMENT,
	uuid VARCHAR(41),
	name VARCHAR(255),
	description VARCHAR(255),
	command TEXT,
	internal TINYINT NOT NULL DEFAULT 0,
	cdate INT NOT NULL DEFAULT 0,
	edate INT NOT NULL DEFAULT 0,
	creator INT NOT NULL DEFAULT 0,
	editor INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- roles (their permissions are in roleperm, their assignment to groups on objects in role_usergroup and role_usergroup_assignment)
CREATE TABLE IF NOT EXISTS role (
	id INT NOT NULL AUTO_INCREMENT,
	name VARCHAR(255),
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- a new object without a global id gets one (not in imports): the global prefix of the installation (nodesetup row "globalprefix") and the next number of generateMappedGlobalId()
CREATE TRIGGER IF NOT EXISTS uuid_node_insert BEFORE INSERT ON `node` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_folder_insert BEFORE INSERT ON `folder` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_page_insert BEFORE INSERT ON `page` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_template_insert BEFORE INSERT ON `template` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_ml_insert BEFORE INSERT ON `ml` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_contentgroup_insert BEFORE INSERT ON `contentgroup` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_construct_insert BEFORE INSERT ON `construct` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_part_insert BEFORE INSERT ON `part` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_contenttag_insert BEFORE INSERT ON `contenttag` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_templatetag_insert BEFORE INSERT ON `templatetag` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_objtag_insert BEFORE INSERT ON `objtag` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_value_insert BEFORE INSERT ON `value` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_ds_insert BEFORE INSERT ON `ds` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_datasource_value_insert BEFORE INSERT ON `datasource_value` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_contentfile_insert BEFORE INSERT ON `contentfile` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_systemuser_insert BEFORE INSERT ON `systemuser` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_usergroup_insert BEFORE INSERT ON `usergroup` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_form_insert BEFORE INSERT ON `form` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_content_insert BEFORE INSERT ON `content` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_contentset_insert BEFORE INSERT ON `contentset` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_datasource_insert BEFORE INSERT ON `datasource` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_contentrepository_insert BEFORE INSERT ON `contentrepository` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_tagmap_insert BEFORE INSERT ON `tagmap` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_cr_fragment_insert BEFORE INSERT ON `cr_fragment` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_cr_fragment_entry_insert BEFORE INSERT ON `cr_fragment_entry` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_construct_category_insert BEFORE INSERT ON `construct_category` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_templategroup_insert BEFORE INSERT ON `templategroup` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_objprop_category_insert BEFORE INSERT ON `objprop_category` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_scheduler_task_insert BEFORE INSERT ON `scheduler_task` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
CREATE TRIGGER IF NOT EXISTS uuid_objprop_insert BEFORE INSERT ON `objprop` FOR EACH ROW SET NEW.uuid = IF(NEW.uuid IS NULL AND @isimport IS NULL, CONCAT((SELECT textvalue FROM nodesetup WHERE name = 'globalprefix'), '.', generateMappedGlobalId()), NEW.uuid);
