package com.elbedor.api.contentnode.parttype;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Tag;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.parser.ContentRenderer;
import com.elbedor.lib.render.RenderResult;
import com.elbedor.lib.render.RenderType;

import java.util.Iterator;

/**
 * Base of part types implemented outside the program: the implementation renders the value it is
 * given and may resolve the other parts of the tag being rendered.
 */
public abstract class AbstractExtensiblePartType {

	/**
	 * Value, the part type renders
	 */
	private Value value;

	/**
	 * Set the value, the part type renders
	 * @param value value
	 */
	public void setValue(Value value) {
		this.value = value;
	}

	/**
	 * Get the value, the part type renders
	 * @return value
	 */
	public Value getValue() {
		return value;
	}

	/**
	 * Render the value
	 * @return rendered value
	 * @throws NodeException
	 */
	public abstract String render() throws NodeException;

	/**
	 * Render the part with the keyname of the tag currently rendered (the innermost tag on the render stack)
	 * @param name keyname of the part
	 * @return rendered part (empty if there is no such tag or part)
	 * @throws NodeException
	 */
	public String resolveToString(String name) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		RenderType renderType = t.getRenderType();
		Tag tag = null;

		for (Iterator<Object> it = renderType != null ? renderType.getStackIterator() : null; it != null && it.hasNext() && tag == null;) {
			Object object = it.next();

			if (object instanceof Tag) {
				tag = (Tag) object;
			}
		}
		Value other = tag != null ? tag.getValues().getByKeyname(name) : null;

		if (other == null || other.getValueText() == null) {
			return "";
		}
		return new ContentRenderer().render(new RenderResult(), other.getValueText());
	}
}
