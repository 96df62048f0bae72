package com.elbedor.contentnode.tests.edit;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Helpers for mandatory template tags: the template of the test data with template tags, and
 * reading and setting the mandatory flag of its tags (in the current transaction)
 */
public class MandatoryTagSandboxTest {

	/**
	 * Random generator for the tag names
	 */
	private final static Random RANDOM = new Random();

	/**
	 * Get the template of the test data with the most template tags
	 * @return template
	 * @throws NodeException if no template has template tags
	 */
	public static Template getTestTemplate() throws NodeException {
		Integer templateId = DBUtils.select("SELECT template_id FROM templatetag GROUP BY template_id ORDER BY COUNT(*) DESC, template_id LIMIT 1",
				DBUtils.firstInt("template_id"));
		if (templateId == null) {
			throw new NodeException("The test data contain no template with template tags");
		}
		return TransactionManager.getCurrentTransaction().getObject(Template.class, templateId);
	}

	/**
	 * Get the name of a random template tag of the template
	 * @param template template
	 * @return tag name
	 * @throws NodeException
	 */
	public static String getRandomTemplateTagname(Template template) throws NodeException {
		List<String> names = new ArrayList<>(template.getTemplateTags().keySet());
		if (names.isEmpty()) {
			throw new NodeException(template + " has no template tags");
		}
		return names.get(RANDOM.nextInt(names.size()));
	}

	/**
	 * Set whether the template tag is mandatory (the template is saved)
	 * @param template template
	 * @param tagName tag name
	 * @param mandatory true for mandatory
	 * @throws NodeException
	 */
	public static void setFlag(Template template, String tagName, boolean mandatory) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Template editable = t.getObject(Template.class, template.getId(), true);
		editable.getTemplateTags().get(tagName).setMandatory(mandatory);
		editable.save();
		t.commit(false);
	}

	/**
	 * Check whether the template tag is mandatory
	 * @param template template
	 * @param tagName tag name
	 * @return true if mandatory
	 * @throws NodeException
	 */
	public static boolean getFlag(Template template, String tagName) throws NodeException {
		TemplateTag tag = template.getTemplateTag(tagName);
		if (tag == null) {
			throw new NodeException(template + " has no template tag " + tagName);
		}
		return tag.isMandatory();
	}
}
