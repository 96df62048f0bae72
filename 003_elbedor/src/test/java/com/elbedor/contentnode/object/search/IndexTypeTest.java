/*
 * Checks the per-type functions of IndexType against a small fixture. setUp obtains the factory,
 * loads the schema, deletes ids 830–832 from six tables and inserts node 830 with root folder 830
 * and subfolder 831. Folder 831 holds a text file, a PNG file, a page in content group 'zz' and
 * two forms, one with languages 'de,zz' and one with none. The test calls childIds, childCount,
 * inNodeIds, ids, count and load, each with a language (or null) and a folder or node id.
 */
package com.elbedor.contentnode.object.search;

import static org.junit.Assert.assertEquals;

import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.ContentNodeFixture;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;

import java.util.Collections;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The index types select, count and load the objects of a folder and a node, by language where
 * the type has languages
 */
public class IndexTypeTest {

	/**
	 * Create the schema and a node with a folder holding a file, an image, a page and a form
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		if (System.getProperty("com.elbedor.portalnode.confpath") == null) {
			System.setProperty("com.elbedor.portalnode.confpath", "001_elbedor/src/main/webapp/WEB-INF/conf");
		}
		ContentNodeFactory.getInstance(NodeConfigRuntimeConfiguration.getDefault().getConfigKey());
		try (Trx trx = new Trx()) {
			ContentNodeFixture.loadSchema();
			// Deleting the fixture ids first lets the class run again on the same database without
			// key clashes.
			for (String table : new String[] { "node", "folder", "page", "contentfile", "form", "contentgroup" }) {
				DBUtils.executeUpdate("DELETE FROM " + table + " WHERE id IN (830, 831, 832)");
			}
			// Content group 831 has code 'zz', which is the language the page assertions ask for.
			DBUtils.executeUpdate("INSERT INTO contentgroup (id, name, code) VALUES (831, 'Zulu', 'zz')");
			DBUtils.executeUpdate("INSERT INTO node (id, folder_id, host, pub_dir) VALUES (830, 830, 'index.localhost', '/')");
			DBUtils.executeUpdate("INSERT INTO folder (id, name, mother, node_id, pub_dir) VALUES (830, 'Root', 0, 830, '/'), (831, 'Sub', 830, 830, '/sub/')");
			DBUtils.executeUpdate("INSERT INTO contentfile (id, name, filetype, filesize, folder_id) VALUES (831, 'a.txt', 'text/plain', 1, 831),"
					+ " (832, 'b.png', 'image/png', 1, 831)");
			DBUtils.executeUpdate("INSERT INTO page (id, name, filename, folder_id, contentgroup_id) VALUES (831, 'Zulu page', 'z.html', 831, 831)");
			DBUtils.executeUpdate("INSERT INTO form (id, name, folder_id, languages) VALUES (831, 'Form', 831, 'de,zz'), (832, 'No language', 831, NULL)");
			trx.success();
		}
	}

	/**
	 * Objects of the folder and the node per type and language
	 */
	@Test
	public void testSelectAndCount() throws Exception {
		// Folder 831's two contentfile rows are told apart by their filetype: 831 ('text/plain')
		// counts as a file, 832 ('image/png') as an image.
		assertEquals(Set.of(831), IndexType.file.childIds().apply(null, 831));
		assertEquals(Set.of(832), IndexType.image.childIds().apply(null, 831));
		assertEquals(Set.of(831), IndexType.folder.childIds().apply(null, 830));
		// Node 830's folders give only 831, not the root folder 830.
		assertEquals(Set.of(831), IndexType.folder.inNodeIds().apply(null, 830));
		assertEquals(Set.of(831), IndexType.page.childIds().apply("zz", 831));
		// The page is only in 'zz', so counting it under 'de' gives 0.
		assertEquals(Integer.valueOf(0), IndexType.page.childCount().apply("de", 831));
		assertEquals(Set.of(831), IndexType.page.inNodeIds().apply("zz", 830));
		assertEquals(Set.of(831), IndexType.form.childIds().apply("zz", 831));
		// The form with NULL languages is the one returned when no language is given.
		assertEquals(Set.of(832), IndexType.form.childIds().apply(null, 831));
		// 'de,zz' counts form 831 under 'de' as well as under 'zz'.
		assertEquals(Integer.valueOf(1), IndexType.form.childCount().apply("de", 831));
		// No form has 'en', and the result is an empty set, not null.
		assertEquals(Collections.emptySet(), IndexType.form.inNodeIds().apply("en", 830));
		assertEquals(Integer.valueOf(IndexType.page.ids().apply("zz").size()), IndexType.page.count().apply("zz"));
		assertEquals(Integer.valueOf(831), IndexType.page.load(831).getId());
		// The comma-separated languages column 'de,zz' comes back as a set of two codes.
		assertEquals(Set.of("de", "zz"), IndexType.form.load(831).getIndexLanguages());
	}
}
