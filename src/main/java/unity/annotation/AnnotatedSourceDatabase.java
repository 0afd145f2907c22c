package unity.annotation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import unity.util.DGraph;

/**
 * <p>Title: AnnotatedSourceDatabase</p>
 * <p>Extension for the SourceDatabase class.</p>
 */

public class AnnotatedSourceDatabase extends SourceDatabase {

    private String semanticDatabaseName = "";  //the Users name for this database

	//A Connection object - use getConnection() to access
	private Connection con = null;

	private DGraph joinGraph;

    public AnnotatedSourceDatabase() {
    	this ("", "", "", "", "");
    }

    public AnnotatedSourceDatabase(String name, String productName, String version,
                           String url, String driver) {
        super(name, productName, version, url, driver);
    }

    /**
     * Set the databases semantic name - the name the user will see
     */
    public void setSemanticDatabaseName(String name) {
        semanticDatabaseName = name;
    }

    /**
     * Get databases semantic name - the name the user will see
     */
    public String getSemanticDatabaseName() {
    	return semanticDatabaseName;
    }

	/**
	 * Set the connection object.  This needs to be called externally so the things
	 * hanging off this object don't have to worry about getting the connection
	 * object themselves.
	 */
	public void setConnection (Connection newCon) {
		con = newCon;
	}

	/**
	 * Returns the connection to be used for the Data Source.
	 * Notice that this may need to be passed in to some of the other classes
	 * wanting to get at the database.
	 */
	public Connection getConnection() throws SQLException {
		// The connection is opened lazily on first use and then cached; one set through
		// setConnection is returned as is. Any failure, including a missing driver class, surfaces
		// as a SQLException carrying the cause's text.
		if (con == null) {
			try {
			    // Uses the Java-convention driver name and URL, not driverName and urlJDBC, so
			    // setJavaDriverName and setURLJava must be called first.
			    Class.forName(getJavaDriverName()).newInstance();
				con = DriverManager.getConnection(getURLJava());
		    } catch (Exception e) {
		        throw new SQLException("Connection error: " + e.toString());
		    }
		}
		return con;
	}

    /**
     * Creates a string to be used in the populate file which will represent
     * an XML object
     */
    public String toXML() {
        StringBuffer buf = new StringBuffer(10000);
        // The semantic name is written before the superclass fields, matching the element order
        // importXML expects ahead of the TABLE node.
        buf.append("    <semanticDatabaseName>" + semanticDatabaseName
                   + "</semanticDatabaseName>\n");
        buf.append(super.toXML()); //superclass portion
        return buf.toString();
    }

	public DGraph getJoinGraph() {
		return joinGraph;
	}

	public void setJoinGraph(DGraph join) {
		joinGraph = join;
	}

    /** Gives a easy-to-read String description of the object  */
    public String toString() {
        StringBuffer buf = new StringBuffer(10000);
        buf.append("SemanticDatabaseName: " + semanticDatabaseName + "\n");
        buf.append(super.toString()); //superclass portion
        return buf.toString();
    }


    /**
     * Fills in this object with the information from the xml tree
     *
     * @param xspec an xml doc node containing my info
     * @return the next xml node to parse
     */
    public Node importXML(Node xspec) {
    	// Expects the whole parsed Document, not an element; any other node type fails the cast.
    	Node x = ((Document)xspec).getDocumentElement();

        Node child = x.getFirstChild();
        // Stops at the first TABLE child and hands it back so the caller can go on parsing tables.
        // A document with no TABLE child ends with a null child and a NullPointerException.
        while (! child.getNodeName().equals("TABLE")) {
            if (child.getNodeName().equals("semanticDatabaseName")) {
                semanticDatabaseName = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("databaseName")) {
                databaseName = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("databaseProductName")) {
                databaseProductName = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("databaseProductVersion")) {
                databaseProductVersion = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("urlJDBC")) {
                // Reverses the ampersand escaping that toXML applies to the URL on export.
                urlJDBC = CommonMethods.extractXMLParserSafe(CommonMethods.getName(child));
            } else if (child.getNodeName().equals("driverName")) {
                driverName = CommonMethods.getName(child);
            }
            child = child.getNextSibling();
        }
        return child;
    }
}
