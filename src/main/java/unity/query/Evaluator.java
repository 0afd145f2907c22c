/*
 * Runs a global query's local queries and wraps the combined result in a UnityResultSet. execute
 * takes the list of LocalQuery objects from the GlobalQuery. With more than one query it starts a
 * QueryThread for each, and with exactly one it runs it on the calling thread. Either way it then
 * builds ResultRowData over the same GlobalQuery, and that object supplies the rows.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.jdbc.UnityDriver;
import unity.jdbc.UnityResultSet;

public class Evaluator
{
	private GlobalQuery globalQuery;

	public Evaluator( GlobalQuery gq )
	{
		this.globalQuery = gq;
	}

	/**
	 * Executes a query and returns a new UnityResultSet that allows access to the result of the query.
	 */
	public UnityResultSet execute( int resultSetType, int resultSetConcurrency ) throws SQLException
	{
		ArrayList localQueries = globalQuery.getLocalQueries();

		int numQueries = localQueries.size();
		// An empty list falls to the else branch and fails at get(0).
		if ( numQueries > 1 )
		{
			Thread[] t = new Thread[ numQueries ];
			for ( int i = 0; i < numQueries; i++ )
			{
				t[ i ] = null;
				QueryThread qt = new QueryThread( (LocalQuery)localQueries.get( i ) );
				t[ i ] = new Thread( qt );
				// Each thread runs one LocalQuery.execute concurrently, and execute does not wait
				// on them before building the result.
				t[ i ].start();
			}
		}
		else
		{
			// only 1 local query.  So just use this thread and execute the query.
			LocalQuery lqry = (LocalQuery)localQueries.get( 0 );
			lqry.setResultSetType( resultSetType );
			lqry.setResultSetConcurrency( resultSetConcurrency );
			lqry.execute();
		}

		ResultRowData rrd = new ResultRowData( globalQuery, resultSetType );
		return new UnityResultSet( rrd );
	}

	private class QueryThread implements Runnable
	{
		private LocalQuery localquery;

		public QueryThread( LocalQuery lq )
		{
			this.localquery = lq;
		}

		public void run()
		{
			if ( UnityDriver.DEBUG ) System.out.println( "Started local query: " + this.localquery.getSQLQueryString() );
			try
			{
				long startTime = System.currentTimeMillis();
				this.localquery.execute();
				long endTime = System.currentTimeMillis();
				if ( UnityDriver.DEBUG ) System.out.println( "Finished query at: " + (endTime - startTime) );
			}
			catch ( Exception e )
			{
				// Failures are stored on the local query as an error message instead of
				// propagating, since Runnable.run cannot throw checked exceptions.
				localquery.setErrorMessage( "Local query execution error: " + e );
			}
		}
	}
}
