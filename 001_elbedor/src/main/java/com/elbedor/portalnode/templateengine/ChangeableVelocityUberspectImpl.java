/*
 * Makes Velocity #set assignments on a Changeable call its setProperty with the property name; any
 * other object goes through Velocity's normal property introspection.
 */
package com.elbedor.portalnode.templateengine;

import com.elbedor.api.lib.resolving.Changeable;
import org.apache.velocity.util.introspection.Info;
import org.apache.velocity.util.introspection.UberspectImpl;
import org.apache.velocity.util.introspection.VelPropertySet;

/**
 * Velocity uberspector that lets templates set properties of Changeable objects
 * (<code>#set($portal.modules.x.param = "value")</code>).
 */
public class ChangeableVelocityUberspectImpl extends UberspectImpl {

	/**
	 * Setter for a property of a Changeable
	 */
	protected static class ChangeableSetter implements VelPropertySet {
		private String property;

		/**
		 * @param property property name
		 */
		public ChangeableSetter(String property) {
			this.property = property;
		}

		/**
		 * The boolean from setProperty is ignored, and the assigned value is returned as the
		 * result of the set.
		 */
		public Object invoke(Object o, Object value) throws Exception {
			((Changeable) o).setProperty(property, value);
			return value;
		}

		/**
		 * Not cacheable, so Velocity asks getPropertySet again instead of reusing this setter.
		 */
		public boolean isCacheable() {
			return false;
		}

		public String getMethodName() {
			return "setProperty";
		}
	}

	public VelPropertySet getPropertySet(Object obj, String identifier, Object arg, Info i) throws Exception {
		if (obj instanceof Changeable) {
			return new ChangeableSetter(identifier);
		}
		return super.getPropertySet(obj, identifier, arg, i);
	}
}
