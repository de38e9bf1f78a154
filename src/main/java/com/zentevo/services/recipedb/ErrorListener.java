/*
 * Receives reports from database actors: raised errors, the clearing of an actor's error, and the
 * time of each last successful read, update or variable write.
 */
package com.zentevo.services.recipedb;

import java.util.Date;

public interface ErrorListener{
  /**
   * These status codes are also written to the PLC status variable; DBReader and DBUpdater write
   * NO_ERROR after a successful request and raise DB_REQUEST_FAILED on SQL failures.
   */
  public static final int NO_ERROR        = 0;
  public static final int NOT_CRITICAL    = 1;
  public static final int VAR_READ_FAILED = 20;
  public static final int VAR_UPDATE_FAILED = 21;
  public static final int DB_REQUEST_FAILED  = 22;
  public static final int DB_BAD_CONN     = 23;
  public static final int DB_BAD_CONF     = 24;
  public static final int CRITICAL        = 25;

  public void resetError(DBActor pSender);
  public void errorOccurred(String pActionName, String pMessage, int pErrorCode);
  public void newErrorOccurred(DBActor pSender, String pActionName, String pMessage, int pErrorCode);
  public void lastDBReadDone(Date pDateTime, String pActionName, String pMessage);
  public void lastDBUpdateDone(Date pDateTime, String pActionName, String pMessage);
  public void lastVarUpdateDone(Date pDateTime, String pActionName, String pMessage);
}
