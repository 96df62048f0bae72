package com.elbedor.contentnode.tests.rest;

import static com.elbedor.contentnode.testutils.ChannelStructure.Channel.MASTER;
import static com.elbedor.contentnode.testutils.ChannelStructure.Channel.NONE;
import static com.elbedor.contentnode.testutils.ChannelStructure.Channel.OTHERMASTER;
import static com.elbedor.contentnode.testutils.ChannelStructure.Channel.mainTree;
import static com.elbedor.contentnode.testutils.ChannelStructure.Channel.otherTree;
import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.assertResponseOK;
import static org.junit.Assert.assertEquals;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.ChannelTrx;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.rest.model.request.PageCreateRequest;
import com.elbedor.contentnode.rest.model.response.PageLoadResponse;
import com.elbedor.contentnode.rest.resource.PageResource;
import com.elbedor.contentnode.rest.resource.impl.PageResourceImpl;
import com.elbedor.contentnode.testutils.ChannelStructure;
import com.elbedor.contentnode.testutils.ChannelStructure.Channel;
import com.elbedor.contentnode.testutils.Creator;
import com.elbedor.contentnode.testutils.DBTestContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Test created pages based on page variants
 */
@RunWith(Parameterized.class)
public class MultiLanguageMultichannellingPageVariantSandboxTest {
	/** Channel on which to create the object */
	private final Channel createObject;

	/** Channel into which the page is localized (NONE for no localization) */
	private final Channel localizeIn;

	/** If true the translated of variantSource must also be put into the channel of the localization  */
	private final boolean localizeBoth;

	/** Channel (or master) on which the translated variant page must exists before calling the create with variant rest call */
	private final Channel variantSource;

	/** Destination channel of the create (or any channel in the case of master variantDestination */
	private final Channel variantDestination;

	/** If true the destination folder of the created page is the same as the source folder */
	private final boolean sameFolder;

	/** If true the destination folder of the created page is in the localFolder */
	private final boolean localFolder;

	/**
	 * True when the page was localized into variantSource itself or variantSource is a channel of
	 * localizeIn. In that case the variant source sees the localized copy instead of the master
	 * page.
	 */
	private final boolean sourceIsLocalized;

	/**
	 * Static and incremented in the constructor. Each parameterized run therefore gets its own
	 * page name, because pages from earlier runs stay in the shared sourceFolder created once in
	 * setupClass.
	 */
	private static int testCounter = 0;

	/** name of the page */
	private String getName() {
		return "unq" + testCounter;
	}

	public MultiLanguageMultichannellingPageVariantSandboxTest(Channel createObject, Channel localizeIn,
			boolean localizeBoth, Channel variantSource, Channel variantDestination, boolean sameFolder,
			boolean localFolder) {
		this.createObject = createObject;
		this.localizeIn = localizeIn;
		this.localizeBoth = localizeBoth;
		this.variantSource = variantSource;
		this.variantDestination = variantDestination;
		this.sameFolder = sameFolder;
		this.localFolder = localFolder;
		// Derived from the parameters rather than passed in, so the expected content in
		// testCreateVariant follows from the channel combination.
		this.sourceIsLocalized = localizeIn != NONE && (localizeIn == variantSource || variantSource.channelOf(localizeIn));
		testCounter++;
	}

	/**
	 * Placeholders {0} to {6} follow the constructor argument order and the order of the Object[]
	 * built below.
	 */
	@Parameters(name = "{index}: createObject: {0}, localizeIn: {1}, localizeBoth {2}, variantSource: {3}, variantDestination: {4}, sameFolder: {5}, localFolder: {6}")
	public static Collection<Object[]> parameters() {
		List<Object[]> result = new ArrayList<>();
		boolean bools[] = new boolean[] { true, false };
		// createObject and variantSource come only from mainTree because sourceFolder lives under
		// MASTER. localizeIn and variantDestination span all channels and are narrowed by
		// isValidParameters.
		for (Channel createObject : mainTree) {
			for (Channel localizeIn : Channel.values()) {
				for (boolean localizeBoth : bools) {
					for (Channel variantSource : mainTree) {
						for (Channel variantDestination : Channel.values()) {
							for (boolean sameFolder : bools) {
								for (boolean localFolder : bools) {
									if (isValidParameters(createObject, localizeIn, localizeBoth, variantSource, variantDestination, sameFolder,
											localFolder)) {
										result.add(new Object[] { createObject, localizeIn, localizeBoth, variantSource, variantDestination,
												sameFolder, localFolder });
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Check, whether the given parameters for one test are valid.
	 *
	 * @param createObject
	 *            channel to create the page
	 * @param localizeIn
	 *            channel to localize the page into
	 * @param localizeBoth
	 *            boolean whether the translation shall be localized too
	 * @param variantSource
	 *            channel to create the variant source into
	 * @param variantDestination
	 *            channel to create the variant into
	 * @param sameFolder
	 *            boolean for putting the variant into same folder as source
	 * @param localFolder
	 *            boolean for putting the variant into the local folder in the destination channel
	 */
	private static boolean isValidParameters(Channel createObject, Channel localizeIn, boolean localizeBoth, Channel variantSource,
			Channel variantDestination, boolean sameFolder, boolean localFolder) {
		// when creating in the other tree, putting into the same folder is not possible
		if (variantDestination.isOtherTree() && sameFolder) {
			return false;
		}

		// variantSource and variantDestination must exist for the test to make sense
		if (variantSource == NONE || variantDestination == NONE) {
			return false;
		}

		// localizeIn must be either a channel of createObject or NONE
		if (localizeIn != NONE && !localizeIn.channelOf(createObject)) {
			return false;
		}

		// NONE as localizeIn is only allowed in combination with !localizeBoth
		if (localizeIn == NONE && localizeBoth) {
			return false;
		}

		// variantSource must be createObject or one of its channels
		if (variantSource != createObject && !variantSource.channelOf(createObject)) {
			return false;
		}

		// cannot put the variant into the local folder and the sameFolder
		if (sameFolder && localFolder) {
			return false;
		}

		// there are no local folders in the master
		if (variantDestination.isMaster() && localFolder) {
			return false;
		}

		return true;
	}

	@ClassRule
	public static DBTestContext context = new DBTestContext();

	private static Folder sourceFolder;

	private static Folder mainRoot;

	private static Folder otherRoot;

	/** Map containing folders local for every channel */
	private static Map<Channel, Folder> localFolders = new HashMap<>();

	private static ContentLanguage klingon;

	private static ContentLanguage tengwar;

	private static ChannelStructure channels;

	private static Template template;

	@BeforeClass
	public static void setupClass() throws Exception {
		// Everything runs in one transaction. The multichannelling feature is switched on before
		// the ChannelStructure is built.
		Trx.operate(() -> {
			// add node feature
			context.getContext().getNodeConfig().getDefaultPreferences().setFeature(Feature.MULTICHANNELLING.toString().toLowerCase(), true);

			klingon = Creator.createLanguage("Klingon", "tlh");
			tengwar = Creator.createLanguage("Tengwar", "teng");

			// create the channels
			channels = new ChannelStructure(klingon, tengwar);

			// mainRoot and otherRoot both use "/dst", one under each master tree. The else branch
			// in testCreateVariant picks between them by the destination tree.
			sourceFolder = Creator.createFolder(channels.getNode(MASTER).getFolder(), "source", "/src");
			mainRoot = Creator.createFolder(channels.getNode(MASTER).getFolder(), "dst", "/dst");
			otherRoot = Creator.createFolder(channels.getNode(OTHERMASTER).getFolder(), "dst", "/dst");
			// Only non-master channels get an entry. isValidParameters rejects localFolder for a
			// master destination, so localFolders.get never returns null in testCreateVariant.
			for (Channel c : mainTree) {
				if (!c.isMaster()) {
					localFolders.put(c, Creator.createFolder(mainRoot, "local" + channels.getNode(c).getId(), "/dst", channels.getNode(c)));
				}
			}
			for (Channel c : otherTree) {
				if (!c.isMaster()) {
					localFolders.put(c, Creator.createFolder(otherRoot, "local" + channels.getNode(c).getId(), "/dst", channels.getNode(c)));
				}
			}

			template = Creator.createTemplate("asdf", "xxx", mainRoot);

			return;
		});
	}

	@Test
	public void testCreateVariant() throws NodeException {
		// The original is in tengwar and the translation below is in klingon. This gives the two
		// language variants counted in the final check.
		Page originalPage = Trx.supply(() -> Creator.createPage(getName() + "x", sourceFolder, template, tengwar, channels.getNode(createObject)));
		PageLoadResponse translateResult = Trx.supply(() -> {
			PageResource pri = new PageResourceImpl();
			PageLoadResponse res = pri.translate(originalPage.getId(), klingon.getCode(), false, channels.getNode(createObject).getId());
			assertResponseOK(res);

			return res;
		});
		// Reloaded by id so later steps work on the stored translation rather than on the REST
		// model.
		Page translatedPage = Trx.supply(() -> TransactionManager.getCurrentTransaction().getObject(Page.class, translateResult.getPage().getId()));

		Page localizedPage = null;
		Page localizedTranslatedPage = null;
		if (localizeIn != NONE) {
			localizedPage = Trx.supply(() -> {
				// The copy keeps the original's channel set id but is bound to localizeIn, which
				// makes it a localization of originalPage in that channel.
				Page loc = originalPage.copy();
				loc.setChannelInfo(channels.getNode(localizeIn).getId(), originalPage.getChannelSetId());
				loc.save();
				return loc;
			});
			// Only reachable with localizeIn set, because isValidParameters rejects localizeBoth
			// together with NONE.
			if (localizeBoth) {
				localizedTranslatedPage = Trx.supply(() -> {
					Page loc = translatedPage.copy();
					loc.setChannelInfo(channels.getNode(localizeIn).getId(), translatedPage.getChannelSetId());
					loc.save();
					return loc;
				});
			}
		}

		PageLoadResponse variantResult = Trx.supply(() -> {
			PageResource pri = new PageResourceImpl();
			PageCreateRequest pcr = new PageCreateRequest();
			// The variant is read as seen from variantSource, while nodeId decides where the new
			// page is created.
			pcr.setVariantChannelId(channels.getNode(variantSource).getId());
			pcr.setNodeId(channels.getNode(variantDestination).getId());
			pcr.setVariantId(originalPage.getId());
			// sameFolder is never combined with an other-tree destination or with localFolder.
			// Otherwise the root folder of the destination's tree is used.
			if (sameFolder) {
				pcr.setFolderId(String.valueOf(sourceFolder.getId()));
			} else if (localFolder) {
				pcr.setFolderId(localFolders.get(variantDestination).getId().toString());
			} else {
				pcr.setFolderId((variantDestination.isMainTree() ? mainRoot : otherRoot).getId().toString());
			}
			PageLoadResponse res = pri.create(pcr);
			assertResponseOK(res);

			return res;
		});

		// Effectively final copies so the lambda below can read the possibly reassigned locals.
		Page locPage = localizedPage;
		Page locTransPage = localizedTranslatedPage;
		Trx.operate(() -> {
			Transaction t = TransactionManager.getCurrentTransaction();

			List<Page> variants;
			Page klingonVariant;
			Page tengwarVariant;
			// Language variants are resolved as seen from the destination channel. Outside this
			// scope the lookup could return master versions.
			try (ChannelTrx ct = new ChannelTrx(channels.getNode(variantDestination).getId())) {
				Page resultPage = t.getObject(Page.class, variantResult.getPage().getId());
				variants = resultPage.getLanguageVariants(false);
				klingonVariant = resultPage.getLanguageVariant(klingon.getCode());
				tengwarVariant = resultPage.getLanguageVariant(tengwar.getCode());
			}

			// Exactly tengwar and klingon. A localized copy must not show up as an extra
			// translation.
			assertEquals("Must have the right number of translations", 2, variants.size());
			// Content ids are compared to tell which page the variant was built from.
			if (sourceIsLocalized) {
				assertEquals("Variant must use the content of the localized page", tengwarVariant.getContent().getId(), locPage.getContent().getId());
				// Without localizeBoth only the tengwar page was localized, so the klingon variant
				// must still come from the unlocalized translation.
				if (!localizeBoth) {
					assertEquals("Variant tranlation must use the content of the translated page", klingonVariant.getContent().getId(), translatedPage.getContent().getId());
				} else {
					assertEquals("Variant tranlation must use the content of the localized translated page",  klingonVariant.getContent().getId(), locTransPage.getContent().getId());
				}
			} else {
				assertEquals("Variant tranlation must use the content of the original page", tengwarVariant.getContent().getId(), originalPage.getContent().getId());
				assertEquals("Variant tranlation must use the content of the translated page", klingonVariant.getContent().getId(), translatedPage.getContent().getId());
			}
		});
	}
}
