/*
 * Adapts a ResultRowData cursor to java.sql.ResultSet. Navigation, closing and updates are handed
 * to the row data. Each getter fetches the column value as an Object through getObject, which
 * checks the index and records wasNull, then converts it to the requested type. Column labels
 * become 1-based indexes by a case-insensitive search of the headers, which are read from the
 * GlobalQuery once at construction and shared with the metadata object. Methods that ResultRowData
 * has no counterpart for throw the exception built by notSupported, without touching the row data.
 */
package unity.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import unity.query.GlobalQuery;
import unity.query.ResultRowData;

/**
 * The java.sql.ResultSet of a query: navigation, getters and updates over its ResultRowData.
 * Methods that ResultRowData has no counterpart for throw SQLFeatureNotSupportedException.
 */
public class UnityResultSet implements ResultSet
{
	/**
	 * Cursor and value source for every delegated call; this class keeps no row values of its own,
	 * only the last-read null flag.
	 */
	private ResultRowData rowData;
	/**
	 * Kept only to build UnityResultSetMetaData, which asks it for column types, origins and
	 * sizes.
	 */
	private GlobalQuery globalQuery;
	/**
	 * Column labels in result order, where index i holds column i+1. Its length is the bound used
	 * by getObject and findColumn.
	 */
	private String[] headers;
	/**
	 * Set by each getObject call, and so by every getter that reads through it, to whether the
	 * value just read was SQL NULL. It is false until the first read.
	 */
	private boolean wasNull = false;
	/**
	 * Set before rowData.close runs, so a second close returns at once, even when the first one
	 * threw.
	 */
	private boolean closed = false;

	/**
	 * The query is taken from the row data itself, so rrd must already be bound to its
	 * GlobalQuery. The headers fetched here are reused for every index check and label lookup.
	 */
	public UnityResultSet( ResultRowData rrd ) throws SQLException
	{
		this.rowData = rrd;
		this.globalQuery = rrd.getGlobalQuery();
		// getHeaders must run before GlobalQuery's per-column methods.
		this.headers = this.globalQuery.getHeaders();
	}

	// --- navigation

	public boolean next() throws SQLException { return this.rowData.next(); }
	/**
	 * Like next, each cursor move and position query is answered by rowData alone; this class
	 * keeps no row number, so getRow and the is-methods report whatever the row data holds.
	 */
	public boolean previous() throws SQLException { return this.rowData.previous(); }
	public boolean first() throws SQLException { return this.rowData.first(); }
	public boolean last() throws SQLException { return this.rowData.last(); }
	/**
	 * Both absolute and relative pass the row argument through unchanged, so negative and zero
	 * values mean whatever ResultRowData makes of them.
	 */
	public boolean absolute( int row ) throws SQLException { return this.rowData.absolute( row ); }
	public boolean relative( int rows ) throws SQLException { return this.rowData.relative( rows ); }
	public void beforeFirst() throws SQLException { this.rowData.beforeFirst(); }
	public void afterLast() throws SQLException { this.rowData.afterLast(); }
	public boolean isBeforeFirst() { return this.rowData.isBeforeFirst(); }
	public boolean isAfterLast() { return this.rowData.isAfterLast(); }
	public boolean isFirst() { return this.rowData.isFirst(); }
	public boolean isLast() { return this.rowData.isLast(); }
	public int getRow() { return this.rowData.getRow(); }
	/**
	 * Fetch size goes to the row data, while setFetchDirection further down is not supported.
	 */
	public void setFetchSize( int rows ) { this.rowData.setFetchSize( rows ); }
	public int getFetchSize() { return this.rowData.getFetchSize(); }

	public void close() throws SQLException
	{
		if ( this.closed )
			return;
		this.closed = true;
		// ResultRowData.close can fail with IOException, which ResultSet.close may not throw, so
		// it is wrapped in an SQLException whose message is the exception's text.
		try
		{
			this.rowData.close();
		}
		catch ( IOException e )
		{
			throw new SQLException( e.toString() );
		}
	}

	public boolean isClosed() { return this.closed; }
	/**
	 * A new metadata object on each call; it shares this object's query and headers array rather
	 * than taking its own copy.
	 */
	public ResultSetMetaData getMetaData() { return new UnityResultSetMetaData( this.globalQuery, this.headers ); }

	/**
	 * Linear, case-insensitive search over the headers that returns the 1-based index of the first
	 * match, so with headers ID, name, Name the label NAME gives 2. A label matching no header
	 * throws instead of returning 0.
	 */
	public int findColumn( String label ) throws SQLException
	{
		for ( int i = 0; i < this.headers.length; i++ )
			if ( this.headers[ i ].equalsIgnoreCase( label ) )
				return i + 1;
		throw new SQLException( "Column not found: " + label );
	}

	// --- getters

	public Object getObject( int col ) throws SQLException
	{
		// The range check happens here, before the row data sees the index: with three headers, 0
		// and 4 throw while 1 to 3 pass through unchanged as 1-based indexes.
		if ( col < 1 || col > this.headers.length )
			throw new SQLException( "Invalid column index: " + col );
		Object v = this.rowData.getObject( col );
		// Because every typed getter reads through this method, wasNull reflects the latest read
		// even for getInt, which returns 0 for NULL.
		this.wasNull = v == null;
		return v;
	}

	public boolean wasNull() { return this.wasNull; }

	/**
	 * Shared by the numeric getters and getBoolean. A Number or null is returned as it is;
	 * anything else is parsed from its trimmed string form, so the string " 42 " becomes
	 * BigDecimal 42.
	 */
	private Number getNumber( int col ) throws SQLException
	{
		Object v = getObject( col );
		if ( v == null || v instanceof Number )
			return (Number)v;
		try
		{
			return new BigDecimal( v.toString().trim() );
		}
		catch ( NumberFormatException e )
		{
			// Text that BigDecimal cannot parse, such as abc or 1,000, becomes an SQLException
			// naming the column and the value.
			throw new SQLException( "Not a number in column " + col + ": " + v );
		}
	}

	public String getString( int col ) throws SQLException
	{
		Object v = getObject( col );
		// Any non-null value is rendered with its own toString, so numbers, dates and booleans can
		// all be read as text; NULL stays null.
		return v == null ? null : v.toString();
	}

	public boolean getBoolean( int col ) throws SQLException
	{
		Object v = getObject( col );
		// A Boolean is used directly and NULL gives false. Any other value must be numeric and is
		// true when its int part is non-zero, so 2 and "-1" give true, 0.5 gives false and the
		// string true throws from getNumber.
		return v instanceof Boolean ? ( (Boolean)v ).booleanValue() : v != null && getNumber( col ).intValue() != 0;
	}

	/**
	 * NULL gives 0, so wasNull must be checked to tell it from a stored zero. Narrowing follows
	 * Number's conversions: 300 read by getByte gives 44, and 3.9 read by getInt gives 3.
	 */
	public byte getByte( int col ) throws SQLException { Number n = getNumber( col ); return n == null ? 0 : n.byteValue(); }
	public short getShort( int col ) throws SQLException { Number n = getNumber( col ); return n == null ? 0 : n.shortValue(); }
	public int getInt( int col ) throws SQLException { Number n = getNumber( col ); return n == null ? 0 : n.intValue(); }
	public long getLong( int col ) throws SQLException { Number n = getNumber( col ); return n == null ? 0 : n.longValue(); }
	public float getFloat( int col ) throws SQLException { Number n = getNumber( col ); return n == null ? 0 : n.floatValue(); }
	public double getDouble( int col ) throws SQLException { Number n = getNumber( col ); return n == null ? 0 : n.doubleValue(); }

	public BigDecimal getBigDecimal( int col ) throws SQLException
	{
		Number n = getNumber( col );
		// BigDecimal values pass through unchanged; other numbers are rebuilt from their decimal
		// string, so a Double 0.1 becomes exactly 0.1 rather than the long binary fraction that
		// new BigDecimal(double) would give.
		return n == null || n instanceof BigDecimal ? (BigDecimal)n : new BigDecimal( n.toString() );
	}

	public Date getDate( int col ) throws SQLException
	{
		Object v = getObject( col );
		// A stored Date is returned as it is. Otherwise the value's text must be in the form
		// yyyy-[m]m-[d]d, and for any other text Date.valueOf throws IllegalArgumentException, not
		// SQLException.
		return v == null || v instanceof Date ? (Date)v : Date.valueOf( v.toString() );
	}

	public Time getTime( int col ) throws SQLException
	{
		Object v = getObject( col );
		// Text that is not in the form hh:mm:ss makes Time.valueOf throw IllegalArgumentException.
		return v == null || v instanceof Time ? (Time)v : Time.valueOf( v.toString() );
	}

	public Timestamp getTimestamp( int col ) throws SQLException
	{
		Object v = getObject( col );
		// Text must be yyyy-[m]m-[d]d hh:mm:ss, optionally followed by up to nine digits of
		// fractional seconds; other text makes Timestamp.valueOf throw IllegalArgumentException.
		return v == null || v instanceof Timestamp ? (Timestamp)v : Timestamp.valueOf( v.toString() );
	}

	/**
	 * Each label getter resolves the column with findColumn first, so matching ignores case and an
	 * unknown label throws before any value is read.
	 */
	public Object getObject( String label ) throws SQLException { return getObject( findColumn( label ) ); }
	public String getString( String label ) throws SQLException { return getString( findColumn( label ) ); }
	public boolean getBoolean( String label ) throws SQLException { return getBoolean( findColumn( label ) ); }
	public byte getByte( String label ) throws SQLException { return getByte( findColumn( label ) ); }
	public short getShort( String label ) throws SQLException { return getShort( findColumn( label ) ); }
	public int getInt( String label ) throws SQLException { return getInt( findColumn( label ) ); }
	public long getLong( String label ) throws SQLException { return getLong( findColumn( label ) ); }
	public float getFloat( String label ) throws SQLException { return getFloat( findColumn( label ) ); }
	public double getDouble( String label ) throws SQLException { return getDouble( findColumn( label ) ); }
	public BigDecimal getBigDecimal( String label ) throws SQLException { return getBigDecimal( findColumn( label ) ); }
	public Date getDate( String label ) throws SQLException { return getDate( findColumn( label ) ); }
	public Time getTime( String label ) throws SQLException { return getTime( findColumn( label ) ); }
	public Timestamp getTimestamp( String label ) throws SQLException { return getTimestamp( findColumn( label ) ); }

	// --- updates, passed to ResultRowData, which writes them through to the source

	public void updateNull( int col ) throws SQLException { this.rowData.updateNull( col ); }
	/**
	 * Unlike the getters, the index-based updates do no range check here; the 1-based column and
	 * the value go to the row data as given.
	 */
	public void updateBoolean( int col, boolean x ) throws SQLException { this.rowData.updateBoolean( col, x ); }
	public void updateByte( int col, byte x ) throws SQLException { this.rowData.updateByte( col, x ); }
	public void updateShort( int col, short x ) throws SQLException { this.rowData.updateShort( col, x ); }
	public void updateInt( int col, int x ) throws SQLException { this.rowData.updateInt( col, x ); }
	public void updateLong( int col, long x ) throws SQLException { this.rowData.updateLong( col, x ); }
	public void updateFloat( int col, float x ) throws SQLException { this.rowData.updateFloat( col, x ); }
	public void updateDouble( int col, double x ) throws SQLException { this.rowData.updatedouble( col, x ); }
	public void updateBigDecimal( int col, BigDecimal x ) throws SQLException { this.rowData.updateBigDecimal( col, x ); }
	public void updateString( int col, String x ) throws SQLException { this.rowData.updateString( col, x ); }
	public void updateBytes( int col, byte[] x ) throws SQLException { this.rowData.updateBytes( col, x ); }
	public void updateDate( int col, Date x ) throws SQLException { this.rowData.updateDate( col, x ); }
	public void updateTime( int col, Time x ) throws SQLException { this.rowData.updateTime( col, x ); }
	public void updateTimestamp( int col, Timestamp x ) throws SQLException { this.rowData.updateTimeStamp( col, x ); }
	public void updateObject( int col, Object x ) throws SQLException { this.rowData.updateObject( col, x ); }
	/**
	 * The scale argument is passed on unchanged; this class does not round or rescale the value
	 * itself.
	 */
	public void updateObject( int col, Object x, int scale ) throws SQLException { this.rowData.updateObject( col, x, scale ); }
	public void updateArray( int col, Array x ) throws SQLException { this.rowData.updateArray( col, x ); }
	public void updateBlob( int col, Blob x ) throws SQLException { this.rowData.updateBlob( col, x ); }
	public void updateClob( int col, Clob x ) throws SQLException { this.rowData.updateClob( col, x ); }
	public void updateRef( int col, Ref x ) throws SQLException { this.rowData.updateRef( col, x ); }
	public void updateAsciiStream( int col, InputStream x, int length ) throws SQLException { this.rowData.updateAsciiStream( col, x, length ); }
	public void updateBinaryStream( int col, InputStream x, int length ) throws SQLException { this.rowData.updateBinaryStream( col, x, length ); }
	public void updateCharacterStream( int col, Reader x, int length ) throws SQLException { this.rowData.updateCharacterStream( col, x, length ); }

	/**
	 * Label forms look up the index with findColumn and then call the index form above, so a bad
	 * label fails before the row data is touched.
	 */
	public void updateNull( String label ) throws SQLException { updateNull( findColumn( label ) ); }
	public void updateBoolean( String label, boolean x ) throws SQLException { updateBoolean( findColumn( label ), x ); }
	public void updateByte( String label, byte x ) throws SQLException { updateByte( findColumn( label ), x ); }
	public void updateShort( String label, short x ) throws SQLException { updateShort( findColumn( label ), x ); }
	public void updateInt( String label, int x ) throws SQLException { updateInt( findColumn( label ), x ); }
	public void updateLong( String label, long x ) throws SQLException { updateLong( findColumn( label ), x ); }
	public void updateFloat( String label, float x ) throws SQLException { updateFloat( findColumn( label ), x ); }
	public void updateDouble( String label, double x ) throws SQLException { updateDouble( findColumn( label ), x ); }
	public void updateBigDecimal( String label, BigDecimal x ) throws SQLException { updateBigDecimal( findColumn( label ), x ); }
	public void updateString( String label, String x ) throws SQLException { updateString( findColumn( label ), x ); }
	public void updateBytes( String label, byte[] x ) throws SQLException { updateBytes( findColumn( label ), x ); }
	public void updateDate( String label, Date x ) throws SQLException { updateDate( findColumn( label ), x ); }
	public void updateTime( String label, Time x ) throws SQLException { updateTime( findColumn( label ), x ); }
	public void updateTimestamp( String label, Timestamp x ) throws SQLException { updateTimestamp( findColumn( label ), x ); }
	public void updateObject( String label, Object x ) throws SQLException { updateObject( findColumn( label ), x ); }
	public void updateObject( String label, Object x, int scale ) throws SQLException { updateObject( findColumn( label ), x, scale ); }
	public void updateArray( String label, Array x ) throws SQLException { updateArray( findColumn( label ), x ); }
	public void updateBlob( String label, Blob x ) throws SQLException { updateBlob( findColumn( label ), x ); }
	public void updateClob( String label, Clob x ) throws SQLException { updateClob( findColumn( label ), x ); }
	public void updateRef( String label, Ref x ) throws SQLException { updateRef( findColumn( label ), x ); }
	public void updateAsciiStream( String label, InputStream x, int length ) throws SQLException { updateAsciiStream( findColumn( label ), x, length ); }
	public void updateBinaryStream( String label, InputStream x, int length ) throws SQLException { updateBinaryStream( findColumn( label ), x, length ); }
	public void updateCharacterStream( String label, Reader x, int length ) throws SQLException { updateCharacterStream( findColumn( label ), x, length ); }

	/**
	 * Row-level operations are carried out by the row data alone; this class keeps no copy of the
	 * column updates made before them.
	 */
	public void updateRow() throws SQLException { this.rowData.updateRow(); }
	/**
	 * moveToInsertRow is declared without SQLException, so ResultRowData.moveToInsertRow cannot
	 * throw a checked exception through it.
	 */
	public void moveToInsertRow() { this.rowData.moveToInsertRow(); }
	public void insertRow() throws SQLException { this.rowData.insertRow(); }
	public void deleteRow() throws SQLException { this.rowData.deleteRow(); }

	// --- not supported

	private static SQLException notSupported()
	{
		// Returns the exception rather than throwing it, so each caller can write throw
		// notSupported(), which also satisfies methods that must return a value.
		return UnityConnection.notSupported();
	}

	/**
	 * From here to the end every method throws at once, whatever its arguments.
	 */
	public int getType() throws SQLException { throw notSupported(); }
	public int getConcurrency() throws SQLException { throw notSupported(); }
	/**
	 * With getStatement unsupported, a caller has no way back from a result set to the statement
	 * that made it.
	 */
	public Statement getStatement() throws SQLException { throw notSupported(); }
	public SQLWarning getWarnings() throws SQLException { throw notSupported(); }
	public void clearWarnings() throws SQLException { throw notSupported(); }
	public String getCursorName() throws SQLException { throw notSupported(); }
	public void setFetchDirection( int direction ) throws SQLException { throw notSupported(); }
	public int getFetchDirection() throws SQLException { throw notSupported(); }
	public int getHoldability() throws SQLException { throw notSupported(); }
	public boolean rowUpdated() throws SQLException { throw notSupported(); }
	public boolean rowInserted() throws SQLException { throw notSupported(); }
	public boolean rowDeleted() throws SQLException { throw notSupported(); }
	public void refreshRow() throws SQLException { throw notSupported(); }
	public void cancelRowUpdates() throws SQLException { throw notSupported(); }
	public void moveToCurrentRow() throws SQLException { throw notSupported(); }
	/**
	 * Byte arrays can be written with updateBytes above but not read back through getBytes.
	 */
	public byte[] getBytes( int col ) throws SQLException { throw notSupported(); }
	public byte[] getBytes( String label ) throws SQLException { throw notSupported(); }
	/**
	 * The deprecated scale overloads throw; the one-argument getBigDecimal returns the value with
	 * its own scale.
	 */
	public BigDecimal getBigDecimal( int col, int scale ) throws SQLException { throw notSupported(); }
	public BigDecimal getBigDecimal( String label, int scale ) throws SQLException { throw notSupported(); }
	/**
	 * Calendar overloads throw; the plain getters parse text through valueOf, which uses the JVM
	 * default time zone.
	 */
	public Date getDate( int col, Calendar cal ) throws SQLException { throw notSupported(); }
	public Date getDate( String label, Calendar cal ) throws SQLException { throw notSupported(); }
	public Time getTime( int col, Calendar cal ) throws SQLException { throw notSupported(); }
	public Time getTime( String label, Calendar cal ) throws SQLException { throw notSupported(); }
	public Timestamp getTimestamp( int col, Calendar cal ) throws SQLException { throw notSupported(); }
	public Timestamp getTimestamp( String label, Calendar cal ) throws SQLException { throw notSupported(); }
	public InputStream getAsciiStream( int col ) throws SQLException { throw notSupported(); }
	public InputStream getAsciiStream( String label ) throws SQLException { throw notSupported(); }
	public InputStream getUnicodeStream( int col ) throws SQLException { throw notSupported(); }
	public InputStream getUnicodeStream( String label ) throws SQLException { throw notSupported(); }
	public InputStream getBinaryStream( int col ) throws SQLException { throw notSupported(); }
	public InputStream getBinaryStream( String label ) throws SQLException { throw notSupported(); }
	public Reader getCharacterStream( int col ) throws SQLException { throw notSupported(); }
	public Reader getCharacterStream( String label ) throws SQLException { throw notSupported(); }
	public Reader getNCharacterStream( int col ) throws SQLException { throw notSupported(); }
	public Reader getNCharacterStream( String label ) throws SQLException { throw notSupported(); }
	public Object getObject( int col, Map<String, Class<?>> map ) throws SQLException { throw notSupported(); }
	public Object getObject( String label, Map<String, Class<?>> map ) throws SQLException { throw notSupported(); }
	/**
	 * Typed getObject throws, so callers must use the untyped getObject and cast or convert the
	 * result themselves.
	 */
	public <T> T getObject( int col, Class<T> cls ) throws SQLException { throw notSupported(); }
	public <T> T getObject( String label, Class<T> cls ) throws SQLException { throw notSupported(); }
	public Ref getRef( int col ) throws SQLException { throw notSupported(); }
	public Ref getRef( String label ) throws SQLException { throw notSupported(); }
	public Blob getBlob( int col ) throws SQLException { throw notSupported(); }
	public Blob getBlob( String label ) throws SQLException { throw notSupported(); }
	public Clob getClob( int col ) throws SQLException { throw notSupported(); }
	public Clob getClob( String label ) throws SQLException { throw notSupported(); }
	public NClob getNClob( int col ) throws SQLException { throw notSupported(); }
	public NClob getNClob( String label ) throws SQLException { throw notSupported(); }
	public Array getArray( int col ) throws SQLException { throw notSupported(); }
	public Array getArray( String label ) throws SQLException { throw notSupported(); }
	public URL getURL( int col ) throws SQLException { throw notSupported(); }
	public URL getURL( String label ) throws SQLException { throw notSupported(); }
	public RowId getRowId( int col ) throws SQLException { throw notSupported(); }
	public RowId getRowId( String label ) throws SQLException { throw notSupported(); }
	public SQLXML getSQLXML( int col ) throws SQLException { throw notSupported(); }
	public SQLXML getSQLXML( String label ) throws SQLException { throw notSupported(); }
	public String getNString( int col ) throws SQLException { throw notSupported(); }
	public String getNString( String label ) throws SQLException { throw notSupported(); }
	/**
	 * Stream updates without a length, or with a long length, throw; only the int-length forms
	 * above reach the row data.
	 */
	public void updateAsciiStream( int col, InputStream x ) throws SQLException { throw notSupported(); }
	public void updateAsciiStream( String label, InputStream x ) throws SQLException { throw notSupported(); }
	public void updateAsciiStream( int col, InputStream x, long length ) throws SQLException { throw notSupported(); }
	public void updateAsciiStream( String label, InputStream x, long length ) throws SQLException { throw notSupported(); }
	public void updateBinaryStream( int col, InputStream x ) throws SQLException { throw notSupported(); }
	public void updateBinaryStream( String label, InputStream x ) throws SQLException { throw notSupported(); }
	public void updateBinaryStream( int col, InputStream x, long length ) throws SQLException { throw notSupported(); }
	public void updateBinaryStream( String label, InputStream x, long length ) throws SQLException { throw notSupported(); }
	public void updateCharacterStream( int col, Reader x ) throws SQLException { throw notSupported(); }
	public void updateCharacterStream( String label, Reader x ) throws SQLException { throw notSupported(); }
	public void updateCharacterStream( int col, Reader x, long length ) throws SQLException { throw notSupported(); }
	public void updateCharacterStream( String label, Reader x, long length ) throws SQLException { throw notSupported(); }
	public void updateNCharacterStream( int col, Reader x ) throws SQLException { throw notSupported(); }
	public void updateNCharacterStream( String label, Reader x ) throws SQLException { throw notSupported(); }
	public void updateNCharacterStream( int col, Reader x, long length ) throws SQLException { throw notSupported(); }
	public void updateNCharacterStream( String label, Reader x, long length ) throws SQLException { throw notSupported(); }
	public void updateBlob( int col, InputStream x ) throws SQLException { throw notSupported(); }
	public void updateBlob( String label, InputStream x ) throws SQLException { throw notSupported(); }
	public void updateBlob( int col, InputStream x, long length ) throws SQLException { throw notSupported(); }
	public void updateBlob( String label, InputStream x, long length ) throws SQLException { throw notSupported(); }
	public void updateClob( int col, Reader x ) throws SQLException { throw notSupported(); }
	public void updateClob( String label, Reader x ) throws SQLException { throw notSupported(); }
	public void updateClob( int col, Reader x, long length ) throws SQLException { throw notSupported(); }
	public void updateClob( String label, Reader x, long length ) throws SQLException { throw notSupported(); }
	/**
	 * NClob, NString, RowId and SQLXML updates have no row-data counterpart and all throw.
	 */
	public void updateNClob( int col, NClob x ) throws SQLException { throw notSupported(); }
	public void updateNClob( String label, NClob x ) throws SQLException { throw notSupported(); }
	public void updateNClob( int col, Reader x ) throws SQLException { throw notSupported(); }
	public void updateNClob( String label, Reader x ) throws SQLException { throw notSupported(); }
	public void updateNClob( int col, Reader x, long length ) throws SQLException { throw notSupported(); }
	public void updateNClob( String label, Reader x, long length ) throws SQLException { throw notSupported(); }
	public void updateNString( int col, String x ) throws SQLException { throw notSupported(); }
	public void updateNString( String label, String x ) throws SQLException { throw notSupported(); }
	public void updateRowId( int col, RowId x ) throws SQLException { throw notSupported(); }
	public void updateRowId( String label, RowId x ) throws SQLException { throw notSupported(); }
	public void updateSQLXML( int col, SQLXML x ) throws SQLException { throw notSupported(); }
	public void updateSQLXML( String label, SQLXML x ) throws SQLException { throw notSupported(); }
	/**
	 * unwrap and isWrapperFor throw instead of returning false, so code probing for a wrapped
	 * interface must catch SQLException.
	 */
	public <T> T unwrap( Class<T> iface ) throws SQLException { throw notSupported(); }
	public boolean isWrapperFor( Class<?> iface ) throws SQLException { throw notSupported(); }
}
