package unity.predicates;

import java.util.Comparator;

import unity.relational.Tuple;

/**
 * Orders tuples on a list of attributes, each ascending or descending.
 * A null value orders before every other value and equals another null, so
 * rows that are equal on all the attributes compare as 0.
 */
public class SortComparator implements Comparator
{
	protected int[] attrLocs;
	protected boolean[] ascending;

	/**
	 * @param locs indexes of the attributes to order on, most significant first
	 * @param asc for each attribute, true for ascending order
	 */
	public SortComparator(int[] locs, boolean[] asc)
	{
		attrLocs = locs;
		ascending = asc;
	}

	public int compare(Object o1, Object o2)
	{
		return sqlcompare((Tuple) o1, (Tuple) o2);
	}

	/**
	 * @return negative, 0 or positive as t1 orders before, with or after t2
	 */
	public int sqlcompare(Tuple t1, Tuple t2)
	{
		// attrLocs and ascending must be the same length; the first attribute that differs
		// decides.
		for (int i = 0; i < attrLocs.length; i++) {
			int c = compareValues(t1.getObject(attrLocs[i]), t2.getObject(attrLocs[i]));
			if (c != 0)
				return ascending[i] ? c : -c;
		}
		return 0;
	}

	/**
	 * Compares two attribute values: null first, numbers of different classes by
	 * their double value, anything else by its natural order.
	 */
	public static int compareValues(Object v1, Object v2)
	{
		if (v1 == null)
			return (v2 == null) ? 0 : -1;
		if (v2 == null)
			return 1;
		// compareTo between an Integer and a Double throws ClassCastException, so mixed number
		// classes compare as doubles: 2 and 2.0 give 0.
		if (v1 instanceof Number && v2 instanceof Number && v1.getClass() != v2.getClass())
			return Double.compare(((Number) v1).doubleValue(), ((Number) v2).doubleValue());
		// A value that is not Comparable throws ClassCastException here.
		return ((Comparable) v1).compareTo(v2);
	}
}
