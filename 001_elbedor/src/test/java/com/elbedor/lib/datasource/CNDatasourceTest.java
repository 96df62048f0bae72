/*
 * Runs a writeable content repository datasource against a real database, with setUp and tearDown
 * each removing the objects of both test types, so every test starts without them and the tests
 * can run in any order. Objects are built with create, written with insert or store, and checked
 * through expression filters, counts and results. One test runs the same kind of query through a
 * DefaultRuleTree set on the datasource. Another checks that AbstractDatasourceJob takes its
 * datasource from the factory in the Quartz job data.
 */
package com.elbedor.lib.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.DatasourceException;
import com.elbedor.api.lib.datasource.DatasourceRow;
import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.resolving.Changeable;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.lib.base.MapResolver;
import com.elbedor.lib.content.ElbedorContentFactory;
import com.elbedor.lib.parser.rule.DefaultRuleTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.SimpleTrigger;
import org.quartz.spi.TriggerFiredBundle;

/**
 * Tests of the content repository datasource on MariaDB
 */
public class CNDatasourceTest {

	/** object type of the test objects */
	private final static int TYPE = 90021;

	/** object type of the linked test objects */
	private final static int LINKED_TYPE = 90022;

	/**
	 * Recreated for each test and closed in tearDown; testDatasourceJob also compares its handle
	 * pool.
	 */
	private DatasourceFactory factory;

	/**
	 * The cast holds because CRTestSupport.createFactory registers CNWriteableDatasource as the
	 * datasource class.
	 */
	private WriteableDatasource ds;

	@Before
	public void setUp() throws Exception {
		factory = CRTestSupport.createFactory();
		ds = (WriteableDatasource) factory.getInstance();
		// Cleanup also runs before the test, so objects left by an aborted earlier run cannot
		// change the counts asserted below.
		CRTestSupport.cleanup(ds, TYPE);
		CRTestSupport.cleanup(ds, LINKED_TYPE);
	}

	@After
	public void tearDown() throws Exception {
		CRTestSupport.cleanup(ds, TYPE);
		CRTestSupport.cleanup(ds, LINKED_TYPE);
		// Closed only after cleanup, which still needs the datasource's connection.
		factory.close();
	}

	/**
	 * Store an object with attributes (text, date, multivalue, link) and read it back through a filter
	 */
	@Test
	public void testStoreAndReadBack() throws Exception {
		// Milliseconds are cut to whole seconds, for example 1234567 ms becomes 1234000 ms, so the
		// equality check on t_created after reading back does not depend on sub-second precision
		// in storage.
		Date created = new Date((System.currentTimeMillis() / 1000) * 1000);
		Map<String, Object> values = new HashMap<String, Object>();

		// obj_type is passed as a String here and as an Integer in the other tests; create accepts
		// both forms.
		values.put("obj_type", String.valueOf(TYPE));
		values.put("t_key", "key1");
		values.put("t_created", created);
		values.put("t_receiver", Arrays.asList("u1", "u2"));
		Changeable object = ds.create(values);
		// The linked object is only created here; it reaches the database only through the link
		// set below.
		Changeable linked = ds.create(Collections.singletonMap("obj_type", Integer.valueOf(LINKED_TYPE)));

		linked.setProperty("t_status", Integer.valueOf(1));
		object.setProperty("t_history", linked);
		// An object that is not inserted yet carries a temporary content id.
		assertTrue(ElbedorContentFactory.isTemporary((String) object.get("contentid")));
		// Only one object is passed, yet two records are affected: the linked object in t_history
		// is written along with it.
		assertEquals(2, ds.insert(Collections.singleton(object)).getAffectedRecordCount());

		// data.key and data.min are resolved each time the filter runs, from the map added below.
		// Changing that map therefore changes the query without building a new filter, which the
		// update step relies on.
		DatasourceFilter filter = ds.createDatasourceFilter(ExpressionParser.getInstance().parse(
				"object.obj_type == " + TYPE + " && object.t_key == data.key && object.t_created >= data.min"));
		Map<String, Object> data = new HashMap<String, Object>();

		data.put("key", "key1");
		data.put("min", created);
		filter.addBaseResolvable("data", new MapResolver(data));
		// Only t_key and t_created are named here, but the asserts below also read t_receiver and
		// t_history.
		Collection result = ds.getResult(filter, new String[] { "t_key", "t_created" });

		assertEquals(1, result.size());
		assertEquals(1, ds.getCount(filter));
		Changeable read = (Changeable) result.iterator().next();

		assertEquals(object.get("contentid"), read.get("contentid"));
		assertEquals(created, read.get("t_created"));
		assertEquals(Arrays.asList("u1", "u2"), read.get("t_receiver"));
		// The link attribute gives the linked object itself, and its t_status is read through it.
		assertEquals(Integer.valueOf(1), ((Resolvable) read.get("t_history")).get("t_status"));

		// filter over the attribute of the linked object
		assertEquals(1, ds.getCount(ds.createDatasourceFilter(ExpressionParser.getInstance().parse(
				"object.obj_type == " + TYPE + " && object.t_history.t_status == 1 && object.t_receiver CONTAINSONEOF ['u2']"))));

		// update and read back
		read.setProperty("t_key", "key2");
		ds.store(Collections.singleton(read));
		// The filter still asks for key1, so the changed object matches again only after data is
		// switched to key2.
		assertEquals(0, ds.getCount(filter));
		data.put("key", "key2");
		assertEquals(1, ds.getCount(filter));

		// getResult with a null attribute list supplies the objects to delete. The count is 1, not
		// 2 as at insert, because only the matching object is passed.
		assertEquals(1, ds.delete(ds.getResult(filter, null)).getAffectedRecordCount());
		assertEquals(0, ds.getCount(filter));
	}

	/**
	 * An insert that fails on a later object leaves the earlier objects new, so that they can be inserted again
	 */
	@Test
	public void testInsertAgainAfterFailure() throws Exception {
		Changeable stored = ds.create(Collections.singletonMap("obj_type", Integer.valueOf(TYPE)));

		ds.insert(Collections.singleton(stored));
		Changeable object = ds.create(Collections.singletonMap("obj_type", Integer.valueOf(TYPE)));

		object.setProperty("t_name", "again");
		try {
			// object comes first and stored is already in the database, so the batch fails on its
			// second entry only.
			ds.insert(Arrays.asList(object, stored));
			fail("An existing object cannot be inserted");
		} catch (DatasourceException e) {
		}
		// Inserting object again succeeds with one record, which shows the failed batch did not
		// leave it marked as stored.
		assertEquals(1, ds.insert(Collections.singleton(object)).getAffectedRecordCount());
		assertEquals(1, ds.getCount(ds.createDatasourceFilter(ExpressionParser.getInstance().parse(
				"object.obj_type == " + TYPE + " && object.t_name == 'again'"))));
	}

	/**
	 * A rule string in, the objects selected by it out (sorted), through the rule tree of the datasource
	 */
	@Test
	public void testRuleQuery() throws Exception {
		List<Changeable> objects = new ArrayList<Changeable>();

		for (String name : new String[] { "a", "b", "c" }) {
			Map<String, Object> values = new HashMap<String, Object>();

			values.put("obj_type", Integer.valueOf(TYPE));
			values.put("t_name", name);
			// t_count is the letter's offset from a: a gives 0, b 1, c 2.
			values.put("t_count", Integer.valueOf(name.charAt(0) - 'a'));
			objects.add(ds.create(values));
		}
		ds.insert(objects);

		DefaultRuleTree ruleTree = new DefaultRuleTree();

		// data.skip resolves to b, so b is excluded. t_count - 1 < 5 holds for all three values
		// (-1, 0, 1), which leaves a and c.
		ruleTree.addResolver("data", Collections.singletonMap("skip", "b"));
		ruleTree.parse("object.obj_type == " + TYPE + " && object.t_name != data.skip && object.t_count - 1 < 5");
		// getCount2 and the getResult overload below take their query from this rule tree instead
		// of a filter argument.
		ds.setRuleTree(ruleTree);
		assertEquals(2, ds.getCount2());
		List<String> names = new ArrayList<String>();

		// Start 0 and count -1 return all matching rows; the descending sort on t_name puts c
		// before a.
		for (Iterator i = ds.getResult(0, -1, "t_name", Datasource.SORT_DESCENDING).iterator(); i.hasNext();) {
			names.add((String) ((Resolvable) ((DatasourceRow) i.next()).toObject()).get("t_name"));
		}
		assertEquals(Arrays.asList("c", "a"), names);
	}

	/**
	 * A datasource job gets its datasource from the job data
	 */
	@Test
	public void testDatasourceJob() throws Exception {
		JobDetail detail = new JobDetail("dsjob", "DEFAULT", TestJob.class);

		detail.getJobDataMap().put("datasourcefactory", factory);
		TestJob job = new TestJob();
		// The context needs a TriggerFiredBundle; getDatasource uses only the job detail inside
		// it.
		JobExecutionContext context = new JobExecutionContext(null,
				new TriggerFiredBundle(detail, new SimpleTrigger("t", "DEFAULT"), null, false, new Date(), new Date(), null, null), job);

		job.execute(context);
		assertTrue(job.datasource instanceof CNWriteableDatasource);
		// Sharing the handle pool of a fresh instance shows the job's datasource was built by the
		// factory from the job data.
		assertSame(factory.getInstance().getHandlePool(), job.datasource.getHandlePool());

		detail.getJobDataMap().remove("datasourcefactory");
		job.execute(new JobExecutionContext(null,
				new TriggerFiredBundle(detail, new SimpleTrigger("t", "DEFAULT"), null, false, new Date(), new Date(), null, null), job));
		// Without the factory entry, getDatasource returns null rather than throwing.
		assertNull(job.datasource);
	}

	/**
	 * Job remembering its datasource
	 */
	public static class TestJob extends AbstractDatasourceJob {
		/**
		 * Set by execute so that the test can see what getDatasource returned.
		 */
		Datasource datasource;

		public void execute(JobExecutionContext context) {
			datasource = getDatasource(context);
		}
	}
}
