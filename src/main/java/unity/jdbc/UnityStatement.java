/*
 * Turns one SQL string into a result set over several source databases. executeQuery parses the
 * text; then, for each SELECT in it, buildSubQuery resolves the FROM tables against the global
 * schema, resolves every identifier in the other clauses to a field of one of those tables, and
 * builds that SELECT's logical tree. A union puts two such trees under a union node, and a merge
 * combines two subqueries with its ON, MATCH and FILTER clauses. The GlobalQuery holding the
 * subqueries and the chosen tree is optimized and then evaluated, and the result set is kept so
 * close can close it.
 */
package unity.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.globalschema.GlobalSchema;
import unity.parser.ASTAs;
import unity.parser.ASTFilter;
import unity.parser.ASTFrom;
import unity.parser.ASTMatch;
import unity.parser.ASTMerge;
import unity.parser.ASTMyID;
import unity.parser.ASTOn;
import unity.parser.ASTSelect;
import unity.parser.ASTUnion;
import unity.parser.SQLParser;
import unity.parser.SimpleNode;
import unity.query.Evaluator;
import unity.query.GQDatabaseRef;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.GlobalQuery;
import unity.query.LQMergeNode;
import unity.query.LQNode;
import unity.query.LQTree;
import unity.query.LQTreeBuilder;
import unity.query.LQTreeConstants;
import unity.query.LQUnionNode;
import unity.query.Optimizer;
import unity.query.SubQuery;

/**
 * Runs a query over the databases of its connection: parse, resolve the tables and fields against
 * the global schema into subqueries, build their logical trees, optimize, and execute.
 */
public class UnityStatement implements Statement
{
	private UnityConnection connection;
	private GlobalSchema schema;
	private int resultSetType;
	private int resultSetConcurrency;
	/**
	 * Result of the latest executeQuery, returned by getResultSet and closed by close.
	 */
	private ResultSet resultSet;
	private boolean closed = false;

	public UnityStatement( UnityConnection con, int type, int concurrency )
	{
		this.connection = con;
		// The schema is read from the connection once; every table and field lookup of this
		// statement uses it.
		this.schema = con.getGlobalSchema();
		this.resultSetType = type;
		this.resultSetConcurrency = concurrency;
	}

	public ResultSet executeQuery( String sql ) throws SQLException
	{
		SimpleNode root = SQLParser.parse( sql );
		GlobalQuery gq = new GlobalQuery();
		gq.setQueryString( sql );
		SubQuery sq;
		// The root node's type picks the plan: union, merge, or a single SELECT.
		if ( root instanceof ASTUnion )
		{
			// Each SELECT is a subquery; the union node combines their trees.
			LQUnionNode union = new LQUnionNode();
			// Only the first two children are read, one SELECT each.
			for ( int i = 0; i < 2; i++ )
			{
				sq = buildSubQuery( (SimpleNode)root.jjtGetChild( i ) );
				// The subquery's tree root becomes a child of the union, and the subquery is still
				// registered with the global query on its own.
				addChild( union, sq );
				gq.addSubQuery( sq );
			}
			gq.setLogicalQueryTree( new LQTree( union ) );
		}
		else if ( root instanceof ASTMerge )
		{
			// A merge's first two children are its two SELECTs; its clauses start at child index
			// 2.
			SubQuery left = buildSubQuery( (SimpleNode)root.jjtGetChild( 0 ) );
			SubQuery right = buildSubQuery( (SimpleNode)root.jjtGetChild( 1 ) );
			LQMergeNode merge = new LQMergeNode( left, right );
			LQTreeBuilder builder = new LQTreeBuilder();
			addChild( merge, left );
			addChild( merge, right );
			// Expressions from MATCH items collect here, and setMatchFunctions receives this same
			// list after each MATCH clause.
			ArrayList funcs = new ArrayList();
			for ( int i = 2; i < root.jjtGetNumChildren(); i++ )
			{
				SimpleNode clause = (SimpleNode)root.jjtGetChild( i );
				// The ON condition is built with no parent node, whereas the FILTER condition
				// below is built with the merge node passed in.
				if ( clause instanceof ASTOn )
					merge.setCondition( builder.buildConditionNode( (SimpleNode)clause.jjtGetChild( 0 ), LQTreeConstants.MERGE, null ) );
				else if ( clause instanceof ASTMatch )
				{
					for ( int j = 0; j < clause.jjtGetNumChildren(); j++ )
					{
						SimpleNode item = (SimpleNode)clause.jjtGetChild( j );
						// A * item turns on output of all fields instead of adding an expression.
						if ( item instanceof ASTMyID && name( item ).equals( "*" ) )
							merge.setOutputAllFields( true );
						else
							funcs.add( builder.BuildExpressionNode( LQTreeConstants.MERGE, item, 0, null ) );
					}
					merge.setMatchFunctions( funcs );
				}
				else if ( clause instanceof ASTFilter )
					merge.setFilterCondition( builder.buildConditionNode( (SimpleNode)clause.jjtGetChild( 0 ), LQTreeConstants.FILTER, merge ) );
			}
			// The merged subquery carries the combined tree, which becomes the global tree; left
			// and right are not added to the global query on their own.
			sq = SubQuery.mergeSubqueries( left, right, merge );
			gq.addSubQuery( sq );
			gq.setLogicalQueryTree( sq.getLogicalQueryTree() );
		}
		else
		{
			sq = buildSubQuery( root );
			gq.addSubQuery( sq );
			gq.setLogicalQueryTree( sq.getLogicalQueryTree() );
		}
		new Optimizer( gq ).optimize();
		// The evaluator receives the result-set type and concurrency given when the statement was
		// created.
		this.resultSet = new Evaluator( gq ).execute( this.resultSetType, this.resultSetConcurrency );
		return this.resultSet;
	}

	private static void addChild( LQNode parent, SubQuery sq )
	{
		// Links both ways, adding to the parent's child list and setting the child's parent, so
		// walks up and down the tree agree.
		LQNode child = sq.getLogicalQueryTree().getRoot();
		parent.addChild( child );
		child.setParent( parent );
	}

	/** The name an identifier node holds, as written. */
	private static String name( SimpleNode id )
	{
		// Takes the node's toString text after its first twelve characters as the identifier, so
		// it depends on the exact toString form of the parser nodes.
		return id.toString().substring( 12 );
	}

	/**
	 * Resolves the FROM tables and every field identifier of one SELECT into a subquery, and builds
	 * its logical tree. Field refs are kept under each lowercased name the query uses for them; a
	 * field named in several ways gets one GQFieldRef.
	 */
	private SubQuery buildSubQuery( SimpleNode query ) throws SQLException
	{
		SubQuery sq = new SubQuery();
		// Shared by the SELECT * expansion and addFields, so a field reached both as e.id and as
		// id maps to one GQFieldRef.
		HashMap refsByField = new HashMap();
		SimpleNode select = null;
		// FROM is handled in this first pass so that every table is known before any field is
		// resolved, whatever the clause order.
		for ( int i = 0; i < query.jjtGetNumChildren(); i++ )
		{
			SimpleNode clause = (SimpleNode)query.jjtGetChild( i );
			if ( clause instanceof ASTSelect )
				select = clause;
			else if ( clause instanceof ASTFrom )
				addTables( sq, clause );
		}
		// A first select item of * expands to every field of every table ref, each keyed as
		// ref.field in lower case.
		if ( select.jjtGetChild( 0 ) instanceof ASTMyID && name( (SimpleNode)select.jjtGetChild( 0 ) ).equals( "*" ) )
		{
			// SELECT *: every field of every FROM table
			Iterator trefs = sq.getTableRefs().values().iterator();
			while ( trefs.hasNext() )
			{
				GQTableRef tref = (GQTableRef)trefs.next();
				Iterator fields = tref.getTable().getSourceFields().values().iterator();
				while ( fields.hasNext() )
				{
					AnnotatedSourceField asf = (AnnotatedSourceField)fields.next();
					String key = ( tref.getName() + "." + asf.getName() ).toLowerCase();
					sq.addFieldRef( key, fieldRef( refsByField, tref, asf ) );
				}
			}
		}
		// Every clause except FROM, SELECT included, has its identifiers resolved; keys already
		// added by the * expansion return early in addFields.
		for ( int i = 0; i < query.jjtGetNumChildren(); i++ )
		{
			SimpleNode clause = (SimpleNode)query.jjtGetChild( i );
			if ( !( clause instanceof ASTFrom ) )
				addFields( sq, refsByField, clause );
		}
		// The tree is built only after all refs exist, since the builder receives the finished
		// table and field ref maps.
		sq.setLogicalQueryTree( new LQTreeBuilder().BuildLQTree( sq, query, this.schema, sq.getTableRefs(), sq.getFieldRefs() ) );
		return sq;
	}

	/**
	 * Adds a table ref for each FROM table, under its alias or else its name, and a database ref
	 * for each database they come from.
	 */
	private void addTables( SubQuery sq, SimpleNode from ) throws SQLException
	{
		for ( int i = 0; i < from.jjtGetNumChildren(); i++ )
		{
			SimpleNode table = (SimpleNode)from.jjtGetChild( i );
			String tableName = name( (SimpleNode)table.jjtGetChild( 0 ) );
			int dot = tableName.lastIndexOf( '.' );
			// With no dot, the schema finds the table's database from the table name alone;
			// otherwise the part before the last dot names the database, so hr.emp looks for emp
			// in database hr.
			AnnotatedSourceDatabase asd = dot < 0 ? this.schema.getDatabaseOfTable( tableName )
					: this.schema.getDatabase( tableName.substring( 0, dot ) );
			AnnotatedSourceTable ast = asd == null ? null : this.schema.getTable( asd, tableName.substring( dot + 1 ) );
			// A missing database and a missing table both end in the same Unknown table error.
			if ( ast == null )
				throw new SQLException( "Unknown table: " + tableName );

			// One database ref per database, keyed in lower case and shared by all of its tables
			// in this subquery.
			String dbKey = asd.getDatabaseName().toLowerCase();
			GQDatabaseRef dbref = sq.getDBRef( dbKey );
			if ( dbref == null )
			{
				dbref = new GQDatabaseRef( asd, dbKey, asd.getDatabaseName() );
				sq.addDatabaseRef( dbKey, dbref );
			}
			// The ref name is the alias when the table node has a second child, else the table
			// name without its database, lowercased: hr.emp gives emp, and hr.emp e gives e.
			String refName = ( table.jjtGetNumChildren() > 1 ? name( (SimpleNode)table.jjtGetChild( 1 ) )
					: tableName.substring( dot + 1 ) ).toLowerCase();
			// The third argument is the qualified database.table name, spelled as the schema has
			// it.
			sq.addTableRef( refName, new GQTableRef( ast, refName, asd.getDatabaseName() + "." + ast.getTableName(), dbref ) );
		}
	}

	/**
	 * Resolves the identifiers under a clause node. Names are field, table.field (table name or
	 * alias) or database.table.field. AS nodes hold only the new name, so they are skipped.
	 */
	private void addFields( SubQuery sq, HashMap refsByField, SimpleNode node ) throws SQLException
	{
		// An AS child holds the new output name, not a source field, so resolving it would fail.
		if ( node instanceof ASTAs )
			return;
		if ( node instanceof ASTMyID )
		{
			String key = name( node ).toLowerCase();
			// Keys are lowercased, so ID and id resolve once; * and names already resolved return
			// here.
			if ( key.equals( "*" ) || sq.getFieldRef( key ) != null )
				return;
			String[] parts = key.split( "\\." );
			GQTableRef found = null;
			AnnotatedSourceField foundField = null;
			Iterator trefs = sq.getTableRefs().values().iterator();
			while ( trefs.hasNext() )
			{
				GQTableRef tref = (GQTableRef)trefs.next();
				// A one-part name tries every table ref; a two-part name only the ref whose name
				// equals its first part; a three-part name only refs whose database ref name
				// matches and whose table name matches ignoring case. For e.id with refs e and d,
				// only e is tried.
				if ( parts.length == 2 && !tref.getName().equals( parts[ 0 ] )
						|| parts.length == 3 && !( tref.getParentDB().getName().equals( parts[ 0 ] )
								&& tref.getTable().getTableName().equalsIgnoreCase( parts[ 1 ] ) ) )
					continue;
				// The last part is the field name, looked up in the schema for this ref's table.
				AnnotatedSourceField asf = this.schema.getField( tref.getTable(), parts[ parts.length - 1 ] );
				if ( asf == null )
					continue;
				// A second matching ref makes the name ambiguous: id over emp and dept, both with
				// an id field, throws here.
				if ( found != null )
					throw new SQLException( "Ambiguous field reference: " + name( node ) );
				found = tref;
				foundField = asf;
			}
			// No ref with such a field, or a qualifier matching no ref, gives Invalid field
			// reference.
			if ( found == null )
				throw new SQLException( "Invalid field reference: " + name( node ) );
			sq.addFieldRef( key, fieldRef( refsByField, found, foundField ) );
			return;
		}
		// Other nodes are walked recursively, so identifiers nested in expressions and conditions
		// are resolved too.
		for ( int i = 0; i < node.jjtGetNumChildren(); i++ )
			addFields( sq, refsByField, (SimpleNode)node.jjtGetChild( i ) );
	}

	/** One GQFieldRef for each field of each table ref. */
	private static GQFieldRef fieldRef( HashMap refsByField, GQTableRef tref, AnnotatedSourceField asf )
	{
		// The cache key uses the ref name and the schema's field name, so different spellings of
		// one field share a ref, while the same field under two aliases gets two refs.
		String key = tref.getName() + "." + asf.getName();
		GQFieldRef ref = (GQFieldRef)refsByField.get( key );
		if ( ref == null )
		{
			ref = new GQFieldRef( asf, asf.getName(), key, tref );
			refsByField.put( key, ref );
		}
		return ref;
	}

	public ResultSet getResultSet()
	{
		return this.resultSet;
	}

	public int getResultSetType()
	{
		return this.resultSetType;
	}

	public int getResultSetConcurrency()
	{
		return this.resultSetConcurrency;
	}

	public Connection getConnection()
	{
		return this.connection;
	}

	public void close() throws SQLException
	{
		// The kept result set is closed first; the closed flag is set only if that close does not
		// throw.
		if ( this.resultSet != null )
			this.resultSet.close();
		this.closed = true;
	}

	public boolean isClosed()
	{
		return this.closed;
	}

	private static SQLException notSupported()
	{
		// Returned rather than thrown so each caller can write throw notSupported().
		return UnityConnection.notSupported();
	}

	/**
	 * Everything below throws, execute and executeUpdate included, so queries run only through
	 * executeQuery.
	 */
	public int executeUpdate( String sql ) throws SQLException { throw notSupported(); }
	public int getMaxFieldSize() throws SQLException { throw notSupported(); }
	public void setMaxFieldSize( int max ) throws SQLException { throw notSupported(); }
	public int getMaxRows() throws SQLException { throw notSupported(); }
	public void setMaxRows( int max ) throws SQLException { throw notSupported(); }
	public void setEscapeProcessing( boolean enable ) throws SQLException { throw notSupported(); }
	public int getQueryTimeout() throws SQLException { throw notSupported(); }
	public void setQueryTimeout( int seconds ) throws SQLException { throw notSupported(); }
	public void cancel() throws SQLException { throw notSupported(); }
	public SQLWarning getWarnings() throws SQLException { throw notSupported(); }
	public void clearWarnings() throws SQLException { throw notSupported(); }
	public void setCursorName( String name ) throws SQLException { throw notSupported(); }
	public boolean execute( String sql ) throws SQLException { throw notSupported(); }
	public int getUpdateCount() throws SQLException { throw notSupported(); }
	public boolean getMoreResults() throws SQLException { throw notSupported(); }
	public void setFetchDirection( int direction ) throws SQLException { throw notSupported(); }
	public int getFetchDirection() throws SQLException { throw notSupported(); }
	/**
	 * Fetch size cannot be set on the statement, but each UnityResultSet accepts it and passes it
	 * to its row data.
	 */
	public void setFetchSize( int rows ) throws SQLException { throw notSupported(); }
	public int getFetchSize() throws SQLException { throw notSupported(); }
	public void addBatch( String sql ) throws SQLException { throw notSupported(); }
	public void clearBatch() throws SQLException { throw notSupported(); }
	public int[] executeBatch() throws SQLException { throw notSupported(); }
	public boolean getMoreResults( int current ) throws SQLException { throw notSupported(); }
	public ResultSet getGeneratedKeys() throws SQLException { throw notSupported(); }
	public int executeUpdate( String sql, int autoGeneratedKeys ) throws SQLException { throw notSupported(); }
	public int executeUpdate( String sql, int[] columnIndexes ) throws SQLException { throw notSupported(); }
	public int executeUpdate( String sql, String[] columnNames ) throws SQLException { throw notSupported(); }
	public boolean execute( String sql, int autoGeneratedKeys ) throws SQLException { throw notSupported(); }
	public boolean execute( String sql, int[] columnIndexes ) throws SQLException { throw notSupported(); }
	public boolean execute( String sql, String[] columnNames ) throws SQLException { throw notSupported(); }
	public int getResultSetHoldability() throws SQLException { throw notSupported(); }
	public void setPoolable( boolean poolable ) throws SQLException { throw notSupported(); }
	public boolean isPoolable() throws SQLException { throw notSupported(); }
	public void closeOnCompletion() throws SQLException { throw notSupported(); }
	public boolean isCloseOnCompletion() throws SQLException { throw notSupported(); }
	/**
	 * unwrap and isWrapperFor throw rather than answer, so wrapper probing must catch
	 * SQLException.
	 */
	public <T> T unwrap( Class<T> iface ) throws SQLException { throw notSupported(); }
	public boolean isWrapperFor( Class<?> iface ) throws SQLException { throw notSupported(); }
}
