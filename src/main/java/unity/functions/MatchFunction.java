/*
 * Base for two-operand match functions. It keeps both operand expressions, registers them as
 * children, and collects their attribute index references for callers.
 */
package unity.functions;

import java.util.ArrayList;

import unity.relational.Attribute;
import unity.relational.Relation;

/**
 *
 *  General superclass for Match functions.
 *  <code>toString</code> is overridden with
 *  no-output attribute specification.
 */
public abstract class MatchFunction extends Expression {
    protected Expression attr1Expr;
    protected Expression attr2Expr;
    public static int functionCount = 0;
    protected Attribute outputAttribute;
    
    /**
     * Order matters here: exp1 becomes child 0 and attr1Expr, and exp2 becomes child 1 and
     * attr2Expr.
     */
    public MatchFunction(Expression exp1, Expression exp2){
        children.add(exp1);
        children.add(exp2);
        attr1Expr = exp1;
        attr2Expr = exp2;

    }



    /**
     * Joins the first operand's attribute index references, then the second's, and unboxes each
     * Integer into the array. Duplicates are kept.
     */
    public int[] getExprLocs() {
        ArrayList res = getAttributeIndexReferences(attr1Expr);
        res.addAll(getAttributeIndexReferences(attr2Expr));
        int[] r = new int[res.size()];
        for (int i = 0; i < res.size(); i++){
            r[i] = ((Integer)res.get(i)).intValue();
        }
        return r;
    }    
    
    /**
     * Passing null tells the two-argument form there is no output attribute, so no alias is
     * appended.
     */
    public String toString(Relation relation){
        return toString(relation, null);
    }
}
