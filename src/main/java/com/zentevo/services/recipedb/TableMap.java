package com.zentevo.services.recipedb;

/**
 * this class implements the map class who store the variable-column pair
 * for each database table.
 */

public class TableMap
{
  //contains the names of the variable as defined in the configuration
  private String[] varNameMap;

  //contains the names of the plc variables
  private String[] varName;

  //contains the names of the database columns.
  private String[] varDBColumn;

  //the counter for the storing in the arrays
  private int index     = 0;
  /**
   * Creates the three arrays needed to store the data for one table.
   * Initializes all three arrays with the given size.
   *
   * @param pSize the size of the arrays
   */

  public TableMap(int pSize)
  {
    // Capacity is fixed here. A SetValues call beyond pSize entries throws
    // ArrayIndexOutOfBoundsException.
    varNameMap = new String[pSize];
    varName = new String[pSize];
    varDBColumn = new String[pSize];
  }

  /**
   *   getter for the plc variable name
   */
  public String GetVarName(int pIndex)
  {
    // Indexes are not checked against size(), so an index between size() and capacity returns
    // null.
    return varName[pIndex];
  }
  /**
   *   getter for the variable name
   */
  public String GetVarNameMap(int pIndex)
  {
      return varNameMap[pIndex];
  }
  /**
   *   getter for the database column name
   */
  public String GetColName(int pIndex)
  {
      return varDBColumn[pIndex];
  }
  /**
   * method who store data in the arrays.
   *
   * @param pVarName the name of the plc variable.
   * @param pVarNameMap the name of the variable as defined in the configuration.
   * @param pColName the name of the database column.
   */
  public void SetValues(String pVarName, String pVarNameMap,String pColName)
  {
      // Entries are appended in call order. DBReader keeps this order when packing values and
      // takes entry 0 to choose the service.
      varName      [index] = pVarName;
      varNameMap   [index] = pVarNameMap;
      varDBColumn   [index] = pColName;
      index++;

  }
  /**
   * getter for the number of stored entries.
   *
   * @return the number of variable-column pairs stored so far.
   */
  public int size()
  {
      // This is the number of entries stored so far, not the capacity given to the constructor.
      return index;
  }

}
