/*
 * Checks the two filter generators against exact output. The content repository filter turns an
 * expression into one SQL statement with positional parameters, and the LDAP filter turns one into
 * an LDAP filter string. A third test shows that an operator LDAP cannot express raises
 * FilterGeneratorException, which carries the datasource class name.
 */
package com.elbedor.lib.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterGeneratorException;
import com.elbedor.lib.base.MapResolver;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

/**
 * Tests of the filter generation: SQL for the content repository, LDAP filters
 */
public class FilterGeneratorTest {

	/**
	 * An expression turned into SQL over contentmap/contentattribute with parameters
	 */
	@Test
	public void testSQLFilter() throws Exception {
		// A real database is needed: the filter comes from a live datasource, and getCount runs
		// the generated SQL.
		DatasourceFactory factory = CRTestSupport.createFactory();

		try {
			WriteableDatasource ds = (WriteableDatasource) factory.getInstance();
			DatasourceFilter filter = ds.createDatasourceFilter(ExpressionParser.getInstance().parse(
					"object.obj_type == 90031 && (object.t_name CONTAINSONEOF [\"a\", \"b\"] && object.t_count - 1 != data.n || object.t_x == null)"));

			filter.addBaseResolvable("data", new MapResolver(Collections.singletonMap("n", Integer.valueOf(4))));
			CNDatasourceFilter.Statement statement = ((CNDatasourceFilter) filter).generateStatement(false, null, 0, -1);

			// Each attribute gets its own LEFT JOIN alias in order of first use (t_name a0,
			// t_count a1, t_x a2). LEFT JOIN keeps objects without t_x, so the IS NULL branch can
			// match them.
			assertEquals("SELECT DISTINCT cm.* FROM contentmap cm"
					+ " LEFT JOIN contentattribute a0 ON a0.contentid = cm.contentid AND a0.name = ?"
					+ " LEFT JOIN contentattribute a1 ON a1.contentid = cm.contentid AND a1.name = ?"
					+ " LEFT JOIN contentattribute a2 ON a2.contentid = cm.contentid AND a2.name = ?"
					+ " WHERE ((cm.obj_type = ?) and (((a0.value_text IN (?, ?)) and ((a1.value_text - ?) <> ?)) or (a2.value_text IS NULL)))",
					statement.sql);
			// Parameters follow placeholder order: first the three join attribute names, then the
			// WHERE values, with data.n already resolved to 4.
			assertEquals(Arrays.asList("t_name", "t_count", "t_x", 90031, "a", "b", 1, 4), statement.params);
			// The generated statement must also execute against the database, not just match as
			// text.
			assertEquals(0, ds.getCount(filter));
		} finally {
			factory.close();
		}
	}

	/**
	 * An expression turned into an LDAP filter
	 */
	@Test
	public void testLDAPFilter() throws Exception {
		LDAPDatasource ds = new LDAPDatasource("ldap", null, new HashMap());
		LDAPDatasourceFilter filter = (LDAPDatasourceFilter) ds.createDatasourceFilter(ExpressionParser.getInstance().parse(
				"(object.uid == data.uid || object.cn LIKE 'Jo*n') && !(object.ou CONTAINSONEOF ['a', 'b(c']) && 5 < object.age || (1 == 2)"));

		filter.addBaseResolvable("data", new MapResolver(Collections.singletonMap("uid", "x*y")));
		// Values are escaped as LDAP requires, with * becoming \2a and ( becoming \28, except in
		// the LIKE pattern, where * stays a wildcard. 5 < age becomes !(age<=5) because LDAP has
		// no strict comparison. The always-false 1 == 2 becomes (!(objectClass=*)), which no entry
		// matches.
		assertEquals("(|(&(&(|(uid=x\\2ay)(cn=Jo*n))(!(|(ou=a)(ou=b\\28c))))(!(age<=5)))(!(objectClass=*)))", filter.generateFilterString());
	}

	/**
	 * An operator the datasource does not support in filters gives a FilterGeneratorException
	 */
	@Test
	public void testUnsupportedOperator() throws Exception {
		LDAPDatasource ds = new LDAPDatasource("ldap", null, new HashMap());

		try {
			((LDAPDatasourceFilter) ds.createDatasourceFilter(ExpressionParser.getInstance().parse("object.a - 1 == 2"))).generateFilterString();
			fail("no error for subtraction in LDAP filter");
		} catch (FilterGeneratorException e) {
			// The message must name the problem, and the exception must report which datasource
			// class refused it.
			assertTrue(e.getMessage(), e.getMessage().contains("not supported"));
			assertEquals(LDAPDatasource.class.getName(), e.getDatasourceClassName());
		}
	}
}
