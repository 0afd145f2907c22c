import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/**
 * Runs the query given on the command line over the example sources and prints the rows.
 * Run it from the repository root, where the sources file's paths start.
 */
public class Example
{
	public static void main( String[] args ) throws Exception
	{
		// Loads the driver class before DriverManager is asked for the jdbc:unity connection.
		Class.forName( "unity.jdbc.UnityDriver" );
		try ( Connection con = DriverManager.getConnection( "jdbc:unity://example/sources.xml" );
				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery( args[ 0 ] ) )
		{
			ResultSetMetaData md = rs.getMetaData();
			// Columns are numbered from 1; the header line lists their names separated by tabs.
			for ( int i = 1; i <= md.getColumnCount(); i++ )
				System.out.print( ( i > 1 ? "\t" : "" ) + md.getColumnName( i ) );
			System.out.println();
			while ( rs.next() )
			{
				for ( int i = 1; i <= md.getColumnCount(); i++ )
					System.out.print( ( i > 1 ? "\t" : "" ) + rs.getString( i ) );
				System.out.println();
			}
		}
	}
}
