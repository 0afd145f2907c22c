package unity.relational;

import java.sql.Types;

import unity.functions.Expression;
import unity.functions.ExtractAttribute;

/**
 *	An attribute (column) of a relation: its name, type, length and a
 *	reference to where it comes from (for example a GQFieldRef).
 *	Types are the java.sql.Types codes, as the JDBC metadata reports them.
 */
public class Attribute {

    public static final int TYPE_INT = Types.INTEGER;
    public static final int TYPE_STRING = Types.VARCHAR;
    public static final int TYPE_DOUBLE = Types.DOUBLE;
    public static final int TYPE_DECIMAL = Types.DECIMAL;

    private String name;
    private int type;
    private int length;
    private Object reference;

    /** Construct an attribute whose name, type and reference are set later. */
    public Attribute() {
	// A blank attribute is a string with no reference until buildExpression fills it in.
	this(null, TYPE_STRING, 0, null);
    }

    public Attribute(String name, int type, int length) {
	this(name, type, length, null);
    }

    /**
     * @param name name of attribute
     * @param type java.sql.Types code
     * @param length length (display size)
     * @param ref where the attribute comes from
     */
    public Attribute(String name, int type, int length, Object ref) {
	this.name = name;
	this.type = type;
	this.length = length;
	this.reference = ref;
    }

    /** Copy: the reference object itself is shared. */
    public Attribute(Attribute a) {
	this(a.name, a.type, a.length, a.reference);
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    public int getType() {
	return type;
    }

    public void setType(int type) {
	this.type = type;
    }

    public int getLength() {
	return length;
    }

    public Object getReference() {
	return reference;
    }

    public void setReference(Object ref) {
	reference = ref;
    }

    /** True for the floating point types. */
    public static boolean isDoubleType(int type) {
	return type == Types.DOUBLE || type == Types.FLOAT || type == Types.REAL;
    }

    /** True for the character types. */
    public static boolean isStringType(int type) {
	return type == Types.VARCHAR || type == Types.CHAR || type == Types.LONGVARCHAR
	    || type == Types.NVARCHAR || type == Types.NCHAR || type == Types.LONGNVARCHAR;
    }

    /**
     * Picks the attribute that both sides of a union at position index are converted to:
     * a string if either is a string, else double, else decimal, else int. flags[0] and
     * flags[1] become true when the left or right side must be converted, and expr[0] or
     * expr[1] then holds its conversion.
     */
    public static Attribute unionCompatible(Attribute left, Attribute right, boolean[] flags, Expression[] expr, int index) {
	// out starts as a copy of left and keeps left's name and reference.
	Attribute out = new Attribute(left);
	int lt = left.getType(), rt = right.getType();
	// Both flags are reset on each call, so nothing carries over from an earlier position. expr is
	// written only where a flag is set.
	flags[0] = false; flags[1] = false;
	// Equal type codes need no conversion, and the length stays left's.
	if (lt == rt)
	    return out;

	// INTEGER with DECIMAL gives DECIMAL, FLOAT with DECIMAL gives DOUBLE, and CHAR with VARCHAR
	// gives VARCHAR.
	if (isStringType(lt) || isStringType(rt))
	    out.type = TYPE_STRING;
	else if (isDoubleType(lt) || isDoubleType(rt))
	    out.type = TYPE_DOUBLE;
	else if (lt == TYPE_DECIMAL || rt == TYPE_DECIMAL)
	    out.type = TYPE_DECIMAL;
	else
	    out.type = TYPE_INT;
	// The larger length is taken only when the types differ.
	out.length = Math.max(left.length, right.length);

	if (lt != out.type) {
	    flags[0] = true;
	    // The conversion reads the value at the same position, index, as out.type.
	    expr[0] = new ExtractAttribute(index, out.type);
	}
	if (rt != out.type) {
	    flags[1] = true;
	    expr[1] = new ExtractAttribute(index, out.type);
	}
	return out;
    }

    public String toString() {
	return name;
    }
}
