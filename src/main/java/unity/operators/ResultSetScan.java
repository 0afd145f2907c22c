package unity.operators;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

import unity.annotation.AnnotatedSourceField;
import unity.query.GQFieldRef;
import unity.query.LocalQuery;
import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;
import unity.util.StringFunc;
import unity.util.VerifySystem;

/** 
 * ResultSetScan is a physical operator that reads tuples from a JDBC ResultSet. 
 */
public class ResultSetScan extends Operator
{
	protected volatile ResultSet rs;	// set by the thread running the local query
    protected ResultSetMetaData metadata;
    private int numCols;
    private Object[] obj;
    private String sqlQueryString;
    
    private boolean delayedExecution = false;
	
    private LocalQuery query;       //the query for which this scan is being done


	/** Constructor for ResultSetScan operator: sets the LocalQuery from which we'll 
	 *  get the ResultSet.
	 */
	public ResultSetScan(LocalQuery lq)
	{
        // rs stays null here, and init spins until setResultSet supplies it or the query reports
        // an error.
        rs = null;
        query = lq;
        sqlQueryString = query.getSQLQueryString();
    }

	/** Constructor for ResultSetScan operator: sets the ResultSet
	 *  to be processed.
	 */
	public ResultSetScan(ResultSet r)
	{
        // outputRelation is left null, so init builds the schema from the ResultSet metadata.
        rs = r;
        outputRelation = null;
    }

    /** Sets the ResultSet to process. */
    public void setResultSet(ResultSet r)
    { rs = r;
    }
    
    /** Returns the SQL query string that generates the ResultSet. */
    public String getSQLString(){ return sqlQueryString; }
    
    /** Sets the SQL query string that generates the ResultSet. */
    public void setSQLString(String s){ sqlQueryString = s; }
    
    public void setDelayedExecution(boolean b){ delayedExecution = b; }
    
    public boolean getDelayedExecution() { return delayedExecution; }

    /** Builds an output relation for this operator: only required
     *  when you didn't get an output relation for the 
     *  local query.
     */
	public void buildOutputRelation(ArrayList outputFields)
    {
        // next fills tuple values by column position, so outputFields must list the columns in the
        // ResultSet's column order.
        Attribute[] attrs = new Attribute[outputFields.size()];
        for (int i = 0; i < outputFields.size(); i++) {
            GQFieldRef fref = (GQFieldRef) outputFields.get(i);
            AnnotatedSourceField asf = fref.getField();
            attrs[i] = new Attribute(asf.getColumnName(), asf.getDataType(),
                asf.getColumnSize(), fref);
        }
        outputRelation = new Relation(attrs);
    }
    
    /** Initializes the table scan operator. Since this might require reading from 
     *  the server, we allow the init method to throw an IOException.
     */
    public void init() throws IOException
    {
        // The millisecond clock, truncated to int, decides whether this call runs the check. A
        // SQLException from the check surfaces as an IOException.
        int tm = (int) System.currentTimeMillis();

        if (tm % 500 == 0) {  //Only verified occasionally
            try {
                VerifySystem.verifyReg();
            } catch (SQLException e) {
                throw new IOException(e.toString());
            }
        }

		//Wait for the ResultSet to be retrieved, unless the query reports an error
		while (rs == null) {
			// Yields to other threads between polls. The error check needs a query, so it does not
			// run for a scan built from a ResultSet.
			Thread.yield();
			if (query != null && query.hasErrorMessage()){
				throw new IOException(query.getErrorMessage());
			}
		}
 
        // No schema was supplied, so one is derived from the metadata. JDBC columns are numbered
        // from 1 and attributes from 0.
        if (outputRelation == null) {
            try {
                metadata = rs.getMetaData();
                numCols = metadata.getColumnCount();
                
                obj = new Object[numCols];

                Attribute[] attrs = new Attribute[numCols];
                for (int i = 1; i <= numCols; ++i) {
                    attrs[i-1] = new Attribute(metadata.getColumnName(i), 
                        metadata.getColumnType(i),
                        metadata.getColumnDisplaySize(i));
                }
                outputRelation = new Relation(attrs);

            } catch (SQLException e) {
                throw new IOException(e.toString());
            }
            
        } else {
            try {
                numCols = rs.getMetaData().getColumnCount();
            } catch (Exception e) {
                throw new IOException(e.toString());
            }
                
            // A schema already exists, so the column count is needed only to size the value
            // buffer.
            obj = new Object[numCols];
        }

    }

    /** Called for each tuple by higher levels in the operator tree
     *  to retrieve another tuple.
     */
    public Tuple next() throws IOException
    { try {
            // A null return tells the parent operator that the input is exhausted.
            if (!rs.next()) return null;
                
            // obj is allocated once in init and is refilled here on each call.
            for (int i=1; i<=numCols; i++) obj[i-1] = rs.getObject(i);
            Tuple t = new Tuple(obj, outputRelation);

            incrementTuplesRead();
            incrementTuplesOutput();
            return t;

        } catch (SQLException e) { throw new IOException(e.toString()); }
    }

    /** Closes the statement and the ResultSet, unless a parent operator closed this scan already. */
    public void close() throws IOException
    {  try
        { if (rs.isClosed()) return;
          rs.getStatement().close();
          rs.close();
        } 
        catch (SQLException e) 
        { throw new IOException(e.toString());
        }
    }

    /** Constructs a string representation of this operator. */
    public String toString()
    {   StringBuffer sb = new StringBuffer(250);
        // A scan built from a ResultSet has no query, and no SQL string unless one was set.
        sb.append("RESULTSET SCAN: Database=" + (query == null ? null : query.getDatabaseName()) + " ; Query: " +
             (sqlQueryString == null ? null : StringFunc.oneLineSQL(sqlQueryString)));
        return sb.toString();
    }
}
