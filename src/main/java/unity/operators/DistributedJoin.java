package unity.operators;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import unity.jdbc.UnityDriver;
import unity.predicates.EquiJoinPredicate;
import unity.query.GQDatabaseRef;
import unity.query.LocalQuery;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 This class joins two relations from different databases by using
 a technique similar to semi-join optimization.
 <p>
 The first input of the join is buffered.  When <it>init</it> is called on the DistributedJoin
 it reads in the first input and gathers the values for the join attributes.  Then
 the WHERE clause of the second input, which must be a <it>ResultSetScan</it>, is
 extended with IN conditions on those values and the modified query is executed
 using the given GQDatabaseRef.
 <p>
 Then the actual join is a simple loop through the buffer, retrieving all records that match
 the current record returned from the second input.
 */

public class DistributedJoin extends Operator {

  private Tuple[] tupleBuffer;
  private int BUFFER_SIZE = 2000;
  private EquiJoinPredicate pred;
  private GQDatabaseRef gqdr;
  private boolean swap;

  private Relation firstRelation;
  private Relation secondRelation;
  private Operator firstInput;
  private Operator secondInput;
  private int[] firstRelationJoinAttrs;
  private int[] secondRelationJoinAttrs;

  private ResultSetScan rs;
  private int currentLoc;
  private int tupleCount;
  private Tuple currentTuple;

  /**
     If swap is true, the second input is buffered and the first input is
     restricted by its join values.
   **/

  public DistributedJoin(Operator[] in,EquiJoinPredicate p,GQDatabaseRef dbRef,boolean swap)
  {
    super(in,0,0);
    pred = p;
    gqdr = dbRef;
    this.swap = swap;

    // Swapping also swaps the predicate sides, so firstRelationJoinAttrs always index the buffered
    // input.
    if(swap) {
      firstInput = input[1];
      secondInput = input[0];
      firstRelationJoinAttrs = pred.getRelation2Locs();
      secondRelationJoinAttrs = pred.getRelation1Locs();
    }
    else {
      firstInput = input[0];
      secondInput = input[1];
      firstRelationJoinAttrs = pred.getRelation1Locs();
      secondRelationJoinAttrs = pred.getRelation2Locs();
    }

    // First input is our controlling input.  We gather its values and use them
    // to control the second input.  The join matches tuples between those already
    // read in the first input and the subset retrieved in the second input.

    firstRelation = firstInput.getOutputRelation();
    secondRelation = secondInput.getOutputRelation();

    // Output tuples hold input 0's values, then input 1's, whichever input is buffered.
    Relation out = new Relation(input[0].getOutputRelation());
    out.mergeRelation(input[1].getOutputRelation());
    setOutputRelation(out);
  }

  public void init() throws IOException {


    // Initialize Data Structures
    tupleBuffer = new Tuple[BUFFER_SIZE];
    firstInput.init();
    tupleCount = 0;
    Tuple t;

    // The whole first input is read here; the buffer, BUFFER_SIZE tuples at first, doubles when full.
    while(true) {
      t = firstInput.next();
      if(t == null)
        break;
      if(tupleCount == tupleBuffer.length)
        tupleBuffer = Arrays.copyOf(tupleBuffer, 2 * tupleCount);
      tupleBuffer[tupleCount] = t;
      tupleCount++;
    }

    // An empty first input leaves currentTuple null, so next() returns null and the second query
    // is never run.
    if(tupleCount == 0) {
      currentTuple = null;
      return;
    }


    int numJoinAttr = pred.getNumAttr();
    StringBuffer [] inSet = new StringBuffer[numJoinAttr];
    StringBuffer newWHEREClause = new StringBuffer("");
    Object val;
    // This map is used as a set: each distinct value enters the IN list once, as a ? placeholder
    // whose value goes, in order, into parameters.
    HashMap values = new HashMap(tupleCount);
    ArrayList parameters = new ArrayList();

    for(int i=0;i<numJoinAttr;i++) {
      inSet[i] = new StringBuffer();
      values.clear(); // Distinct values are collected per join attribute

      for(int j=0;j<tupleCount;j++) {
        if(firstRelation.getAttributeType(firstRelationJoinAttrs[i]) ==  java.sql.Types.VARCHAR){
          //String
          val = tupleBuffer[j].getString(firstRelationJoinAttrs[i]);

        }
        else {
          val = tupleBuffer[j].getObject(firstRelationJoinAttrs[i]);
        }
        if(!values.containsKey(val)) {
          values.put(val,null);
          inSet[i].append("?,");
          parameters.add(val);
        }
      }
      // Builds for example name IN (?,?) AND id IN (?,?). The substring drops the trailing comma,
      // and the list is never empty since tupleCount > 0. A null value matches no row.
      newWHEREClause.append( new StringBuffer(secondRelation.getAttribute(secondRelationJoinAttrs[i]).getName())
                             .append(" IN (")
                             .append(inSet[i].substring(0,inSet[i].length() - 1)).append(") ")
                             .toString());
      if(i < (numJoinAttr - 1))
        newWHEREClause.append(" AND ");
    }


    /**
       Now that we have the WHERE clause, tack it into the second input's query by finding
       the location of the WHERE substring and appending to the "..WHERE " portion
       of the string.
     **/

    String orgSQLString = ((ResultSetScan) secondInput).getSQLString();
    StringBuffer newSQLString = new StringBuffer(orgSQLString);
    // The keyword searches are case-sensitive and take the first occurrence.
    int whereIndex = orgSQLString.indexOf("WHERE");
    int groupByIndex = orgSQLString.indexOf("GROUP BY");
    int orderByIndex = orgSQLString.indexOf("ORDER BY");

    // Skips the five letters of WHERE and the space after them, so for ...WHERE x=1 the new
    // conditions go in front, as WHERE a IN (...)  AND x=1.
    int insertLocation = whereIndex + 6;

    // Without WHERE the clause goes before GROUP BY, else before ORDER BY, else at the end,
    // keeping SQL clause order.
    if(whereIndex < 0) { // No where clause exists
      insertLocation = groupByIndex;
      if(insertLocation < 0)
        insertLocation = orderByIndex;
      if(insertLocation < 0)
        insertLocation = orgSQLString.length();

      newWHEREClause.insert(0," WHERE ");
    }

    if(whereIndex > 0)
      newSQLString.insert(insertLocation,
			  new StringBuffer().
			  append(newWHEREClause).
			  append(" AND ").toString());
    else
      newSQLString.insert(insertLocation,newWHEREClause);


    ((ResultSetScan) secondInput).setSQLString(newSQLString.toString());
    ((ResultSetScan) secondInput).setDelayedExecution(false);

    if(UnityDriver.DEBUG) {
      System.out.println("Original SQL: " + orgSQLString);
      System.out.println("Modified SQL: " + newSQLString);
    }

    // Since we have modifed the query string we can now continue.
    // Execute this query and scan its results.
    LocalQuery lq = new LocalQuery(gqdr);
    lq.setSQLQueryString(newSQLString.toString());
    lq.setParameters(parameters.toArray());
    lq.setResultSetScanOp( (ResultSetScan) secondInput);
    try {
      lq.execute();
    }
    catch(Exception e) {
      throw new IOException(e.toString());
    }

    rs = new ResultSetScan(lq.getResultSet());
    rs.init();
    currentLoc = 0;
    currentTuple = rs.next();
  }



  public Tuple next() throws IOException {
    boolean equal;
    Tuple tup1;

    while(currentTuple != null) {

      // Iterate through the buffered first input tuples comparing them to the current second input tuple
      while(currentLoc < tupleCount) {
        tup1 = tupleBuffer[currentLoc];
        // The predicate takes the tuple from input[0]'s side first, and with swap that is the
        // second-input tuple.
        equal = (swap) ? pred.isEqual(currentTuple,tup1) : pred.isEqual(tup1,currentTuple);
        // Advanced before returning, so the next call resumes after the matched tuple and every
        // match with the current tuple is produced.
        currentLoc += 1;

        if(equal) // Join the first matched tuple with our current tuple
          return (swap) ?  new Tuple(currentTuple,tup1,outputRelation) : new Tuple(tup1,currentTuple,outputRelation);
      }

      currentTuple = rs.next();
      // Each second-input tuple is compared against the whole buffer, starting again at 0.
      currentLoc = 0;
    }

    return null;
  }



  public void close() throws IOException{
    if(tupleCount == 0) // The second query never ran (see init), so only the first input is open
      firstInput.close();
    else
      super.close();
  }


  public String toString() {
    StringBuffer sb = new StringBuffer(250);
    sb.append("DISTRIBUTED JOIN: ");
    if(swap)
      sb.append( pred.toString(secondRelation,firstRelation) );
    else
      sb.append( pred.toString(firstRelation,secondRelation) );
    return sb.toString();
  }
}
