package unity.functions;

import unity.relational.Relation;
import unity.relational.Tuple;

/**
 *  Extracts the value of one attribute of the input tuple.
 */
public class ExtractAttribute extends Expression {
    private int index;
    /** Whether the value is converted to the return type */
    private boolean convertValue;

    /** Extracts the attribute at index as it is. */
    public ExtractAttribute(int index) {
        // returnType stays 0 here and the value is returned unconverted.
        this.index = index;
    }

    /** Extracts the attribute at index converted to type (e.g. an int column read as double). */
    public ExtractAttribute(int index, int type) {
        this.index = index;
        returnType = type;
        convertValue = true;
    }

    public int getIndex() {
        return index;
    }

    public Object evaluate(Tuple t) {
        Object val = t.getObject(index);
        // Converts only when built with a type, e.g. an int column read as double.
        if (convertValue)
            return convert(val, returnType);
        return val;
    }

    public String toString(Relation relation) {
        // The name comes from the relation passed in, not from the tuple.
        return relation.getAttribute(index).getName();
    }
}
