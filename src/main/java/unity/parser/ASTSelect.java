package unity.parser;

/** The select list; the grammar sets distinct for SELECT DISTINCT. */
public
class ASTSelect extends SimpleNode {
  /**
   * Stays false unless the parser sets it.
   */
  boolean distinct;

  public ASTSelect(int id) {
    super(id);
  }

  public ASTSelect(SQLParser p, int id) {
    super(p, id);
  }

  public boolean getDistinct() {
    return distinct;
  }
}
