package unity.operators;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Types;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import unity.annotation.AnnotatedSourceDatabase;
import unity.functions.A_Count;
import unity.functions.Aggregate_Function;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.io.FileManager;
import unity.predicates.EquiJoinPredicate;
import unity.predicates.SortComparator;
import unity.query.GQDatabaseRef;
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

		/**
		 * Rewinding here lets one ListScan be drained more than once.
		 */
		public void init() {
			pos = 0;
		}

		public Tuple next() {
			return pos < rows.size() ? new Tuple(rows.get(pos++), outputRelation) : null;
		}
	}

	static Relation rel(int keyType) {
		return new Relation(new Attribute[] {new Attribute("k", keyType, 4), new Attribute("n", Attribute.TYPE_STRING, 10)});
	}

	/** n rows (key, tag+i); keys (i*7)%keys-offset, every tenth key null, keys prefixed by "k" when asked. */
	static List<Object[]> rows(int n, int keys, int offset, String tag, boolean strings) {
		List<Object[]> l = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			// With keys 120 and offset 41, i = 1 gives 7-41 = -34; i = 0, 10, 20 ... give null.
			Integer k = (i % 10 == 0) ? null : (i * 7) % keys - offset;
			l.add(new Object[] {k == null || !strings ? k : "k" + k, tag + i});
		}
		return l;
	}

	static List<String> drain(Operator op) throws IOException {
		List<String> out = new ArrayList<>();
		op.init();
		for (Tuple t = op.next(); t != null; t = op.next())
			out.add(t.toString());
		op.close();
		return out;
	}

	/**
	 * Each join returns exactly the matching pairs, in memory and when it spills to disk, over
	 * negative, null and skewed keys (the right side has few key values); its left input is a
	 * FileScan of tuples written through FileManager, and both inputs are buffered.
	 */
	@ParameterizedTest
	@CsvSource({"NLJ,1000,INT", "NLJ,7,INT", "DHJ,1000,INT", "DHJ,5,INT", "DHJ,5,STRING", "DHJ,5,OBJECT",
		"HMJ,1000,INT", "HMJ,5,INT", "XJ,5000,INT", "XJ,200,INT", "EHJ,5000,INT", "EHJ,200,INT"})
	void joinReturnsMatchingPairs(String join, int memory, String key) throws IOException {
		boolean strings = key.equals("STRING");
		Relation r = rel(strings ? Attribute.TYPE_STRING : Attribute.TYPE_INT);
		// As 7 leaves remainder 1 mod 6, the right keys are i%6-4, only -4..1: about 67 rows per
		// key. The left keys span -41..78.
		List<Object[]> left = rows(300, 120, 41, "l", strings), right = rows(400, 6, 4, "r", strings);
		List<String> expected = new ArrayList<>();
		// The expected pairs come from a plain nested loop; a null key matches nothing, not even
		// another null.
		for (Object[] l : left)
			for (Object[] rr : right)
				if (l[0] != null && l[0].equals(rr[0]))
					expected.add(l[0] + " " + l[1] + " " + rr[0] + " " + rr[1]);
		// Join output order is not defined, so both lists are sorted before comparing.
		Collections.sort(expected);

		// The left input goes to a temporary file so that FileScan reads it back.
		String file = FileManager.createTempFileName("left");
		BufferedOutputStream out = FileManager.openOutputFile(file);
		for (Object[] l : left)
			new Tuple(l, r).write(out);
		FileManager.closeFile(out);
		Operator[] in = {new BufferOperator(new FileScan(file, r), 50, 25, 10),
			new BufferOperator(new ListScan(r, right), 50, 25, 10)};
		// OBJECT_KEY is tested with column 0 listed twice, a two-part key.
		int[] locs = key.equals("OBJECT") ? new int[] {0, 0} : new int[] {0};
		EquiJoinPredicate p = new EquiJoinPredicate(locs, locs, strings ? EquiJoinPredicate.STRING_KEY
			: key.equals("OBJECT") ? EquiJoinPredicate.OBJECT_KEY : EquiJoinPredicate.INT_KEY);
		Operator op;
		switch (join) {
		case "NLJ": op = new NestedLoopJoin(in, p, memory); break;
		case "DHJ": op = new DynamicHashJoin(in, p, memory, 10, 23); break;
		case "HMJ": op = new HashMergeJoin(in, p, memory, 10, 23, 0, 0, 4, 5); break;
		case "XJ": op = new XJoin(in, p, memory, 10, 5, true); break;
		default: op = new EarlyHashJoin(in, p, memory, 10, 5, true, false);
		}
		List<String> got = drain(op);
		Collections.sort(got);
		assertEquals(expected, got);
		// Memory 1000 and 5000 must join with no tuple I/O, every smaller value must spill; NLJ is
		// not checked.
		if (!join.equals("NLJ"))
			assertEquals(memory < 1000, op.getTupleIOs() > 0, "spilled to disk");
	}

	/**
	 * DynamicHashJoin's left and right outer joins that freeze buckets pad with nulls the build
	 * tuples a frozen bucket leaves unmatched and the tuples of a frozen bucket whose other side is
	 * empty; a probe with a null key there matches nothing.
	 */
	@Test
	void dynamicHashJoinOuterJoinsPadFrozenBuckets() throws IOException {
		Relation r = rel(Attribute.TYPE_INT);
		List<Object[]> left = new ArrayList<>(), right = new ArrayList<>();
		// Left keys 0..59 except 5, 12, 19 ...; right holds one null key, keys 0 and 7 fifteen
		// times each ((i%2)*7), and 100..103, which match nothing.
		for (int i = 0; i < 60; i++)
			if (i % 7 != 5)
				left.add(new Object[] {i, "l" + i});
		right.add(new Object[] {null, "r"});
		for (int i = 0; i < 30; i++)
			right.add(new Object[] {i % 2 * 7, "r" + i});
		for (int i = 100; i < 104; i++)
			right.add(new Object[] {i, "r" + i});
		for (boolean leftJoin : new boolean[] {true, false}) {
			List<String> expected = new ArrayList<>();
			for (Object[] l : left)
				for (Object[] rr : right)
					if (l[0].equals(rr[0]))
						expected.add(l[0] + " " + l[1] + " " + rr[0] + " " + rr[1]);
			for (Object[] l : left)
				if (leftJoin && right.stream().noneMatch(rr -> l[0].equals(rr[0])))
					expected.add(l[0] + " " + l[1] + " null null");
			for (Object[] rr : right)
				if (!leftJoin && left.stream().noneMatch(l -> l[0].equals(rr[0])))
					expected.add("null null " + rr[0] + " " + rr[1]);
			Collections.sort(expected);
			DynamicHashJoin j = new DynamicHashJoin(new Operator[] {new ListScan(r, left), new ListScan(r, right)},
				new EquiJoinPredicate(new int[] {0}, new int[] {0}, EquiJoinPredicate.INT_KEY), 2, 2, 7, leftJoin, !leftJoin);
			List<String> got = drain(j);
			Collections.sort(got);
			assertEquals(expected, got, leftJoin ? "left outer join" : "right outer join");
			assertTrue(j.getTupleIOs() > 0, "spilled to disk");
		}
	}

	/** HashMergeJoin merges a spilled group of more than ten thousand left tuples sharing one key. */
	@Test
	void hashMergeJoinMergesLargeGroupOfEqualKeys() throws IOException {
		Relation r = rel(Attribute.TYPE_INT);
		List<Object[]> left = new ArrayList<>(), right = new ArrayList<>();
		// 10050 left tuples times 3 right ones, all on key 1, make 30150 pairs; the HashSet check
		// shows none comes out twice.
		for (int i = 0; i < 10050; i++)
			left.add(new Object[] {1, "l" + i});
		for (int i = 0; i < 3; i++)
			right.add(new Object[] {1, "r" + i});
		Operator[] in = {new BufferOperator(new ListScan(r, left), 1000, 500, 250),
			new BufferOperator(new ListScan(r, right), 1000, 500, 250)};
		List<String> got = drain(new HashMergeJoin(in, new EquiJoinPredicate(new int[] {0}, new int[] {0}, EquiJoinPredicate.INT_KEY), 100, 10, 23, 0, 0, 4, 5));
		assertEquals(30150, got.size());
		assertEquals(30150, new HashSet<>(got).size());
	}

	/**
	 * A NestedLoopJoin whose left input outgrows its buffer closes its ResultSetScan early; closing
	 * the join then succeeds. A ResultSetScan built from a ResultSet describes itself.
	 */
	@Test
	void joinClosesScanItClosedEarly() throws Exception {
		// An unnamed in-memory H2 database, private to this connection.
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:")) {
			c.createStatement().execute("CREATE TABLE t(k INT) AS SELECT X FROM SYSTEM_RANGE(1, 5)");
			// rows(3, 5, 0, ...) gives keys null, 7%5 = 2 and 14%5 = 4; t holds 1..5, so only 2
			// and 4 match.
			Operator[] in = {new ListScan(rel(Attribute.TYPE_INT), rows(3, 5, 0, "l", false)),
				new ResultSetScan(c.createStatement().executeQuery("SELECT k, 'r' FROM t"))};
			// The scan's relation is set by hand to the same two-column shape as the left input.
			in[1].setOutputRelation(rel(Attribute.TYPE_INT));
			assertTrue(in[1].toString().startsWith("RESULTSET SCAN"));
			assertEquals(Arrays.asList("2 l1 2 r", "4 l2 4 r"),
				drain(new NestedLoopJoin(in, new EquiJoinPredicate(new int[] {0}, new int[] {0}, EquiJoinPredicate.INT_KEY), 2)));
		}
	}

	/** A DistributedJoin of rows, buffered with a CHAR key, and the query sql over db's table t(k CHAR(3), r VARCHAR). */
	static DistributedJoin distributedJoin(AnnotatedSourceDatabase db, String sql, List<Object[]> rows, boolean swap) {
		// There is no ResultSet yet: the join runs the given SQL itself.
		ResultSetScan scan = new ResultSetScan((ResultSet) null);
		scan.setSQLString(sql);
		scan.setOutputRelation(new Relation(new Attribute[] {new Attribute("k", Types.CHAR, 3), new Attribute("r", Attribute.TYPE_STRING, 10)}));
		Operator list = new ListScan(rel(Types.CHAR), rows);
		return new DistributedJoin(swap ? new Operator[] {scan, list} : new Operator[] {list, scan},
			new EquiJoinPredicate(new int[] {0}, new int[] {0}, EquiJoinPredicate.STRING_KEY), new GQDatabaseRef(db, "db", "db"), swap);
	}

	/**
	 * DistributedJoin buffers its whole first input (2100 tuples, CHAR keys, one null) and joins it with the rows
	 * its query fetches for those keys, input 0's columns first with and without swap; an empty first input
	 * gives no rows, and a query that fails throws.
	 */
	@Test
	void distributedJoinFetchesMatchingRows() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:")) {
			c.createStatement().execute("CREATE TABLE t(k CHAR(3), r VARCHAR(10)) AS VALUES ('a01', 'x'), ('b02', 'y')");
			AnnotatedSourceDatabase db = new AnnotatedSourceDatabase();
			db.setConnection(c);
			List<Object[]> rows = new ArrayList<>();
			for (int i = 0; i < 2100; i++)
				rows.add(new Object[] {i == 7 ? null : i % 2 == 0 ? "a01" : "q99", "l" + i});
			for (boolean swap : new boolean[] {false, true}) {
				DistributedJoin join = distributedJoin(db, "SELECT k, r FROM t", rows, swap);
				List<String> got = drain(join);
				assertEquals(1050, got.size());
				// With swap, input 0 is the scan, so its columns come first and attribute 1 is
				// named r.
				assertEquals(swap ? "a01 x a01 l0" : "a01 l0 a01 x", got.get(0));
				assertEquals(swap ? "r" : "n", join.getOutputRelation().getAttribute(1).getName());
			}
			assertEquals(Collections.emptyList(), drain(distributedJoin(db, "SELECT k, r FROM t", new ArrayList<>(), false)));
			// The timeout turns a hang on the failing query into a failure; the error must arrive
			// as IOException.
			assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> assertThrows(IOException.class, () -> drain(distributedJoin(db, "SELECT k, r FROM missing", rows, false))));
		}
	}

	/** A buffer of under four tuples passes its whole input through; an error of its input reaches the consumer. */
	@Test
	void bufferOperatorSmallBufferAndInputError() {
		List<Object[]> rows = rows(5, 5, 0, "x", false);
		Operator failing = new Operator() {
			public void init() {}

			public Tuple next() throws IOException {
				throw new IOException("read failed");
			}
		};
		// A preemptive timeout, so a consumer left waiting on its input fails the test instead of
		// blocking it.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			assertEquals(drain(new ListScan(rel(Attribute.TYPE_INT), rows)),
				drain(new BufferOperator(new ListScan(rel(Attribute.TYPE_INT), rows), 2, 0, false, 0, false, 0)));
			// The input throws on its first next(); the consumer must receive that IOException.
			assertThrows(IOException.class, () -> drain(new BufferOperator(failing, 10, 5, 2)));
		});
	}

	/**
	 * An M:1 EarlyHashJoin whose left input ends last joins the spilled right tuples left to right;
	 * over buffered inputs it ends when the right input ends while the left one is being read, and
	 * a left outer join keeps the null rows queued at the end of the right input when a background
	 * probe starts.
	 */
	@Test
	void earlyHashJoinEndsAndKeepsItsRows() throws IOException {
		Relation r = rel(Attribute.TYPE_INT);
		EquiJoinPredicate p = new EquiJoinPredicate(new int[] {0}, new int[] {0}, EquiJoinPredicate.INT_KEY);
		List<Object[]> left = new ArrayList<>(), right = new ArrayList<>();
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < 300; i++)
			left.add(new Object[] {i, "l" + i});
		for (int i = 0; i < 200; i++) {
			// 7 and 300 share no factor, so (i*7)%300 differs for each i below 300: every right
			// row matches exactly one left row, 200 pairs.
			right.add(new Object[] {(i * 7) % 300, "r" + i});
			expected.add((i * 7) % 300 + " l" + (i * 7) % 300 + " " + (i * 7) % 300 + " r" + i);
		}
		// Memory 50 is below the 300 left tuples, so the join spills.
		List<String> got = drain(new EarlyHashJoin(new Operator[] {new ListScan(r, left), new ListScan(r, right)}, p, 50, 10, 5, false, false));
		Collections.sort(expected);
		Collections.sort(got);
		assertEquals(expected, got);

		// Left keys 0..4 and one right row with key 0: exactly one pair.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertEquals(Arrays.asList("0 l0 0 r0"),
			drain(new EarlyHashJoin(new Operator[] {new BufferOperator(new ListScan(r, left.subList(0, 5)), 50, 25, 10),
				new BufferOperator(new ListScan(r, right.subList(0, 1)), 50, 25, 10)}, p, 1000, 10, 5, true, 3, 1, 3, 1, false, 1.0, false, false))));

		// A left outer join with background probes: the right input, whose keys all fall in the first
		// partition, ends slowly; the null rows of the left tuples read by then are queued, and a
		// background probe of the spilled right partition starts in the same read.
		left.clear();
		right.clear();
		expected.clear();
		for (int i = 0; i < 600; i++) {
			// Left keys 211..810 never meet right keys 0..199, so each left row comes out once,
			// padded with nulls.
			left.add(new Object[] {211 + i, "l" + i});
			expected.add(211 + i + " l" + i + " null null");
		}
		for (int i = 0; i < 51000; i++)
			right.add(new Object[] {i % 200, "r"});
		ListScan slowRight = new ListScan(r, right) {
			public Tuple next() {
				Tuple t = super.next();
				try {
					// Each call past the end sleeps 500 ms, so the right input ends slowly.
					if (t == null)
						Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				return t;
			}
		};
		got = drain(new EarlyHashJoin(new Operator[] {new BufferOperator(new ListScan(r, left), 50, 25, 10),
			new BufferOperator(slowRight, 5000, 2500, 1000)}, p, 1000, 10, 5, true, 1, 100, 1, 100, true, 1.0, true, false));
		Collections.sort(expected);
		Collections.sort(got);
		assertEquals(expected, got);
	}

	/**
	 * Outer EarlyHashJoins keep the unmatched rows of the input that outlasts the other, over plain
	 * and buffered inputs; a left outer join that spills both inputs to disk gives each left row
	 * its matches or one null row.
	 */
	@Test
	void earlyHashJoinOuterJoinsKeepUnmatchedRows() throws IOException {
		Relation r = rel(Attribute.TYPE_INT);
		EquiJoinPredicate p = new EquiJoinPredicate(new int[] {0}, new int[] {0}, EquiJoinPredicate.INT_KEY);
		// longer is rows(5, 5, 0) without its null-key row, keys 2, 4, 1, 3; shorter's keys 0 and
		// 9 match none, so every longer row is padded.
		List<Object[]> shorter = Arrays.asList(new Object[] {0, "s0"}, new Object[] {9, "s9"}), longer = rows(5, 5, 0, "l", false).subList(1, 5);
		for (boolean buffered : new boolean[] {false, true}) {
			// Each join gets its own inputs, each one wrapped in a buffer when buffered is set.
			Operator[] in = {new ListScan(r, longer), new ListScan(r, shorter), new ListScan(r, shorter), new ListScan(r, longer)};
			for (int i = 0; buffered && i < 4; i++)
				in[i] = new BufferOperator(in[i], 50, 25, 10);
			List<String> leftOuter = drain(new EarlyHashJoin(new Operator[] {in[0], in[1]}, p, 1000, 10, 5, false, 1, 1, 1, 1, false, 1.0, true, false));
			List<String> rightOuter = drain(new EarlyHashJoin(new Operator[] {in[2], in[3]}, p, 1000, 10, 5, false, 1, 1, 1, 1, false, 1.0, false, true));
			Collections.sort(leftOuter);
			Collections.sort(rightOuter);
			assertEquals(Arrays.asList("1 l3 null null", "2 l1 null null", "3 l4 null null", "4 l2 null null"), leftOuter, "buffered " + buffered);
			assertEquals(Arrays.asList("null null 1 l3", "null null 2 l1", "null null 3 l4", "null null 4 l2"), rightOuter, "buffered " + buffered);
		}

		// Memory 200 is below both the 400 left and 300 right tuples, so both sides spill.
		List<Object[]> left = rows(400, 120, 41, "l", false), right = rows(300, 60, 4, "r", false);
		List<String> expected = new ArrayList<>();
		for (Object[] l : left) {
			int n = expected.size();
			for (Object[] rr : right)
				if (l[0] != null && l[0].equals(rr[0]))
					expected.add(l[0] + " " + l[1] + " " + rr[0] + " " + rr[1]);
			// A left row without a match, a null-key row included, gets exactly one null row.
			if (expected.size() == n)
				expected.add(l[0] + " " + l[1] + " null null");
		}
		List<String> got = drain(new EarlyHashJoin(new Operator[] {new ListScan(r, left), new ListScan(r, right)}, p, 200, 10, 5, true, 1, 1, 1, 1, false, 1.0, true, false));
		Collections.sort(expected);
		Collections.sort(got);
		assertEquals(expected, got);
	}

	/**
	 * DualHashTable counts the right tuples that early purge drops, forgets its tuples on clear(),
	 * and writes the tuples paged for a frozen partition when it is rebuilt and closed.
	 */
	@Test
	void dualHashTableCountsAndKeepsItsTuples() throws IOException {
		Relation r = rel(Attribute.TYPE_INT);
		DualHashTable h = new DualHashTable(10, 1, 10, r, r, new EquiJoinPredicate(new int[] {0}, new int[] {0}, EquiJoinPredicate.INT_KEY), true);
		for (int k : new int[] {1, 1, 2})
			h.insert(new Tuple(new Object[] {k, "r"}, r), 1, false);
		// Key 1 matches two right tuples and key 2 one; after these probes the side-1 counts read
		// 0.
		assertEquals(2, h.probe(new Tuple(new Object[] {1, "l"}, r), 0).size());
		assertEquals(1, h.probe(new Tuple(new Object[] {2, "l"}, r), 0).size());
		assertEquals(0, h.getTupleCount(1));
		assertEquals(0, h.getPartitionTupleCount(1, 0));

		h.insert(new Tuple(new Object[] {3, "r"}, r), 1, false);
		h.clear();
		// After clear() a probe finds nothing and returns null, not an empty list.
		assertNull(h.probe(new Tuple(new Object[] {3, "l"}, r), 0));
		assertEquals(0, h.getTupleCount(1));

		// Tuples 0..3 are flushed to the frozen partition; the three inserted after stay in
		// memory.
		for (int i = 0; i < 7; i++) {
			h.insert(new Tuple(new Object[] {i, "l"}, r), 0, false);
			if (i == 3)
				h.flush(0, 0, DualHashTable.IS_FROZEN, i);
		}
		h.setPartitionState(0, 0, DualHashTable.IS_REBUILDING);
		// close() returns the 3 in-memory tuples it writes; the file then holds all 7.
		assertEquals(3, h.close(DualHashTable.IS_REBUILDING, 7));
		BufferedInputStream in = FileManager.openInputFile((String) h.getPartitionFileNames(0, 0).get(0));
		int n = 0;
		// read() returns false at end of file.
		for (Tuple t = new Tuple(r); t.read(in); )
			n++;
		FileManager.closeFile(in);
		assertEquals(7, n);
	}

	/** DualHashTable.main and ChainedHashTable.main print their probe lines. */
	@Test
	void hashTableMainsPrintProbes() throws IOException {
		// System.out is swapped to capture the mains' output and restored in finally even if one
		// throws.
		PrintStream saved = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			DualHashTable.main(new String[0]);
			ChainedHashTable.main(new String[0]);
		} finally {
			System.setOut(saved);
		}
		String s = buf.toString();
		// Text follows every marker, so the split gives one more piece than there are markers.
		assertEquals(10, s.split("Probe for key on left: ").length - 1);
		assertEquals(10, s.split("Probe for key on right: ").length - 1);
		assertEquals(5, s.split("Probe for key: ").length - 1);
		assertTrue(s.contains("Total Left Tuples (memory): 100"));
	}

	/** MergeSort sorts an input of 500 tuples with memory for 20, merging runs over several passes. */
	@Test
	void mergeSortSortsInputLargerThanMemory() throws IOException {
		List<Object[]> rows = rows(500, 50, 0, "n", false);
		SortComparator byKeyThenNameDesc = new SortComparator(new int[] {0, 1}, new boolean[] {true, false});
		MergeSort sort = new MergeSort(new ListScan(rel(Attribute.TYPE_INT), rows), 2, 10, byKeyThenNameDesc);
		List<String> got = drain(sort);

		List<Tuple> expected = new ArrayList<>();
		for (Object[] row : rows)
			expected.add(new Tuple(row, null));
		expected.sort(byKeyThenNameDesc);
		assertEquals(expected.toString(), got.toString());
		// 500 tuples with over 1000 tuple I/Os means each moves to or from disk more than twice on
		// average.
		assertTrue(sort.getTupleIOs() > 1000, "runs written and merged on disk");
	}

	/** DISTINCT and GROUP BY as the query nodes build them: MergeSort, then SortEliminator or SortGrouper. */
	@Test
	void eliminatorAndGrouperOverMergeSort() throws IOException {
		List<Object[]> rows = new ArrayList<>();
		// Null keys sort first and the two (null, null) rows count as equal: one row after
		// DISTINCT, one group of 2; key 1 occurs 3 times, key 3 twice.
		for (Object k : new Object[] {3, null, 1, 3, null, 1, 1})
			rows.add(new Object[] {k, k == null ? null : "x"});
		Relation r = rel(Attribute.TYPE_INT);
		SortComparator s = new SortComparator(new int[] {0, 1}, new boolean[] {true, true});

		assertEquals(Arrays.asList("null null", "1 x", "3 x"),
			drain(new SortEliminator(new MergeSort(new ListScan(r, rows), 1, 2, s), s)));

		SortGrouper g = new SortGrouper(new MergeSort(new ListScan(r, rows), 1, 2, s), s,
			new Expression[] {new ExtractAttribute(0)}, new Aggregate_Function[] {new A_Count(null)},
			new Relation(new Attribute[2]));
		assertEquals(Arrays.asList("null 2", "1 3", "3 2"), drain(g));
	}

	/** SortSetOp's union of two sorted inputs holds each tuple once, also after one input has ended. */
	@Test
	void sortSetOpUnionsSortedInputs() throws IOException {
		Relation r = rel(Attribute.TYPE_INT);
		List<Object[]> left = new ArrayList<>(), right = new ArrayList<>();
		// Left repeats 1 and 5 within itself; the 5s come after the right input has ended, and the
		// union must still drop the repeat.
		for (int k : new int[] {1, 1, 3, 5, 5})
			left.add(new Object[] {k, "x"});
		for (int k : new int[] {1, 2, 3})
			right.add(new Object[] {k, "x"});
		SortComparator s = new SortComparator(new int[] {0, 1}, new boolean[] {true, true});
		SortSetOp union = new SortSetOp(new Operator[] {new ListScan(r, left), new ListScan(r, right)}, s, r, 0);
		assertEquals(Arrays.asList("1 x", "2 x", "3 x", "5 x"), drain(union));
	}
}
