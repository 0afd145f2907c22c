/*
 * Holds the values of one column in one result row, where a column can collect several distinct
 * values. Each list entry is a ResultFieldValue, whose getValue yields the stored data. addObject
 * grows the list but skips data whose trimmed text matches an entry already present; getObject
 * reads back the first value and getMultiValue reads back all of them.
 */
package unity.query;

import java.util.ArrayList;

class ResultField{
  
  /**
   * Raw list of ResultFieldValue entries; addObject removes any null entries it meets.
   */
  ArrayList fieldValues;

  public ResultField(ArrayList newFieldValues){

    this.fieldValues= newFieldValues;

  }

  public ArrayList getFieldValues(){
    
    return this.fieldValues;

  }

  public void setFieldValues(ArrayList newFieldValues){

    this.fieldValues = newFieldValues;

  }
 
  public Object getObject(){
    
    ResultFieldValue value;

    // The list must be non-empty, or get(0) throws IndexOutOfBoundsException.
    value = (ResultFieldValue) fieldValues.get(0);

    if(value == null){

      return null;
    }
  
    return ((ResultFieldValue) fieldValues.get(0)).getValue();
  }
  
  
  public boolean isMultiValue(){
    
    if(this.fieldValues.size() > 1){
      return true;
    }

      return false;

  }

  public ArrayList getMultiValue(){

    ArrayList multiValues = new ArrayList();

    for(int i = 0; i < this.fieldValues.size(); i++){
      
      // Every entry must be non-null here, or getValue throws NullPointerException.
      multiValues.add(((ResultFieldValue) this.fieldValues.get(i)).getValue());

    }
    
    return multiValues;
  }
 
  public boolean addObject(Object data){
    
    if(this.fieldValues.size() > 0){

      for(int i = 0; i < this.fieldValues.size() ; i++){

        if(this.fieldValues.get(i) != null){
           
          // Entries are matched on trimmed toString text, so adding "5 " where "5" is stored
          // counts as a duplicate.
          if(this.fieldValues.get(i).toString().trim().equals(data.toString().trim())){

        
            return false;

          }
        }

        else{

          this.fieldValues.remove(i);
          // Stepping back keeps the element that shifted into slot i from being skipped.
          i--;

        }

      }
    }
    this.fieldValues.add(new ResultFieldValue(data));

    // Returns true once the field holds more than one value; for example, adding "b" to ["a"]
    // gives size 2 and true.
    if(this.fieldValues.size() > 1){

      return true;
    }

    else{

      return false;
    }

  }

  // Formats the values as: first ( second, third, ... )
  public String toString(){

    String resultFieldString = "";
    
    
    // For entries a, b, c the result is "a ( b, c ) "; for a, b it is "a ( b ) "; for a alone it
    // is "a".
    for(int i = 0; i < this.fieldValues.size(); i++){
      
      if(this.fieldValues.size() > 1 && i == 0 && i < this.fieldValues.size() - 1){
        
        resultFieldString = resultFieldString + this.fieldValues.get(i);

      }
      
      else if(this.fieldValues.size() > 1 && i == 1 && i == this.fieldValues.size() - 1){
          
        resultFieldString = resultFieldString + " ( " +this.fieldValues.get(i) + " ) ";
      }
      
      else if(this.fieldValues.size() > 2 && i == 1 && i < this.fieldValues.size() - 1){

        resultFieldString = resultFieldString + " ( " + this.fieldValues.get(i) + ", ";
      }
      
      
      else if(this.fieldValues.size() > 2 && i > 1 && i < this.fieldValues.size() - 1){

        resultFieldString = resultFieldString + this.fieldValues.get(i) + ", ";

      }

      else if(this.fieldValues.size() > 2 && i > 1 && i == this.fieldValues.size() - 1){

        resultFieldString = resultFieldString + this.fieldValues.get(i) + " ) "; 
      }
      
      else{
        resultFieldString = resultFieldString + this.fieldValues.get(i);

      } 
    }

    return resultFieldString;
  }

}
