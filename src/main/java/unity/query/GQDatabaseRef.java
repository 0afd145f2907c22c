package unity.query;

import unity.annotation.AnnotatedSourceDatabase;

/**
 * This class is used to represent annotated source
 * databases for the global query (and its logical query tree).
 */
public class GQDatabaseRef
{
	private AnnotatedSourceDatabase sourceDatabase;

	private String referenceName;
	private String fullyQualifiedName;

	/**
	 * Holds the annotated source database under the name the global query refers to it by.
	 */
	public GQDatabaseRef( AnnotatedSourceDatabase asd, String refName, String fullName )
	{
		this.sourceDatabase = asd;
		this.referenceName = refName;
		this.fullyQualifiedName = fullName;
	}
	/**
	 * Returns the reference name, not the fully qualified name.
	 */
	public String getName()
	{
		return this.referenceName;
	}

	public AnnotatedSourceDatabase getDatabase()
	{
		return this.sourceDatabase;
	}
}
