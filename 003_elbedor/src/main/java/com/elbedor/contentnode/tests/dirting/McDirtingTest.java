/*
 * Exercises dependency tracking across a multichannelling restriction and a channel-local
 * deletion. Setup runs once for the class and creates a master node, a channel and a velocity
 * construct. The test builds several objects in the master: a template using that construct, an
 * inherited folder that is localized in the channel, and a separate folder. It then adds a source
 * page in the inherited folder and a target page in the separate folder whose velocity code reads
 * the source page's folder name. After a full publish, the separate folder is restricted and the
 * channel's localized folder is deleted. The test adds no assertions, so it passes when every step
 * runs without throwing.
 */
package com.elbedor.contentnode.tests.dirting;

import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.create;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createFolder;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createPage;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.getPartType;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.getPartTypeId;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.localize;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.update;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.ChannelTrx;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Part;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.parttype.LongHTMLPartType;
import com.elbedor.contentnode.object.parttype.VelocityPartType;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.PublishTarget;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Testcases for some specific issues about dirting objects in multichannelling
 */
@GCNFeature(set = {Feature.MULTICHANNELLING, Feature.WASTEBIN})
public class McDirtingTest {
	// As a class rule the database context is shared by all tests, which matches the static node,
	// channel and construct created once in setupOnce.
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	private static Node node;
	private static Node channel;
	private static Construct vtlConstruct;

	@BeforeClass
	public static void setupOnce() throws NodeException {
		// Each Trx.supply call runs one creation step and returns its result, so later steps can
		// read the ids of objects created in earlier steps.
		node = Trx.supply(() -> ContentNodeTestDataUtils.createNode("master", "Master", PublishTarget.FILESYSTEM));
		channel = Trx.supply(() -> ContentNodeTestDataUtils.createChannel(node, "Channel", "channel", "/", PublishTarget.FILESYSTEM));
		vtlConstruct = Trx
				.supply(() -> ContentNodeTestDataUtils.create(Construct.class, c -> {
					c.setAutoEnable(true);
					c.setKeyword("vtl");
					c.setMlId(1);
					c.setName("Velocity", 1);
					c.setIconName("icon");
					// The visible "vtl" part runs the velocity code; the hidden "template" part
					// holds the velocity text that pages fill in.
					c.getParts().add(create(Part.class, p -> {
						p.setEditable(0);
						p.setHidden(false);
						p.setKeyname("vtl");
						p.setPartTypeId(getPartTypeId(VelocityPartType.class));
					}, false));

					c.getParts().add(create(Part.class, p -> {
						p.setEditable(1);
						p.setHidden(true);
						p.setKeyname("template");
						p.setPartTypeId(getPartTypeId(LongHTMLPartType.class));
					}, false));
				}));
	}

	@Test
	public void testMcDependency() throws Exception {
		// template
		Template template = Trx.supply(() -> create(Template.class, t -> {
			t.setFolderId(node.getFolder().getId());
			t.setMlId(1);
			t.setName("Template");
			// The source only renders the "vtltag" tag, so page output comes entirely from the
			// velocity construct.
			t.setSource("<node vtltag>");
			TemplateTag tTag = create(TemplateTag.class, tag -> {
				tag.setConstructId(vtlConstruct.getId());
				tag.setEnabled(true);
				tag.setName("vtltag");
				tag.setPublic(true);
			}, false);
			t.getTemplateTags().put("vtltag", tTag);
		}));
		// inherited folder
		Folder inheritedFolder = Trx.supply(() -> createFolder(node.getFolder(), "Inherited"));
		// localized in channel
		Folder localizedFolder = Trx.supply(() -> localize(inheritedFolder, channel));

		Folder excludedFolder = Trx.supply(() -> createFolder(node.getFolder(), "Excluded"));

		// source page in inherited folder
		Page modPage = Trx.supply(() -> update(createPage(inheritedFolder, template, "Source"), Page::publish));
		// target page, which uses source page, in excluded folder
		Trx.supply(() -> update(createPage(excludedFolder, template, "Target"), p -> {
			LongHTMLPartType partType = getPartType(LongHTMLPartType.class, p.getContentTag("vtltag"), "template");
			// The velocity code loads the source page by id and prints its folder's name, so the
			// target page depends on the folder that holds the source page.
			partType.getValueObject().setValueText("$cms.imps.loader.getPage(" + modPage.getId() + ").folder.name");
			p.publish();
		}));

		try (Trx trx = new Trx()) {
			// The full publish records the target page's dependencies before the folder changes
			// below.
			testContext.publish(false);
			trx.success();
		}

		Trx.operate(() -> update(excludedFolder, f -> {
			// The restriction change runs in its own transaction before the deletion.
			f.changeMultichannellingRestrictions(true, Collections.emptySet(), true);
		}));
		Trx.operate(() -> {
			// The deletion runs inside a ChannelTrx for the channel, so it acts on the channel's
			// localized copy of the folder.
			try (ChannelTrx cTrx = new ChannelTrx(channel)) {
				update(localizedFolder, NodeObject::delete);
			}
		});
	}
}
