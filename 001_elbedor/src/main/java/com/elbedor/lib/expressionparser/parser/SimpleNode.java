package com.elbedor.lib.expressionparser.parser;

/**
 * Base class of the nodes of the syntax tree built by the {@link Parser}.
 */
public class SimpleNode {

	/**
	 * parent node
	 */
	protected SimpleNode parent;

	/**
	 * child nodes
	 */
	protected SimpleNode[] children;

	/**
	 * node id
	 */
	protected int id;

	/**
	 * parser that created the node
	 */
	protected Parser parser;

	/**
	 * Create a new node with the given id
	 * @param id node id
	 */
	public SimpleNode(int id) {
		this.id = id;
	}

	/**
	 * Create a new node with the given id and reference to the parser
	 * @param p The parser used to parse the expression
	 * @param id node id
	 */
	public SimpleNode(Parser p, int id) {
		this(id);
		this.parser = p;
	}

	/**
	 * Add a child node at the given position
	 * @param n child
	 * @param i position
	 */
	public void jjtAddChild(SimpleNode n, int i) {
		if (children == null) {
			children = new SimpleNode[i + 1];
		} else if (i >= children.length) {
			SimpleNode[] c = new SimpleNode[i + 1];

			System.arraycopy(children, 0, c, 0, children.length);
			children = c;
		}
		children[i] = n;
		n.parent = this;
	}

	/**
	 * Get the child at the given position
	 * @param i position
	 * @return child
	 */
	public SimpleNode jjtGetChild(int i) {
		return children[i];
	}

	/**
	 * Get the number of children
	 * @return number of children
	 */
	public int jjtGetNumChildren() {
		return children == null ? 0 : children.length;
	}

	/**
	 * Get the parent node
	 * @return parent or null
	 */
	public SimpleNode jjtGetParent() {
		return parent;
	}

	@Override
	public String toString() {
		String name = getClass().getSimpleName();

		return name.startsWith("AST") ? name.substring(3) : name;
	}
}
