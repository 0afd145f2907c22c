package unity.operators;

import java.io.IOException;

import unity.predicates.MatchPredicate;
import unity.relational.Tuple;

/**
 * The Match Operator generates, for each input tuple, an output tuple
 * using its match predicate.
 *
 */
public class MatchOperator extends Operator
{
	private MatchPredicate matchPred; //predicate that generates the output tuples

	public MatchOperator(Operator in, MatchPredicate mp)
	{
		// One input, with a blocking factor and buffer size of 0, since this operator holds no
		// pages.
		super(new Operator[] {in},0,0);
		matchPred = mp;
	}

	public void init() throws IOException
	{
		input[0].init();
	}

	public Tuple next() throws IOException
	{
		Tuple in = input[0].next();
		// End of input is passed through as null.
		if(in == null) return null;
  
		return matchPred.generateOutputTuple(in);

	}

	public void close() throws IOException
	{
		// Closing is left to Operator.
		super.close();
	}


	public String toString()
	{
		StringBuffer sb = new StringBuffer(250);

		sb.append("EXTRACT: ");
		sb.append(matchPred.toString());

		return sb.toString();
	}
}
