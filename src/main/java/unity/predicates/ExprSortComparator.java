package unity.predicates;

import unity.functions.Expression;
import unity.relational.Tuple;

/**
 * Orders tuples on the values of a list of expressions, each ascending or
 * descending, as SortComparator orders on attributes.
 */
public class ExprSortComparator extends SortComparator
{
	private Expression[] exprList;

	public ExprSortComparator(Expression[] exprs, boolean[] asc)
	{
		// There is no attribute list, because the order comes from the expressions. asc is indexed
		// like exprs and needs at least as many entries.
		super(null, asc);
		exprList = exprs;
	}

	public int sqlcompare(Tuple t1, Tuple t2)
	{
		for (int i = 0; i < exprList.length; i++) {
			int c = compareValues(exprList[i].evaluate(t1), exprList[i].evaluate(t2));
			if (c != 0)
				return ascending[i] ? c : -c;
		}
		return 0;
	}
}
