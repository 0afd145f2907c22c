/*
 * Tests the comparison predicates, LIKE, the three-valued AND, OR, XOR and NOT, a selection over
 * expressions, and ExprSortComparator. Null stands for SQL unknown throughout. The fixed-value
 * conditions built by c ignore their tuple, so the logic tests pass null as the row.
 */
package unity.predicates;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import unity.functions.ConstantValue;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.functions.Plus;
import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

class PredicatesTest {

	/**
	 * U is null, the unknown truth value, and it is kept as a Boolean so it can sit in the truth
	 * tables next to T and F.
	 */
	static final Boolean T = Boolean.TRUE, F = Boolean.FALSE, U = null;

	/** A condition with a fixed truth value. */
	static SelectionPredicate c(Boolean b) {
		// Only test is overridden, so evaluate, which the selection check below calls, is whatever
		// the base class derives from test.
		return new SelectionPredicate() {
			public Boolean test(Tuple t) {
				return b;
			}
		};
	}

	@Test
	void comparisonsOverNumbersStringsAndNulls() {
		// Numbers compare by value across Integer, Double and BigDecimal scales, while strings
		// compare exactly, so a trailing space makes "a" and "a " unequal.
		assertEquals(T, new Equal().evaluate(3, 3.0));
		assertEquals(T, new Equal().evaluate(new BigDecimal("1.0"), new BigDecimal("1.00")));
		assertEquals(F, new Equal().evaluate("a", "a "));
		assertEquals(T, new Less().evaluate("abc", "abd"));
		assertEquals(T, new Greater().evaluate(10, 9.5));
		assertEquals(T, new GreaterEqual().evaluate(2, 2));
		assertEquals(F, new LessEqual().evaluate(3, 2));
		for (Predicate p : new Predicate[] {new Equal(), new Less(), new LessEqual(), new Greater(),
				new GreaterEqual(), new Like()}) {
			// Each of the six predicates returns unknown as soon as either side is null, whichever
			// side it is.
			assertNull(p.evaluate(null, 1), p.getClass().getSimpleName());
			assertNull(p.evaluate("1", null), p.getClass().getSimpleName());
		}
		// no predicate: "!=" and "<>"
		Tuple t = new Tuple(new Object[] {1, null}, null);
		// Column 0 holds 1, so comparing it with 2 gives TRUE and with 1 gives FALSE; column 1 is
		// null, so its result is unknown.
		assertEquals(T, new SelectionExprPredicate(new ExtractAttribute(0), new ConstantValue(2, Attribute.TYPE_INT), null).test(t));
		assertEquals(F, new SelectionExprPredicate(new ExtractAttribute(0), new ConstantValue(1, Attribute.TYPE_INT), null).test(t));
		assertNull(new SelectionExprPredicate(new ExtractAttribute(1), new ConstantValue(1, Attribute.TYPE_INT), null).test(t));
	}

	@ParameterizedTest
	@CsvSource({"abc,a%,true", "abc,%c,true", "abc,%b%,true", "abc,a_c,true", "abc,a_,false", "ab,a_c,false",
		"a.c,a.c,true", "abc,a.c,false", "x+y*,x+y*,true", "ABC,abc,false", "'',%,true", "'a\nb',a%b,true"})
	void likeMatchesSqlPatterns(String value, String pattern, boolean expected) {
		// Each row shows one rule. "_" matches exactly one character and "%" matches any run,
		// including an empty one and a newline. ".", "+" and "*" are literal, and matching is case
		// sensitive.
		assertEquals(expected, new Like().evaluate(value, pattern));
	}

	@Test
	void logicIsThreeValued() {
		// Each row is {left, right, expected}; for example {F, U, F} shows that FALSE AND unknown
		// is FALSE, while {T, U, U} stays unknown.
		Boolean[][] and = {{T, T, T}, {T, F, F}, {T, U, U}, {F, U, F}, {U, U, U}, {U, F, F}};
		// TRUE OR unknown is TRUE, and FALSE OR unknown is unknown.
		Boolean[][] or = {{F, F, F}, {T, F, T}, {F, U, U}, {T, U, T}, {U, T, T}, {U, U, U}};
		// XOR has no deciding side, so it is unknown whenever either operand is unknown.
		Boolean[][] xor = {{T, T, F}, {T, F, T}, {F, F, F}, {T, U, U}, {U, F, U}};
		for (Boolean[] r : and)
			assertEquals(r[2], new And(c(r[0]), c(r[1])).test(null), "AND " + Arrays.toString(r));
		for (Boolean[] r : or)
			assertEquals(r[2], new Or(c(r[0]), c(r[1])).test(null), "OR " + Arrays.toString(r));
		for (Boolean[] r : xor)
			assertEquals(r[2], new XOr(c(r[0]), c(r[1])).test(null), "XOR " + Arrays.toString(r));
		assertEquals(F, new Not(c(T)).test(null));
		// NOT leaves unknown unknown; it does not turn it into TRUE.
		assertNull(new Not(c(U)).test(null));
		// a row is selected only when its condition is TRUE: neither x = 1 nor NOT x = 1 selects a null x
		assertFalse(c(U).evaluate(null));
		assertFalse(new Not(c(U)).evaluate(null));
		assertTrue(new Not(c(F)).evaluate(null));
	}

	@Test
	void exprSortOrdersAscendingAndDescending() {
		Relation r = new Relation(new Attribute[] {new Attribute("a", Attribute.TYPE_INT, 4),
			new Attribute("b", Attribute.TYPE_STRING, 4)});
		List<Tuple> l = new ArrayList<>();
		for (Object[] v : new Object[][] {{1, "x"}, {3, "y"}, {null, "z"}, {2, "x"}, {1, "y"}, {4, null}})
			l.add(new Tuple(v, r));
		// b ascending (nulls first), then a + 10 descending
		Expression[] e = {new ExtractAttribute(1), new Plus(new ExtractAttribute(0, Attribute.TYPE_INT),
			new ConstantValue(10, Attribute.TYPE_INT))};
		// The boolean array gives one direction per expression, true for ascending, in the same
		// order as the expressions.
		l.sort(new ExprSortComparator(e, new boolean[] {true, false}));
		// Rows with a null b sort first, then rows with "x", "y" and "z". Within b = "x", a + 10
		// descending puts 2 (12) before 1 (11); within "y", 3 (13) comes before 1 (11).
		assertEquals("[4 null, 2 x, 1 x, 3 y, 1 y, null z]", l.toString());
		// Sorting on a + 10 alone in ascending order puts the null a first, because null + 10
		// sorts first, and a = 4 (14) last.
		l.sort(new ExprSortComparator(new Expression[] {e[1]}, new boolean[] {true}));
		assertEquals("null z", l.get(0).toString());
		assertEquals(4, l.get(5).getObject(0));
	}
}
