/*
 * Tests expression evaluation against tuples: arithmetic operators over ExtractAttribute and
 * ConstantValue operands, with their result types, null results and operand types rejected at
 * construction. It also covers a MERGE match sum, and aggregate functions run per group by a
 * SortGrouper over an in-memory Operator, once grouped by a sorted column and once as one group.
 */
package unity.functions;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import unity.operators.Operator;
import unity.operators.SortGrouper;
import unity.predicates.SortComparator;
import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

class FunctionsTest {

	/**
	 * Shorthand for a ConstantValue of the given value and type code.
	 */
	static ConstantValue c(Object v, int type) {
		return new ConstantValue(v, type);
	}

	static final int INT = Attribute.TYPE_INT, DBL = Attribute.TYPE_DOUBLE, STR = Attribute.TYPE_STRING;

	@Test
	void arithmeticOverIntAndDoubleOperands() throws SQLException {
		// The third column is null, so an operator with a null operand can be checked to return
		// null.
		Tuple t = new Tuple(new Object[] {7, 2.5, null}, null);
		ExtractAttribute i = new ExtractAttribute(0, INT), d = new ExtractAttribute(1, DBL), n = new ExtractAttribute(2, INT);
		// Int plus int stays an Integer: 7 + 2 must equal the boxed 9, not 9L or 9.0.
		assertEquals(9, new Plus(i, c(2, INT)).evaluate(t));
		assertEquals(9.5, new Plus(i, d).evaluate(t));
		assertEquals(4.5, new Minus(i, d).evaluate(t));
		assertEquals(17.5, new Multiply(i, d).evaluate(t));
		assertEquals(-7, new Multiply(i, c(-1, INT)).evaluate(t));
		assertEquals(1, new Modulus(i, c(3, INT)).evaluate(t));
		assertEquals("a7", new Plus(c("a", STR), i).evaluate(t));
		assertNull(new Plus(i, n).evaluate(t));
		assertNull(new Multiply(n, d).evaluate(t));
		// a decimal times a double, in either order, is a double
		ConstantValue dec = c(new BigDecimal("1.5"), Attribute.TYPE_DECIMAL);
		assertEquals(3.75, new Multiply(dec, d).evaluate(t));
		assertEquals(3.75, new Multiply(d, dec).evaluate(t));
		// a BIGINT operand (a Long) times an int or a decimal
		ConstantValue big = c(3L, java.sql.Types.BIGINT);
		// 7 × 3L compares equal to the Integer 21, so this product comes back as an int.
		assertEquals(21, new Multiply(i, big).evaluate(t));
		// BigDecimal.equals also compares scale, so 1.5 × 3 must come back as 4.5 and not 4.50.
		assertEquals(new BigDecimal("4.5"), new Multiply(dec, big).evaluate(t));
		assertEquals(DBL, new Plus(i, d).getReturnType());
		// Bad operand types fail in the constructor, not in evaluate.
		assertThrows(SQLException.class, () -> new Minus(c("a", STR), i));
		assertThrows(SQLException.class, () -> new Modulus(i, d));
		// an int attribute read as double (as a UNION converts it)
		assertEquals(7.0, new ExtractAttribute(0, DBL).evaluate(t));
		assertEquals("7", new ExtractAttribute(0, STR).evaluate(t));
	}

	/** A MERGE's SUM of an int and a double keeps the double's fraction. */
	@Test
	void matchSumOfIntAndDouble() {
		Tuple t = new Tuple(new Object[] {7, 2.5}, null);
		M_Sum sum = new M_Sum(new ExtractAttribute(0, INT), new ExtractAttribute(1, DBL));
		assertEquals(9.5, sum.evaluate(t));
		assertEquals(DBL, sum.getReturnType());
	}

	/** Groups of a sorted input, as SortGrouper computes them. */
	@Test
	void aggregatesOverGroupsWithNulls() throws IOException {
		Relation r = new Relation(new Attribute[] {new Attribute("g", STR, 1), new Attribute("x", INT, 4),
			new Attribute("y", DBL, 8)});
		Object[][] rows = {{"a", 1, 0.5}, {"a", null, null}, {"a", 4, 2.0}, {"a", 1, null}, {"b", null, null}};
		// init resets pos, so the same rows are replayed when the second SortGrouper reads this
		// input.
		Operator in = new Operator() {
			int pos;
			public void init() {
				pos = 0;
			}
			public Tuple next() {
				return pos < rows.length ? new Tuple(rows[pos++], r) : null;
			}
		};
		in.setOutputRelation(r);
		ExtractAttribute x = new ExtractAttribute(1, INT), y = new ExtractAttribute(2, DBL);
		Aggregate_Function[] f = {new A_Count(null), new A_Count(x), new A_Sum(x), new A_Avg(x),
			new A_Max(x, true), new A_Max(x, false), new A_Sum(y), new A_Max(y, true)};
		// The output relation has nine slots: the group column plus the eight aggregates.
		SortGrouper g = new SortGrouper(in, new SortComparator(new int[] {0}, new boolean[] {true}),
			new Expression[] {new ExtractAttribute(0)}, f, new Relation(new Attribute[9]));
		g.init();
		// Group a has x = 1, null, 4, 1, giving COUNT(*) 4, COUNT(x) 3, SUM 6 and AVG 6/3 = 2.0;
		// A_Max gives 4 with true and 1 with false. Its y values sum to 0.5 + 2.0 = 2.5, with a
		// max of 2.0. In group b, x and y are all null, so only COUNT(*) is nonzero.
		assertEquals("a 4 3 6 2.0 4 1 2.5 2.0", g.next().toString());
		assertEquals("b 1 0 null null null null null null", g.next().toString());
		assertNull(g.next());
		// without GROUP BY (no sorter) the whole input is one group
		SortGrouper all = new SortGrouper(in, null, new Expression[0], new Aggregate_Function[] {f[0], f[2]},
			new Relation(new Attribute[2]));
		all.init();
		// Over all five rows, COUNT(*) is 5 and SUM(x) is 1 + 4 + 1 = 6.
		assertEquals("5 6", all.next().toString());
		assertNull(all.next());
		assertEquals(INT, f[2].getReturnType());
		assertEquals(DBL, f[6].getReturnType());
		assertEquals("SUM(x)", f[2].toString(r));
		assertEquals("COUNT(*)", f[0].toString(r));
	}
}
