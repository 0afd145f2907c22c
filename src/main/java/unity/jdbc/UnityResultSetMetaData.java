/*
 * Answers ResultSetMetaData questions for a result's columns: names and labels come from the
 * headers array, while types, origins, precision, display size and nullability are asked of the
 * GlobalQuery. Each public column number is checked and shifted to 0-based by index before use;
 * questions without a GlobalQuery counterpart throw.
 */
package unity.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import unity.query.GlobalQuery;

/**
 * Describes the columns of a result from its global query's column methods. Columns are numbered
 * from 1 here and from 0 in GlobalQuery.
 */
public class UnityResultSetMetaData implements ResultSetMetaData
{
	private GlobalQuery globalQuery;
	/**
	 * Its length is the column count and the upper bound for every column number accepted.
	 */
	private String[] headers;

	/**
	 * @param headers the result of gq.getHeaders(), which must have run before the column methods
	 */
	public UnityResultSetMetaData( GlobalQuery gq, String[] headers )
	{
		this.globalQuery = gq;
		this.headers = headers;
	}

	/**
	 * Converts a 1-based JDBC column number to the 0-based index used by the headers and
	 * GlobalQuery: with 4 columns, 1 maps to 0 and 4 to 3, while 0 or 5 throw.
	 */
	private int index( int column ) throws SQLException
	{
		if ( column < 1 || column > this.headers.length )
			throw new SQLException( "Invalid column index: " + column );
		return column - 1;
	}

	public int getColumnCount() { return this.headers.length; }
	public String getColumnName( int column ) throws SQLException { return this.headers[ index( column ) ]; }
	/**
	 * Name and label return the same header string; no separate alias is kept.
	 */
	public String getColumnLabel( int column ) throws SQLException { return this.headers[ index( column ) ]; }
	public int getColumnType( int column ) throws SQLException { return this.globalQuery.getColumnType( index( column ) ); }
	public String getColumnTypeName( int column ) throws SQLException { return this.globalQuery.getColumnTypeName( index( column ) ); }
	public String getTableName( int column ) throws SQLException { return this.globalQuery.getTableName( index( column ) ); }
	public String getSchemaName( int column ) throws SQLException { return this.globalQuery.getSchemaName( index( column ) ); }
	public String getCatalogName( int column ) throws SQLException { return this.globalQuery.getCatalogName( index( column ) ); }
	public int getPrecision( int column ) throws SQLException { return this.globalQuery.getPrecision( index( column ) ); }
	public int getColumnDisplaySize( int column ) throws SQLException { return this.globalQuery.getColumnDisplaySize( index( column ) ); }
	public int isNullable( int column ) throws SQLException { return this.globalQuery.isNullable( index( column ) ); }

	/**
	 * Built and returned so callers can write throw notSupported() in methods that must return a
	 * value.
	 */
	private static SQLException notSupported()
	{
		return UnityConnection.notSupported();
	}

	/**
	 * Column properties with no GlobalQuery counterpart throw, getScale and getColumnClassName
	 * among them.
	 */
	public boolean isAutoIncrement( int column ) throws SQLException { throw notSupported(); }
	public boolean isCaseSensitive( int column ) throws SQLException { throw notSupported(); }
	public boolean isSearchable( int column ) throws SQLException { throw notSupported(); }
	public boolean isCurrency( int column ) throws SQLException { throw notSupported(); }
	public boolean isSigned( int column ) throws SQLException { throw notSupported(); }
	public int getScale( int column ) throws SQLException { throw notSupported(); }
	public boolean isReadOnly( int column ) throws SQLException { throw notSupported(); }
	public boolean isWritable( int column ) throws SQLException { throw notSupported(); }
	public boolean isDefinitelyWritable( int column ) throws SQLException { throw notSupported(); }
	public String getColumnClassName( int column ) throws SQLException { throw notSupported(); }
	public <T> T unwrap( Class<T> iface ) throws SQLException { throw notSupported(); }
	public boolean isWrapperFor( Class<?> iface ) throws SQLException { throw notSupported(); }
}
