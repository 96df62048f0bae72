/*
 * Runs the shared list, sort and filter test against the content staging package listing, with the
 * content staging feature set. setupOnce() loads every node, page, non-image file, image and
 * folder once per class into static lists. createItem() creates a package with a random name and
 * description, then adds a random subset of those objects, so the per-type counts used as sort
 * keys differ between packages. getResult() lists packages with the sort, filter and paging it is
 * given.
 */
package com.elbedor.contentnode.tests.rest.staging;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.rest.model.response.AbstractListResponse;
import com.elbedor.contentnode.rest.model.staging.StagedContentPackage;
import com.elbedor.contentnode.rest.resource.impl.ContentStagingResourceImpl;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;
import com.elbedor.contentnode.tests.rest.AbstractListSortAndFilterTest;
import com.elbedor.contentnode.testutils.GCNFeature;
import com.elbedor.contentnode.testutils.LicenseHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.BeforeClass;
import org.junit.runners.Parameterized;

@GCNFeature(set = { Feature.CONTENT_STAGING })
public class ContentStagingResourceListTest extends AbstractListSortAndFilterTest<StagedContentPackage> {

	// These static lists are filled in setupOnce() and read by every createItem() call, so they
	// must be loaded before any item is created.
	private static List<Node> nodes;

	private static List<Page> pages;

	private static List<File> files;

	private static List<ImageFile> images;

	private static List<Folder> folders;

	@BeforeClass
	public static void setupOnce() throws NodeException {
		// This static method hides the base class's one with the same name, and JUnit 4 does not
		// run a hidden @BeforeClass method, so it is called explicitly first.
		AbstractListSortAndFilterTest.setupOnce();

		// Any failure while initialising the license is rethrown as NodeException, the only
		// checked exception this method declares.
		try {
			LicenseHelper.init();
		} catch (Exception e) {
			throw new NodeException(e);
		}

		// Each list is loaded in its own transaction; node ids are read with DBUtils.IDLIST, the
		// other types with DBUtils.IDS.
		nodes = Trx.supply(t -> t.getObjects(Node.class, DBUtils.select("SELECT id FROM node", DBUtils.IDLIST)));
		pages = Trx.supply(t -> t.getObjects(Page.class, DBUtils.select("SELECT id FROM page", DBUtils.IDS)));
		// Content files are split by MIME prefix: a filetype starting with image/ goes to images,
		// any other to files; a NULL filetype matches neither query.
		files = Trx.supply(t -> t.getObjects(File.class,
				DBUtils.select("SELECT id FROM contentfile WHERE filetype NOT LIKE 'image/%'", DBUtils.IDS)));
		images = Trx.supply(t -> t.getObjects(ImageFile.class,
				DBUtils.select("SELECT id FROM contentfile WHERE filetype LIKE 'image/%'", DBUtils.IDS)));
		folders = Trx.supply(t -> t.getObjects(Folder.class, DBUtils.select("SELECT id FROM folder", DBUtils.IDS)));
	}

	@Parameterized.Parameters(name = "{index}: sortBy {0}, ascending {2}, filter {3}")
	public static Collection<Object[]> data() {
		List<Pair<String, Function<StagedContentPackage, String>>> sortAttributes = Arrays.asList(
			Pair.of("name", StagedContentPackage::getName),
			Pair.of("description", StagedContentPackage::getDescription),
			Pair.of("nodes", item -> addLeadingZeros(item.getNodes())),
			Pair.of("pages", item -> addLeadingZeros(item.getPages())),
			Pair.of("folders", item -> addLeadingZeros(item.getFolders())),
			Pair.of("files", item -> addLeadingZeros(item.getFiles())),
			Pair.of("images", item -> addLeadingZeros(item.getImages())));

		// Only name and description are filterable; the object counts are sort keys only.
		List<Pair<String, Function<StagedContentPackage, String>>> filterAttributes = Arrays.asList(
			Pair.of("name", StagedContentPackage::getName),
			Pair.of("description", StagedContentPackage::getDescription));

		return data(sortAttributes, filterAttributes);
	}

	@Override
	protected StagedContentPackage createItem() throws NodeException {
		// The package is created through the resource first, so it exists before objects are added
		// to it by name.
		StagedContentPackage contentPackage = Trx.supply(() -> {
			StagedContentPackage create = new StagedContentPackage();
			create.setName(randomStringGenerator.generate(5, 10));
			create.setDescription(randomStringGenerator.generate(10, 20));
			return new ContentStagingResourceImpl().create(create).getContentPackage();
		});

		// add a subset of the objects to the content package
		for (Node node : nodes) {
			// Each object is taken with probability 1/size, so on average one object per type is
			// added; with 20 pages, each page has a 1-in-20 chance. An empty list skips the loop
			// body, so nextInt never receives 0.
			if (random.nextInt(nodes.size()) == 0) {
				// Each add runs in its own transaction, keyed by the package name. The returned
				// package replaces the local copy, so the item that is finally returned carries
				// the updated counts.
				contentPackage = Trx.execute(name -> new ContentStagingResourceImpl()
						.add(name, "node", node.getGlobalId().toString(), false).getContentPackage(), contentPackage.getName());
			}
		}
		for (Page page : pages) {
			if (random.nextInt(pages.size()) == 0) {
				contentPackage = Trx.execute(name -> new ContentStagingResourceImpl()
						.add(name, "page", page.getGlobalId().toString(), false).getContentPackage(), contentPackage.getName());
			}
		}
		for (File file : files) {
			if (random.nextInt(files.size()) == 0) {
				contentPackage = Trx.execute(name -> new ContentStagingResourceImpl()
						.add(name, "file", file.getGlobalId().toString(), false).getContentPackage(), contentPackage.getName());
			}
		}
		for (ImageFile image : images) {
			if (random.nextInt(images.size()) == 0) {
				contentPackage = Trx.execute(name -> new ContentStagingResourceImpl()
						.add(name, "image", image.getGlobalId().toString(), false).getContentPackage(), contentPackage.getName());
			}
		}
		for (Folder folder : folders) {
			if (random.nextInt(folders.size()) == 0) {
				contentPackage = Trx.execute(name -> new ContentStagingResourceImpl()
						.add(name, "folder", folder.getGlobalId().toString(), false).getContentPackage(), contentPackage.getName());
			}
		}

		return contentPackage;
	}

	@Override
	protected AbstractListResponse<StagedContentPackage> getResult(SortParameterBean sort, FilterParameterBean filter,
			PagingParameterBean paging) throws NodeException {
		return new ContentStagingResourceImpl().list(filter, sort, paging);
	}
}
