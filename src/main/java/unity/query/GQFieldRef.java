package unity.query;

import unity.annotation.AnnotatedSourceField;

public class GQFieldRef
{
	private AnnotatedSourceField sourceField;

	private String referenceName;
	private String fullyQualifiedName;

	private GQTableRef tableReference;

	/**
	 * Create a new field reference
	 * @param asf AnnotatedSourceField of the field that is being referenced
	 * @param refName Reference name (alias of the field).
	 * @param fullName Fully qualified name of the field.
	 * @param tblRef Reference to the table of which this field is a part.
	 */
	public GQFieldRef( AnnotatedSourceField asf, String refName, String fullName, GQTableRef tblRef )
	{
		this.sourceField = asf;
		this.referenceName = refName;
		this.fullyQualifiedName = fullName;
		this.tableReference = tblRef;
		// Building a field ref registers it with its table, so tblRef must be non-null. Each
		// construction adds another entry, even for a field already referenced.
		this.tableReference.addFieldRef( this );
	}

	public GQTableRef getTable()
	{
		return this.tableReference;
	}

	public AnnotatedSourceField getField()
	{
		return this.sourceField;
	}

	public String getName()
	{
		return this.referenceName;
	}

	/**
	 * Returns the local SQL name to be used in local subqueries for this field.
	 * Table name of local table is prepended ( tableName.fieldname )
	 */
	public String getLocalName()
	{
		// Example: table local name sales.orders and column qty give sales.orders.qty.
		return this.tableReference.getLocalName() + "." + this.sourceField.getSQLColumnName();
	}

	/**
	 * Prints the reference name, so tree output shows aliases.
	 */
	public String toString()
	{
		return this.referenceName;
	}
}
