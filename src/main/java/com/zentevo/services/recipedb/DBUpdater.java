package com.zentevo.services.recipedb;

import com.zentevo.framework.FCHMIConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.Timer;

/**
 * This class implements the writing to the database table.
 */

public class DBUpdater extends DBActor {

  /**
   * Defines the timeout value for an update request.
   */
  public int updateTO = Integer.parseInt(FCHMIConfig.getProperty("database.queryTimeout","30"));


  /**
   * Creates a thread with the given parameters.
   *
   * @param pConnection the connection to the database.
   * @param pRequestTimeout the request timeout.
   * @param pName the identifier of this thread.
   * @param pStmt the sql request use to write to the database.
   * @param pVariables the plc variables whose values are bound to the sql request.
   * @param pConnectionGuard the guard woken up when the connection is lost.
   * @param pAlive does the thread can survive without a connection to the database.
   * @param pStatusVariable the plc status variable that will be updated by this thread.
   * @param pTriggerVariable the plc trigger variable that will start the execution of this thread.
   * @param pTriggerType the change of the trigger variable that starts the execution of this thread.
   */
  public DBUpdater( Connection pConnection, int pRequestTimeout, String pName, PreparedStatement pStmt, String[] pVariables, ConnectionGuard pConnectionGuard,boolean pAlive,String pStatusVariable,String pTriggerVariable, int pTriggerType) {
    super(pConnection, pRequestTimeout, pName, pStmt, pVariables, null, pConnectionGuard, pAlive, pStatusVariable, pTriggerVariable, pTriggerType,null);
  }
  /**
   * Creates a thread with the given parameters and a timer to polling the PLC variable.
   *
   * @param pConnection the connection to the database.
   * @param pRequestTimeout the request timeout.
   * @param pName the identifier of this thread.
   * @param pStmt the sql request use to write to the database.
   * @param pVariables the plc variables whose values are bound to the sql request.
   * @param pConnectionGuard the guard woken up when the connection is lost.
   * @param pAlive does the thread can survive without a connection to the database.
   * @param pStatusVariable the plc status variable that will be updated by this thread.
   * @param pPollPeriod the delay between two polling of the trigger variable.
   * @param pExecuter is the timer used to schedule this thread.
   */
  public DBUpdater(Connection pConnection, int pRequestTimeout, String pName, PreparedStatement pStmt, String[] pVariables, ConnectionGuard pConnectionGuard, boolean pAlive, String pStatusVariable, int pPollPeriod, Timer pExecuter) {
    super(pConnection, pRequestTimeout, pName, pStmt, pVariables, null, pConnectionGuard, pAlive, pStatusVariable, pPollPeriod, pExecuter,null);
  }
  /**
  *  Sends the command to the DataBase. The command is given by the myStmt
  *  PreparedStatement.
  */
  protected void performSpecificTask() {
    if (cat.isInfoEnabled()) {
      cat.info("DBUpdater::run(): Going to perform the Database update... "+System.currentTimeMillis());
    }
    try {
      // This uses the same property and default as the reader timeout, in seconds.
      myStmt.setQueryTimeout(updateTO);
      int updateOK = myStmt.executeUpdate();
      cat.info("DBUpdater::run(): Database update done! "+System.currentTimeMillis());
      // Only updates that change at least one row are counted. A zero-row update still counts as
      // success and sets the status.
      if(updateOK > 0){
        nbRequestsPerformed++;
      }
      if(myActorState != ErrorListener.NO_ERROR){
        myActorState = ErrorListener.NO_ERROR;
        myErrorListener.resetError(this);
      }

      // The row count is reported even when it is zero.
      myErrorListener.lastDBUpdateDone(new Date(), myName, "Database update done, " + updateOK + " row(s) affected.");
      try {
        setStatusVariable(ErrorListener.NO_ERROR);
      }
      catch(Exception e) {
        cat.error("DBUpdater::run(): Failed to signal READY state, exception: "+e.getMessage());
        // A failure to write the status variable wakes the guard like a connection problem, but it
        // raises no error.
        wakeUpTheGuard();
      }
    }catch (SQLException se) {

      if(se.getErrorCode() == 1222) cat.error(" Update Record Lock Timeout");

      cat.error("DBUpdater::run(): SQLException occured during update process code="+se.getErrorCode()+ " SQL State:: "+se.getSQLState()+" message= "+se);
      raiseError("[RD-DBU-01] Could not update table or execute action, stop and restart service (error code "+se.getErrorCode()+") :" +se.getMessage(), ErrorListener.DB_REQUEST_FAILED);
      // Unlike the reader, every SQLException here wakes the guard, whatever its SQL state.
      wakeUpTheGuard();
    }catch (Exception e ){
      // Other exceptions wake the guard without raising an error or changing the actor state.
      cat.error("DBUpdater::run():  Exception : "+e.getMessage());
      wakeUpTheGuard();
    }finally {
      // Parameters are cleared after every run, success or failure, so the next binding starts
      // from an empty statement.
      try {
        if (myStmt != null) {
          myStmt.clearParameters();
        }
        else {
          cat.error("DBUpdater::run(): Prepared Statement closed by database");
          wakeUpTheGuard();
        }
      }catch(SQLException se) {
       cat.error("DBUpdater::run(): SQLException close statement process code="+se.getErrorCode()+ " SQL State:: "+se.getSQLState()+" message= "+se);
       wakeUpTheGuard();
      }catch(Exception e) {
        cat.error("DBUpdater::run(): General Exception close statement::"+e.getMessage());
      }
    }
  }
}
