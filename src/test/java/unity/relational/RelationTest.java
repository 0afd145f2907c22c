/*
 * Checks that Relation.unionCompatible picks a common type per column, fills one conversion
 * expression per column for each side, and sets flags[0] or flags[1] when the left or the right
 * side must be converted.
 */
package unity.relational;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import unity.functions.Expression;

class RelationTest {

	/** A UNION converts only the side and columns whose type differs from the common one. */
	@Test
	void unionCompatibleConvertsEachColumnToItsCommonType() throws SQLException {
		Relation left = new Relation(new Attribute[] {new Attribute("a", Attribute.TYPE_INT, 4),
			new Attribute("b", Attribute.TYPE_STRING, 8)});
		Relation right = new Relation(new Attribute[] {new Attribute("c", Attribute.TYPE_INT, 4),
			new Attribute("d", Attribute.TYPE_INT, 4)});
		Expression[] l = new Expression[2], r = new Expression[2];
		boolean[] flags = new boolean[2];
		// Column 0 is INT on both sides and stays INT; column 1 pairs STRING with INT and becomes
		// STRING, so only the right side is flagged.
		Relation out = Relation.unionCompatible(left, right, l, r, flags);

		assertFalse(flags[0]);
		assertTrue(flags[1]);
		assertEquals(Attribute.TYPE_INT, out.getAttributeType(0));
		assertEquals(Attribute.TYPE_STRING, out.getAttributeType(1));
		// Both expressions read from the tuple by position: column 0 passes 5 through unchanged,
		// and column 1 turns 7 into "7".
		Tuple t = new Tuple(new Object[] {5, 7}, right);
		assertEquals(5, r[0].evaluate(t));
		assertEquals("7", r[1].evaluate(t));

		// the same with the sides swapped: now the left side is converted
		l = new Expression[2];
		Relation.unionCompatible(new Relation(new Attribute[] {new Attribute("c", Attribute.TYPE_INT, 4),
			new Attribute("d", Attribute.TYPE_INT, 4)}), new Relation(new Attribute[] {new Attribute("a",
			Attribute.TYPE_INT, 4), new Attribute("b", Attribute.TYPE_STRING, 8)}), l, r, flags);
		// With the sides swapped, the same conversions land in l and the left flag is set.
		assertTrue(flags[0]);
		assertEquals(5, l[0].evaluate(t));
		assertEquals("7", l[1].evaluate(t));
	}
}
