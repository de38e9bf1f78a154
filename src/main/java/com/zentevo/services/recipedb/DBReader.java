package com.zentevo.services.recipedb;

import com.zentevo.framework.FCHMIConfig;
import com.zentevo.framework.IService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Timer;

/**
 *  This class implements the reading of the database table.
 *  It is able to write all the read values to the PLC thanks to the
 *  setBlockValue.
 *
 */

public class DBReader extends DBActor {

  /**
   * Defines the timeout value for a query request.
   */
  public int queryTO = Integer.parseInt(FCHMIConfig.getProperty("database.queryTimeout","30"));

  /**
   * Defines if an error occured during the last data transfer.
   */
  boolean errorDuringWrite = false;

  /**
   *  Creates a new action of reading.
   *
   *  @param pConnection, The connection to the data base.
   *  @param pRequestTimeout, The request timeout.
   *  @param pName, The name of the thread for this action
   *  @param pStmt, The prepared statment allowing the set of datas read from the base in a reading thread.
   *  @param pVariables, The PLC variables whose values are bound to the statement (the index variable).
   *  @param pNamesTable, The hashtable containing all the names of the plc variables.
   *  @param pConnectionGuard, The guard woken up when the connection is lost.
   *  @param pAlive, is this action alive when disconnections occur.
   *  @param pStatusVariable, The name of the plc variable in wich the action status is written.
   *  @param pTriggerVariable, The name of the plc variable whose changes launch the read.
   *  @param pTriggerType, The change of the trigger variable that launches the read.
   *  @param pTVMap: The table that contains the correspondance between PLC variable names and database column names.
   */
  public DBReader(Connection pConnection, int pRequestTimeout, String pName, PreparedStatement pStmt, String[] pVariables, Hashtable pNamesTable, ConnectionGuard pConnectionGuard, boolean pAlive, String pStatusVariable, String pTriggerVariable, int pTriggerType,TableMap pTVMap) {
    super(pConnection,pRequestTimeout,pName,pStmt,pVariables,pNamesTable,pConnectionGuard,pAlive,pStatusVariable,pTriggerVariable,pTriggerType,pTVMap);
  }

  /**
  * NON INDEXED Fires a database read with out taking into account any conditionnal value.
  * The reading is unconditionne.
  *
  *  @param pConnection, The connection to the data base.
  *  @param pRequestTimeout, The request timeout.
  *  @param pName, The name of the thread for this action
  *  @param pStmt, The prepared statment allowing the set of datas read from the base in a reading thread.
  *  @param pVariables, The PLC variables whose values are bound to the statement (the index variable).
  *  @param pNamesTable, The hashtable containing all the names of the plc variables.
  *  @param pConnectionGuard, The guard woken up when the connection is lost.
  *  @param pAlive, is this action alive when disconnections occur.
  *  @param pStatusVariable, The name of the plc variable in wich the action status is written.
  *  @param pPollPeriod, The period of polling for the index variable status.
  *  @param pExecuter, The timer used to schedule this task
  */
  public DBReader(Connection pConnection, int pRequestTimeout, String pName, PreparedStatement pStmt, String[] pVariables, Hashtable pNamesTable, ConnectionGuard pConnectionGuard, boolean pAlive, String pStatusVariable, int pPollPeriod, Timer pExecuter,TableMap pTVMap) {
    super(pConnection,pRequestTimeout,pName,pStmt,pVariables,pNamesTable,pConnectionGuard,pAlive,pStatusVariable,pPollPeriod,pExecuter,pTVMap);
  }

  /**
  *
  * Performs the specific task for the reading operation.
  * The task consist in reading the database with the given SQL request.
  */
  protected void performSpecificTask() {
    ResultSet aResultSet = null;
    int j = 0;
    String writeError = "";
    try {

      // The timeout comes from "database.queryTimeout" (default 30) and is applied before every
      // run, because the JDBC query timeout is counted in seconds per statement execution.
      myStmt.setQueryTimeout(queryTO);
      aResultSet = myStmt.executeQuery();
      nbRequestsPerformed++;
      // The listener is reset only when leaving an error state, so a run of successful reads
      // resets it once and not on every read.
      if(myActorState != ErrorListener.NO_ERROR){
        myActorState = ErrorListener.NO_ERROR;
        myErrorListener.resetError(this);
      }
      IService concernedService = null;
      errorDuringWrite = false;

        //if information about mapping exists
        if (myVariableColumnCorrespondance != null && myTotalVarMap != null)
        {
          if(aResultSet != null)
          {
            // create two temporary strings one for the variable names one for the values
            // they will be filled with what we really want to write on the PLC
            String[] variableArray  = new String[myTotalVarMap.size()];
              String[] valuesArray    = new String[myTotalVarMap.size()];

              // Only the first row of the result is used; any further rows are ignored.
              if (aResultSet.next())
              {
                for (int k=0;k<myTotalVarMap.size();k++)
                {
                  // k walks the whole map while j only advances on non-null values, which packs
                  // the two arrays. For example, with 4 entries where column 2 is null, j ends at
                  // 3 and holds the variables of entries 0, 1 and 3.
                  valuesArray[j] = aResultSet.getString(myTotalVarMap.GetColName(k));
                  if (valuesArray[j] != null)//w Don't accept null values!
                  {
                    variableArray[j++] = myTotalVarMap.GetVarName(k);
                  }
                }

                // If every column is null, nothing is written and no write error is flagged, so
                // the status is still set to NO_ERROR below.
                if (j != 0)//w If there was one non-null value at least
                {
                  // copyOfRange returns the same array, not a copy, when j equals the map size.
                  variableArray   = copyOfRange(variableArray,0,j);
                  valuesArray     = copyOfRange(valuesArray,0,j);
                  try
                  {
                    // The service is looked up only from the configuration name of entry 0, and
                    // all packed variables are written through that one service.
                    concernedService = getService(myTotalVarMap.GetVarNameMap(0));

                    if (concernedService != null)
                    {
                      concernedService.setBlockValue(variableArray, valuesArray);
                    }
                    else
                    {
                      cat.error(" Error Getting current service.");
                      throw (new Exception("Current service Null pointer."));
                    }
                  }catch (RuntimeException e) {
                    cat.error(" Recipe Reader Run Time Exception: "+e);
                    writeError = e.getMessage();
                    errorDuringWrite = true;
                  }catch (Exception e) {
                    // Any other exception gets one retry after 150 ms. An interrupt during the
                    // wait flags the error without a message.
                    try {
                      Thread.sleep(150);
                      concernedService.setBlockValue(variableArray, valuesArray);
                    }catch (InterruptedException ie ) {
                      errorDuringWrite = true;
                    }catch (Exception e1) {
                      writeError = e1.getMessage();
                      errorDuringWrite = true;
                    }
                  }

                  cat.debug("Successfully updated "+j+" plc variables from table "+this.getName()+" values.");
                }
                else
                {
                  cat.warn("DBReader::Database Read request returned NULL values.");
                }
              }
              else
              {
                cat.warn("DBReader::Database Read request returned 0 row for the given index. No variable update was performed.");
              }
            }
            else
            {
              cat.warn("DBReader::Database Read request failed. No variable update was performed.");
            }
          }
          else
          {
          // Without a mapping, nothing is written to the PLC and only the first row is logged.
          if (aResultSet != null && aResultSet.next()) {
              cat.debug(" THE SQL Sintax result:  "+aResultSet.toString());
          }

          }
          // The status variable is written only when the block write did not fail. A failed write
          // raises VAR_UPDATE_FAILED instead.
          if (errorDuringWrite)
          {
            raiseError("[RD-DBR-01] value update failed. " + writeError, ErrorListener.VAR_UPDATE_FAILED);
          }
          else
          {
            try {
              raiseError("", ErrorListener.NO_ERROR);
              setStatusVariable(ErrorListener.NO_ERROR);
            } catch (Exception e) {
              cat.error("setStatusVariable Error: " + e);
            }
          }

      }catch (SQLException se) {
         String sqlState = se.getSQLState();
         // Error code 1222 is only logged here. It then goes through the same SQL state check as
         // every other SQLException.
         if(se.getErrorCode() == 1222) cat.error(" Query Record Lock Timeout");

         // These SQL states are treated as a lost connection and wake the connection guard. Any
         // other state only raises DB_REQUEST_FAILED and logs.
         if( sqlState != null && (
             (sqlState.compareTo("HYT01")== 0) ||
             (sqlState.compareTo("HY000")== 0) ||
             (sqlState.compareTo("HY010")== 0) ||
             (sqlState.compareTo("08S01")== 0) ||
             (sqlState.compareTo("HY008")== 0) ||
             (sqlState.compareTo("08007")== 0) ||
             (sqlState.compareTo("08002")== 0) ||
             (sqlState.compareTo("08003")== 0) ||
             (sqlState.compareTo("08004")== 0)
            )){
             raiseError("[RD-DBR-02] Could not read table or execute action, stop and restart service " +
                        "(error code "+se.getErrorCode()+") : SQL State: "+sqlState+"  message= "+se.getMessage(),
                        ErrorListener.DB_REQUEST_FAILED);
             //Une DBconnectionError!!
             wakeUpTheGuard();
            } else {
                 raiseError("[RD-DBR-02] Could not read table or execute action  "+
                            "(error code "+se.getErrorCode()+") : SQL State: "+sqlState+"  message= "+se.getMessage(),
                             ErrorListener.DB_REQUEST_FAILED);
                 cat.error("DBReader::run(): SQLException occured during read process code="+se.getErrorCode()+ " SQL State: "+sqlState +"  message= "+se);
            }

       }catch (Exception e ) {
         raiseError("[RD-DBR-03] Could not read table or execute action", ErrorListener.DB_REQUEST_FAILED);
         cat.error("Execute Query unknown Error: "+e);
       }finally {
         try {
          // The result set is closed on every path. A failure to close it is only logged.
          if(aResultSet != null) aResultSet.close();
        }catch(SQLException se) {cat.error(" Error Closing resultset: "+se);}


      }
  }


  /**
   * Copies the first values of a string array.
   *
   * @param original the string array to be copied.
   * @param from not used, the copy always begins at index zero.
   * @param to the end index value to complete the copy.
   * @return a string array containing the copied values.
   */
  public String[] copyOfRange(String[] original, int from, int to) {
      // from is ignored and the copy always starts at index 0. When to equals the length, the
      // caller gets the original array back, and a to greater than the length throws
      // ArrayIndexOutOfBoundsException.
      if(to == original.length)return original;

      String[] copy = new String[to];
        for(int k=0;k<to;k++)
        {
          copy[k] = original[k];
        }
      return copy;
  }

}
