package unity.parser;

/**
 * The node class JJTree generates, with the text that LQTreeBuilder reads and the two methods it
 * uses to rewrite the select list in place (jjtRemoveChild and InsertChild).
 */
public
class SimpleNode implements Node {

  protected Node parent;
  protected Node[] children;
  protected int id;
  protected Object value;
  protected SQLParser parser;

  public SimpleNode(int i) {
    id = i;
  }

  public SimpleNode(SQLParser p, int i) {
    this(i);
    parser = p;
  }

  public void jjtOpen() {
  }

  public void jjtClose() {
  }

  public void jjtSetParent(Node n) { parent = n; }
  public Node jjtGetParent() { return parent; }

  public void jjtAddChild(Node n, int i) {
    if (children == null) {
      // The array grows to exactly i+1. Any slots skipped stay null, and dump passes over them.
      children = new Node[i + 1];
    } else if (i >= children.length) {
      Node c[] = new Node[i + 1];
      System.arraycopy(children, 0, c, 0, children.length);
      children = c;
    }
    children[i] = n;
  }

  public Node jjtGetChild(int i) {
    return children[i];
  }

  public int jjtGetNumChildren() {
    // The count includes null slots.
    return (children == null) ? 0 : children.length;
  }

  /** Removes child i; the children after it move up one place. */
  public void jjtRemoveChild(int i) {
    // i must be an existing index. Example: removing child 1 of [a,b,c] gives [a,c]. Removing the
    // only child leaves an empty array, whose count is 0.
    Node c[] = new Node[children.length - 1];
    System.arraycopy(children, 0, c, 0, i);
    System.arraycopy(children, i + 1, c, i, c.length - i);
    children = c;
  }

  /** Inserts n as child i; the children from i on move down one place. */
  public void InsertChild(int i, Node n) {
    // i may run from 0 to the current count; with no children only 0 is valid.
    Node c[] = new Node[jjtGetNumChildren() + 1];
    if (children != null) {
      System.arraycopy(children, 0, c, 0, i);
      // Example: inserting x at 1 into [a,b,c] gives [a,x,b,c].
      System.arraycopy(children, i, c, i + 1, children.length - i);
    }
    c[i] = n;
    children = c;
  }

  public void jjtSetValue(Object value) { this.value = value; }
  public Object jjtGetValue() { return value; }

  /* The grammar sets the value of a node that carries one to its whole text, such as
     "identifier: emp.name" or "comparison_op: ="; other nodes print their name. */

  public String toString() { return (value != null) ? value.toString() : SQLParserTreeConstants.jjtNodeName[id]; }
  public String toString(String prefix) { return prefix + toString(); }

  /* Override this method if you want to customize how the node dumps
     out its children. */

  public void dump(String prefix) {
    System.out.println(toString(prefix));
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        SimpleNode n = (SimpleNode)children[i];
        if (n != null) {
          n.dump(prefix + " ");
        }
      }
    }
  }
}
