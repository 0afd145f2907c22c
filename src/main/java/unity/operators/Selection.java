/*
 * Pulls tuples from its one input and passes on, unchanged, only those whose predicate evaluates
 * true.
 */
package unity.operators;

import java.io.IOException;

import unity.predicates.SelectionPredicate;
import unity.relational.Tuple;

/**
 * Selection returns the input tuples for which its predicate is TRUE.
 */
public class Selection extends Operator
{
	private SelectionPredicate predicate;

	public Selection(Operator in, SelectionPredicate pred)
	{
		super(new Operator[] {in}, 0, 0);
		predicate = pred;
		setOutputRelation(in.getOutputRelation());
	}

	public void init() throws IOException
	{
		input[0].init();
	}

	public Tuple next() throws IOException
	{
		Tuple t;
		// Skips rejected tuples, so null comes only when the input is used up; tuplesRead counts
		// every tuple, tuplesOutput only those returned.
		while ((t = input[0].next()) != null) {
			incrementTuplesRead();
			if (predicate.evaluate(t)) {
				incrementTuplesOutput();
				return t;
			}
		}
		return null;
	}

	public String toString()
	{
		return "SELECTION";
	}
}
