package com.elbedor.contentnode.factory;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.object.ConstructFactory;
import com.elbedor.contentnode.factory.object.ContentRepositoryFactory;
import com.elbedor.contentnode.factory.object.DatasourceEntryFactory;
import com.elbedor.contentnode.factory.object.FileFactory;
import com.elbedor.contentnode.factory.object.FolderFactory;
import com.elbedor.contentnode.factory.object.FormFactory;
import com.elbedor.contentnode.factory.object.LanguageFactory;
import com.elbedor.contentnode.factory.object.MarkupLanguageFactory;
import com.elbedor.contentnode.factory.object.OverviewFactory;
import com.elbedor.contentnode.factory.object.PageFactory;
import com.elbedor.contentnode.factory.object.PartFactory;
import com.elbedor.contentnode.factory.object.SystemUserFactory;
import com.elbedor.contentnode.factory.object.SchedulerTaskFactory;
import com.elbedor.contentnode.factory.object.TagFactory;
import com.elbedor.contentnode.factory.object.TemplateFactory;
import com.elbedor.contentnode.factory.object.ValueFactory;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Part;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.publish.PublishController;
import com.elbedor.contentnode.factory.NodeFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;

/**
 * the factory class for the Content Repository. Elbedor Content.Node uses the
 * ORM-Persitence layer described by the Elbedor Configuration Documents of the
 * Elbedor ContentRepository
 * 
 */
public class ContentNodeFactory {

	/**
	 * configuration key used by this class
	 */
	private String configkey;

	/**
	 * private reference to the generic business object factory..
	 */
	private NodeFactory factory;

	/**
	 * Prefixed to the configuration key to build the node factory's key, e.g. "demo" becomes
	 * "content/demo".
	 */
	private static final String FACTORY_KEY_PREFIX = "content/";

	/**
	 * private constructor -> use getInstance to get the instance for a certain
	 * configurationkey
	 * 
	 * @param configkey
	 */
	private ContentNodeFactory(String configkey, NodeFactory factory) {
		this.configkey = configkey;
		this.factory = factory;
	}

	/**
	 * Get the factory instance for the default configuration
	 * @return factory instance
	 */
	public static ContentNodeFactory getInstance() {
		return getInstance(NodeConfigRuntimeConfiguration.getDefault().getConfigKey());
	}

	/**
	 * get a factory instance for the given configurationkey, initializing the
	 * underlying node factory if necessary.
	 * 
	 * @param configkey
	 * @return factory instance for given configurationkey
	 */
	public synchronized static ContentNodeFactory getInstance(String configkey) {
		String factoryKey = FACTORY_KEY_PREFIX + configkey;
		NodeFactory nodeFactory = NodeFactory.getInstance(factoryKey);
		// A new wrapper is built on every call, but it wraps the node factory shared under the
		// prefixed key, so all instances for one key share its state.
		ContentNodeFactory factory = new ContentNodeFactory(configkey, nodeFactory);

		// The check and the initialization below run inside this synchronized method, so two
		// threads asking for the same key cannot both initialize the shared node factory or
		// register the object factories twice.
		if (!nodeFactory.isInitialized()) {
			// Initialization gets the plain key, not the prefixed one used to look the node
			// factory up.
			nodeFactory.initialize(configkey);
			// Registration runs only for the call that initializes the node factory, and only
			// after initialize; wrappers made later rely on the factories already registered.
			factory.registerFactories();
		}

		return factory;
	}

	/**
	 * setting up the ContentRepository related factories.
	 * 
	 */
	private void registerFactories() {
		// initialize all business object helpers
		factory.registerObjectFactory(new ValueFactory(this.configkey));
		factory.registerObjectFactory(new PartFactory(this.configkey));
		factory.registerObjectFactory(new ConstructFactory(this.configkey));
		factory.registerObjectFactory(new TagFactory(this.configkey));
		factory.registerObjectFactory(new LanguageFactory(this.configkey));
		factory.registerObjectFactory(new OverviewFactory(this.configkey));
		factory.registerObjectFactory(new MarkupLanguageFactory(this.configkey));
		factory.registerObjectFactory(new SystemUserFactory(this.configkey));
		factory.registerObjectFactory(new DatasourceEntryFactory(this.configkey));
		factory.registerObjectFactory(new TemplateFactory(this.configkey));
		factory.registerObjectFactory(new FileFactory(this.configkey));
		factory.registerObjectFactory(new PageFactory(this.configkey));
		factory.registerObjectFactory(new FolderFactory(this.configkey));
		factory.registerObjectFactory(new FormFactory(this.configkey));
		factory.registerObjectFactory(new ContentRepositoryFactory(this.configkey));
		factory.registerObjectFactory(new SchedulerTaskFactory(this.configkey));
	}

	/**
	 * reload the configuration of the Factory instance
	 * 
	 */
	public void reloadConfiguration() {
		// This acts on the node factory shared by every instance with the same key, so all of them
		// see the reloaded configuration.
		factory.reloadConfiguration();
	}

	/**
	 * get the configurationkey for this factory instance
	 * 
	 * @return configuration key
	 */
	public String getConfigurationKey() {
		return configkey;
	}

	/**
	 * Get a new instance of the PublishController for this factory instance
	 * 
	 * @return PublishController instance for this factory
	 */
	public PublishController getPublishController() {
		// Each call returns a separate controller for this key; nothing is cached here.
		return new PublishController(configkey);
	}

	/**
	 * get the GCN T_TYPE value for a class
	 * 
	 * @param clazz
	 *            class for which the GCN T_TYPE is requested
	 * @return T_TYPE value for the class
	 */
	public int getTType(Class clazz) {
		return factory.getTType(clazz);
	}

	/**
	 * return the class for a GCN T_Type value
	 * 
	 * @param objType
	 *            GCN T_Type value
	 * @return class represented by T_Type value
	 */
	public Class getClass(int objType) {
		return factory.getClass(objType);
	}

	/**
	 * Get a Page object for given id
	 * 
	 * @param id
	 *            page id
	 * @return page object
	 */
	public Page getPage(Object id) throws NodeException {
		// The lookup goes through the calling thread's current transaction, not through this
		// instance or its key, so one of the startTransaction methods has to run on this thread
		// first. The other typed getters and getObject work the same way.
		return TransactionManager.getCurrentTransaction().getObject(Page.class, id);
	}

	/**
	 * get a Construct object for a given id
	 * 
	 * @param id
	 *            construct id
	 * @return construct object
	 */
	public Construct getConstruct(Object id) throws NodeException {
		return TransactionManager.getCurrentTransaction().getObject(Construct.class, id);
	}

	/**
	 * get a File object for a given id
	 * 
	 * @param id
	 *            file id
	 * @return File object
	 */
	public ImageFile getFile(Object id) throws NodeException {
		return (ImageFile) TransactionManager.getCurrentTransaction().getObject(File.class, id);
	}

	/**
	 * get a Folder object for a given id
	 * 
	 * @param id
	 *            folder id
	 * @return Folder object
	 */
	public Folder getFolder(Object id) throws NodeException {
		return TransactionManager.getCurrentTransaction().getObject(Folder.class, id);
	}

	/**
	 * get a Node object for a given id
	 * 
	 * @param id
	 *            node id
	 * @return Node object
	 */
	public Node getNode(Object id) throws NodeException {
		return TransactionManager.getCurrentTransaction().getObject(Node.class, id);
	}

	/**
	 * get a Part object for a given id
	 * 
	 * @param id
	 *            part id
	 * @return Part object
	 */
	public Part getPart(Object id) throws NodeException {
		return TransactionManager.getCurrentTransaction().getObject(Part.class, id);
	}

	/**
	 * get a Template object for a given id
	 * 
	 * @param id
	 *            template id
	 * @return Template object
	 */
	public Template getTemplate(Object id) throws NodeException {
		return TransactionManager.getCurrentTransaction().getObject(Template.class, id);
	}

	/**
	 * get a Value object for a given id
	 * 
	 * @param id
	 *            value id
	 * @return Value object
	 */
	public Value getValue(Object id) throws NodeException {
		return TransactionManager.getCurrentTransaction().getObject(Value.class, id);
	}

	/**
	 * get the business object of the given class for the given id.
	 * 
	 * @param clazz
	 *            class of the requested object
	 * @param id
	 *            id of the object
	 * @return instance of the business object.
	 * @throws NodeException
	 */
	public NodeObject getObject(Class clazz, Object id) throws NodeException {
		return TransactionManager.getCurrentTransaction().getObject(clazz, id);
	}

	/**
	 * start a new transaction with assigned user id and session id Please note
	 * that only one transaction can be active in a thread.
	 * 
	 * @param sessionId
	 *            a valid sessionID
	 * @param userId
	 *            id of the user
	 * @param useConnectionPool
	 *            if true, a connection from the pool is used
	 * @return new transaction
	 * @throws NodeException
	 */
	public Transaction startTransaction(String sessionId, Integer userId, boolean useConnectionPool) throws NodeException {
		Transaction t = factory.createTransaction(sessionId, userId, useConnectionPool);

		// The new transaction becomes the calling thread's current one, so the get methods on any
		// factory instance in this thread use it from now on. The other startTransaction variants
		// do the same.
		TransactionManager.setCurrentTransaction(t);
		return t;
	}

	/**
	 * start a new transaction with assigned session Id
	 * 
	 * @param sessionId
	 *            sessionId to be used
	 * @param useConnectionPool
	 *            if true, a connection from the pool is used
	 * @return new transaction
	 * @throws NodeException
	 */
	public Transaction startTransaction(String sessionId, boolean useConnectionPool) throws NodeException {
		Transaction t = factory.createTransaction(sessionId, useConnectionPool);

		TransactionManager.setCurrentTransaction(t);
		return t;
	}
	
	/**
	 * start a new transaction without sessionId
	 * @param useConnectionPool if true, a connection from the pool is used
	 * @return new transaction
	 * @throws NodeException
	 */
	public Transaction startTransaction(boolean useConnectionPool) throws NodeException {
		Transaction t = factory.createTransaction(useConnectionPool);
	
		TransactionManager.setCurrentTransaction(t);
		return t;
	}
	
	/**
	 * start a new transaction without sessionId
	 * @param useConnectionPool if true, a connection from the pool is used
	 * @param multiconnection if true, the transaction will be able to use more than one connection, otherwise only one connection is allowed
	 * @return new transaction
	 * @throws NodeException
	 */
	public Transaction startTransaction(boolean useConnectionPool, boolean multiconnection) throws NodeException {
		Transaction t = factory.createTransaction(useConnectionPool, multiconnection);
	
		TransactionManager.setCurrentTransaction(t);
		return t;
	}
}
