/*
 * Binds variable values to a prepared statement and runs a subclass's database work as a
 * TimerTask, either on a fixed-rate Timer or through a Trigger. The constructor caches each
 * variable's current value and subscribes to all the variables, and notify() keeps that cache
 * fresh. run() binds the cached values in order, calls performSpecificTask(), then reports timings
 * and errors to the ErrorListener. On connection-type SQL states or unexpected exceptions, the
 * actor cancels itself and starts or wakes the ConnectionGuard. setErrorListener() must be called
 * before the first run, because run() and raiseError() use the listener without a null check.
 */
package com.zentevo.services.recipedb;

import com.zentevo.data.IData;
import com.zentevo.framework.IService;
import com.zentevo.framework.TFProcess;
import com.zentevo.framework.server.ServerProcess;
import com.zentevo.orb.space.AbstractListener;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.orb.space.Topic;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Category;

/**
 * Timer scheduling and cancellation come from TimerTask, and variable updates arrive through
 * AbstractListener.notify().
 */
public abstract class DBActor extends TimerTask implements AbstractListener {

  /**
   * READY means no error is recorded; raiseError() overwrites myActorState with the error code, so
   * any other value holds the last error.
   */
  public static final int READY = 0;
  public static final int INPROGRESS = 1;

  protected static final Category cat = Category.getInstance(DBActor.class.getName());

  /**
   * Stored but never read here; the statement myStmt already carries the connection.
   */
  private Connection myConnection;
  protected PreparedStatement myStmt;
  /**
   * Order matters: element i is bound to statement parameter i+1 in run().
   */
  protected String[] myVariables;
  protected ErrorListener myErrorListener;
  protected String myName;
  int sizeMax;

  int nbRequestsPerformed =0;
  boolean isUserRequest;

  private ConnectionGuard myConnectionGuard;
  protected Watchdog myWatchdog;
  private int myRequestTimeout = 60000; //60 seconds

  private boolean softDisconnectionCase = false;
  private boolean softDisconnection = false;
  /**
   * Nothing in this class sets this back to READY; only raiseError(cause, error) changes it.
   */
  protected int myActorState = READY;
  private IService myActorStatusService;
  private String myActorStatusName;

  private ISubscriber subscriber;
  /**
   * Cache of the latest value per variable name, shared by the constructor, notify() and run(); it
   * is null when there are no variables or after cancel().
   */
  private Hashtable values = null;


  protected Hashtable myVariableColumnCorrespondance = null;  //... contains associations between name of dynamic field of request and name of variables
  protected TableMap myTotalVarMap = null;
  private Trigger myTrigger;


  /**
   *
   * @param connection The database connection
   * @param requestTimeout The request timeout
   * @param name The name of the actor
   * @param stmt The prepared statement to run
   * @param variables The variables whose values are bound to the statement
   * @param variableColumnCorrespondance The hashtable arranged in the form of key pair <name of variable, name of column in engine>
   * @param connectionGuard The guard woken up on connection failures
   * @param softDisc Whether soft disconnection is allowed
   * @param actorStatusName The name of the variable receiving the actor status
   * @param totalVarMap The table map of the actor
   *
   */
  private DBActor(Connection     connection,
                  int requestTimeout,
                  String name,
                  PreparedStatement stmt,
                  String[] variables,
                  Hashtable variableColumnCorrespondance,
                  ConnectionGuard connectionGuard,
                  boolean softDisc,
                  String actorStatusName,
                  TableMap totalVarMap
  ) {
    myConnection = connection;
    myRequestTimeout = requestTimeout;
    myName = name;

    myStmt = stmt;
    myVariables = variables;
    myVariableColumnCorrespondance = variableColumnCorrespondance;

    myConnectionGuard = connectionGuard;
    softDisconnectionCase = softDisc;
    myActorStatusName = actorStatusName;

    myTotalVarMap = totalVarMap;
    if (cat.isDebugEnabled()  == true)cat.debug(new StringBuffer("<CONSTRUCTOR> : name=").
                                    append(name).
                                    append(" stmt=").
                                    append(stmt)
                                    .toString());
    // Publishing the status can fail, for example when the status service cannot be found; this is
    // only logged so construction still completes.
    try {
      setStatusVariable(READY);
    }
    catch (Exception e) {
      cat.error(new StringBuffer("  Actor failed to set ready: ")
          .append(e).
          toString());
    }

    try {

      //... subscribe to all the libelles we must communicate with...
      if (myVariables != null && myVariables.length>0 ) {
      	 // Variables whose service or value cannot be read now are left out, so run() reports them
      	 // missing until notify() supplies a value. Example: for variables {a,b} where only a has
      	 // a value, the cache is {a}, but both are subscribed.
      	 values = new Hashtable();
    	for (int i = 0; i < myVariables.length; i++) {

	       String var = myVariables[i];
	       IData value = getVariableValue(var);	//get default value...
       		if (var != null && value != null)
       		{
        		values.put(var, value);
       		}



	    }
        subscriber = ServerProcess.getServerProcess().getChannel().subscribe(myVariables, this);
        if (subscriber == null) {

          cat.error("No subscription!!!!");
          // The throw only exits the try; it is caught just below and logged, and the actor is
          // still built, without live updates.
          throw new Exception("Catch me if you can! ");
        }

      }

    }
    catch (Exception e) {
      cat.error ( new StringBuffer("Actor failed to subscribed: ").append (e).toString());
    }
  }


  /**
   * Trigger-driven variant: the private constructor subscribes first, then a Trigger is created to
   * drive this actor.
   */
  public DBActor(Connection     connection,
                 int requestTimeout,
                 String name,
                 PreparedStatement stmt,
                 String[] variables,
                 Hashtable variableColumnCorrespondance,
                 ConnectionGuard connectionGuard,
                 boolean softDisc,
                 String actorStatusName,
                 String triggerVariable,
                 int trigCode,
                 TableMap totalVarMap ) {
    this(connection,  requestTimeout,  name,
         stmt,  variables,  variableColumnCorrespondance,
         connectionGuard,  softDisc,  actorStatusName,  totalVarMap );

    myTrigger = new Trigger(this, name, triggerVariable, trigCode);

  }


  /**
   * Timer-driven variant: scheduleAtFixedRate with delay and period both set to period, so the
   * first run comes after period ms, and setErrorListener() must be called before then.
   */
  public DBActor(Connection     connection,
                 int requestTimeout,
                 String name,
                 PreparedStatement stmt,
                 String[] variables,
                 Hashtable variableColumnCorrespondance,
                 ConnectionGuard connectionGuard,
                 boolean softDisc,
                 String actorStatusName,
                 int period,
                 Timer timer,
                 TableMap totalVarMap   ) {

    this(connection, requestTimeout,  name,
         stmt,  variables,  variableColumnCorrespondance,
         connectionGuard,  softDisc,  actorStatusName,  totalVarMap );

    //... run the thread periodically
    timer.scheduleAtFixedRate(this, period, period); //... every period ms, once the error listener is set

    if (cat.isDebugEnabled()  == true)cat.debug(new StringBuffer("DBActor: period ").append(period).toString());

  }

  public String getName() {
    return myName;
  }

  public int getActorState() {
    return myActorState;
  }
  public int getRequestTimeout() {
    return myRequestTimeout;
  }

  /**
   * The flag changes only when the actor was built with softDisc true; otherwise calls have no
   * effect.
   */
  public void setSoftDisconnection(boolean isSoftDisconnection) {

    if (softDisconnectionCase == true)
    {
      softDisconnection = isSoftDisconnection;
    }

  }

  public void setErrorListener(ErrorListener errorListener ) {
    myErrorListener = errorListener;
  }

  /**
   * Simply calls protected member method raiseError with preset error code.
   * @param cause The string representing some unexpected error instance cause.
   */

  protected void raiseCriticalError(String cause) {
    raiseError(cause, ErrorListener.CRITICAL);
  }

  /**
   * The first error after READY goes to newErrorOccurred() with this actor; while an error is
   * already recorded, later errors go to errorOccurred(). Either way the error code becomes the
   * actor state and is published as the status variable.
   */
  protected void raiseError(String cause, int error)
  {
    if (myActorState != READY) {
      myErrorListener.errorOccurred(myName, cause, error);
    }
    else {
      myErrorListener.newErrorOccurred(this, myName, cause, error);
    }
    myActorState = error;

    try {
      setStatusVariable(myActorState);
    }
    catch (Exception e) {
      cat.error(new StringBuffer("Failed setStatusVariable @ error code: ").append(error).append(" ").append(e).toString());

    }
  }

  /**
   * Reports a non-critical error without changing myActorState or the status variable.
   */
  protected void raiseError(String cause) {
    myErrorListener.errorOccurred(myName, cause, ErrorListener.NOT_CRITICAL);
  }

  public void run() {


    // java.util.Timer runs all its tasks on one thread, so the thread name shows whichever actor
    // ran last.
    Thread.currentThread().setName(new StringBuffer("RDRUN-").append(myName).toString());
    try {
      // A failure to publish INPROGRESS is ignored so the request still runs.
      setStatusVariable(INPROGRESS);
    }
    catch (Exception e) {
    }

    IData value;
    if (cat.isDebugEnabled()  == true)cat.debug(new StringBuffer("DBActor::run(): Entering task '").
                                    append(myName).
                                    append("' Number of requests already performed:").
                                    append(nbRequestsPerformed).
                                    toString());

    try {
      boolean variableMissing = false;
      if (myVariables != null) {
	      for (int i = 0; i < myVariables.length; i++) {
	
	        String var = myVariables[i];
	        // Reads from the cache filled by the constructor and notify(); it never queries the
	        // service here.
	        value = (IData) values.get(var);
	        if (value != null) {
	          if (cat.isDebugEnabled()  == true)cat.debug(new StringBuffer(" update stmt of :").
	                                          append(var).
	                                          append(" with value :").
	                                          append(value.getString()).
	                                          append(" type=").
	                                          append(value.getValueType()).
	                                          toString());
	
	          //... set the type for database access
	          switch (value.getValueType()) {

	            // Type code 0 marks the run as failed but still binds the value as a string before
	            // the error is raised.
	            case 0:
	              cat.error(new StringBuffer("DBActor::run(): Problem occured when reading variable ").
	                            append(var).
	                            toString());
	              variableMissing = true;
	              // JDBC parameter indexes start at 1, so variable i binds to parameter i+1.
	              myStmt.setString(i + 1, value.getString());
	              break;
	
	            case 2:
	              myStmt.setBoolean(i + 1, value.getBoolean());
	              break;
	
	
	            case 4:
	              myStmt.setByte(i + 1, value.getByte());
	              break;
	
	            case 6:
	              myStmt.setShort(i + 1, value.getShort());
	              break;
	
	            case 8:
	              myStmt.setInt(i + 1, value.getInt());
	              break;
	
	            case 10:
	              myStmt.setLong(i + 1, value.getLong());
	              break;
	
	            case 12:
	              myStmt.setFloat(i + 1, value.getFloat());
	              break;
	
	            case 14:
                  myStmt.setDouble(i + 1, value.getDouble());

                  break;

	            case 16:
	              myStmt.setString(i + 1, value.getString());
	              break;
	
	            case 18:
	            case 19:
	            case 20:
	            case 21:
	              myStmt.setLong(i + 1, value.getTime());
	              break;
	
	
	            // Any unlisted type code is bound as a string.
	            default:
	              myStmt.setString(i + 1, value.getString());
	
	          }
	
	
	        }
	        else {
	          cat.error(new StringBuffer("DBActor::run(): Problem occured when reading variable ").
	                        append(var).
	                        toString());
	          variableMissing = true;
	        }
	      }
      }

      // If any variable is missing, the task is skipped for this run and the error is reported.
      // The timer keeps the actor scheduled, so it retries at the next period.
      if (variableMissing == true) {
        raiseError("[RD-DBA-01] Could not read variable value", ErrorListener.VAR_READ_FAILED);
      }
      else {
        long timeBegin = System.currentTimeMillis();

        //... perform the specific task of the actor...
        try {
          // performSpecificTask() declares no checked exceptions, so the outer SQLException
          // handler only sees failures from the parameter binding above.
          performSpecificTask();
        }
        catch (OutOfMemoryError e) {
	  // OutOfMemoryError is caught before Throwable: it is logged and followed by a GC request,
	  // with no error raised.
	  cat.error(new StringBuffer(" OUT OF MEMORY : ").append(e.getLocalizedMessage()).toString());
	  e.printStackTrace();

          System.gc();
        }
	catch (Exception e1)
	{
	  // A runtime failure of the task is reported as DB_REQUEST_FAILED, but the guard is not
	  // woken.
	  cat.error(new StringBuffer(" PerfromSpecificTask : ").append(e1.getMessage()).toString());
	  raiseError(new StringBuffer("[RD-DBA-03] Could not perform the action: ").append(e1).toString(), ErrorListener.DB_REQUEST_FAILED);
        }
	catch(Throwable e2)
	{
	  // Other Throwables are only logged.
	  cat.error(new StringBuffer(" PerfromSpecificTask runtime : ").append(e2.getMessage()).toString());
	}


        //... and say to errorListener that it was done
        //... (reporting one each statement performed)
        myErrorListener.lastDBReadDone(new Date(timeBegin), myName, "Database read done");

        // The "done" reports below are sent even when performSpecificTask() failed, because all
        // its failures are caught above.
        long timeEnd = System.currentTimeMillis();

        //... and say too to errorListener that it was done
        myErrorListener.lastVarUpdateDone(new Date(timeEnd), myName, "Variable update done");
        if (cat.isInfoEnabled()  == true)cat.info(new StringBuffer("DBReader::run(): Update Time_DEBUG: ").
                                  append(myName).append(" ").append(" ").
                                  append(timeEnd - timeBegin).append(" mSec").toString());

      }
    }
    catch (SQLException e) {
      //... some SQL exception...
      String code = e.getSQLState();
      cat.error(new StringBuffer("DBActor::run() SQL Exception :: ")
          .append(e).
          append(" SQL State: ").append(code).
          append(" Error Code: ").append(e.getErrorCode()).
          toString()
          );

      //... Generic Error
      if (code != null && (
          (code.compareTo("HYT01") == 0) ||
          (code.compareTo("HY000") == 0) ||
          (code.compareTo("HY010") == 0) ||
          (code.compareTo("08S01") == 0) ||
          (code.compareTo("HY008") == 0) ||
          (code.compareTo("08007") == 0) ||
          (code.compareTo("08002") == 0) ||
          (code.compareTo("08003") == 0) ||
          (code.compareTo("08004") == 0)
          )) {
        // Only the SQL states listed above cause an error report and a reconnection; any other
        // SQLException is logged only.
        raiseError(new StringBuffer("[RD-DBA-02] Could not finalize SQL statement, stop and start RecipeDB service (error code ")
                   .append(e.getErrorCode()).append(") :").append(e.getMessage()).
                   toString(), ErrorListener.DB_REQUEST_FAILED );

        // Cancels this actor and hands recovery to the ConnectionGuard.
        wakeUpTheGuard();
      }
    }
    catch (Exception e) {
      //... general/unexpected error
      cat.error(new StringBuffer("DBActor::run() Exception : ").append(e).toString()
          );

      // Reported as NOT_CRITICAL through the one-argument raiseError(), so myActorState does not
      // change.
      raiseError(new StringBuffer("[RD-DBA-XX] Unexpected Exception!, stop and restart service ")
                 .append(e.getMessage()).append(":").append(e)
                 .toString());
      wakeUpTheGuard();
    }
  }


  protected abstract void performSpecificTask();



  /**
   * Releases the subscription, trigger, statement and value cache before cancelling the timer
   * task. If any step throws, the task is still cancelled but false is returned, and resources
   * after the failing step stay held.
   */
  public boolean cancel() {
    try {
      if (subscriber != null) {
        ServerProcess.getServerProcess().getChannel().unSubscribe(subscriber);
        if (cat.isDebugEnabled()  == true)cat.debug("DBActor::cancel(): variables are unsubscribed...");
      }
      if (myTrigger != null)
        myTrigger.cancel();

      if (myStmt != null) {
        myStmt.cancel();
        myStmt.clearBatch();

        // Nulling the statement means a run() already in progress fails with an exception.
        myStmt = null;
      }

      if (values != null)
        values.clear();
      values = null;

      myTrigger = null;
      subscriber = null;

      return super.cancel();     //...returns true if the task is properly canceled...
    }
    catch (Exception e1) {
      super.cancel();            //...the statement could not be cancelled, the task is ended all the same
    }
    return false;
  }

  /**
   * ConnectionGuard.start() starts its thread the first time; later it notifies the guard waiting
   * in run(). The guard then stops and restarts the service context until the service runs again.
   */
  protected void wakeUpTheGuard() {

    try {
      cancel();
      myConnectionGuard.start();
    }
    catch (Exception e1) {
      cat.error(new StringBuffer("wakeUpTheGuard(): ").append(e1).toString());
      // A critical error changes myActorState, unlike the plain errors reported from run().
      raiseCriticalError(new StringBuffer("[RD-DBA-05] Re-connection thread could not be waked up: ").append(e1).toString());
    }

  }

  /**
   * Resolves the service that owns a control name through the process finder. It may return null,
   * which callers must check.
   */
  protected IService getService(String name)throws Exception  {
    return (TFProcess.getProcess().getFinder().getObject(Topic.deviceTopicOfControl(name)));

  }
  /**
   * Does nothing when no status variable name was configured; otherwise it writes the status as
   * its decimal string, for example 1 becomes "1".
   */
  protected void setStatusVariable(int status) throws Exception {
    if (myActorStatusName != null)
      getService(myActorStatusName).setStringValue(
          Topic.controlNameOfControl(myActorStatusName), Integer.toString(status));
  }



  /**
   * Returns null for a null name, an unknown service or any exception, so a failed lookup is
   * treated the same as a missing value.
   */
  private IData getVariableValue(String var) {

    IData value = null;
    try {
      if (var == null)return value;
      IService service = getService(var);
      if (service == null)return value;
      value = service.getDataValue(
          Topic.controlNameOfControl(var));
    }
    catch (Exception e) {
    }
    return value;
  }


  public void notify(Object obj, String name) {

    //... keep only values of good quality
    if (obj instanceof IData) {

      // A value of any other quality is dropped, and the previous cached value is still used.
      if ( ((IData) obj).getQuality() == 1) {
        values.put(name, obj);
      }

    }

  }

}
