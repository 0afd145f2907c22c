/*
 * Builds, for each tuple pulled from its one input, a new tuple of the given output relation whose
 * values are the expressions evaluated on that input tuple.
 */
package unity.operators;

import java.io.IOException;

import unity.functions.Expression;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Projection returns, for each input tuple, the values of its expressions as a
 * tuple of the output relation.
 */
public class Projection extends Operator
{
	private Expression[] exprList;

	public Projection(Operator in, Expression[] exprs, Relation outputRelation)
	{
		super(new Operator[] {in}, 0, 0);
		exprList = exprs;
		setOutputRelation(outputRelation);
	}

	public void init() throws IOException
	{
		input[0].init();
	}

	public Tuple next() throws IOException
	{
		Tuple t = input[0].next();
		if (t == null)
			return null;
		incrementTuplesRead();
		// One value per expression, in list order, so value i of the output tuple is expression i
		// evaluated on t.
		Object[] vals = new Object[exprList.length];
		for (int i = 0; i < exprList.length; i++)
			vals[i] = exprList[i].evaluate(t);
		incrementTuplesOutput();
		return new Tuple(vals, outputRelation);
	}

	public String toString()
	{
		// Expressions are printed against the input's schema, the one they read from.
		Relation in = input[0].getOutputRelation();
		StringBuffer sb = new StringBuffer("PROJECT: ");
		for (int i = 0; i < exprList.length; i++)
			sb.append((i > 0 ? ", " : "") + exprList[i].toString(in));
		return sb.toString();
	}
}
