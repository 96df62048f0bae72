/*
 * Checks configuration-driven portal rules without a running servlet. setUp parses one URL mapping
 * section into the static mappings, which testConvert and testGenerateURL share. The other tests
 * each build their own pages section, template helper, pnode or number formatter and assert its
 * result.
 */
package com.elbedor.portalnode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elbedor.lib.base.MapResolver;
import com.elbedor.lib.jaxb.JAXBHelper;
import com.elbedor.portalnode.module.TemplateHelper;
import com.elbedor.portalnode.portalpages.PortalPage;
import com.elbedor.portalnode.portalpages.PortalPagesConfiguration;
import com.elbedor.portalnode.urlmapping.JAXBurlmappingSectionType;
import com.elbedor.portalnode.urlmapping.URLMappingConfiguration;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Rules of URL mappings, portal page configurations and template helpers.
 */
public class PortalRulesTest {

	/**
	 * Null until setUp has run, and read by both mapping tests.
	 */
	private static URLMappingConfiguration mappings;

	/**
	 * Read a URL mapping section
	 * @throws Exception
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		// Set before unmarshalling so that the JAXB and XML parser factories used below are the
		// ones chosen there.
		PortalTestSupport.setSystemProperties();
		// The first mapping matches "/page/{p.page}" and adds the hidden parameter
		// elbedor.pa=portalpage. The second matches "/files/{p.path}" with a greedy last segment
		// and adds elbedor.rm=builder.
		String section = "<urlmapping-section><mapping><pathtransformation><segment value=\"page\"/><segment urlparameter=\"p.page\"/>"
				+ "<hidden urlparameter=\"elbedor.pa\" value=\"portalpage\"/></pathtransformation></mapping>"
				+ "<mapping><pathtransformation><segment value=\"files\"/><segment urlparameter=\"p.path\" greedy=\"true\"/>"
				+ "<hidden urlparameter=\"elbedor.rm\" value=\"builder\"/></pathtransformation></mapping></urlmapping-section>";
		// unmarshall returns an Object; its first argument names the JAXB package, and the result
		// is cast to the section type the configuration is built from.
		mappings = new URLMappingConfiguration((JAXBurlmappingSectionType) JAXBHelper.unmarshall("com.elbedor.portalnode.urlmapping",
				new InputSource(new StringReader(section))));
	}

	/**
	 * A mapped path becomes request parameters, a greedy segment takes the rest of the path
	 */
	@Test
	public void testConvert() {
		// "page" matches the fixed segment, "second" fills p.page, and the hidden element adds
		// elbedor.pa.
		Map<String, String[]> params = mappings.convert("/page/second");
		assertArrayEquals(new String[] { "second" }, params.get("p.page"));
		assertArrayEquals(new String[] { "portalpage" }, params.get("elbedor.pa"));
		// The greedy segment keeps the slashes, so p.path is "a/b/c.txt" rather than only "a".
		assertArrayEquals(new String[] { "a/b/c.txt" }, mappings.convert("/files/a/b/c.txt").get("p.path"));
		// A path with one segment too many for a non-greedy mapping, or an unknown first segment,
		// matches nothing and gives null instead of an empty map.
		assertNull(mappings.convert("/page/second/third"));
		assertNull(mappings.convert("/other/x"));
	}

	/**
	 * Parameters that match a mapping generate its path, others do not
	 */
	@Test
	public void testGenerateURL() {
		// elbedor.pa and p.page fit the first mapping; p.other is in no mapping.
		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put("elbedor.pa", new String[] { "portalpage" });
		params.put("p.page", new String[] { "home" });
		params.put("p.other", new String[] { "1" });
		StringBuffer url = new StringBuffer();
		// A non-null result means a mapping matched. The consumed parameters become the path
		// "/page/home", and the leftover p.other is appended as the query string.
		assertTrue(mappings.generateURL(params, url, new com.elbedor.portalnode.portal.ElbedorPortletURL(3, "portalpage", "/portal/", "")) != null);
		assertEquals("/page/home?p.other=1", url.toString());

		// No mapping has the hidden value triggerEvent, so no URL is generated.
		Map<String, String[]> unmapped = new HashMap<String, String[]>();
		unmapped.put("elbedor.pa", new String[] { "triggerEvent" });
		assertNull(mappings.generateURL(unmapped, new StringBuffer(), new com.elbedor.portalnode.portal.ElbedorPortletURL(3, "triggerEvent", "/portal/", "")));
	}

	/**
	 * The pages section is read into portal pages with positions and portlets
	 * @throws Exception
	 */
	@Test
	public void testPagesSection() throws Exception {
		// Page "home" has position "left" holding portlets a and b; page "second" has an empty
		// "left".
		String section = "<pages-section><parameters><parameter id=\"store\">portal.properties.pages</parameter></parameters><pages>"
				+ "<page id=\"home\"><positions><position id=\"left\" defaultwindowstate=\"normal\"><allowedwindowstate>normal</allowedwindowstate>"
				+ "<portlets><portlet id=\"a\"/><portlet id=\"b\"/></portlets></position></positions></page>"
				+ "<page id=\"second\"><positions><position id=\"left\"/></positions></page></pages></pages-section>";
		PortalPagesConfiguration configuration = (PortalPagesConfiguration) JAXBHelper.unmarshall("com.elbedor.portalnode.portalpages",
				new InputSource(new StringReader(section)));
		// Called after unmarshalling and before any lookup on the configuration.
		configuration.init();
		assertEquals("portal.properties.pages", configuration.getParameter("store"));
		PortalPage home = configuration.getPortalPage("home");
		// Each position maps to the ids of its portlets in the order they appear in the section.
		assertEquals(Arrays.asList("a", "b"), home.getPositionsMap().get("left"));
		assertEquals("left", home.getPosition("left").getId());
		assertNull(configuration.getPortalPage("none"));
		// Against a previous state with only "a" in "left", the diff for "left" has exactly one
		// entry, since home lists "a" and "b" there.
		Map<String, List<String>> before = new HashMap<String, List<String>>();
		before.put("left", Arrays.asList("a"));
		assertEquals(1, ((List) home.getPositionsDiff(before, new java.util.Vector()).get("left")).size());
	}

	/**
	 * Insert tags are filled from a resolvable, unknown paths are removed
	 */
	@Test
	public void testTemplateHelper() {
		// "name" resolves to "World". The second insert names "missing", which the map lacks, so
		// it is dropped and the result is "Hello World!".
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("name", "World");
		assertEquals("Hello World!", new TemplateHelper("insert").fillTemplate("Hello <insert name=\"name\"/><insert>missing</insert>!",
				(com.elbedor.api.lib.resolving.Resolvable) new MapResolver(data), true));
	}

	/**
	 * A module parameter given as search tag of a pnode has the tag's text as value
	 * @throws Exception
	 */
	@Test
	public void testSearchParameter() throws Exception {
		// The psearch element named "query" becomes the module parameter "query", with the
		// element's text as its value.
		assertEquals("name:news", new com.elbedor.portalnode.templateparser.PNode("<pnode id=\"search\" type=\"ElbedorContentSearchModule\">"
				+ "<psearch name=\"query\">name:news</psearch></pnode>", null).getModuleParameter("query").getValue());
	}

	/**
	 * The number formatter shows a rounded number with the requested decimal places
	 */
	@Test
	public void testNumberFormatterRound() {
		// 3.14159 rounded to 4 decimal places gives 3.1416.
		String rounded = new com.elbedor.portalnode.formatter.ElbedorNumberFormatter().round(Double.valueOf(3.14159), 4);
		// In the regular expression the dot matches any character, so a locale decimal separator
		// such as a comma also passes.
		assertTrue(rounded, rounded.matches("3.1416"));
	}
}
