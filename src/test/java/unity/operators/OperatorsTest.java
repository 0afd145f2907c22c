package unity.operators;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import unity.io.FileManager;
import unity.predicates.EquiJoinPredicate;
import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

class OperatorsTest {

	/** An input of tuples held in memory. */
	static class ListScan extends Operator {
		List<Object[]> rows;
		int pos;

		ListScan(Relation r, List<Object[]> rows) {
			setOutputRelation(r);
			this.rows = rows;
		}

		public void init() {
			pos = 0;
		}

		public Tuple next() {
			return pos < rows.size() ? new Tuple(rows.get(pos++), outputRelation) : null;
		}
	}

	static Relation rel(String a, String b) {
		return new Relation(new Attribute[] {new Attribute(a, Attribute.TYPE_INT, 4),
			new Attribute(b, Attribute.TYPE_STRING, 10)});
	}

	static List<Object[]> rows(int n, int keys, String tag) {
		List<Object[]> l = new ArrayList<>();
		for (int i = 0; i < n; i++)
			l.add(new Object[] {(i * 7) % keys, tag + i});
		return l;
	}

	static List<String> drain(Operator op) throws IOException {
		List<String> out = new ArrayList<>();
		op.init();
		for (Tuple t = op.next(); t != null; t = op.next())
			out.add(t.toString());
		op.close();
		Collections.sort(out);
		return out;
	}

	/** Each join returns exactly the matching pairs, in memory and when it spills to disk. */
	@ParameterizedTest
	@CsvSource({"NLJ,1000", "NLJ,7", "DHJ,100", "DHJ,2", "HMJ,100", "HMJ,2", "XJ,1000", "XJ,20",
		"EHJ,1000", "EHJ,20"})
	void joinReturnsMatchingPairs(String join, int memory) throws IOException {
		List<Object[]> left = rows(300, 120, "l"), right = rows(400, 180, "r");
		List<String> expected = new ArrayList<>();
		for (Object[] l : left)
			for (Object[] r : right)
				if (l[0].equals(r[0]))
					expected.add(l[0] + " " + l[1] + " " + r[0] + " " + r[1]);
		Collections.sort(expected);

		Operator[] in = {new ListScan(rel("a", "b"), left), new ListScan(rel("c", "d"), right)};
		EquiJoinPredicate p = new EquiJoinPredicate(new int[] {0}, new int[] {0}, EquiJoinPredicate.INT_KEY);
		Operator op;
		switch (join) {
		case "NLJ": op = new NestedLoopJoin(in, p, memory); break;
		case "DHJ": op = new DynamicHashJoin(in, p, memory, 10, 23); break;
		case "HMJ": op = new HashMergeJoin(new Operator[] {new BufferOperator(in[0], 50, 25, 10),
			new BufferOperator(in[1], 50, 25, 10)}, p, memory, 10, 23, 0, 0, 4, 5); break;
		case "XJ": op = new XJoin(in, p, memory, 10, 5, true); break;
		default: op = new EarlyHashJoin(in, p, memory, 10, 5, true, false);
		}
		assertEquals(expected, drain(op));
		if (memory < 100 && !join.equals("NLJ"))
			assertTrue(op.getTupleIOs() > 0, "spilled to disk");
	}
}
