/*
 * Builds logical query trees by hand over an EMP table in schema HR of database db. It then checks
 * the SQL these trees generate and how they clone. It also runs the operators they build over
 * in-memory rows, and computes a cross product's cost. Rows flow from scan through operators built
 * by LQSelNode, LQGroupByNode and LQProjNode. Each buildOperator receives its child operators in
 * child order, and drain reads the results after calling init.
 */
package unity.query;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.functions.Expression;
import unity.operators.MatchOperator;
import unity.operators.Operator;
import unity.operators.Selection;
import unity.predicates.MatchPredicate;
import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

class LQExprNodeTest {

	/**
	 * Every field below belongs to this table, so generated SQL qualifies columns as
	 * HR.EMP.column.
	 */
	GQTableRef emp = new GQTableRef(new AnnotatedSourceTable("", "HR", "EMP", "", new LinkedHashMap(), null),
		"emp", "emp", new GQDatabaseRef(null, "db", "db"));
	GQFieldRef dept = field("DEPT", Types.VARCHAR), name = field("NAME", Types.VARCHAR),
		sal = field("SAL", Types.INTEGER), bonus = field("BONUS", Types.DOUBLE);

	GQFieldRef field(String col, int type) {
		// The alias lowercases the column with the table alias in front, so SAL becomes "emp.sal".
		return new GQFieldRef(new AnnotatedSourceField("", "HR", "EMP", col, type, "", 10, 0, 0, 10, "", "", 0, 1, "YES"),
			"emp." + col.toLowerCase(), "emp." + col.toLowerCase(), emp);
	}

	static LQExprNode node(int type, Object content, LQNode... kids) {
		LQExprNode n = new LQExprNode();
		n.setType(type);
		n.setContent(content);
		for (LQNode k : kids)
			n.addChild(k);
		return n;
	}

	/**
	 * Unlike node, cond also links each child back to the new condition.
	 */
	static LQCondNode cond(int type, String op, LQNode... kids) {
		LQCondNode n = new LQCondNode();
		n.setType(type);
		n.setContent(op);
		for (LQNode k : kids) {
			n.addChild(k);
			k.setParent(n);
		}
		return n;
	}

	LQExprNode f(GQFieldRef r) {
		return node(100, r);
	}

	static LQExprNode as(LQExprNode e, String alias) {
		// The expression comes first and the alias name second, which generateSQL prints as
		// "expression AS alias".
		return node(103, null, e, node(100, alias));
	}

	/** An operator over rows held in memory. */
	static Operator scan(Relation r, Object[][] rows) {
		// next hands out the rows in array order and then null; init rewinds to the start, so the
		// same scan can be drained again.
		Operator op = new Operator() {
			int pos;
			public void init() {
				pos = 0;
			}
			public Tuple next() {
				return pos < rows.length ? new Tuple(rows[pos++], r) : null;
			}
		};
		// Parents read column types and names from this relation, so it must match the row layout.
		op.setOutputRelation(r);
		return op;
	}

	static List<String> drain(Operator op) throws IOException {
		List<String> out = new ArrayList<>();
		op.init();
		for (Tuple t = op.next(); t != null; t = op.next())
			out.add(t.toString());
		return out;
	}

	/** The table's projection, as a cross-database query reads it from its source. */
	LQProjNode tableProjection(GQFieldRef... fields) {
		// The table node is the only child, and each field becomes one expression;
		// buildOutputRelation runs last so that getOutputRelation has columns named after the
		// source columns, as in "NAME SAL BONUS ".
		LQProjNode p = new LQProjNode();
		p.addChild(node(6, emp));
		for (GQFieldRef r : fields)
			p.addExpression(f(r));
		p.buildOutputRelation();
		return p;
	}

	@Test
	void generateSqlGivesTheLocalQueryText() {
		LQExprNode count = node(125, "count", node(101, "*"));
		LQExprNode arith = node(126, "*", node(126, "+", f(sal), node(104, 5)), node(104, -1));
		assertEquals("HR.EMP", node(6, emp).generateSQL());
		assertEquals("TABLE: HR.EMP", node(6, emp).toString());
		assertEquals("count(*)", count.generateSQL());
		assertEquals("count(*)", node(120, count).generateSQL());
		// The inner sum gets parentheses because it sits under *, while a bare negative constant
		// does not.
		assertEquals("(HR.EMP.SAL + 5) * -1", arith.generateSQL());
		assertEquals("HR.EMP.SAL - (HR.EMP.BONUS - 2.5)",
			node(126, "-", f(sal), node(126, "-", f(bonus), node(105, 2.5))).generateSQL());
		assertEquals("sum(HR.EMP.SAL) AS total", as(node(125, "sum", f(sal)), "total").generateSQL());
		// The string literal is written exactly as given, including its doubled quote.
		assertEquals("upper(HR.EMP.NAME, 'it''s')", node(102, "upper", f(name), node(101, "'it''s'")).generateSQL());
		assertEquals("HR.EMP.NAME LIKE 'A%' ", cond(114, "LIKE", f(name), node(117, "'A%'")).generateSQL());
		// the same table in another database: the same SQL, but another aggregate
		GQTableRef west = new GQTableRef(emp.getTable(), "w", "w", new GQDatabaseRef(null, "west", "west"));
		LQExprNode sum = node(125, "sum", f(sal)), westSum = node(125, "sum", f(new GQFieldRef(sal.getField(), "sal", "w.sal", west)));
		// Both sums print the same SQL although their fields come from different databases.
		assertEquals(sum.generateSQL(), westSum.generateSQL());
		LQGroupByNode gb = new LQGroupByNode();
		gb.addAggregateFunction(sum);
		// The lookup still tells them apart, so an aggregate is not matched by its SQL text alone.
		assertNull(gb.findAggregateFunction(westSum));
		// A newly built node over the same field finds the registered instance itself.
		assertSame(sum, gb.findAggregateFunction(node(125, "sum", f(sal))));
		// The initializer block sets the condition, and generateSQL wraps each condition in
		// parentheses followed by a space.
		assertEquals("(NOT ((HR.EMP.SAL >= 10 ) OR (HR.EMP.DEPT = 'x' ) ) )", new LQSelNode() {{
			setCondition(cond(112, "NOT", cond(110, "OR", cond(114, ">=", f(sal), node(104, 10)), cond(114, "=", f(dept), node(101, "'x'")))));
		}}.generateSQL());
	}

	@Test
	void cloneCopiesNestedNodes() {
		LQCondNode c = cond(114, ">", node(126, "+", f(sal), node(104, 1)), node(104, 5));
		LQCondNode copy = (LQCondNode) c.clone();
		// Changing the copy's innermost field leaves the original's SQL unchanged, which shows the
		// copy reaches nested children.
		copy.getChild(0).getChild(0).setContent(bonus);
		assertEquals("HR.EMP.SAL + 1 > 5 ", c.generateSQL());
		assertEquals("HR.EMP.BONUS + 1 > 5 ", copy.generateSQL());
		// Required fields are the GQFieldRef objects the condition uses.
		assertEquals(List.of(sal), c.getRequiredFields());
	}

	/** WHERE, then a select list with arithmetic and AS, computed locally over a source's rows. */
	@Test
	void selectionAndProjectionOverLocalRows() throws Exception {
		LQProjNode table = tableProjection(name, sal, bonus);
		Relation in = table.getOutputRelation();
		assertEquals("NAME SAL BONUS ", in.toString());
		// Tracing the condition: Ann passes sal > '150' but fails NOT LIKE 'A%'. Cy's 100 fails.
		// Di's null sal is unknown. For the null name, LIKE gives unknown and so does NOT, making
		// AND unknown. Only Bob is selected.
		Operator rows = scan(in, new Object[][] {{"Ann", 200, 1.5}, {"Bob", 200, 0.5}, {"Cy", 100, 2.0},
			{"Di", null, 1.0}, {null, 300, 1.0}});

		// sal > '150' AND NOT name LIKE 'A%'
		LQSelNode sel = new LQSelNode();
		sel.addChild(table);
		sel.setCondition(cond(111, "AND", cond(114, ">", f(sal), node(101, "'150'")),
			cond(112, "NOT", cond(114, "LIKE", f(name), node(117, "'A%'")))));
		Operator selOp = sel.buildOperator(new Operator[] {rows});

		LQProjNode proj = new LQProjNode();
		proj.addChild(sel);
		proj.addExpression(f(name));
		proj.addExpression(as(node(126, "*", f(sal), f(bonus)), "pay"));
		proj.addExpression(node(126, "%", f(sal), node(104, 7)));
		Operator projOp = proj.buildOperator(new Operator[] {selOp});

		// For Bob, pay = 200 * 0.5 = 100.0 and 200 % 7 = 4, since 7 * 28 = 196.
		assertEquals(List.of("Bob 100.0 4"), drain(projOp));
		Relation out = proj.getOutputRelation();
		// A plain field keeps its column name, an aliased expression takes its alias, and any
		// other expression is named by its generated SQL.
		assertEquals("NAME pay HR.EMP.SAL % 7 ", out.toString());
		assertSame(name, out.getAttribute(0).getReference());
		// INTEGER times DOUBLE gives DOUBLE, while INTEGER % INTEGER stays INTEGER, as shown
		// below.
		assertEquals(Types.DOUBLE, out.getAttribute(1).getType());
		// the same columns as a local query's result describes them
		assertEquals(Types.DOUBLE, proj.buildOutputRelation().getAttribute(1).getType());
		assertEquals(Types.INTEGER, proj.buildOutputRelation().getAttribute(2).getType());

		LQExprNode bad = node(126, "-", f(name), node(104, 1));
		// Subtracting from a VARCHAR field is rejected when the expression is built, before any
		// row is read.
		assertThrows(SQLException.class, () -> bad.buildExpression(in, new Attribute()));
		LQExprNode missing = f(dept);
		// A field missing from the input relation is also rejected when the expression is built.
		assertThrows(SQLException.class, () -> missing.buildExpression(in, new Attribute()));
	}

	/** GROUP BY with HAVING, the aggregates referenced from HAVING and the select list. */
	@Test
	void groupByHavingAndSelectShareTheAggregates() throws Exception {
		LQProjNode table = tableProjection(dept, sal);
		Operator rows = scan(table.getOutputRelation(), new Object[][] {{"b", 10}, {"a", 5}, {"b", null},
			{"c", 1}, {"a", 7}, {"b", 20}});

		LQGroupByNode gb = new LQGroupByNode();
		gb.addChild(table);
		gb.addGroupByExpression(f(dept));
		LQExprNode count = node(125, "count", node(101, "*")), sum = node(125, "SUM", f(sal));
		gb.addAggregateFunction(count);
		gb.addAggregateFunction(sum);
		// The lookup returns the registered sum for an equal new node, so HAVING and the select
		// list can refer to the one aggregate the group-by computes.
		assertSame(sum, gb.findAggregateFunction(node(125, "SUM", f(sal))));
		assertEquals(List.of(dept, sal), gb.getRequiredFields());
		assertEquals(20, gb.tupleSize());
		Operator gbOp = gb.buildOperator(new Operator[] {rows});

		// HAVING count(*) > 1
		LQSelNode having = new LQSelNode();
		having.addChild(gb);
		// The HAVING condition refers to the registered count, not to a second aggregate.
		having.setCondition(cond(114, ">", node(120, count), node(104, 1)));
		Operator havingOp = having.buildOperator(new Operator[] {gbOp});
		// HAVING reads no input fields, because its only operand is the aggregate.
		assertEquals(List.of(), having.getRequiredFields());

		LQProjNode proj = new LQProjNode();
		proj.addChild(having);
		proj.addExpression(f(dept));
		proj.addExpression(as(node(120, sum), "total"));
		proj.addExpression(node(126, "+", node(120, count), node(104, 1)));
		// Tracing the groups: a has counts 2 and sum 5 + 7 = 12; b has count 3 and sum 30, since
		// the null is skipped; c has count 1 and is dropped by HAVING. The last column is count +
		// 1, giving 3 and 4.
		assertEquals(List.of("a 12 3", "b 30 4"), drain(proj.buildOperator(new Operator[] {havingOp})));
		assertEquals("DEPT total count(*) + 1 ", proj.getOutputRelation().toString());
		// buildOutputRelation, computed without running the operators, must name the columns the
		// same way.
		assertEquals("DEPT total count(*) + 1 ", proj.buildOutputRelation().toString());
	}

	/** A cross product's cost: its rows times their size. */
	@Test
	void crossProductHasACost() {
		LQJoinNode cross = new LQJoinNode();
		for (int i = 0; i < 2; i++) {
			// numTuples is fixed at 10 so that the cost can be computed without any rows.
			LQProjNode in = new LQProjNode() {
				public int numTuples() {
					return 10;
				}
			};
			in.addExpression(f(sal));
			cross.addChild(in);
		}
		cross.computeCost();
		assertEquals(10 * 10 * 20, cross.getCost());
	}

	/** A MERGE's rows: its MATCH function over both sides' values, and a FILTER on it. */
	@Test
	void matchFunctionAndFilterOverMergedRows() throws Exception {
		// Each of the two same-named columns keeps its own field reference, sal or bonus.
		Relation join = new Relation(new Attribute[] {new Attribute("QTY", Types.INTEGER, 4, sal),
			new Attribute("QTY", Types.INTEGER, 4, bonus)});
		Object[][] rows = {{3, null}, {2, 5}, {null, null}};
		LQExprNode total = as(node(128, "sum", f(sal), f(bonus)), "total");
		Attribute a = new Attribute();
		// buildExpression fills a with the result column, named total by its alias.
		MatchPredicate all = new MatchPredicate(new Expression[] {total.buildExpression(join, a)});
		// Passing true keeps the input columns ahead of the match column; false, below, keeps only
		// the match column.
		Relation out = all.generateOutputRelation(join, true, new Relation(new Attribute[] {a}));
		assertEquals("QTY QTY total ", out.toString());
		Operator merged = new MatchOperator(scan(join, rows), all);
		// FILTER total > 4, the match function referenced by its text
		Operator filter = new Selection(merged, cond(114, ">", node(120, total), node(104, 4)).buildSelectionPredicate(out));
		// The sums are 3 (the null is skipped), 7, and null when both sides are null; only 7
		// passes total > 4.
		assertEquals(List.of("2 5 7"), drain(filter));

		MatchPredicate only = new MatchPredicate(new Expression[] {total.buildExpression(join, new Attribute())});
		assertEquals("total ", only.generateOutputRelation(join, false, new Relation(new Attribute[] {a})).toString());
		assertEquals(List.of("3", "7", "null"), drain(new MatchOperator(scan(join, rows), only)));
	}
}
