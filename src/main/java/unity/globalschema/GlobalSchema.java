package unity.globalschema;

import java.io.File;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;

/**
 * The databases of a sources file, each loaded from its XSPEC, with look-ups of databases, tables
 * and fields by name (any case). A sources file is:
 * <pre>
 * &lt;SOURCES&gt;
 *   &lt;DATABASE&gt;
 *     &lt;XSPEC&gt;east.xml&lt;/XSPEC&gt;           (relative to the sources file's folder)
 *     &lt;URL&gt;jdbc:h2:...&lt;/URL&gt;
 *     &lt;DRIVER&gt;org.h2.Driver&lt;/DRIVER&gt;
 *   &lt;/DATABASE&gt;
 *   ...
 * &lt;/SOURCES&gt;
 * </pre>
 */
public class GlobalSchema
{
	/** Databases keyed by their lowercased name */
	private LinkedHashMap databases = new LinkedHashMap();

	public GlobalSchema( String sourcesFile ) throws SQLException
	{
		File file = new File( sourcesFile );
		try
		{
			NodeList dbs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( file )
					.getElementsByTagName( "DATABASE" );
			for ( int i = 0; i < dbs.getLength(); i++ )
			{
				Element db = (Element)dbs.item( i );
				// The XSPEC path is resolved against the sources file's folder. A bare file name
				// has no parent, so the path stays relative to the working directory.
				File xspec = new File( file.getParentFile(), text( db, "XSPEC" ) );
				AnnotatedSourceDatabase asd = AnnotatedSourceDatabase.importXSPEC( xspec.getPath() );
				// URL and driver from the sources file replace any stored in the XSPEC.
				asd.setURLJava( text( db, "URL" ) );
				asd.setJavaDriverName( text( db, "DRIVER" ) );
				// A later database with the same name in any case replaces the earlier one.
				this.databases.put( asd.getDatabaseName().toLowerCase(), asd );
			}
		}
		catch ( Exception e )
		{
			// Any failure, including a missing element, becomes one SQLException that names the
			// file and keeps the cause.
			throw new SQLException( "Cannot read sources file " + sourcesFile + ": " + e, e );
		}
	}

	private static String text( Element parent, String tag )
	{
		// Takes the first matching element anywhere under parent; a missing tag makes item(0) null
		// and throws.
		return parent.getElementsByTagName( tag ).item( 0 ).getTextContent().trim();
	}

	public AnnotatedSourceDatabase getDatabase( String name )
	{
		return (AnnotatedSourceDatabase)this.databases.get( name.toLowerCase() );
	}

	public AnnotatedSourceTable getTable( AnnotatedSourceDatabase db, String tableName )
	{
		return (AnnotatedSourceTable)db.getTable( tableName.toLowerCase() );
	}

	/**
	 * Returns the database holding a table of this name, or null if none does.
	 * @throws SQLException if more than one database holds one
	 */
	public AnnotatedSourceDatabase getDatabaseOfTable( String tableName ) throws SQLException
	{
		// Every database is checked, so an ambiguous name fails even after a first match.
		AnnotatedSourceDatabase found = null;
		Iterator it = this.databases.values().iterator();
		while ( it.hasNext() )
		{
			AnnotatedSourceDatabase db = (AnnotatedSourceDatabase)it.next();
			if ( getTable( db, tableName ) != null )
			{
				if ( found != null )
					throw new SQLException( "Table " + tableName + " is in more than one database: qualify it with the database name." );
				found = db;
			}
		}
		return found;
	}

	public AnnotatedSourceField getField( AnnotatedSourceTable table, String fieldName )
	{
		// Fields are keyed by lowercased column name, so any case matches.
		return (AnnotatedSourceField)table.getSourceFields().get( fieldName.toLowerCase() );
	}

	/** Closes the connections to the databases. */
	public void close() throws SQLException
	{
		Iterator it = this.databases.values().iterator();
		while ( it.hasNext() )
			( (AnnotatedSourceDatabase)it.next() ).getConnection().close();
	}
}
