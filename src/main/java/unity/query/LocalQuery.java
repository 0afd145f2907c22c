/*
 * Runs one SQL query over a connection from a source database and hands the resulting ResultSet to
 * a ResultSetScan operator. Before execute, callers set the SQL text, the scan operator and,
 * optionally, the bound parameters and the result-set type and concurrency. Both constructors
 * default to a forward-only, read-only result set. execute never sets the error message; it is
 * only stored for callers through setErrorMessage.
 */
package unity.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unity.annotation.AnnotatedSourceDatabase;
import unity.jdbc.UnityDriver;
import unity.operators.ResultSetScan;

public class LocalQuery{

  private String SQLQueryString;
	private AnnotatedSourceDatabase database;
  private Connection con;
  private ResultSet rs = null;
  private Statement stmt = null;
  /**
   * execute dereferences this field without a check, so setResultSetScanOp must be called before
   * execute.
   */
  private ResultSetScan resultSetScanOp;
  /**
   * Passed unchanged to createStatement or prepareStatement on the next execute.
   */
  private int _resultSetType;
  private int _resultSetConcurrency;
	private String errorMessage;
  private Object[] parameters; // Values of the ? placeholders in the SQL text, or null


  public ResultSetScan getResultSetScan() {

    return resultSetScanOp;
  }


  /**
   * The SQL text stays null here until setSQLQueryString is called.
   */
  public LocalQuery(AnnotatedSourceDatabase db){

    this.database = db;
    _resultSetType = ResultSet.TYPE_FORWARD_ONLY;
    _resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
		this.errorMessage = null;
  }


  public LocalQuery(GQDatabaseRef db){

    SQLQueryString = "";
		this.database = db.getDatabase();
    _resultSetType = ResultSet.TYPE_FORWARD_ONLY;
    _resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
		this.errorMessage = null;

  }


  public String getDatabaseName(){

    return this.database.getDatabaseName();
  }


  public void setResultSetType(int type) {

    this._resultSetType = type;
  }


  public void setResultSetConcurrency(int cc) {

    this._resultSetConcurrency = cc;
  }


  /**
   * A connection is fetched from the database on every call, and the SQL text is always copied
   * into the scan operator, delayed or not.
   */
  public void execute() throws SQLException {

    con = this.database.getConnection();

    resultSetScanOp.setSQLString(SQLQueryString);

      // When delayed, no statement is opened, no query runs and getResultSet keeps its previous
      // value, which is null unless setResultSet was called.
      if ( resultSetScanOp.getDelayedExecution() == false){

        if (stmt != null) stmt.close(); // a repeated execute releases the statement it opened before
        // A null array selects a plain Statement; an empty array still goes through a
        // PreparedStatement, with nothing bound.
        if (parameters == null) {
          stmt = con.createStatement(_resultSetType,_resultSetConcurrency);
          rs = stmt.executeQuery(SQLQueryString);
        }
        else {
          PreparedStatement ps = con.prepareStatement(SQLQueryString,_resultSetType,_resultSetConcurrency);
          // JDBC numbers placeholders from 1, so parameters[0] fills the first ?, parameters[1]
          // the second, and so on.
          for (int i = 0; i < parameters.length; i++)
            ps.setObject(i + 1, parameters[i]);
          stmt = ps;
          rs = ps.executeQuery();
        }
        // The scan and getResultSet then share the same ResultSet object.
        resultSetScanOp.setResultSet(rs);
      }

			else  {

				if(UnityDriver.DEBUG){
         System.out.println("Delaying execution due to distributed join.");
				}
      }
  }


  public ResultSet getResultSet() {

    return rs;
  }


  /**
   * After a delayed execute, this is the only way rs gets a value.
   */
  public void setResultSet(ResultSet rs) {

    this.rs = rs;

  }


  public String getSQLQueryString() {

    return SQLQueryString;
  }


  public void setSQLQueryString(String queryString) {

    this.SQLQueryString = queryString;
  }


  /**
   * Sets the values bound, in order, to the ? placeholders of the SQL text; execute then runs it as
   * a PreparedStatement.
   */
  public void setParameters(Object[] values) {

    this.parameters = values;
  }


  public void setResultSetScanOp(ResultSetScan op) {

    this.resultSetScanOp = op;

  }


  /**
   * Reports true only after setErrorMessage has been given a non-null string.
   */
  public boolean hasErrorMessage(){

		if(this.errorMessage != null){
			return true;
		}
		return false;
	}


	public String getErrorMessage(){

		return this.errorMessage;
	}


	public void setErrorMessage(String e){

		this.errorMessage = e;
	}

 }
