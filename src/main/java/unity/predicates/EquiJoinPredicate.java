package unity.predicates;

import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * An equi-join condition between two relations: attribute relation1Locs[i] of
 * a tuple of the first relation equals attribute relation2Locs[i] of a tuple
 * of the second, for every i. The key type says how the values compare: as
 * ints, as strings, or as objects (a key of several attributes).
 * A null key value equals nothing.
 */
public class EquiJoinPredicate
{
	/**
	 * Any key type other than INT_KEY or OBJECT_KEY is compared as strings.
	 */
	public static final int INT_KEY = 1;
	public static final int STRING_KEY = 2;
	public static final int OBJECT_KEY = 3;

	private int[] relation1Locs;
	private int[] relation2Locs;
	private int keyType;

	/**
	 * @param locs1 join attribute indexes in the first relation
	 * @param locs2 join attribute indexes in the second relation
	 * @param type INT_KEY, STRING_KEY or OBJECT_KEY
	 */
	public EquiJoinPredicate(int[] locs1, int[] locs2, int type)
	{
		relation1Locs = locs1;
		relation2Locs = locs2;
		keyType = type;
	}

	public int getNumAttr()
	{
		return relation1Locs.length;
	}

	public int[] getRelation1Locs()
	{
		return relation1Locs;
	}

	public int[] getRelation2Locs()
	{
		return relation2Locs;
	}

	public int getKeyType()
	{
		return keyType;
	}

	/** The same condition with the two relations swapped. */
	public EquiJoinPredicate inversePredicate()
	{
		// Only the index lists swap; the key type stays the same, since it is the same pairs of
		// attributes.
		return new EquiJoinPredicate(relation2Locs, relation1Locs, keyType);
	}

	/** t1 is a tuple of the first relation, t2 of the second. */
	public boolean isEqual(Tuple t1, Tuple t2)
	{
		return compare(t1, t2) == 0;
	}

	public boolean isLessThan(Tuple t1, Tuple t2)
	{
		return compare(t1, t2) < 0;
	}

	public boolean isGreaterThan(Tuple t1, Tuple t2)
	{
		return compare(t1, t2) > 0;
	}

	/**
	 * Orders the keys as SortComparator orders them ascending, null first, except
	 * that a null is never equal: a null of t1 is less than any value of t2, null
	 * included, and a null of t2 is less than any value of t1.
	 */
	private int compare(Tuple t1, Tuple t2)
	{
		for (int i = 0; i < relation1Locs.length; i++) {
			int l1 = relation1Locs[i], l2 = relation2Locs[i];
			int c;
			// The nulls are tested before any value is compared, so a null key never yields 0 and
			// isEqual is false for it. With nulls on both sides, the result is -1 whichever tuple
			// comes first.
			if (t1.isNull(l1))
				return -1;
			if (t2.isNull(l2))
				return 1;
			if (keyType == OBJECT_KEY)
				c = SortComparator.compareValues(t1.getObject(l1), t2.getObject(l2));
			else if (keyType == INT_KEY)
				c = Integer.compare(t1.getInt(l1), t2.getInt(l2));
			else
				c = t1.getString(l1).compareTo(t2.getString(l2));
			// The first attribute that differs decides the result. Example: (1,"b") against
			// (1,"a") is decided by the second attribute and is positive.
			if (c != 0)
				return c;
		}
		return 0;
	}

	public String toString(Relation r1, Relation r2)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < relation1Locs.length; i++) {
			if (i > 0)
				sb.append(" AND ");
			// Example output: "a = x AND b = y".
			sb.append(r1.getAttribute(relation1Locs[i]).getName()).append(" = ")
				.append(r2.getAttribute(relation2Locs[i]).getName());
		}
		return sb.toString();
	}
}
