package unity.functions;

import java.math.BigDecimal;
import java.util.ArrayList;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 *  General superclass of the expressions computed over a tuple: attribute
 *  extraction, constants, arithmetic, aggregate and match functions.
 */
public abstract class Expression {
    /** The operands of this expression */
    protected ArrayList children = new ArrayList();
    /** The type of the values evaluate returns (a java.sql.Types code, as in Attribute) */
    protected int returnType;

    /** Computes the value of this expression for the tuple (null for SQL NULL). */
    public abstract Object evaluate(Tuple t);

    public int getReturnType() {
        return returnType;
    }

    /** Text of the expression, naming attributes as the input relation does. */
    public abstract String toString(Relation relation);

    /** As toString(relation), followed by " AS name" when an output attribute is given. */
    public String toString(Relation relation, Attribute outputAttribute) {
        String st = toString(relation);
        if (outputAttribute != null)
            st = st + " AS " + outputAttribute.getName();
        return st;
    }

    /**
     * Returns the indexes (Integer) of the input attributes that expr reads, in the order
     * they appear from left to right.
     */
    public static ArrayList getAttributeIndexReferences(Expression expr) {
        ArrayList res = new ArrayList();
        // The attribute itself is listed before its children. Repeats are kept: a + b * a gives
        // [a, b, a].
        if (expr instanceof ExtractAttribute)
            res.add(Integer.valueOf(((ExtractAttribute) expr).getIndex()));
        for (int i = 0; i < expr.children.size(); i++)
            res.addAll(getAttributeIndexReferences((Expression) expr.children.get(i)));
        return res;
    }

    /**
     * Converts a value to the Java class of the given type: Integer, Double, BigDecimal or
     * String. Values of other types, and null, are returned as they are. A string that is
     * not a number throws NumberFormatException when converted to a number.
     */
    public static Object convert(Object value, int type) {
        if (value == null)
            return null;
        // String types are checked first, so any value becomes its toString.
        if (Attribute.isStringType(type))
            return value.toString();
        // Numbers are truncated (2.9 becomes 2); strings are trimmed before parsing, so " 5 "
        // gives 5.
        if (type == Attribute.TYPE_INT && !(value instanceof Integer))
            return (value instanceof Number) ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(value.toString().trim());
        if (Attribute.isDoubleType(type) && !(value instanceof Double))
            return (value instanceof Number) ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(value.toString().trim());
        // Goes through toString, so a Double 0.1 becomes BigDecimal 0.1 rather than its exact
        // binary value.
        if (type == Attribute.TYPE_DECIMAL && !(value instanceof BigDecimal))
            return new BigDecimal(value.toString().trim());
        // Other types, and values already of the target class, are returned unchanged.
        return value;
    }
}
