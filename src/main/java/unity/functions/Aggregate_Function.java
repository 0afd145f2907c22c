package unity.functions;

import unity.relational.Relation;
import unity.relational.Tuple;

/**
 *  General superclass of the aggregate functions (COUNT, SUM, AVG, MAX, MIN).
 *  The tuples of a group are given to add one by one; compute returns the
 *  aggregate over them, and reset starts the next group.
 */
public abstract class Aggregate_Function extends Expression {
    /** The function's name as printed, e.g. "SUM" */
    protected String name;
    /** The argument; null for COUNT(*) */
    protected Expression expr;

    public Aggregate_Function(String name, Expression expr) {
        this.name = name;
        this.expr = expr;
        // COUNT(*) has no child and leaves returnType 0 for its subclass to set.
        if (expr != null) {
            children.add(expr);
            returnType = expr.getReturnType();
        }
    }

    /** Adds a tuple of the current group. */
    public abstract void add(Tuple t);

    /** Returns the aggregate over the tuples added since the last reset. */
    public abstract Object compute();

    /** Forgets the tuples added so far. */
    public abstract void reset();

    /** The aggregate over the tuples added so far; t itself is not added. */
    public Object evaluate(Tuple t) {
        // t is ignored, so inside a larger expression this gives the current group's running
        // result.
        return compute();
    }

    public String toString(Relation relation) {
        // A null argument prints as "*", e.g. COUNT(*).
        return name + "(" + (expr == null ? "*" : expr.toString(relation)) + ")";
    }
}
