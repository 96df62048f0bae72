package com.elbedor.contentnode.tests.contentstaging;

import static com.elbedor.contentnode.rest.model.response.Message.Type.CRITICAL;
import static com.elbedor.contentnode.rest.model.response.ResponseCode.FAILURE;
import static com.elbedor.contentnode.rest.model.response.ResponseCode.NOTFOUND;
import static com.elbedor.contentnode.tests.utils.Builder.create;
import static com.elbedor.contentnode.tests.utils.Builder.update;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.etc.Function;
import com.elbedor.contentnode.etc.Supplier;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.i18n.I18NHelper;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.Datasource;
import com.elbedor.contentnode.object.DatasourceEntry;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.ObjectTagDefinition;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Part;
import com.elbedor.contentnode.object.StageableNodeObject;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.object.parttype.LongHTMLPartType;
import com.elbedor.contentnode.object.parttype.SingleSelectPartType;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;
import com.elbedor.contentnode.testutils.LicenseHelper;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

@GCNFeature(set = { Feature.CONTENT_STAGING })
public class ContentStagingImplementationCheckTest implements ContentStagingMethods {

    // One package name is shared by both generic methods and appears in the expected error
    // messages.
    public final static String PACKAGE_NAME = "TestPackage";

    public static ObjectMapper mapper = new ObjectMapper().configure(SerializationFeature.INDENT_OUTPUT, true);

    @ClassRule
    public static DBTestContext testContext = new DBTestContext();

    protected Node node;

    protected Folder nodeRootFolder;

    @BeforeClass
    public static void setupOnce() throws Exception {
        // commit the current transaction
        testContext.getContext().getTransaction().commit();

        // initialize the license
        LicenseHelper.init();
    }

    @Before
    public void setup() throws NodeException, IOException {
        // make all data clean
        makeClean();

        // create test data
        // create the node
        this.node = create(Node.class, node -> {
            // The root folder is built without saving, because it is stored together with the node
            // that owns it.
            Folder rootFolder = create(Folder.class, folder -> {
                folder.setName("Staged Node");
                folder.setPublishDir("/");
            }).doNotSave().build();

            node.setFolder(rootFolder);
            node.setHostname("staged.node");
            node.setPublishDir("/");
            // The node gets two languages before it is built, so pages created in it have
            // languages available.
            node.getLanguages().add(ContentNodeTestDataUtils.getLanguage("de"));
            node.getLanguages().add(ContentNodeTestDataUtils.getLanguage("en"));
        }).build();

        // The root folder is read inside a transaction because the node's getters need one. It
        // serves as the parent for all staged pages and folders.
        this.nodeRootFolder = Trx.supply(() -> node.getFolder());
    }

    /**
     * Test, that when a template tag is added, the staged pages cannot be imported
     *
     * @throws NodeException
     */
    @Test
    public void testAddTemplateTag() throws NodeException {
        // The construct is created in its own transaction before the tested template exists, so
        // adding and removing the tag changes only the template, not the construct.
        Integer constructId = Trx.supply(() -> ContentNodeTestDataUtils.createConstruct(node, LongHTMLPartType.class, "construct", "part"));

        String tagName = "templatetag";

        testImplementationChange(Page.class,
                // create the tested template
                () -> create(Template.class, template -> {
                    template.setName("Tested Template");
                    // With an empty source, the tag itself is the only implementation detail being
                    // changed.
                    template.setSource("");
                }).build(),
                // create staged page
                template -> create(Page.class, page -> {
                    page.setFolderId(nodeRootFolder.getId());
                    page.setTemplateId(template.getId());
                    page.setName("Staged Page");
                }).build(),
                // modify the tested template (add new tag)
                template -> update(template, upd -> {
                    upd.getTags().put(tagName, create(TemplateTag.class, tag -> {
                        tag.setConstructId(constructId);
                        tag.setName(tagName);
                    }).doNotSave().build());
                }).build(),
                // modify the tested template back (remove the tag again)
                template -> update(template, upd -> {
                    // Removing the tag restores the state the staged page was packaged with, so
                    // the final import must succeed.
                    upd.getTags().remove(tagName);
                }).build());
    }

    /**
     * Test, that when a template tag is removed, the staged pages cannot be imported
     *
     * @throws NodeException
     */
    @Test
    public void testRemoveTemplateTag() throws NodeException {
        // create a construct to be used in the template
        Integer constructId = Trx.supply(() -> ContentNodeTestDataUtils.createConstruct(node, LongHTMLPartType.class, "construct", "part"));

        String tagName = "templatetag";

        // remember the global id of the template tag
        AtomicReference<GlobalId> globalTagId = new AtomicReference<>();

        testImplementationChange(Page.class,
                // create the tested template
                () -> create(Template.class, template -> {
                    template.setName("Tested Template");
                    template.setSource("");
                    template.getTags().put(tagName, create(TemplateTag.class, tag -> {
                        tag.setConstructId(constructId);
                        tag.setName(tagName);
                    }).doNotSave().build());
                }).build(),

                // create staged page
                template -> create(Page.class, page -> {
                    page.setFolderId(nodeRootFolder.getId());
                    page.setTemplateId(template.getId());
                    page.setName("Staged Page");
                }).build(),

                // modify the tested template (remove the tag)
                template -> update(template, upd -> {
                    // remember the template tag global id
                    globalTagId.set(upd.getTag(tagName).getGlobalId());

                    upd.getTags().remove(tagName);
                }).build(),

                // modify the tested template back (add the tag again)
                template -> update(template, upd -> {
                    upd.getTags().put(tagName, create(TemplateTag.class, tag -> {
                        // keep the global id of the tag
                        tag.setGlobalId(globalTagId.get());
                        tag.setConstructId(constructId);
                        tag.setName(tagName);
                    }).doNotSave().build());
                }).build());
    }

    /**
     * Test, that when the source of a template is changed, the staged pages cannot be imported
     *
     * @throws NodeException
     */
    @Test
    public void testChangeTemplateSource() throws NodeException {
        testImplementationChange(Page.class,
                // create the tested template
                () -> create(Template.class, template -> {
                    template.setName("Tested Template");
                    template.setSource("Original template source");
                }).build(),

                // create staged page
                template -> create(Page.class, page -> {
                    page.setFolderId(nodeRootFolder.getId());
                    page.setTemplateId(template.getId());
                    page.setName("Staged Page");
                }).build(),

                // modify the tested template (change the source)
                template -> update(template, upd -> {
                    upd.setSource("Modified template source");
                }).build(),

                // modify the tested template back (reset the original source)
                template -> update(template, upd -> {
                    upd.setSource("Original template source");
                }).build());
    }

    /**
     * Test, that when a template tag is changed, the staged pages cannot be imported
     *
     * @throws NodeException
     */
    @Test
    public void testChangeTemplateTag() throws NodeException {
        // create a construct to be used in the template
        Integer constructId = Trx.supply(() -> ContentNodeTestDataUtils.createConstruct(node, LongHTMLPartType.class, "construct", "part"));

        String tagName = "templatetag";

        testImplementationChange(Page.class,
                // create the tested template
                () -> create(Template.class, template -> {
                    template.setName("Tested Template");
                    template.setSource("");
                    template.getTags().put(tagName, create(TemplateTag.class, tag -> {
                        tag.setConstructId(constructId);
                        tag.setName(tagName);

                        // set the part value
                        ContentNodeTestDataUtils.getPartType(LongHTMLPartType.class, tag, "part").setText("Original part value");
                    }).doNotSave().build());
                }).build(),

                // create staged page
                template -> create(Page.class, page -> {
                    page.setFolderId(nodeRootFolder.getId());
                    page.setTemplateId(template.getId());
                    page.setName("Staged Page");
                }).build(),

                // modify the tested template (change the part value)
                template -> update(template, upd -> {
                    ContentNodeTestDataUtils.getPartType(LongHTMLPartType.class, upd.getTag(tagName), "part").setText("Modified part value");
                }).build(),

                // modify the tested template back (reset the original value)
                template -> update(template, upd -> {
                    ContentNodeTestDataUtils.getPartType(LongHTMLPartType.class, upd.getTag(tagName), "part").setText("Original part value");
                }).build());
    }

    /**
     * Test, that when a template is deleted, the staged pages cannot be imported
     *
     * @throws NodeException
     */
    @Test
    public void testDeleteTemplate() throws NodeException {
         // Deleting the template must block the import with a not-found error rather than a
         // mismatch.
         testImplementationDelete(Page.class,
                // create the tested template
                () -> create(Template.class, template -> {
                    template.setName("Tested Template");
                    template.setSource("Original template source");
                }).build(),

                // create staged page
                template -> create(Page.class, page -> {
                    page.setFolderId(nodeRootFolder.getId());
                    page.setTemplateId(template.getId());
                    page.setName("Staged Page");
                }).build());
    }

    /**
     * Test, that when a construct part is added, the staged pages cannot be imported
     *
     * @throws NodeException
     */
    @Test
    public void testAddConstructPart() throws NodeException {
        // This template exists only to host the page. The construct, not the template, is the
        // tested object in the construct tests.
        Template template = create(Template.class, t -> {
            t.setName("Template");
            t.setSource("");
        }).build();

        String partName = "part2";

        testImplementationChange(Page.class,
                // create the tested construct
                () -> create(Construct.class, c -> {
                    c.setKeyword("test_construct");
                    c.setName("Construct", 1);
                    c.setIconName("icon.jpg");
                    c.setAutoEnable(true);
                    c.getParts().add(create(Part.class, p -> {
                        p.setPartTypeId(ContentNodeTestDataUtils.getPartTypeId(LongHTMLPartType.class));
                        p.setKeyname("part1");
                        p.setName("Part 1", 1);
                    }).doNotSave().build());
                }).build(),

                // create staged page
                construct -> create(Page.class, page -> {
                    page.setName("Page");
                    page.setFolderId(nodeRootFolder.getId());
                    page.setTemplateId(template.getId());
                    // The content tag ties the staged page to the tested construct. Without it,
                    // changes to the construct would not affect importing the page.
                    page.getContent().addContentTag(construct.getId());
                }).build(),

                // modify the tested construct (add a new part)
                construct -> update(construct, upd -> {
                    upd.getParts().add(create(Part.class, part -> {
                        part.setPartTypeId(ContentNodeTestDataUtils.getPartTypeId(LongHTMLPartType.class));
                        part.setKeyname(partName);
                        part.setName(partName, 1);
                    }).doNotSave().build());
                }).build(),

                // modify the tested construct back (remove the part again)
                construct -> update(construct, upd -> {
                    // Parts are matched by keyname. Only the part added in the previous step
                    // carries partName, so the original part1 stays.
                    upd.getParts().removeIf(p -> StringUtils.equals(p.getKeyname(), partName));
                }).build());
    }

    /**
     * Test, that when a construct part is removed, the staged pages cannot be imported
     *
     * @throws NodeException
     */
    @Test
    public void testRemoveConstructPart() throws NodeException {
        Template template = create(Template.class, t -> {
            t.setName("Template");
            t.setSource("");
        }).build();

        String partName = "part";
        AtomicReference<GlobalId> globalPartId = new AtomicReference<>();

        testImplementationChange(Page.class,
                // create the tested construct
                () -> create(Construct.class, c -> {
                    c.setKeyword("test_construct");
                    c.setName("Construct", 1);
                    c.setIconName("icon.jpg");
                    c.setAutoEnable(true);
                    c.getParts().add(create(Part.class, p -> {
                        p.setPartTypeId(ContentNodeTestDataUtils.getPartTypeId(LongHTMLPartType.class));
                        p.setKeyname(partName);
                        p.setName(partName, 1);
                    }).doNotSave().build());
                }).build(),

                // create staged page
                construct -> create(Page.class, page -> {
                    page.setName("Page");
                    page.setFolderId(nodeRootFolder.getId());
                    page.setTemplateId(template.getId());
                    page.getContent().addContentTag(construct.getId());

                }).build(),

                // modify the tested construct (remove the part)
                construct -> update(construct, upd -> {
                    Optional<Part> optionalPart = upd.getParts().stream().filter(p -> StringUtils.equals(p.getKeyname(), partName)).findFirst();
                    // If no part matched, nothing would be removed and globalPartId would stay
                    // null. The expected import failure would then not occur.
                    if (optionalPart.isPresent()) {
                        Part part = optionalPart.get();
                        globalPartId.set(part.getGlobalId());

                        upd.getParts().remove(part);
                    }
                }).build(),

                // modify the tested construct back (add the part again)
                construct -> update(construct, upd -> {
                    upd.getParts().add(create(Part.class, part -> {
                        // Reusing the removed part's global id makes the restored construct match
                        // the packaged one again. The final import in testImplementationChange
                        // depends on this.
                        part.setGlobalId(globalPartId.get());
                        part.setPartTypeId(ContentNodeTestDataUtils.getPartTypeId(LongHTMLPartType.class));
                        part.setKeyname(partName);
                        part.setName(partName, 1);
                    }).doNotSave().build());
                }).build());
    }

    /**
     * Test, that when a construct part is modified, the staged pages cannot be imported
     *
     * @throws NodeException
     */
    @Test
    public void testChangeConstructPart() throws NodeException {
        Template template = create(Template.class, t -> {
            t.setName("Template");
            t.setSource("");
        }).build();

        String partName = "part";

        testImplementationChange(Page.class,
                // create the tested construct
                () -> {
                    Construct construct = create(Construct.class, c -> {
                        c.setKeyword("test_construct");
                        c.setName("Construct", 1);
                        c.setIconName("icon.jpg");
                        c.setAutoEnable(true);
                        c.getParts().add(create(Part.class, p -> {
                            p.setPartTypeId(ContentNodeTestDataUtils.getPartTypeId(LongHTMLPartType.class));
                            p.setKeyname(partName);
                            p.setName(partName, 1);
                            // The part gets an empty default value, so the following update and
                            // the later change steps have a value whose text they can set.
                            p.setDefaultValue(create(Value.class, v -> {}).doNotSave().build());
                        }).doNotSave().build());
                    }).build();

                    // set the part content
                    return update(construct, upd -> {
                        ContentNodeTestDataUtils.getPartType(LongHTMLPartType.class, upd, partName).setText("Original text");
                    }).build();
                },

                // create staged page
                construct -> create(Page.class, page -> {
                    page.setName("Page");
                    page.setFolderId(nodeRootFolder.getId());
                    page.setTemplateId(template.getId());
                    page.getContent().addContentTag(construct.getId());

                }).build(),

                // modify the tested construct (modify the part)
                construct -> update(construct, upd -> {
                    ContentNodeTestDataUtils.getPartType(LongHTMLPartType.class, upd, partName).setText("Modified text");
                }).build(),

                // modify the tested construct back (reset the original part text)
                construct -> update(construct, upd -> {
                    ContentNodeTestDataUtils.getPartType(LongHTMLPartType.class, upd, partName).setText("Original text");
                }).build());
    }

    /**
     * Test, that deleting a construct used in a staged content prohibits importing, even if it has been deleted
     *
     * @throws NodeException
     */
    @Test
    public void testDeleteConstruct() throws NodeException {
        Template template = create(Template.class, t -> {
            t.setName("Template");
            t.setSource("");
        }).build();

        // The construct has no parts, since only its existence matters for the delete check.
        testImplementationDelete(Page.class,
                // create the tested construct
                () -> create(Construct.class, c -> {
                    c.setKeyword("test_construct");
                    c.setName("Construct", 1);
                    c.setIconName("icon.jpg");
                    c.setAutoEnable(true);
                }).build(),

                // create staged page
                construct -> create(Page.class, page -> {
                    page.setName("Page");
                    page.setFolderId(nodeRootFolder.getId());
                    page.setTemplateId(template.getId());
                    page.getContent().addContentTag(construct.getId());
                }).build());
    }

    /**
     * Test, that when the construct of an object property is changed, staged objects cannot be imported, which use the
     * altered object property definition
     *
     * @throws NodeException
     */
    @Test
    public void testChangeObjectPropertyConstruct() throws NodeException {
        // create two constructs which will be used by the object property
        // the original one
        Integer originalConstructId = Trx.supply(() -> ContentNodeTestDataUtils.createConstruct(node, LongHTMLPartType.class, "construct", "part"));

        // the modified one (which is used to switch the tested object property construct)
        Integer modifiedConstructId = Trx.supply(() -> ContentNodeTestDataUtils.createConstruct(node, LongHTMLPartType.class, "modifiedconstruct", "part"));

        testImplementationChange(Folder.class,
                // create the tested object property
                () -> create(ObjectTagDefinition.class, prop -> {
                    // The object property is defined by its object tag, which carries the
                    // construct. Swapping that construct id is the tested implementation change.
                    ObjectTag tag = prop.getObjectTag();
                    tag.setConstructId(originalConstructId);
                    tag.setName("object.property");
                    tag.setObjType(10002);
                    prop.setName("Object Property", 1);
                    prop.setDescription("Object Property Description", 1);
                }).build(),

                // create the staged folder
                prop -> create(Folder.class, folder -> {
                    // The folder is placed under the node root so it belongs to the staged node.
                    folder.setMotherId(nodeRootFolder.getId());
                    folder.setName("Staged Folder");
                    folder.setPublishDir("/");
                }).build(),

                // modify the object property (by switching the construct)
                prop -> update(prop, upd -> {
                    ObjectTag tag = upd.getObjectTag();
                    tag.setConstructId(modifiedConstructId);
                }).build(),

                // modify it back (by switching back to the original construct)
                prop -> update(prop, upd -> {
                    ObjectTag tag = upd.getObjectTag();
                    tag.setConstructId(originalConstructId);
                }).build());
    }

    /**
     * Test, that when an object property is deleted, staged objects cannot be imported, which use this object property
     *
     * @throws NodeException
     */
    @Test
    public void testDeleteObjectProperty() throws NodeException {
        // create the construct to be used by the object property
        Integer constructId = Trx.supply(() -> ContentNodeTestDataUtils.createConstruct(node, LongHTMLPartType.class, "construct", "part"));

        testImplementationDelete(Folder.class,
                // create the tested object property
                () -> create(ObjectTagDefinition.class, prop -> {
                    ObjectTag tag = prop.getObjectTag();
                    tag.setConstructId(constructId);
                    tag.setName("object.property");
                    tag.setObjType(10002);
                    prop.setName("Object Property", 1);
                    prop.setDescription("Object Property Description", 1);
                }).build(),

                // create the staged folder
                prop -> create(Folder.class, folder -> {
                    folder.setMotherId(nodeRootFolder.getId());
                    folder.setName("Staged Folder");
                    folder.setPublishDir("/");
                }).build());
    }

    /**
     * Test, that when a datasource entry is added, staged objects cannot be imported, which use this datasource
     *
     * @throws NodeException
     */
    @Test
    public void testAddDatasourceEntry() throws NodeException {
        // An atomic holder is needed because the id is assigned inside one lambda and read in a
        // later one. The createStaged closure receives only the datasource, not the construct.
        AtomicInteger constructId = new AtomicInteger();

        Template template = create(Template.class, t -> {
            t.setName("Template");
            t.setSource("");
        }).build();

        testImplementationChange(Page.class,
                // create a construct using a datasource
                () -> {
                    // The construct is created in its own transaction, so it can be loaded again
                    // below.
                    constructId.set(Trx
                            .supply(() -> ContentNodeTestDataUtils.createConstruct(node, SingleSelectPartType.class, "construct", "part")));

                    // get the construct to access the datasource of the part
                    Construct construct = Trx.supply(transaction -> transaction.getObject(Construct.class, constructId.get()));
                    // The datasource of the single-select part is the tested object, so its
                    // entries are what the change steps modify.
                    return Trx.supply(() -> ContentNodeTestDataUtils.getPartType(SingleSelectPartType.class, construct, "part")
                            .getDatasource());
                },

                // create staged page
                datasource -> {
                    // get the current construct
                    Construct construct = Trx.supply(transaction -> transaction.getObject(Construct.class, constructId.get()));

                    return create(Page.class, page -> {
                        page.setFolderId(nodeRootFolder.getId());
                        page.setTemplateId(template.getId());
                        page.setName("Staged Page");
                        page.getContent().addContentTag(construct.getId());
                    }).build();
                },

                // modify the datasource (add new entry)
                datasource -> update(datasource, upd -> {
                    upd.getEntries().add(create(DatasourceEntry.class, e -> {
                        e.setKey("delete");
                        e.setValue("me");
                    }).doNotSave().build());
                }).build(),

                // modify the datasource back (delete the entry)
                datasource -> update(datasource, upd -> {
                    // Entries are matched by key. Only the entry added in the previous step has
                    // the key "delete".
                    upd.getEntries().removeIf(e -> StringUtils.equals(e.getKey(), "delete"));
                }).build());

        Trx.supply(() -> ContentNodeTestDataUtils.createConstruct(node, SingleSelectPartType.class, "construct", "part"));
    }

    /**
     * Test, that when a datasource entry is removed, staged objects cannot be imported using the changed datasource
     *
     * @throws NodeException
     */
    @Test
    public void testRemoveDatasourceEntry() throws NodeException {
        AtomicInteger constructId = new AtomicInteger();

        // remember the global id of the added datasource entry
        AtomicReference<GlobalId> globalDatasourceEntryId = new AtomicReference<>();

        Template template = create(Template.class, t -> {
            t.setName("Template");
            t.setSource("");
        }).build();

        testImplementationChange(Page.class,
                // create a construct using a datasource
                () -> {
                    // create the construct
                    constructId.set(Trx
                            .supply(() -> ContentNodeTestDataUtils.createConstruct(node, SingleSelectPartType.class, "construct", "part")));

                    // get the construct to access the datasource of the part
                    Construct construct = Trx.supply(transaction -> transaction.getObject(Construct.class, constructId.get()));
                    Datasource datasource = Trx.supply(() -> ContentNodeTestDataUtils.getPartType(SingleSelectPartType.class, construct, "part")
                            .getDatasource());

                    // add a new datasource entry
                    return update(datasource, ds -> {
                        ds.getEntries().add(create(DatasourceEntry.class, entry -> {
                            entry.setKey("delete");
                            entry.setValue("me");
                        }).doNotSave().build());
                    }).build();
                },

                // create the staged page
                datasource -> {
                    // get the current construct
                    Construct construct = Trx.supply(transaction -> transaction.getObject(Construct.class, constructId.get()));

                    return create(Page.class, page -> {
                        page.setFolderId(nodeRootFolder.getId());
                        page.setTemplateId(template.getId());
                        page.setName("Staged Page");
                        page.getContent().addContentTag(construct.getId());
                    }).build();
                },

                // modify the datasource (remove the entry)
                datasource -> update(datasource, upd -> {
                    // If no entry matched, nothing would change and the expected import failure
                    // would not happen.
                    Optional<DatasourceEntry> optionalEntry = upd.getEntries().stream().filter(e -> StringUtils.equals(e.getKey(), "delete")).findFirst();
                    if (optionalEntry.isPresent()) {
                        DatasourceEntry entry = optionalEntry.get();
                        globalDatasourceEntryId.set(entry.getGlobalId());
                        upd.getEntries().remove(entry);
                    }
                }).build(),

                // modify the datasource back (add the entry again)
                datasource -> update(datasource, upd -> {
                    upd.getEntries().add(create(DatasourceEntry.class, entry -> {
                        entry.setKey("delete");
                        entry.setValue("me");
                        // The re-added entry keeps the removed entry's global id, so the restored
                        // datasource matches the packaged one and the final import can succeed.
                        entry.setGlobalId(globalDatasourceEntryId.get());
                    }).doNotSave().build());
                }).build());
    }

    /**
     * Test, that when a datasource is removed, staged objects cannot be imported using this datasource
     *
     * @throws NodeException
     */
    @Test
    public void testDeleteDatasource() throws NodeException {
        AtomicInteger constructId = new AtomicInteger();

        Template template = create(Template.class, t -> {
            t.setName("Template");
            t.setSource("");
        }).build();

        // The datasource gets an extra entry first, so the deleted object is not an empty
        // datasource.
        testImplementationDelete(Page.class,
                // create a construct using a datasource
                () -> {
                    // create the construct
                    constructId.set(Trx
                            .supply(() -> ContentNodeTestDataUtils.createConstruct(node, SingleSelectPartType.class, "construct", "part")));

                    // get the construct to access the datasource of the part
                    Construct construct = Trx.supply(transaction -> transaction.getObject(Construct.class, constructId.get()));
                    Datasource datasource = Trx.supply(() -> ContentNodeTestDataUtils.getPartType(SingleSelectPartType.class, construct, "part")
                            .getDatasource());

                    // add a new datasource entry
                    return update(datasource, ds -> {
                        ds.getEntries().add(create(DatasourceEntry.class, entry -> {
                            entry.setKey("delete");
                            entry.setValue("me");
                        }).doNotSave().build());
                    }).build();
                },

                // create the staged page
                datasource -> {
                    // get the current construct
                    Construct construct = Trx.supply(transaction -> transaction.getObject(Construct.class, constructId.get()));

                    return create(Page.class, page -> {
                        page.setFolderId(nodeRootFolder.getId());
                        page.setTemplateId(template.getId());
                        page.setName("Staged Page");
                        page.getContent().addContentTag(construct.getId());
                    }).build();
                });
    }

    /**
     * Generic method to test modifying an object in the tested system while having referencing staged objects.
     * To be able to test the method, this method requires closures to create and modify the tested data
     *
     * @param clazz class of the staged object to import
     * @param createTested supplier which creates the tested data
     * @param createStaged creates the staged structure (<code>createStaged.apply(testedObject)</code> should create the stageable object which
     *            uses the tested data)
     * @param modifyTested closure which modifies the tested data - imports using the staged object must fail after calling this. Therefore this
     *            closure needs to modify the data in a way, so that the implementation check fails (e.g. deleting a template tag)
     * @param modifyTestedBack closure which modifies the tested data back (so that the staged object should be imported successfully after calling
     *            this) This closure should undo the modifications done by the <code>modifyTested</code>
     * @param <T> class of the tested object
     * @param <U> class of the staged object
     * @throws NodeException
     */
    protected <T extends NodeObject, U extends StageableNodeObject> void testImplementationChange(Class<U> clazz, Supplier<T> createTested,
            Function<T, U> createStaged, Function<T, T> modifyTested, Function<T, T> modifyTestedBack) throws NodeException {
        // create the tested data
        T testedEntity = createTested.supply();

        // create the staged object
        U stagedObject = createStaged.apply(testedEntity);

        // remember the global id of the object
        GlobalId objectGlobalId = Trx.execute(NodeObject::getGlobalId, stagedObject);

        // create the content package and add the staged object
        createContentPackage(PACKAGE_NAME);
        // The package captures the staged object while it still exists. The later import restores
        // it from the package by its global id.
        addObjectToContentPackage(PACKAGE_NAME, stagedObject);

        // delete the staged object
        Trx.consume((object, delete) -> object.delete(delete), stagedObject, true);
        // Reloading a deleted object yields null. This assertion proves the staged object is
        // really gone, so that a later non-null lookup can only come from the import.
        stagedObject = Trx.execute(NodeObject::reload, stagedObject);
        assertThat(stagedObject).as("Deleted object").isNull();

        // modify the tested data (so that the staged objects it uses cannot be imported)
        testedEntity = modifyTested.apply(testedEntity);

        // generate the expected response message and import the content package (which should fail)
        String message = Trx.execute(entity -> {
            // The expected text names the tested entity by its table label, name, global id and
            // local id, with a leading newline. It must match exactly what the import reports for
            // an implementation mismatch.
            Transaction t = TransactionManager.getCurrentTransaction();
            String description = String.format("\n %s '%s' (%s, %d)", I18NHelper.get(t.getTable(entity.getObjectInfo().getObjectClass())),
                    I18NHelper.getName(entity), entity.getGlobalId().toString(), entity.getId());

            // The package name is part of the expected message, so PACKAGE_NAME must be the same
            // name the package was created with.
            return I18NHelper.get("content.staging.import.implementation_mismatch", PACKAGE_NAME, description);
        }, testedEntity);
        // After modifyTested the import must fail with FAILURE and exactly this CRITICAL message.
        // A modification that leaves the implementation check passing breaks this assertion.
        tryImportContentPackage(PACKAGE_NAME, FAILURE, "Error while importing", new Message(CRITICAL, message));

        // assert that the staged object is indeed not there
        stagedObject = Trx.supply(t -> t.getObject(clazz, objectGlobalId));
        // A failed import must not partially restore anything. The staged object is looked up by
        // the global id remembered before deletion, because the local reference was set to null.
        assertThat(stagedObject).as("Staged object").isNull();

        // modify the tested data back (so that the staged objects it uses can be imported)
        testedEntity = modifyTestedBack.apply(testedEntity);

        // now the import should work and restore the staged object
        importContentPackage(PACKAGE_NAME);
        // This succeeds only if modifyTestedBack fully undid the change. Otherwise the import
        // above would already have failed.
        stagedObject = Trx.supply(t -> t.getObject(clazz, objectGlobalId));
        assertThat(stagedObject).as("Staged object").isNotNull();
    }

    /**
     * Generic test method to test deleting tested objects while having staged objects referencing them. To be able to test the method, this method
     * requires closures to create the tested and staged data
     *
     * @param clazz class of the staged object
     * @param createTested supplier which creates the tested data
     * @param createStaged creates the staged structure (<code>createStaged.apply(testedObject)</code> should create the stageable object which
     *            uses the tested data)
     * @param <T> class of the tested object
     * @param <U> class of the staged object
     * @throws NodeException
     */
    protected <T extends NodeObject, U extends StageableNodeObject> void testImplementationDelete(Class<U> clazz, Supplier<T> createTested,
            Function<T, U> createStaged) throws NodeException {
        // create the tested data
        T testedEntity = createTested.supply();

        // remember the global id and the table name of the entity
        GlobalId globalEntityId = Trx.execute(NodeObject::getGlobalId, testedEntity);
        // The table name is resolved while the entity still exists. The expected not-found message
        // key and text are both derived from it after the entity has been deleted.
        String entityTable = Trx.execute(entity -> {
            Transaction t = TransactionManager.getCurrentTransaction();
            return t.getTable(entity.getObjectInfo().getObjectClass());
        }, testedEntity);

        // create the staged object
        U stagedObject = createStaged.apply(testedEntity);

        // create the content package and add the staged object
        createContentPackage(PACKAGE_NAME);
        addObjectToContentPackage(PACKAGE_NAME, stagedObject);

        // delete the staged object
        Trx.consume((object, delete) -> object.delete(delete), stagedObject, true);
        // As in testImplementationChange, a null reload proves the staged object was removed
        // before the import is tried.
        stagedObject = Trx.execute(NodeObject::reload, stagedObject);
        assertThat(stagedObject).as("Deleted object").isNull();

        // delete the tested object
        Trx.consume((object, delete) -> object.delete(delete), testedEntity, true);
        // The tested entity is deleted only after the package was built, so the package still
        // references it.
        testedEntity = Trx.execute(NodeObject::reload, testedEntity);
        assertThat(testedEntity).as("Deleted entity").isNull();

        // try to import the content package again (which should fail)
        String responseMessage = Trx.supply(() -> String.format("Could not find %s with id %s", entityTable, globalEntityId.toString()));
        String message = Trx.supply(() -> I18NHelper.get(String.format("%s.notfound", entityTable), globalEntityId.toString()));
        // Deleting the referenced object is expected to yield NOTFOUND rather than the
        // implementation-mismatch FAILURE reported for a modification.
        tryImportContentPackage(PACKAGE_NAME, NOTFOUND, responseMessage, new Message(CRITICAL, message));
    }
}
