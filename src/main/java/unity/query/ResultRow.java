/*
 * Holds one result row as an array of fields, one slot per column. A slot stays null until the
 * first addObject for that column creates a single-value field. Later additions to that column go
 * to the field's own duplicate check.
 */
package unity.query;

import java.util.ArrayList;

class ResultRow{

  ResultField [] resultFields;

  public ResultRow (ResultField [] newResultFields){

    this.resultFields = newResultFields;

  }

  public ResultField [] getResultFields(){
    
    return this.resultFields;

  }

  public Object getObject(int column){
    
    ResultField rf;
    
    // Column is 0-based, and an out-of-range index throws ArrayIndexOutOfBoundsException.
    rf = resultFields[column];
    
    if(rf == null){
      return null;
    }
    
    return this.resultFields[column].getObject();

  }

  public ArrayList getMultiValue(int column){
    
    ResultField rf; 

    rf = resultFields[column];

    if(rf == null){

      return null;
    }

    return this.resultFields[column].getMultiValue();
  }


  /**
   * Returns false when a new slot is created, otherwise the field's result, which is true only if
   * the column now holds several values.
   */
  public boolean addObject(Object data, int index){
    
    ResultField rf;
    
    rf = resultFields[index];

    if(rf == null){
      
      ResultFieldValue rfv = new ResultFieldValue(data);
      ArrayList rfValues = new ArrayList();
      
      rfValues.add(rfv);
      rf = new ResultField(rfValues);
      resultFields[index] = rf;
      
      return false;
    }
    
    return rf.addObject(data);
  
  }

  public boolean isMultiValue(int column){

    // Column is 1-based here, so column 1 reads resultFields[0], unlike getObject and addObject.
    return this.resultFields[column-1].isMultiValue();  
    }

  public void setResultFields(ResultField [] newResultFields){

    this.resultFields = newResultFields;

  }

  public String toString(){

    String rowString = "";

    for(int i = 0; i < this.resultFields.length; i++){
      
      if (i > 0){
        
        rowString = rowString + ", ";

      }
      
      // Every slot must be filled, or toString on a null field throws NullPointerException.
      rowString = rowString + this.resultFields[i].toString();

    }

    return rowString;
  }
}
