package unity.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import unity.globalschema.GlobalSchema;

/**
 * JDBC driver for queries over several databases. A URL names a sources file:
 * <code>jdbc:unity://&lt;path of a sources file&gt;</code>. The driver registers itself with
 * DriverManager when its class is loaded.
 */
public class UnityDriver implements Driver
{
	/**
	 * When true, the engine prints its plans and progress to standard output.
	 */
	public static boolean DEBUG = false;

	public static final String URL_PREFIX = "jdbc:unity://";

	/**
	 * Runs when the class is loaded, for example by Class.forName. A registration failure surfaces
	 * as ExceptionInInitializerError.
	 */
	static
	{
		try
		{
			DriverManager.registerDriver( new UnityDriver() );
		}
		catch ( SQLException e )
		{
			throw new RuntimeException( e );
		}
	}

	/**
	 * Returns null for a URL of another driver, as DriverManager expects.
	 */
	public Connection connect( String url, Properties info ) throws SQLException
	{
		if ( !acceptsURL( url ) )
			return null;
		return new UnityConnection( new GlobalSchema( url.substring( URL_PREFIX.length() ) ) );
	}

	public boolean acceptsURL( String url )
	{
		// The prefix must match exactly, case included. A null URL is refused rather than
		// throwing.
		return url != null && url.startsWith( URL_PREFIX );
	}

	public DriverPropertyInfo[] getPropertyInfo( String url, Properties info )
	{
		// No connection properties are read.
		return new DriverPropertyInfo[ 0 ];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
