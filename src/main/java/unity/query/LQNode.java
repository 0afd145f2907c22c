/*
 * Base for nodes of a logical query tree. Each node keeps a type code from LQTreeConstants, a
 * parent link, an ordered child list that is created on the first addChild, and content and
 * reference objects whose meaning depends on the subclass. Subclasses supply generateSQL and
 * buildOperator; buildOperator turns the operators built for the children into this node's
 * physical operator and records it with setOperator. Size estimates and required fields are
 * gathered by recursing into the children.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.operators.Operator;
import unity.relational.Relation;
import unity.util.StringFunc;

public abstract class LQNode implements LQTreeConstants {
	protected int type = -1;
	protected LQNode parent = null;
	/**
	 * Null until the first addChild; most accessors below treat null as having no children.
	 */
	protected ArrayList children;
	protected Object content;
	protected Object reference;
	protected Relation outputRelation = null;
	/**
	 * Tuple budget set by setMemorySizeTuples; LQOrderByNode divides it into sort runs.
	 */
	protected long memorySizeTuples;
	protected Operator op;

	/* This constructor builds an empty node. */
	public LQNode() {
	}

	/* This constructor builds a node by copying contents from another node. */
	public LQNode(LQNode n) {
		type = n.type;
		// Copies the list, so adding or removing children on the copy leaves the source's list
		// unchanged; the child nodes themselves are shared.
		children = new ArrayList(n.children); // create a new children list
		parent = n.parent;
		content = n.content;
		reference = n.reference;
	}

	public void setOperator(Operator o) {
		op = o;
	}

	public Operator getOperator() {
		return op;
	}

	/**
	 * Object.clone copies fields shallowly, so the clone shares the children list. A subclass that
	 * does not implement Cloneable, as LQSelNode does, gets a printed stack trace and null.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setMemorySizeTuples(long l) {
		memorySizeTuples = l;
	}

	public void setType(int t) {
		type = t;
	}

	public int getType() {
		return type;
	}

	public LQNode getParent() {
		return parent;
	}

	public void setParent(LQNode parent) {
		this.parent = parent;
	}

	public boolean hasChildren() {
		if (getNumChildren() != 0) {
			return true;
		} else {
			return false;
		}
	}

	public int getNumChildren() {
		if (children == null) {
			return 0;
		} else {
			return children.size();
		}
	}

	/**
	 * An out-of-range index yields null rather than an exception.
	 */
	public LQNode getChild(int index) {
		if (index >= getNumChildren() || index < 0) {
			return null;
		}

		return (LQNode) children.get(index);
	}

	/**
	 * Returns the first child, or null when no child list has been created yet.
	 */
	public LQNode getChild() {
		LQNode child = null;

		if (children != null) {
			child = (LQNode) children.get(0);
		}

		return child;
	}

	public ArrayList getChildren() {
		return children;
	}

	public int indexOfChild(LQNode child) {
		if (children == null) {
			return -1;
		} else {
			return children.indexOf(child);
		}

	}

	public boolean containsChild(LQNode child) {
		if (children == null) {
			return false;
		} else {
			return children.contains(child);
		}
	}

	public void addChild(LQNode child) {
		if (children == null) {
			children = new ArrayList();
		}

		children.add(child);
	}

	public void removeChild(int index) {
		if (children != null) {
			if (index < children.size()) {
				children.remove(index);
			}
		}

	}

	/**
	 * Removes the first element equal to n and ignores the call if there is none.
	 */
	public void removeChild(LQNode n) {
		if (children != null) {
			children.remove(n);
		}
	}

	public void removeChild() {
		if (children != null) {
			children.remove(0);
		}

	}

	public Object getContent() {
		return content;
	}

	public void setContent(Object content) {
		this.content = content;
	}

	public Object getReference() {
		return reference;
	}

	public void setReference(Object ref) {
		reference = ref;
	}

	/**
	 * Replaces only the first position where oldChild is found and does nothing if it is absent;
	 * newChild's parent link is not changed here.
	 */
	public void replaceChild(LQNode oldChild, LQNode newChild) {
		int idx;

		idx = this.indexOfChild(oldChild);

		if (idx == -1) {

			return;
		}

		children.set(idx, newChild);

	}

	public void setChild(int idx, LQNode newChild) {
		children.set(idx, newChild);
	}

	/**
	 * Concatenates the children's required fields in child order and keeps duplicates; LQProjNode
	 * and LQSelNode override this with their own fields.
	 */
	public ArrayList getRequiredFields() {

		ArrayList a = new ArrayList();

		for (int i = 0; i < children.size(); i++) {
			a.addAll(((LQNode) children.get(i)).getRequiredFields());
		}

		return a;

	}

	/**
	 * Size estimates default to zero; subclasses derive theirs from their children.
	 */
	public int numTuples() {
		return 0;
	}

	public int tupleSize() {
		return 0;
	}

	public Relation getOutputRelation() {
		return outputRelation;
	}

	/**
	 * Keeps the last two dotted parts, e.g. "db.table.field" becomes "table.field"; with only one
	 * dot, as in "table.field", the index is -1 and the whole string is returned.
	 */
	public String stripDBAttr(String attribute) {
		int index = attribute.substring(0, attribute.lastIndexOf(".")).lastIndexOf(".");
		return attribute.substring(index + 1);
	}

	/**
	 * Keeps the text after the last dot, e.g. "db.table" becomes "table"; with no dot the whole
	 * string is returned.
	 */
	public String stripDBTable(String table) {
		return table.substring(table.lastIndexOf(".") + 1, table.length());
	}

	public abstract String generateSQL();

	public abstract Operator buildOperator(Operator[] children) throws SQLException;

	/**
	 * Indents three spaces per level, so a depth-2 node gets six spaces, and prints each child one
	 * level deeper.
	 */
	public void print(int k) {
		System.out.println(StringFunc.spaces(3 * k) + content + " type " + type);
		k = k + 1;

		for (int i = 0; i < this.getNumChildren(); i++) {
			this.getChild(i).print(k);
		}
	}

	/**
	 * Collects IDENTIFIER expression nodes anywhere below node. For an AS_IDENTIFIER it descends
	 * only into its first child, so the alias is looked through.
	 */
	public static ArrayList getAllExprNodes(LQNode node) {
		ArrayList a = new ArrayList();

		if (node instanceof LQExprNode && node.type == IDENTIFIER) {
			a.add(node);
		} else if (node instanceof LQExprNode && node.type == AS_IDENTIFIER) {

			a.addAll(getAllExprNodes(node.getChild(0)));
		} else {
			for (int i = 0; i < node.getNumChildren(); i++) {
				a.addAll(getAllExprNodes(node.getChild(i)));
			}
		}

		return a;
	}
}
