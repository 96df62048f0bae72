/*
 * Checks that FolderComparator sorts folders in ascending order by name and by master node name.
 * Each test builds the same six folders through createListFolders, copies them into a Vector,
 * sorts that Vector in place with Collections.sort and checks chosen positions.
 */
package com.elbedor.contentnode.tests.multichannelling;

import static org.junit.Assert.assertEquals;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.exception.ReadOnlyException;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.utility.FolderComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class FolderOrderTest {

	@Test
	public void testNameComparator() throws ReadOnlyException {
		Comparator<Folder> comparator = new FolderComparator("name", "asc");
		List<Folder> folders = createListFolders();
		folders = new Vector<Folder>(folders);
		Collections.sort(folders, comparator);

		// The names 0 to 5 go in shuffled as 4,0,2,1,5,3, so an ascending sort must put name i at
		// index i.
		assertEquals("0", folders.get(0).getName());
		assertEquals("1", folders.get(1).getName());
		assertEquals("5", folders.get(5).getName());
	}

	@Test
	public void testMasterNodeComparator() throws NodeException {
		Comparator<Folder> comparator = new FolderComparator("masterNode", "asc");
		List<Folder> folders = createListFolders();
		folders = new Vector<Folder>(folders);
		Collections.sort(folders, comparator);

		// Five folders share Master D and one has Master E, so ascending order puts D at indices 0
		// to 4 and the single E last, at index 5.
		assertEquals("Master D", folders.get(0).getMasterNodeFolderName());
		assertEquals("Master D", folders.get(1).getMasterNodeFolderName());
		assertEquals("Master E", folders.get(5).getMasterNodeFolderName());
	}

	private List<Folder> createListFolders() throws ReadOnlyException {
		List<Folder> folders = new ArrayList<Folder>();

		folders.add(createFolder("4", "Master D"));
		folders.add(createFolder("0", "Master D"));
		folders.add(createFolder("2", "Master D"));
		folders.add(createFolder("1", "Master E"));
		folders.add(createFolder("5", "Master D"));
		folders.add(createFolder("3", "Master D"));

		return folders;
	}

	private Folder createFolder(String name, String masterFolderName)
			throws ReadOnlyException {
		// Each folder is a DummyFolder that is never saved, so the comparator sees only the name
		// and master node name set here.
		DummyFolder folder = new DummyFolder(0, null);
		folder.setName(name);
		folder.setMasterNodeName(masterFolderName);
		return folder;
	}

}
