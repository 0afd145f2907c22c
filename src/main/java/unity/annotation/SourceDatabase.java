package unity.annotation;

import java.util.HashMap;
import java.util.Iterator;

/**
 * <p>Title: SourceDatabase</p>
 */
public class SourceDatabase {

    //the real name of the database
    protected String databaseName;

    //a list of tables in this database
    protected HashMap sourceTables = new HashMap();

    //metadata info about the database and drivers being used to access it.
    protected String databaseProductName;
    protected String databaseProductVersion;
    protected String urlJDBC;
    protected String driverName;

	//this is a url which conforms to all java-system specifications
	//for jdbc-odbc drivers etc
	protected String urlJava;
	protected String javaDriverName;

    public SourceDatabase(){
        this("", "", "", "", "");
    }

    /**
     * Creates a database description
     * @param name
     * @param productName
     * @param version
     * @param url
     * @param driver
     */
    public SourceDatabase(String name, String productName, String version,
                           String url, String driver) {
        databaseName = name;
        databaseProductName = productName;
        databaseProductVersion = version;
        urlJDBC = url;
        driverName = driver;
    }

    /** sets the real name of the database */
    public void setDatabaseName(String name) {
        databaseName = name;
    }

    /** Gets the real name of the database */
    public String getDatabaseName() {
        return databaseName;
    }

    /** sets the hashtable of the database tables */
    public void setSourceTables(HashMap tables) {
        sourceTables = tables;
    }

    /** gets the hashtable of the database tables */
    public HashMap getSourceTables() {
        return sourceTables;
    }

    /** sets the databaseProductName */
    public void setDatabaseProductName(String name) {
        databaseProductName = name;
    }

    /** gets the databaseProductName */
    public String getDatabaseProductName() {
        return databaseProductName;
    }

    /** sets the databaseProductName version */
    public void setDatabaseProductVersion(String name) {
        databaseProductVersion = name;
    }

    /** gets the databaseProductName version */
    public String getDatabaseProductVersion() {
        return databaseProductVersion;
    }

    /** gets the urlJDBC used to access the database */
    public String getURLJDBC() {
        return urlJDBC;
    }

    /** sets the urlJDBC used to access the databse */
    public void setURLJDBC(String url) {
        urlJDBC = url;
    }

    /** gets the driverName used to access this database */
    public String getDriverName() {
        return driverName;
    }

    /** sets the driverName used to access this database */
    public void setDriverName(String name) {
        driverName = name;
    }


	/** gets a url which conforms to Java convention */
	public String getURLJava() {
		return urlJava;
	}

	/** sets a url which conforms to Java convention */
	public void setURLJava(String url) {
		urlJava = url;
	}

	/** gets a driver which conforms to Java convention */
	public String getJavaDriverName() {
		return javaDriverName;
	}

	/** sets a driver which conforms to Java convention */
	public void setJavaDriverName(String name) {
		javaDriverName = name;
	}

    /** adds a table to the hashtable, using name as lookup key, table as value */
    public void addTable(SourceTable table) {
        //we'll lowercase all things so when we do lookups we don't have to worry about
        //case matching
        sourceTables.put((table.getTableName()).toLowerCase(), table);
    }

    /** returns a table's info, using tableName as the key, in any case */
    public SourceTable getTable(String tableName) {
        return (SourceTable) sourceTables.get(tableName.toLowerCase());
    }


    /** Gives back the only part of the xml representing the source db */
    public String toXML() {
        StringBuffer buf = new StringBuffer(1000);

        // Only the URL is escaped (ampersands and angle brackets); other values are written raw,
        // and a null databaseName prints "null".
        buf.append("    <databaseName>" + databaseName + "</databaseName>\n");
        buf.append("    <databaseProductName>" + CommonMethods.exportString(databaseProductName) + "</databaseProductName>\n");
        buf.append("    <databaseProductVersion>" + CommonMethods.exportString(databaseProductVersion) + "</databaseProductVersion>\n");
        // makeXMLParserSafe throws on a null URL, unlike the exportString calls around it.
        buf.append("    <urlJDBC>" + CommonMethods.makeXMLParserSafe(urlJDBC) + "</urlJDBC>\n");
        buf.append("    <driverName>" + CommonMethods.exportString(driverName) + "</driverName>\n");
        return buf.toString();
    }

    /***************************************************************************
    * Print database and all tables info
    */
    public String toString(){
        Iterator tables;

        StringBuffer buf = new StringBuffer(10000);
        buf.append("Database: " + databaseName + "\n");
        buf.append("Database System: " + databaseProductName +
		 				" " + databaseProductVersion + "\n\n");

        // Tables print in HashMap order, which is not insertion or name order.
        tables = sourceTables.values().iterator();
        while (tables.hasNext()) {
            buf.append(tables.next().toString() + "\n");
        }
        buf.append("url: " + urlJDBC + "\n");
        buf.append("driver: " + driverName);
        return buf.toString();
    }
}
