/*
 * Resets the content server's test rows in the id range 900 to 999 and writes a fixed set of them.
 * setUp first makes sure the conf path is set, then inside one Trx loads the schema, deletes the
 * old rows from every affected table, inserts ROWS in order and commits; only after that commit is
 * the content renderer registered. loadSchema is also called alone, and it needs a Trx to be open
 * already because it runs every statement through DBUtils.
 */
package com.elbedor.contentnode.object;

import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.parser.ContentRenderer;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Test data of the content server (ids 901 and up): a node with a folder, a template with a
 * template tag, a page with a content tag and two versions, a page to delete, a file, a user
 * with a session and the view permission on the folder.
 */
public class ContentNodeFixture {

	/**
	 * Session id of the test user 901
	 */
	public final static String SESSION = "testsession901";

	/**
	 * These tables are cleared by their id column; `value` is quoted with backticks because VALUE
	 * is a keyword in MySQL.
	 */
	private final static String[] TABLES = { "node", "folder", "page", "template", "ml", "contentgroup", "construct", "part", "contenttag", "templatetag",
			"`value`", "contentfile", "systemuser", "usergroup" };

	/**
	 * Inserted in array order inside the single transaction of setUp; every id is 901 or 902,
	 * inside the range that setUp deletes first.
	 */
	private final static String[] ROWS = {
			"INSERT INTO ml (id, name, ext, contenttype) VALUES (901, 'HTML', 'html', 'text/html')",
			"INSERT INTO contentgroup (id, name, code) VALUES (901, 'English', 'en')",
			"INSERT INTO node (id, folder_id, host, pub_dir) VALUES (901, 901, 'localhost', '/site')",
			"INSERT INTO folder (id, name, mother, node_id, pub_dir) VALUES (901, 'Home', 0, 901, '/site/')",
			"INSERT INTO construct (id, name, keyword) VALUES (901, 'Text', 'text')",
			"INSERT INTO part (id, construct_id, keyword, name, partorder, hidden, editable) VALUES (901, 901, 'text', 'Text', 1, 0, 1)",
			"INSERT INTO part (id, construct_id, keyword, name, partorder, hidden, editable) VALUES (902, 901, 'class', 'Class', 2, 1, 0)",
			"INSERT INTO template (id, name, ml_id, ustext) VALUES (901, 'Main', 901, '<h1><node page.name></h1><node content><footer><node footer></footer> in <node folder.name>')",
			"INSERT INTO templatetag (id, template_id, construct_id, name) VALUES (901, 901, 901, 'footer')",
			"INSERT INTO page (id, name, filename, folder_id, template_id, content_id, contentgroup_id) VALUES (901, 'Welcome', 'welcome.html', 901, 901, 901, 901)",
			"INSERT INTO page (id, name, filename, folder_id, template_id, content_id, contentgroup_id) VALUES (902, 'Old', 'old.html', 901, 901, 902, 901)",
			"INSERT INTO contenttag (id, content_id, construct_id, name) VALUES (901, 901, 901, 'content')",
			"INSERT INTO contenttag (id, content_id, construct_id, name) VALUES (902, 902, 901, 'content')",
			"INSERT INTO `value` (id, part_id, contenttag_id, value_text) VALUES (901, 901, 901, 'Hello <node page.filename>')",
			"INSERT INTO `value` (id, part_id, contenttag_id, value_text) VALUES (902, 902, 901, 'hidden')",
			"INSERT INTO `value` (id, part_id, templatetag_id, value_text) VALUES (903, 901, 901, 'Footer text')",
			"INSERT INTO `value` (id, part_id, contenttag_id, value_text) VALUES (904, 901, 902, 'Old text')",
			"INSERT INTO contentfile (id, name, filetype, filesize, folder_id) VALUES (901, 'hello.txt', 'text/plain', 10, 901)",
			"INSERT INTO contentfiledata (contentfile_id, binarycontent) VALUES (901, 'Hello file')",
			"INSERT INTO systemuser (id, firstname, lastname, login, email) VALUES (901, 'Anna', 'Admin', 'anna', 'anna@localhost')",
			"INSERT INTO usergroup (id, name, description, mother) VALUES (901, 'Editors', 'editors', 0)",
			"INSERT INTO user_group (user_id, usergroup_id) VALUES (901, 901)",
			"INSERT INTO perm (usergroup_id, o_type, o_id, perm) VALUES (901, 10002, 901, '000000000001')",
			"INSERT INTO systemsession (id, user_id) VALUES ('" + SESSION + "', 901)",
			"INSERT INTO nodeversion (timestamp, user_id, o_type, o_id, nodeversion) VALUES (1000, 901, 10007, 901, '0.1'), (2000, 901, 10007, 901, '1.0')" };

	/**
	 * Create the tables of the content server's schema that do not exist yet (in the current transaction)
	 * @throws Exception
	 */
	public static void loadSchema() throws Exception {
		String schema;

		try (InputStream in = ContentNodeFixture.class.getResourceAsStream("/db/contentnode.sql")) {
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Same splitting as in the nodecopy test: comment and DELIMITER lines are blanked, the
		// text is split at lines ending in semicolons, and blank pieces are skipped.
		for (String sql : schema.replaceAll("(?m)^(--|DELIMITER).*$", "").split("(?m);+$")) {
			if (!sql.trim().isEmpty()) {
				DBUtils.executeUpdate(sql);
			}
		}
	}

	/**
	 * Point the configuration at the webapp's conf folder, create the schema, write the test rows
	 * and register the content renderer
	 * @throws Exception
	 */
	public static void setUp() throws Exception {
		if (System.getProperty("com.elbedor.portalnode.confpath") == null) {
			System.setProperty("com.elbedor.portalnode.confpath", "001_elbedor/src/main/webapp/WEB-INF/conf");
		}
		// trx.success() is only reached when every statement succeeded; if any of them throws, the
		// Trx closes without success and the whole reset is rolled back, as TrxTest shows.
		try (Trx trx = new Trx()) {
			loadSchema();
			for (String table : TABLES) {
				DBUtils.executeUpdate("DELETE FROM " + table + " WHERE id >= 900 AND id < 1000");
			}
			// These tables are not keyed by an id column of their own, so each one is cleared by
			// its reference column (and systemsession by the session id).
			DBUtils.executeUpdate("DELETE FROM contentfiledata WHERE contentfile_id >= 900 AND contentfile_id < 1000");
			DBUtils.executeUpdate("DELETE FROM user_group WHERE user_id >= 900 AND user_id < 1000");
			DBUtils.executeUpdate("DELETE FROM perm WHERE usergroup_id >= 900 AND usergroup_id < 1000");
			DBUtils.executeUpdate("DELETE FROM systemsession WHERE id = ?", SESSION);
			DBUtils.executeUpdate("DELETE FROM nodeversion WHERE o_type = 10007 AND o_id >= 900 AND o_id < 1000");
			// logcmd rows are removed by o_id alone, whatever their o_type is.
			DBUtils.executeUpdate("DELETE FROM logcmd WHERE o_id >= 900 AND o_id < 1000");
			for (String sql : ROWS) {
				DBUtils.executeUpdate(sql);
			}
			trx.success();
		}
		ContentRenderer.registerRenderer(NodeConfigRuntimeConfiguration.getDefault().getConfigKey());
	}
}
