/*
 * Runs SQL through the unity JDBC driver on the example sources and checks the rows, which the
 * helpers render as one string per row with columns joined by '|'. Single-source results are
 * compared with what H2 itself returns on the east in-memory database, through a second connection
 * that only attaches to an existing database. Other tests compare against fixed lists. The tests
 * cover cross-source joins and counts, a scrollable updatable cursor whose writes are checked in
 * H2, an error raised after the source is shut down, metadata, error messages, SELECT *, UNION and
 * MERGE.
 */
package unity.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Queries through DriverManager on the example sources (example/sources.xml): two in-memory H2
 * databases, EAST and WEST, filled from example/east.sql and example/west.sql.
 */
public class UnityDriverTest
{
	private static final String URL = "jdbc:unity://example/sources.xml";

	@BeforeAll
	public static void loadDriver() throws ClassNotFoundException
	{
		// Loads the driver class before any test asks DriverManager for a jdbc:unity connection.
		Class.forName( "unity.jdbc.UnityDriver" );
	}

	/**
	 * getString of a SQL NULL is appended as the text null, which is how the padded row reads in
	 * the MERGE test.
	 */
	private static List<String> rows( ResultSet rs ) throws SQLException
	{
		List<String> rows = new ArrayList<String>();
		int n = rs.getMetaData().getColumnCount();
		while ( rs.next() )
		{
			StringBuilder row = new StringBuilder();
			for ( int i = 1; i <= n; i++ )
				row.append( i > 1 ? "|" : "" ).append( rs.getString( i ) );
			rows.add( row.toString() );
		}
		return rows;
	}

	private static List<String> query( Connection con, String sql ) throws SQLException
	{
		// Closes the statement and its result set once all rows are read, so each call leaves
		// nothing open.
		try ( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( sql ) )
		{
			return rows( rs );
		}
	}

	@Test
	public void queryOnOneSourceReturnsWhatTheSourceReturns() throws SQLException
	{
		// Each query names only the customer table, and the same text is run on H2's east
		// database; the two lists are compared in order.
		String[] queries = {
			"SELECT name, city FROM customer WHERE id > 1 AND city <> 'Oslo' ORDER BY name DESC",
			"SELECT city, COUNT(id), SUM(id), MAX(name) FROM customer GROUP BY city HAVING COUNT(id) > 1 ORDER BY city",
			"SELECT DISTINCT city FROM customer ORDER BY city",
			"SELECT id * 2 + 1 AS x, name FROM customer WHERE name LIKE '%e%' ORDER BY name",
			"SELECT name FROM customer WHERE (id = 2 OR id = 3) AND NOT (city = 'Oslo' OR city = 'Tromso')" };
		try ( Connection unity = DriverManager.getConnection( URL ) )
		{
			for ( String sql : queries )
			{
				List<String> got = query( unity, sql );
				// IFEXISTS=TRUE makes H2 refuse to create a new empty database, so this connection
				// sees the east data that the unity connection holds open.
				try ( Connection h2 = DriverManager.getConnection( "jdbc:h2:mem:east;IFEXISTS=TRUE" ) )
				{
					assertEquals( query( h2, sql ), got, sql );
				}
				// Guards against two equal but empty results passing the comparison.
				assertFalse( got.isEmpty(), sql );
			}
		}
	}

	@Test
	public void joinOfTwoSources() throws SQLException
	{
		try ( Connection con = DriverManager.getConnection( URL ) )
		{
			// Bob's only order is for screws, as the later joins show, so filtering out screw
			// leaves him with no row here.
			assertEquals( List.of( "Ada|6", "Cleo|9", "Eve|8" ),
					query( con, "SELECT c.name, SUM(o.qty) FROM east.customer c, west.orders o "
							+ "WHERE c.id = o.customer_id AND o.product <> 'screw' GROUP BY c.name ORDER BY c.name" ) );
			// the key is on the right side only: a stock row joins several orders
			assertEquals( List.of( "Ada|3", "Bob|1", "Cleo|3", "Cleo|8" ),
					query( con, "SELECT c.name, s.qty FROM east.customer c, west.orders o, west.stock s "
							+ "WHERE c.id = o.customer_id AND o.product = s.item ORDER BY c.name, s.qty" ) );
			// the key is on the left side, but the left input is a join in which it repeats
			assertEquals( List.of( "Ada|101|101", "Ada|101|102", "Ada|102|101", "Ada|102|102", "Bob|103|103" ),
					query( con, "SELECT c.name, o.id, p.id FROM east.customer c, west.orders o, west.orders p "
							+ "WHERE c.id = o.customer_id AND c.id = p.customer_id AND c.id < 3 ORDER BY c.name, o.id, p.id" ) );
			// two joined pairs, then an equality joining one table of each pair
			assertEquals( List.of( "Ada|bolt|10|3", "Bob|screw|7|1", "Cleo|bolt|10|3" ),
					query( con, "SELECT c.name, o.product, s.qty, w.qty FROM east.customer c, east.stock s, west.orders o, west.stock w "
							+ "WHERE c.id = o.customer_id AND s.item = w.item AND o.product = s.item ORDER BY c.name, o.product" ) );
			// and a further equality between the two pairs
			assertEquals( List.of( "Cleo|bolt|10|3" ),
					query( con, "SELECT c.name, o.product, s.qty, w.qty FROM east.customer c, east.stock s, west.orders o, west.stock w "
							+ "WHERE c.id = o.customer_id AND s.item = w.item AND o.product = s.item AND c.id = w.qty" ) );
			// a joined pair next to two tables that are not joined, and next to another joined pair
			assertEquals( List.of( "54" ), query( con, "SELECT COUNT(*) FROM east.customer c, west.orders o, east.stock s, west.stock w "
					+ "WHERE c.id = o.customer_id" ) );
			// COUNT(*) over independent parts multiplies. The customer–order join has 2 + 2 + 1 +
			// 1 = 6 rows, per the grouped count below, so the 54 above is 6 × 9 and this 12 is 6 ×
			// 2.
			assertEquals( List.of( "12" ), query( con, "SELECT COUNT(*) FROM east.customer c, west.orders o, east.stock s, west.stock w "
					+ "WHERE c.id = o.customer_id AND s.item = w.item" ) );
			// four tables, none joined
			assertEquals( List.of( "324" ), query( con, "SELECT COUNT(*) FROM east.customer c, east.stock s, west.orders o, west.stock w" ) );
			// Sorting by the aggregate descending puts the two-order customers first, and c.name
			// breaks the ties within each count.
			assertEquals( List.of( "Ada|2", "Cleo|2", "Bob|1", "Eve|1" ),
					query( con, "SELECT c.name, COUNT(o.id) FROM east.customer c, west.orders o "
							+ "WHERE c.id = o.customer_id GROUP BY c.name ORDER BY COUNT(o.id) DESC, c.name" ) );
		}
	}

	@Test
	public void scrollAndUpdate() throws SQLException
	{
		// A scroll-insensitive, updatable cursor over customers whose ids match their row
		// positions in the asserts below, so each move can be checked by the id it lands on.
		try ( Connection con = DriverManager.getConnection( URL );
				Statement st = con.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE );
				ResultSet rs = st.executeQuery( "SELECT id, name FROM customer ORDER BY id" ) )
		{
			assertTrue( rs.absolute( 3 ) );
			assertEquals( 3, rs.getInt( 1 ) );
			assertTrue( rs.last() );
			assertTrue( rs.isLast() );
			assertEquals( 6, rs.getInt( 1 ) );
			// A negative position counts from the end: -1 is the last row (id 6) and -2 the one
			// before it (id 5).
			assertTrue( rs.absolute( -2 ) );
			assertEquals( 5, rs.getInt( 1 ) );
			assertTrue( rs.first() );
			assertEquals( "Ada", rs.getString( "name" ) );
			assertTrue( rs.absolute( 4 ) );
			// Column labels are looked up regardless of case, so ID finds the id column.
			assertEquals( 4, rs.getInt( "ID" ) );
			// relative moves from the current row: 4 - 2 lands on row 2.
			assertTrue( rs.relative( -2 ) );
			assertEquals( 2, rs.getInt( 1 ) );
			assertTrue( rs.previous() );
			assertEquals( 1, rs.getInt( 1 ) );
			rs.afterLast();
			assertTrue( rs.isAfterLast() );
			assertTrue( rs.previous() );
			assertEquals( 6, rs.getInt( 1 ) );
			rs.beforeFirst();
			assertTrue( rs.isBeforeFirst() );
			assertTrue( rs.next() );
			assertEquals( 1, rs.getInt( 1 ) );

			assertTrue( rs.absolute( 2 ) );
			// updateString only stages the change and updateRow writes it; after that, the row
			// reads back the new name.
			rs.updateString( "name", "Bea" );
			rs.updateRow();
			assertEquals( "Bea", rs.getString( 2 ) );
			// The insert row is a separate buffer: its columns are filled by index, then insertRow
			// adds id 7 to the table.
			rs.moveToInsertRow();
			rs.updateInt( 1, 7 );
			rs.updateString( 2, "Gus" );
			rs.insertRow();
			// an update after the insert starts from the row it is on
			assertTrue( rs.absolute( 1 ) );
			rs.updateString( 2, "Al" );
			rs.updateRow();
			try ( Connection h2 = DriverManager.getConnection( "jdbc:h2:mem:east;IFEXISTS=TRUE" ) )
			{
				// Reading east directly shows that both updates and the insert reached the source
				// table.
				assertEquals( List.of( "1|Al", "2|Bea", "7|Gus" ), query( h2, "SELECT id, name FROM customer WHERE id IN (1, 2, 7) ORDER BY id" ) );
			}
		}
	}

	@Test
	public void lastAndNextAtTheEnd() throws SQLException
	{
		try ( Connection con = DriverManager.getConnection( URL );
				Statement st = con.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY ) )
		{
			try ( ResultSet rs = st.executeQuery( "SELECT id FROM customer WHERE id > 6" ) )
			{
				// No customer has an id above 6, so last on the empty result returns false.
				assertFalse( rs.last() );
			}
			try ( ResultSet rs = st.executeQuery( "SELECT id FROM customer ORDER BY id" ) )
			{
				// last must also work when the cursor starts after the last row.
				rs.afterLast();
				assertTrue( rs.last() );
				assertEquals( 6, rs.getInt( 1 ) );
				// next() past the last row leaves the cursor after it
				assertFalse( rs.next() );
				assertTrue( rs.isAfterLast() );
				assertTrue( rs.previous() );
				assertEquals( 6, rs.getInt( 1 ) );
			}
		}
	}

	@Test
	public void sourceErrorWhileFetchingIsRaised() throws SQLException
	{
		try ( Connection con = DriverManager.getConnection( URL ) )
		{
			// left open: closing them would reach the closed source and fail
			Statement st = con.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			ResultSet rs = st.executeQuery( "SELECT id FROM customer ORDER BY id" );
			try ( Connection h2 = DriverManager.getConnection( "jdbc:h2:mem:east;IFEXISTS=TRUE" ) )
			{
				// Shutting down east's H2 database closes the source under the still-open result
				// set.
				h2.createStatement().execute( "SHUTDOWN" );
			}
			// Each of these cursor moves must raise an SQLException once the source is closed,
			// rather than ending quietly.
			assertThrows( SQLException.class, rs::next );
			assertThrows( SQLException.class, () -> rs.absolute( 2 ) );
			assertThrows( SQLException.class, rs::afterLast );
		}
	}

	@Test
	public void metadataGivesNamesTypesAndTables() throws SQLException
	{
		try ( Connection con = DriverManager.getConnection( URL );
				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery( "SELECT c.name, o.qty FROM east.customer c, west.orders o WHERE c.id = o.customer_id" ) )
		{
			ResultSetMetaData md = rs.getMetaData();
			assertEquals( 2, md.getColumnCount() );
			// Names come back in upper case, and getTableName reports the source tables rather
			// than the aliases c and o.
			assertEquals( "NAME", md.getColumnName( 1 ) );
			assertEquals( Types.VARCHAR, md.getColumnType( 1 ) );
			assertEquals( "CUSTOMER", md.getTableName( 1 ) );
			assertEquals( "QTY", md.getColumnName( 2 ) );
			assertEquals( Types.INTEGER, md.getColumnType( 2 ) );
			assertEquals( "ORDERS", md.getTableName( 2 ) );
			assertEquals( 30, md.getPrecision( 1 ) );
			assertEquals( 32, md.getPrecision( 2 ) );
		}
	}

	@Test
	public void unknownFieldIsNamedInTheError() throws SQLException
	{
		try ( Connection con = DriverManager.getConnection( URL ); Statement st = con.createStatement() )
		{
			// The message must name the unknown field as written in the query.
			SQLException e = assertThrows( SQLException.class, () -> st.executeQuery( "SELECT name, salary FROM customer" ) );
			assertTrue( e.getMessage().contains( "salary" ), e.getMessage() );
			// a field of both tables needs its table's name
			e = assertThrows( SQLException.class, () -> st.executeQuery( "SELECT name FROM customer, west.orders WHERE id = 1" ) );
			assertTrue( e.getMessage().contains( "Ambiguous field reference: id" ), e.getMessage() );
			// each field outside an aggregate must be grouped
			e = assertThrows( SQLException.class, () -> st.executeQuery( "SELECT customer_id, qty + customer_id FROM orders GROUP BY customer_id" ) );
			// The message gives the field in upper case though the query wrote qty; only qty is
			// reported, since customer_id is grouped.
			assertTrue( e.getMessage().contains( "QTY is not in GROUP BY" ), e.getMessage() );
		}
	}

	@Test
	public void selectStarTakesEachFieldOnce() throws SQLException
	{
		try ( Connection con = DriverManager.getConnection( URL ); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery( "SELECT * FROM customer c WHERE c.id = 2 AND id < 5" ) )
		{
			// Referring to id both as c.id and as bare id must not add a column to the star
			// expansion.
			assertEquals( 3, rs.getMetaData().getColumnCount() );
			assertTrue( rs.next() );
			assertEquals( "Bob", rs.getString( "name" ) );
			assertFalse( rs.next() );
		}
	}

	@Test
	public void unionOfTwoSources() throws SQLException
	{
		try ( Connection con = DriverManager.getConnection( URL ) )
		{
			// The expected list has no duplicate items and is alphabetical, though the query has
			// no ORDER BY.
			assertEquals( List.of( "bolt", "nail", "nut", "screw" ),
					query( con, "SELECT item FROM east.stock WHERE qty > 8 UNION SELECT product FROM west.orders" ) );
		}
	}

	@Test
	public void mergeOfTwoSources() throws SQLException
	{
		try ( Connection con = DriverManager.getConnection( URL ) )
		{
			// q1 and q2 are the two subqueries in order, and c1 and c2 their columns. MATCH *
			// keeps both sides' columns, SUM adds the quantities, and FILTER keeps totals above 6.
			// That gives bolt 10 + 3 = 13 and screw 7 + 1 = 8. Nail, padded with nulls on the east
			// side, totals 8.
			List<String> rows = query( con, "MERGE (SELECT item, qty FROM east.stock), (SELECT item, qty FROM west.stock) "
					+ "ON q1.c1 = q2.c1 MATCH *, SUM(q1.c2, q2.c2) AS total FILTER total > 6" );
			// Rows are sorted in natural string order, so the check does not depend on the order
			// in which MERGE emits them.
			rows.sort( null );
			assertEquals( List.of( "bolt|10|bolt|3|13", "null|null|nail|8|8", "screw|7|screw|1|8" ), rows );
		}
	}
}
