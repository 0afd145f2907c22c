package unity.predicates;

import unity.functions.Expression;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 *  Builds the output of a MERGE from each tuple of its join: the join's own
 *  values (when all fields are output) followed by the values of the match
 *  functions.
 */
public class MatchPredicate {
	private Expression[] funcs;		// null when there are no match functions
	private boolean outputAll;
	private Relation inputRelation;
	private Relation outputRelation;

	public MatchPredicate(Expression[] matchFuncs) {
		funcs = matchFuncs;
	}

	/**
	 *  The join's attributes, when outputAllFields is set or there are no match functions,
	 *  followed by those of matchFuncRelation.
	 */
	public Relation generateOutputRelation(Relation joinRelation, boolean outputAllFields, Relation matchFuncRelation) {
		inputRelation = joinRelation;
		// Without match functions the join's values are the whole output, so they are always
		// included; otherwise every output tuple would be empty.
		outputAll = outputAllFields || funcs == null;
		outputRelation = new Relation();
		if (outputAll)
			outputRelation.mergeRelation(joinRelation);
		if (matchFuncRelation != null)
			outputRelation.mergeRelation(matchFuncRelation);
		return outputRelation;
	}

	/** Call generateOutputRelation first. */
	public Tuple generateOutputTuple(Tuple in) {
		// Must agree with generateOutputRelation: the join's values come first only when outputAll
		// is set, so value i lines up with attribute i.
		int n = outputAll ? in.numValues() : 0;
		int numFuncs = (funcs == null) ? 0 : funcs.length;
		Object[] vals = new Object[n + numFuncs];
		for (int i = 0; i < n; i++)
			vals[i] = in.getObject(i);
		for (int i = 0; i < numFuncs; i++)
			vals[n + i] = funcs[i].evaluate(in);
		return new Tuple(vals, outputRelation);
	}

	public String toString() {
		// "*" stands for the join's own fields, and the function texts follow it, separated by
		// commas.
		StringBuffer sb = new StringBuffer(outputAll ? "*" : "");
		for (int i = 0; funcs != null && i < funcs.length; i++) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(funcs[i].toString(inputRelation));
		}
		return sb.toString();
	}
}
