/*
 * Holds one table reference of a global query: the annotated source table, its reference and full
 * names, its parent database reference and the logical query tree node it is attached to.
 * GQFieldRef registers itself here through addFieldRef when it is constructed, so fieldRefs
 * collects every field referenced from this table.
 */
package unity.query;

import java.util.ArrayList;

import unity.annotation.AnnotatedSourceTable;

public class GQTableRef
{
	private AnnotatedSourceTable sourceTable;

	private String referenceName;
	private String fullyQualifiedName;

	private GQDatabaseRef dbReference;
	private LQNode node;
	private ArrayList fieldRefs;

	public GQTableRef( AnnotatedSourceTable ast, String refName, String fullName, GQDatabaseRef dbRef )
	{
		this.sourceTable = ast;
		this.referenceName = refName;
		this.fullyQualifiedName = fullName;
		this.dbReference = dbRef;
		this.fieldRefs = new ArrayList();
	}

	public ArrayList getFieldRefs()
	{
		return this.fieldRefs;
	}

	public void addFieldRef( Object ref )
	{
		this.fieldRefs.add( ref );
	}

	/**
	 * Return the name or reference name of this table.
	 */
	public String getName()
	{
		return this.referenceName;
	}

	/**
	 * Return the full name (schema, catalog, and table name) of this table.
	 */
	public String getFullName()
	{
		return this.fullyQualifiedName;
	}

	public String getReferenceName()
	{
		return this.referenceName;
	}

	public void setNode( LQNode ln )
	{
		this.node = ln;
	}

	public LQNode getNode()
	{
		return this.node;
	}

	public GQDatabaseRef getParentDB()
	{
		return this.dbReference;
	}

	public AnnotatedSourceTable getTable()
	{
		return this.sourceTable;
	}

	/**
	 * Schema-qualified SQL table name; GQFieldRef.getLocalName appends ".column" to it for local
	 * subqueries.
	 */
	public String getLocalName()
	{
		return this.sourceTable.getSQLTableNameWithSchema();
	}
}
