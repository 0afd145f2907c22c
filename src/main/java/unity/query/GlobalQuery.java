/*
 * Holds the state of one user query as it moves through planning and execution: the query text,
 * logical query tree, execution operator tree, local queries and subqueries. It also answers
 * result-set metadata for each output column. getHeaders caches the execution tree root's output
 * relation, and every per-column method reads that cached relation. So getHeaders must be called
 * after setExecutionTree and before any column method. Each column method uses the annotated
 * source field when the attribute's reference is a GQFieldRef, and otherwise falls back to the
 * attribute itself or a fixed default.
 */
package unity.query;

import java.util.ArrayList;

import unity.annotation.AnnotatedSourceField;
import unity.operators.Operator;
import unity.relational.Attribute;
import unity.relational.Relation;

public class GlobalQuery
{
	private LQTree logicalQueryTree;
	private Operator executionTreeRoot;
	private ArrayList localQueries;
	private String userQueryString;

	/**
	 * Starts empty; addSubQuery appends in call order.
	 */
	private ArrayList subqueries = new ArrayList();
	private Relation outputRelation;

	/**
	 * Stored and returned only; nothing in this class reads it.
	 */
	private boolean localProcessing;

	public void addSubQuery( SubQuery sq )
	{
		this.subqueries.add( sq );
	}

	public ArrayList getSubQueries()
	{
		return this.subqueries;
	}

	public void setLocalProcessing( boolean b )
	{
		this.localProcessing = b;
	}

	public boolean getLocalProcessing()
	{
		return this.localProcessing;
	}

	public String getQueryString()
	{
		return this.userQueryString;
	}

	public void setQueryString( String st )
	{
		this.userQueryString = st;
	}

	public void setLogicalQueryTree( LQTree lqt )
	{
		this.logicalQueryTree = lqt;
	}

	public LQTree getLogicalQueryTree()
	{
		return this.logicalQueryTree;
	}

	public void setExecutionTree( Operator root )
	{
		this.executionTreeRoot = root;
	}

	public Operator getExecutionTree()
	{
		return this.executionTreeRoot;
	}

	public void setLocalQueries( ArrayList qrys )
	{
		this.localQueries = qrys;
	}

	public ArrayList getLocalQueries()
	{
		return this.localQueries;
	}

	public String[] getHeaders()
	{
		// Caches the output relation used by the column metadata methods below; until this runs,
		// those methods dereference a null field.
		this.outputRelation = this.executionTreeRoot.getOutputRelation();
		int numResultColumns = this.outputRelation.getNumAttributes();
		String[] columns = new String[ numResultColumns ];
		for ( int i = 0; i < outputRelation.getNumAttributes(); i++ )
		{
			Attribute a = outputRelation.getAttribute( i );
			columns[ i ] = a.getName();
		}

		return columns;
	}

	/**
	 * Returns isNullable state for the given column index in the result
	 * @param column Index of the column to return nullability of
	 */
	public int isNullable( int column )
	{
		Attribute a = outputRelation.getAttribute( column );
		Object ref = a.getReference();
		if ( ref instanceof GQFieldRef )
		{
			AnnotatedSourceField asf = ( (GQFieldRef)ref ).getField();
			return asf.getNullable();
		}
		// Columns with no source field report unknown nullability.
		return ( java.sql.ResultSetMetaData.columnNullableUnknown );
	}

	/**
	 * Returns the column length for the given index in the result
	 * @param column Index of the column
	 */
	public int getColumnDisplaySize( int column )
	{
		Attribute a = outputRelation.getAttribute( column );
		Object ref = a.getReference();
		if ( ref instanceof GQFieldRef )
		{
			AnnotatedSourceField asf = ( (GQFieldRef)ref ).getField();
			return asf.getColumnSize();
		}
		// Without a source field, the attribute's own length is used.
		return a.getLength();
	}

	public String getSchemaName( int column )
	{
		Attribute a = outputRelation.getAttribute( column );
		Object ref = a.getReference();
		if ( ref instanceof GQFieldRef )
		{
			AnnotatedSourceField asf = ( (GQFieldRef)ref ).getField();
			return asf.getTableSchema();
		}
		// Empty string when the column has no source field; the table and catalog name methods do
		// the same.
		return "";
	}

	public int getPrecision( int column )
	{
		Attribute a = outputRelation.getAttribute( column );
		Object ref = a.getReference();
		if ( ref instanceof GQFieldRef )
		{
			AnnotatedSourceField asf = ( (GQFieldRef)ref ).getField();
			// JDBC gives a column's precision as its column size.
			return asf.getColumnSize();
		}
		// Zero precision for columns with no source field.
		return 0;
	}

	public String getTableName( int column )
	{
		Attribute a = outputRelation.getAttribute( column );
		Object ref = a.getReference();
		if ( ref instanceof GQFieldRef )
		{
			AnnotatedSourceField asf = ( (GQFieldRef)ref ).getField();
			return asf.getTableName();
		}
		return "";
	}

	public String getCatalogName( int column )
	{
		Attribute a = outputRelation.getAttribute( column );
		Object ref = a.getReference();
		if ( ref instanceof GQFieldRef )
		{
			AnnotatedSourceField asf = ( (GQFieldRef)ref ).getField();
			return asf.getTableCatalog();
		}
		return "";
	}

	public int getColumnType( int column )
	{
		Attribute a = outputRelation.getAttribute( column );
		Object ref = a.getReference();
		if ( ref instanceof GQFieldRef )
		{
			AnnotatedSourceField asf = ( (GQFieldRef)ref ).getField();
			return asf.getDataType();
		}
		return a.getType();
	}

	public String getColumnTypeName( int column )
	{
		Attribute a = outputRelation.getAttribute( column );
		Object ref = a.getReference();
		if ( ref instanceof GQFieldRef )
		{
			AnnotatedSourceField asf = ( (GQFieldRef)ref ).getField();
			return asf.getDataTypeName();
		}
		// No type name is known here, so the numeric code is shown; for example, a type of 12
		// yields "Type code: 12".
		return "Type code: " + a.getType();
	}
}
