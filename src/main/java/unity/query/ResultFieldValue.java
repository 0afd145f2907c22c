/*
 * Holds one object value; toString gives "null" for a null value rather than throwing.
 */
package unity.query;

/**
 * One value of a ResultField.
 */
class ResultFieldValue{

  Object value;

  public ResultFieldValue(Object newValue){

    this.value = newValue;
  }

  public Object getValue(){

    return this.value;
  }

  public String toString(){

    return String.valueOf(this.value);
  }
}
