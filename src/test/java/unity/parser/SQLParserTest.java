/*
 * Checks that SQLParser.parse turns SELECT, UNION and MERGE statements into the expected node
 * trees, that StringFunc.divideIdentifier splits dotted names, and that a syntax error raises
 * SQLException naming its position. Each tree is compared as the text written by tree, so any
 * change to a node's toString or to the order of its children breaks the expected strings.
 */
package unity.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

import unity.util.StringFunc;

/** The tree shapes and node texts that LQTreeBuilder and the statement read. */
public class SQLParserTest {

    /** Writes a node as text(child, child, ...). */
    private static String tree(Node n) {
        // The result starts with the node's own text; the loop opens the parenthesis before child
        // 0 and puts ", " before each later child, recursing into each one, so Table with children
        // db1.emp and e becomes Table(identifier: db1.emp, identifier: e).
        StringBuilder sb = new StringBuilder(n.toString());
        for (int i = 0; i < n.jjtGetNumChildren(); i++)
            sb.append(i == 0 ? "(" : ", ").append(tree(n.jjtGetChild(i)));
        // Only a node with children gets a closing parenthesis, so a leaf such as integer: 2
        // prints as its text alone.
        return n.jjtGetNumChildren() > 0 ? sb.append(")").toString() : sb.toString();
    }

    @Test
    public void selectWithEveryClause() throws SQLException {
        // The WHERE mixes parentheses, NOT, LIKE, XOR and IN in one statement, so the expected
        // tree below fixes their precedence and grouping in one place.
        SimpleNode root = SQLParser.parse("SELECT DISTINCT e.name, -e.sal * 2 + 1.5 AS x, COUNT(*) "
                + "FROM db1.emp e, dept AS d WHERE (e.id = d.id AND NOT e.name LIKE 'A%') "
                + "OR e.sal >= 10 XOR e.id IN (1, 2) OR e.name <> 'B' "
                + "GROUP BY e.name, x HAVING count(*) > 2 ORDER BY e.name DESC, x % 3, e.id ASC");
        // The expected tree shows these points. Unary minus binds tighter than *, and * binds
        // tighter than +. The three OR operands sit flat under one Or, with XOR grouped beneath
        // it. COUNT is lowercased. AS x follows its expression as a sibling. HAVING nests inside
        // Groupby. DESC and ASC come after their expression, while x % 3 carries no direction
        // token.
        assertEquals("Query(Select(identifier: e.name, "
                + "AddExpr(MultExpr(unary: -(identifier: e.sal), mult_op: *, integer: 2), arith_op: +, real: 1.5), "
                + "As(identifier: x), function: count(identifier: *)), "
                + "From(Table(identifier: db1.emp, identifier: e), Table(identifier: dept, identifier: d)), "
                + "Where(Or(And(comparison_op: =(identifier: e.id, identifier: d.id), "
                + "Not(comparison_op: LIKE(identifier: e.name, sqlpattern: 'A%'))), "
                + "Xor(comparison_op: >=(identifier: e.sal, integer: 10), "
                + "In(identifier: e.id, integer: 1, integer: 2)), "
                + "comparison_op: <>(identifier: e.name, string: 'B'))), "
                + "Groupby(identifier: e.name, identifier: x, "
                + "Having(comparison_op: >(function: count(identifier: *), integer: 2))), "
                + "Orderby(identifier: e.name, DscToken, MultExpr(identifier: x, mult_op: %, integer: 3), "
                + "identifier: e.id, AscToken))", tree(root));
        // Child 0 of the Query root is the Select node; DISTINCT is not a child and shows only
        // through getDistinct.
        ASTSelect select = (ASTSelect) root.jjtGetChild(0);
        assertTrue(select.getDistinct());
        // count(*) is accepted through its parent's text
        assertEquals(select.jjtGetChild(3), select.jjtGetChild(3).jjtGetChild(0).jjtGetParent());

        // LQTreeBuilder's rewrite of [expr, As(x)] into As(expr, x)
        SimpleNode expr = (SimpleNode) select.jjtGetChild(1);
        SimpleNode as = (SimpleNode) select.jjtGetChild(2);
        // The As node is captured before the removal, which shifts it from index 2 to 1; the
        // expression is then inserted as its first child, giving As(expression, alias).
        select.jjtRemoveChild(1);
        as.InsertChild(0, expr);
        // The select list drops from four children to three after the rewrite.
        assertEquals("Select(identifier: e.name, As(" + tree(expr) + ", identifier: x), "
                + "function: count(identifier: *))", tree(select));
    }

    @Test
    public void unionAndMerge() throws SQLException {
        // Both queries of a UNION hang under one Union root in statement order, and a dotted name
        // such as db2.u stays a single identifier.
        assertEquals("Union(Query(Select(identifier: *), From(Table(identifier: t))), "
                + "Query(Select(identifier: a), From(Table(identifier: db2.u))))",
                tree(SQLParser.parse("select * from t union select a from db2.u")));
        // Unlike the select list, an AS inside MATCH wraps the function and its alias in one As
        // node; M_Sum is lowercased to m_sum.
        assertEquals("Merge(Query(Select(identifier: id, identifier: amt), From(Table(identifier: db1.s))), "
                + "Query(Select(identifier: id, identifier: amt), From(Table(identifier: db2.s))), "
                + "On(comparison_op: =(identifier: q1.c1, identifier: q2.c1)), "
                + "Match(identifier: *, As(function: m_sum(identifier: q1.c2, identifier: q2.c2), identifier: total)), "
                + "Filter(comparison_op: >(function: m_sum(identifier: q1.c2, identifier: q2.c2), integer: 10)))",
                tree(SQLParser.parse("MERGE (SELECT id, amt FROM db1.s), (SELECT id, amt FROM db2.s) "
                        + "ON q1.c1 = q2.c1 MATCH *, M_Sum(q1.c2, q2.c2) AS total "
                        + "FILTER M_Sum(q1.c2, q2.c2) > 10")));
    }

    /** A quoted part of a dotted identifier ends at its closing quote and keeps its case. */
    @Test
    public void divideIdentifierKeepsQuotedParts() {
        // The unquoted parts are lowercased ("Db" to "db", "Name" to "name"), while "Emp" keeps
        // its quotes and case.
        assertEquals(List.of("db", "\"Emp\"", "name"), List.of(StringFunc.divideIdentifier("Db.\"Emp\".Name")));
    }

    @Test
    public void syntaxErrorSaysWhere() {
        // Counting from 1, the second "=" is the 27th character: SELECT takes columns 1 to 6, a is
        // at 8, FROM at 10 to 13, t at 15, WHERE at 17 to 21, a at 23, and the first = at 25.
        SQLException e = assertThrows(SQLException.class,
                () -> SQLParser.parse("SELECT a FROM t WHERE a = = 1"));
        // The message is also passed as the assertion message, so a failure prints the position
        // the parser actually reported.
        assertTrue(e.getMessage().contains("line 1, column 27"), e.getMessage());
        // "#" is the tenth character, and the tokenizer rejects it before any grammar rule
        // applies.
        e = assertThrows(SQLException.class, () -> SQLParser.parse("SELECT a # FROM t"));
        assertTrue(e.getMessage().contains("line 1, column 10"), e.getMessage());
    }
}
