/*
 * Adds a #profile block directive to Velocity that wraps the rendering of its body in a runtime
 * profiler mark.
 */
package com.elbedor.portalnode.templateengine.templateprocessors;

import com.elbedor.lib.log.RuntimeProfiler;
import java.io.IOException;
import java.io.Writer;
import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.Node;

/**
 * Velocity block directive <code>#profile("name") ... #end</code>: measures the rendering of
 * its body with the runtime profiler.
 */
public class ProfilerDirective extends Directive {

	public String getName() {
		return "profile";
	}

	public int getType() {
		return BLOCK;
	}

	public boolean render(InternalContextAdapter context, Writer writer, Node node) throws IOException {
		// The first argument is evaluated in the context; #profile("header") gives the mark
		// "Template/header".
		Object name = node.jjtGetChild(0).value(context);
		String mark = "Template/" + name;
		RuntimeProfiler.beginMark(mark);
		try {
			return node.jjtGetChild(1).render(context, writer);
		} finally {
			// Ending the mark in finally keeps begin and end paired even when rendering the body
			// throws.
			RuntimeProfiler.endMark(mark);
		}
	}
}
