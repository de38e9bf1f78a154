package com.zentevo.services.recipedb;

import com.zentevo.data.IMultiData;
import com.zentevo.framework.Configurator;
import com.zentevo.framework.FCHMIConfig;
import com.zentevo.framework.TechnicalException;
import com.zentevo.operatingmode.OperatingModeException;
import com.zentevo.services.recipedb.factories.SqlServerRequestFactory;
import com.zentevo.template.AbstractService;
import com.zentevo.util.BASE64Decoder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.Vector;

import org.apache.log4j.Category;

public class RecipeDB extends AbstractService implements ErrorListener {
    /**
     * Set in init() only when the factory is a SqlServerRequestFactory.
     */
    boolean                     itIsAnSQLServer;
    
	// Connection object
    private Connection                  current_connection;

    // this is the class which make polymorphism for the request to the database
    private SQLRequestFactoryInterface  factory;

    protected boolean           isStartable = true;

    // read by getStopThreadState()
    private boolean             stopThread = false;


    private static final Category cat = Category.getInstance(RecipeDB.class.getName());

    private HashSet myTasks;
    private HashSet myErrorTasks = new HashSet(); 
    
	private long myDBReadCounter = 0;
	private long myDBUpdateCounter = 0;
	private long myVarUpdateCounter = 0;

    // database data
    private String                      dbPassword = null;
    private String                      dbUser = null;
    private String                      urlToConnect = null;
    /**
     * Replaced in init() by the TIMEOUT configuration value.
     */
    private int                         requestTimeout = 10 * 1000;
    
    private final long                  WAKE_UP_INTERVAL = 300000L;
    private final long		            WAIT_BEFORE_WAKE_UP = 30000L;
    private final long		            WAIT_BEFORE_WAKE_UP_DEGRADATION = 180000L;
    private final long		            MAX_BEFORE_DELAY  = 5;
    private final long		            MAX_BEFORE_DEGRADATION = 10;

    // for SQL SERVER, in seconds
    public int                          queryTO = Integer.parseInt(FCHMIConfig.getProperty("database.queryTimeout", "30"));

    private int myErrorCode = 0;

    private ConnectionGuard myGuard = new ConnectionGuard(this);

    // BASE64 decoder
    private BASE64Decoder               decoder = new BASE64Decoder();

    /**
     * Each slot number pairs with the name beside it, and every addStatistic call passes both from
     * the same pair.
     */
    static final String STATISTIC_ERROR_NAME                = "Error";
    static final int    STATISTIC_ERROR_NB                  = 3;

    static final String COL_SEP  = " / ";
    
    static final String STATISTIC_DBREADER_STARTED_NAME     = "DBReader Started";
    static final int    STATISTIC_DBREADER_STARTED_NB       = 4;
    
    static final String STATISTIC_DBUPDATER_STARTED_NAME    = "DBUpdater Started";
    static final int    STATISTIC_DBUPDATER_STARTED_NB      = 5;
    
    static final String STATISTIC_RTERROR_NAME              = "Runtime Error";
    static final int    STATISTIC_RTERROR_NB                = 6;
    
    static final String STATISTIC_LASTDBACTION_NAME         = "Last DB Action";
    static final int    STATISTIC_LASTDBACTION_NB           = 7;
    
    static final String STATISTIC_LASTVARUPDATE_NAME        = "Last Variable Update";
    static final int    STATISTIC_LASTVARUPDATE_NB          = 8;

    static final String STATISTIC_DBACTIONSNUMBER_NAME      = "Number of DB Actions";
    static final int    STATISTIC_DBACTIONSNUMBER_NB        = 9;
    
    static final String STATISTIC_VARUPDATESNUMBER_NAME     = "Number of Variable Updates";
    static final int    STATISTIC_VARUPDATESNUMBER_NB       = 10;

    // Configuration/parameter entries that we are looking for
    public static final String DB_JDBC_DRIVER_TYPE	        = "DATABASE_JDBC_DRIVER_TYPE";
	public static final String DB_ADDRESS				= "ADDRESS_OF_THE_DATABASE";
    public static final String DB_PORT                  = "PORT_OF_THE_DATABASE";
	public static final String DB_NAME					= "NAME_OF_THE_DATABASE";
	public static final String DB_USER					= "USER";
	public static final String DB_PASSWORD  			= "PASSWORD";
	public static final String DB_TIMEOUT               = "TIMEOUT";
	
	public static final String DB_DRIVERS  				= "DRIVERS";
	public static final String DB_ACTIONS 				= "ACTIONS";

    // Key names to access entries of the ACTIONS map
    public static final String ACTION_IS_DB2PLC 		= "IS_DB2PLC";
    public static final String ACTION_STATUSKEY 		= "ACTION_STATUS";
    public static final String ACTION_IS_PERIODIC  		= "IS_PERIODIC";
    public static final String ACTION_TRIGGER 			= "TRIGGER";
    public static final String ACTION_TRIGGER_TYPE 		= "TRIGGER_TYPE";
    public static final String ACTION_INTERVAL 			= "INTERVAL";
    public static final String ACTION_UNIT 				= "UNIT";
    public static final String ACTION_IS_USER_REQUEST 	= "IS_THE_USER_REQUEST_USED";
    public static final String ACTION_USER_REQUEST 		= "USER_REQUEST";
    public static final String ACTION_INDEX_NAME   		= "INDEX_COLUMN_NAME";
    public static final String ACTION_INDEX_TYPE   		= "INDEX_COLUMN_TYPE";
    public static final String ACTION_INDEX_VAR   		= "INDEX_VARIABLE";
    public static final String ACTION_COLUMNS   		= "COLUMNS";
 
    
    // Key names to access entries of the COLUMNS map
    public static final String COLUMN_VARIABLE 			= "VARIABLE";
    public static final String COLUMN_NAME 				= "NAME";
 
    // event types
    public static final int	NOTIFICATION				= 0;
    public static final int	RAISING_EDGE				= 1;
    public static final int	FALLING_EDGE				= 2;
    public static final int	BAD_QUALITY				    = 3;

    
    // 
    // Accessor to the database
    //

    public boolean getStopThreadState()
    {
        return stopThread;
    }

    public boolean isServiceStopped() {
        if(getContext().getState().isStarted())
           return false;
        else
           return true;
    }

    public boolean isServiceRunning() {
        return getContext().getState().isStarted();
    }

    /**
     * A null connection is reported as NullPointerException rather than false; performStart relies
     * on that to leave its wait loop through its NullPointerException catch. Any other exception
     * is logged and yields false.
     */
    public boolean isConnected() throws SQLException, NullPointerException
    {
        boolean retVal = false;

        try {
            retVal = !current_connection.isClosed();
        } catch(SQLException sqle) {
            throw new SQLException( "SQL - Checking for connection failed " + sqle );
        } catch(Exception exception) {

            if (current_connection == null) {
                throw new NullPointerException("Connection NULL Pointer");
            }
            cat.error("Checking for connection failed " + exception);
        }

        return retVal;
    }

	/**
	 * Reads the connection parameters, turning a missing user or password into the empty string.
	 * Without a factory for the driver type, processFatalError marks the service unstartable.
	 * performStart then overwrites isStartable with connect(), which also returns false because
	 * current_connection stays null.
	 */
	public void init() 
	{
        if(cat.isInfoEnabled())
           cat.info("RecipeDB::init()");

        // variables used to receive the data from the database
        String                      dbAddress = null;
        String                      dbPort = null;
        String                      dbName = null;

        // retrieve the parameters from the database configuration!
        //
        // get the simple parameters
        dbAddress = (String) getObject(DB_ADDRESS);
        dbPort = (String) getObject(DB_PORT);
        dbName = (String) getObject(DB_NAME);
        dbUser = (String) getObject(DB_USER);
        if(dbUser == null) {
           dbUser = "";
        }
        dbPassword = (String) getObject(DB_PASSWORD);
        if(dbPassword == null) {
           dbPassword = "";
        }
        requestTimeout = ((getConfig()).getInt(DB_TIMEOUT));  

        // get the type of the database
        factory = FactorySelector.getFactory((String) getObject(DB_JDBC_DRIVER_TYPE));
        // Example: address A, port P and name N give "A:P/N". This is used only in the
        // could-not-connect statistic.
        urlToConnect = dbAddress + ":" + dbPort + "/" + dbName;
        if (factory != null) {
		factory.setServerName(dbAddress);
		factory.setPort(dbPort);
		factory.setDatabaseName(dbName);
        factory.setUser(dbUser);
        factory.setPassword(dbPassword);
        }

        if (factory instanceof SqlServerRequestFactory){
			itIsAnSQLServer=true;
		}


        // check factory
        if (factory != null) {
           if(cat.isDebugEnabled()) 
              cat.debug("RecipeDB::init(): Decription of the Database: " + 
                        " address:" + dbAddress + " port:" + dbPort +
                        " database:" + dbName + " login/password:" + dbUser + "/" + "****");
        } else {
           // [RD-RDB-01] The SQL request factory is NULL!
           processFatalError("[RD-RDB-01] The SQL request factory is NULL", null);
           addStatistic(STATISTIC_ERROR_NB, STATISTIC_ERROR_NAME, "No support for this type of database");
        }

        if(cat.isInfoEnabled()) cat.info("RecipeDB::init(): end of init()");
    } 

    public void run()
    {
        performStart();

        if(cat.isInfoEnabled()) cat.info("RecipeDB::run(): end of run()");
    }


	/**
	 * Blanks the error statistic left by any earlier run.
	 */
	public void start() throws OperatingModeException, TechnicalException
    {
		super.start();

        if(cat.isInfoEnabled()) cat.info("RecipeDB::start()");

        // reset the statistics to 0 elements for the error
        addStatistic(STATISTIC_ERROR_NB, STATISTIC_ERROR_NAME, "");
    }

    private void performStart()
    {      
        // the code of error if one shall occur
        int 			    errorCode = 0;
        
        // the main timer (only one)
        Timer               mainTimer = null;

    	// prepared statement of the current action
		PreparedStatement   pstmt = null;
    	

		// The outer try makes the finally block at the end run on every exit, normal or not. After
		// it, no task, timer or connection is held and current_connection is null.
		try {
		try {
        	// connect to the database
               isStartable = this.connect();
            } catch (SQLException s) {
                cat.error("Recipe Error:: "  + s + " SQL State: " + s.getSQLState() + " Error Code: " + s.getErrorCode());
                // [RD-RDB-02] the connection with the database cannot be made
                processError("[RD-RDB-02] Could not connect, error is: " + s.getMessage(), null);
                addStatistic(STATISTIC_ERROR_NB, STATISTIC_ERROR_NAME, "Could not connect to " + urlToConnect);
                isStartable = false;
            }
		// end the connection attempt
		
		myDBReadCounter = 0;
		myDBUpdateCounter = 0;
		myVarUpdateCounter = 0;

        if(cat.isDebugEnabled()) cat.debug("RecipeDB::performStart(): Is the service startable (init was correct)? " + isStartable);
		// verify that the connection is up and running since we cannot access
        // the database without a proper connection
        if(isStartable)
        {
    		// create the timer shared by the scheduled tasks
    		mainTimer = new Timer(false);

            // configuration of the current action
            Configurator myMap = null;

            // loop elements
            int lengthRequest = 0; // the length of the request to parse
            String dummyString1 = ""; // used to search the column
            String dummyString2 = ""; // used to search the column
            int openCloseBrace1 = 0;
            int openCloseBrace2 = 0;
            
            int i = 0;

            // Without an ACTIONS entry no task is created, but the service still sets the lock
            // timeout and waits while connected.
            IMultiData actionData = (IMultiData)getData(DB_ACTIONS);

            if (actionData != null)
            {
               Iterator actionKeys = actionData.getMap().keySet().iterator();

               if(cat.isDebugEnabled()) cat.debug("RecipeDB::performStart(): Number of Actions: " + actionData.getMap().size());

               String dbReaderStartedNames  = "";
               String dbUpdaterStartedNames = "";

				cat.debug(" Number of tables: "+ actionData.getMap().keySet().size());            	           		
               // Sized by the number of actions; only actions that produce a task are added.
               myTasks = new HashSet(actionData.getMap().keySet().size());

                while(actionKeys.hasNext())
                {
                    // automatically read the next entry
                   try  {
                	String actionKey = "";
                	try  {
                		actionKey = (String)actionKeys.next();
                	} catch (Exception E)  {
                         cat.error("Exception (0):  Reading key !!" + E );
                	}
                	
                        // now get the data
                   if(cat.isDebugEnabled()) cat.debug("RecipeDB::performStart(): Action name: " + actionKey);

                   
                   myMap = ((Configurator) (actionData.getData(actionKey)));

                   // Is it a DB to PLC reading or a Update of the DB
                   boolean directionIsDBToPLC = false;

                   // is it a periodic SQL request?
                   boolean actionIsPeriodic = false;

                   // is the action based upon the user request
                   boolean isRequestMadeByUser = false; // by default
                   String tmpBuffer = null; // used as a temporary buffer for two below
                   
                   // what is the period of the request?
                   int interval = 0;
                   int unit = 1; // = 1 by default
                   int period = 0;

                   // the status variable name
                   String statusVariableName = null;

                   TableMap entriesMap = null; // used for the DB2PLC

                   // the variables given to the task
                   String[] variables = null;

                   // assume a SQL request is correct until it is proven otherwise
                   boolean requestCorrect = true;

                   // trigger variable and its type
                   String trigger = null;
                   int triggerType = 0;
                   	
                   // Only "true" in any letter case counts; null or any other text leaves the
                   // default false.
                   tmpBuffer = (myMap.getString(ACTION_IS_DB2PLC));
                   if((tmpBuffer != null) && (tmpBuffer.toLowerCase().equals("true")))
                   {
                   	directionIsDBToPLC = true;
                   }

                   tmpBuffer = (myMap.getString(ACTION_STATUSKEY));
                   // An empty status name is treated as none.
                   if((tmpBuffer != null) && (!tmpBuffer.equals("")))
                   {
                   	statusVariableName = tmpBuffer;
                   } else {
                   	if(cat.isDebugEnabled()) {
                   	   cat.debug("RecipeDB::performStart(): No status variable name set...");
                   	}
                   }
					
                   tmpBuffer = (myMap.getString(ACTION_IS_PERIODIC));
                   if((tmpBuffer != null) && (tmpBuffer.toLowerCase().equals("true")))
                   {
                   	actionIsPeriodic = true;
                   }
                   
                   try {
                      interval = (myMap.getInt(ACTION_INTERVAL));
                   } catch (Exception E1) {
                      cat.error("RecipeDB::performStart(): No interval set, going with default :" + interval);
                      // use default interval (0ms)
                   }
                   try {
                      unit = (myMap.getInt(ACTION_UNIT));
                   } catch (Exception E1) {
                      cat.error("RecipeDB::performStart(): No unit set, going with default: " + unit);
                      // use default unit (1)
                   }
                   
                   // calculate the period of the request
                   period = interval * unit;
                   
                   if(cat.isDebugEnabled()) {
                      cat.debug("RecipeDB::performStart(): Period set: " + period);
                   }

                   trigger = (myMap.getString(ACTION_TRIGGER));
                   // Unlike interval and unit, a failure reading the trigger type is not
                   // defaulted; it drops the whole action through the catch at the end of the
                   // loop.
                   triggerType = (myMap.getInt(ACTION_TRIGGER_TYPE));
                   
                   // check if the SQL request of the user shall be used
                   tmpBuffer = (myMap.getString(ACTION_IS_USER_REQUEST));
                   if((tmpBuffer != null) && (tmpBuffer.toLowerCase().equals("true"))) {
                      isRequestMadeByUser = true;
                   }
                   
                   
                   if(cat.isDebugEnabled()) {
                      cat.debug("RecipeDB::performStart(): Description of the action:" + 
                                " name = " + actionKey + " isDB2PLC = " + directionIsDBToPLC +
                                " isUserRequest = " + isRequestMadeByUser +
                                " isPeriodic = " + actionIsPeriodic +
                                " interval = " + interval +
                                " unit = " + unit);
                   }
					
                   // different branch based upon the possibility that the SQL request is directly given
                   String indexColName = null;
                   String indexVarName = null;

                   // column name -> variable name
                   Hashtable ht = null;
                   
                   // different columns which are handled
                   IMultiData columnData = null;
                   
                   if(isRequestMadeByUser) {
                      // variables written between braces in the SELECT part
                      Vector selectVariables = new Vector();
                      // columns listed in the SELECT part
                      Vector columnNames = new Vector();
                      // variables written between braces in the WHERE part
                      Vector whereVariables = new Vector();
                      ht = new Hashtable();
                     
                      // get user request for this action
                      String userRequestBase64 = (myMap.getString(ACTION_USER_REQUEST));
                      String userRequest = null; // the request made by the user of the Recipe Editor 
                      if(userRequestBase64 != null) {
                         // new String(byte[]) decodes with the platform default charset, so any
                         // non-ASCII text in the request depends on the JVM's default encoding.
                         userRequest = new String(decoder.decodeBuffer(userRequestBase64));
                      } else {
                      	 cat.error("  BAD CONFIG");
                         requestCorrect = false;
                         // [RD-RDB-03] A SQL request was configured for the database module but it was incomplete or impossible to be executed
                         processError("[RD-RDB-03] Free SQL request '"
						         + userRequest + "' is not correct", null);
                         addStatistic(STATISTIC_ERROR_NB, STATISTIC_ERROR_NAME, "Request '" + userRequest + "' is not correct");
                         errorCode = DB_BAD_CONF;
                      }

                      if(cat.isDebugEnabled()) {
                         cat.debug("RecipeDB::performStart(): action is based on a USER SQL request: '" + userRequest + "'");
                      }
                      
                      // detect a specific request and parse it correctly!
                      //      
                      
                      String requestToPrepare = userRequest;
                      String requestPart1 = null;
                      String requestPart2 = null;
                      String requestPart3 = null;
                      // a request without a WHERE ends its parts where it ends
                      String untilWhere = userRequest + "WHERE";
                      
                      // the part one of the request is until the FROM, or until the WHERE if the FROM does not exist
					  if (userRequest.indexOf("FROM") >= 0)
							requestPart1 = userRequest.substring(0, userRequest.indexOf("FROM", 0));

                      // Part one is also empty when the request starts with FROM; it is then
                      // recomputed up to the WHERE. A request starting with WHERE leaves it empty
                      // and is rejected below with RD-RDB-05.
                      if((requestPart1 == null) || (requestPart1.length() == 0)) {
                         requestPart1 = userRequest.substring(0, untilWhere.indexOf("WHERE", 0));
                      }
                      // FROM part is until the WHERE
                      requestPart2 = userRequest.substring(requestPart1.length(), untilWhere.indexOf("WHERE", requestPart1.length()));
                      // last part 
                      requestPart3 = userRequest.substring(requestPart1.length() + requestPart2.length(), userRequest.length());
                      
                      // the part 1 is the one that is important since it contains the SELECT names
                      lengthRequest = requestPart1.length();
                      if(lengthRequest > 0) {
                         i = 0;

                         // what replaces a variable in the request
                         String valueChar = "";

                         if(directionIsDBToPLC) {
                            valueChar = "";
                         } else {
                            valueChar = "?";
                         }
                         // detect a { of the Map 
                         dummyString1 = "{";
                         // Each {variable} in part one is cut out and replaced: by nothing when
                         // reading into the PLC, which leaves the column name that follows, or by
                         // ? when writing. A brace at index 0 is never taken as a variable, since
                         // the loop requires a position above 0. Example when reading: "SELECT
                         // {Plc.Temp} Temp, {Plc.Press} Press " becomes "SELECT  Temp,  Press "
                         // with selectVariables Plc.Temp and Plc.Press.
                         openCloseBrace1 = requestPart1.indexOf(dummyString1, i);
                         while(openCloseBrace1 > 0  && openCloseBrace1 < lengthRequest) {
                            // detect the closing brace				
                            dummyString1 = "}";
                            openCloseBrace2 = requestPart1.indexOf(dummyString1, openCloseBrace1);
                            // A { with no } after it makes indexOf return -1, which fails this
                            // test and rejects the whole action.
                            if((openCloseBrace1 < openCloseBrace2) && (openCloseBrace2 < lengthRequest)) {
                               // now get the name of the variable and remove it from the request string
                               selectVariables.addElement(requestPart1.substring(openCloseBrace1 + 1, openCloseBrace2));
                               requestPart1 = requestPart1.substring(0, openCloseBrace1) + valueChar + requestPart1.substring(openCloseBrace2 + 1);

                               i = openCloseBrace1;
								dummyString1 = "{";
								// The search restarts at the replaced position because the string
								// has shrunk there; with an empty replacement a following brace
								// can start at exactly that index. The loop bound is the length
								// before any replacement, which stays valid because the string
								// only shrinks.
								openCloseBrace1 = requestPart1.indexOf(dummyString1, openCloseBrace1);
                            } else {
                               // since this section is important the error shall be shown
                               requestCorrect = false;
                               // [RD-RDB-04] A SQL request was configured for the database module but it was incomplete or impossible to be executed
                               processError("[RD-RDB-04] Free SQL request '"
										+ userRequest + "' is not correct", null);
                               addStatistic(STATISTIC_ERROR_NB, STATISTIC_ERROR_NAME, "Request '" + userRequest + "' is not correct");
                               errorCode = DB_BAD_CONF;
                               break;
                            }
                         }
                      } else {
                      	cat.error("  Bad config [RD-RDB-05]");
                         requestCorrect = false;
                         // [RD-RDB-05] A SQL request was configured for the database module but it was incomplete or impossible to be executed
                         processError("[RD-RDB-05] Free SQL request '" + userRequest + "' is not correct", null);
                         addStatistic(STATISTIC_ERROR_NB, STATISTIC_ERROR_NAME, "Request '" + userRequest + "' is not correct");
                         errorCode = DB_BAD_CONF;
                      }

                      String valueChar = "";

                      if(directionIsDBToPLC) {
                         valueChar = ",";
                      } else {
                         valueChar = "=?,";
                      }
                      // needs to remove the SELECT at the moment since we directly add the variable
                      dummyString1 = requestPart1.substring(requestPart1.indexOf(" ") +1);
                      // StringTokenizer takes each character of valueChar as a separate delimiter,
                      // so "=?," splits on any of =, ? or , rather than on the three-character
                      // sequence. Continuing the example, " Temp,  Press " yields the columns Temp
                      // and Press after trim.
                      StringTokenizer strToken = new StringTokenizer(dummyString1, valueChar);
                      
                      while(strToken.hasMoreTokens()) {
                         // add the token as an element of the column
                         columnNames.addElement(strToken.nextToken().trim());
                      }

                      // get the named variables if any as the list is created
                      if(requestPart3.indexOf("{") >= 0)
                      {
                         i = 0;
                         lengthRequest = requestPart3.length();

                         // detect a { of the Map 
                         dummyString1 = "{";
                         openCloseBrace1 = requestPart3.indexOf(dummyString1, i);
                          
                         while(openCloseBrace1 > 0  && openCloseBrace1 < lengthRequest) {
                            // detect the closing brace
                            dummyString1 = "}";
                            openCloseBrace2 = requestPart3.indexOf(dummyString1, openCloseBrace1);
                             
                            if((openCloseBrace1 < openCloseBrace2) && (openCloseBrace2 < lengthRequest)) {
                               // now get the name of the variable and remove it from the request string
                               whereVariables.addElement(requestPart3.substring(openCloseBrace1 + 1, openCloseBrace2));
                               // Each WHERE variable becomes "? " with a trailing space. Example:
                               // "WHERE id={Plc.Id}" becomes "WHERE id=? ".
                               requestPart3 = requestPart3.substring(0, openCloseBrace1) + "? " + requestPart3.substring(openCloseBrace2 + 1);
                               i = openCloseBrace1;
                               dummyString1 = "{";
                               openCloseBrace1 = requestPart3.indexOf(dummyString1, openCloseBrace1);
                            } else {
                               // brace not closed: stop parsing
                               break;
                            }
                         }
                      }
                      requestToPrepare = requestPart1 + requestPart2 + requestPart3;

                      // now make a precompiled statement to get values from the database
                      // note: input and output variables cannot be handled at the same time, it is different either DB2PLC or PLC2DB
                      if(requestCorrect)
                      {
                         // Using precompiled statement helps to detect errors within the statement
                         // if the column does not exist the error will be given as soon as possible!
                         try
                         {
                            pstmt = current_connection.prepareStatement(requestToPrepare);
                      
                            // The array follows the order of the ? marks in requestToPrepare. When
                            // writing, part-one variables come before WHERE variables because part
                            // one precedes part three; two SET variables and one WHERE variable
                            // give an array of 3. When reading, only WHERE variables are inputs
                            // and the selected ones go to entriesMap. With no braces in part one,
                            // variables and entriesMap stay null.
                            if(!selectVariables.isEmpty()) {
                               if(directionIsDBToPLC) {
                                  variables = new String[whereVariables.size()];
                               } else {
                                  variables = new String[(selectVariables.size() + (!whereVariables.isEmpty() ? whereVariables.size() : 0))];
                               }
                               entriesMap = new TableMap(selectVariables.size());

                               Enumeration varEnumeration = selectVariables.elements();
                               Enumeration colEnumeration = columnNames.elements();
                               i = 0; // init
                               while(varEnumeration.hasMoreElements()) {
                                  dummyString1 = (String)varEnumeration.nextElement();
                                  // Variables and column tokens are paired by position. With fewer
                                  // column tokens than variables, nextElement throws and the whole
                                  // action is dropped by the catch at the end of the loop.
                                  dummyString2 = (String)colEnumeration.nextElement();
                                  // Only the text before the first space is kept, so "Temp AS t"
                                  // maps as column Temp.
                                  if(dummyString2.indexOf(" ") > -1) {
                                  	  dummyString2 = dummyString2.substring(0, dummyString2.indexOf(" "));
                                  }
                                  ht.put(dummyString2, dummyString1);
                                  // it is necessary to use the short variable name since it is the tag in SCADAExplorer
                                  entriesMap.SetValues(dummyString1.substring(dummyString1.lastIndexOf(".") + 1), dummyString1, dummyString2);
                                  if(!directionIsDBToPLC) {
                                     variables[i] = dummyString1; // it is not necessary to add the variables in the DB2PLC mode (it would be redundant as we assume it is a SELECT request)
                                     i += 1;
                                  }
                               }
                               
                               // now add the variables of the WHERE part
                               if(!whereVariables.isEmpty()) {
                                  varEnumeration = whereVariables.elements();
                                  while(varEnumeration.hasMoreElements()) {
                                     dummyString1 = (String)varEnumeration.nextElement();
                                     variables[i] = dummyString1;									
                                     i += 1;
                                  }
                               }
                            }
                         } 
                         catch (SQLException s) {
                            // [RD-RDB-06] A SQL request was configured for the database module but it was incomplete or impossible to be executed
                            cat.error(
                                 "[RD-RDB-06]:: " + s.getErrorCode() + " SQL State: "
                                                  + s.getSQLState() + " message: " + s);
                            requestCorrect = false;
                            processError(
                                 "[RD-RDB-06] Free SQL request '" + userRequest + "' is not correct :", s);
                            addStatistic(STATISTIC_ERROR_NB, STATISTIC_ERROR_NAME, "Request '" + userRequest + "' is not correct");
                            errorCode = DB_BAD_CONF;
                         }
                      } else {
                         cat.error("The User Request is not valid!");
                      }
                   } else {
                      // the data about the database elements is needed for the update
                      columnData = (IMultiData)(myMap.getData(ACTION_COLUMNS)); // the name of the column is the keyVar

                      // get the index value
                      indexColName = myMap.getString(ACTION_INDEX_NAME);
                      if((indexColName != null) && (indexColName.length() != 0)) {
                         indexVarName = myMap.getString(ACTION_INDEX_VAR);
                      } else { // an empty name means no index
                         indexColName = null;
                      }

					  ht = new Hashtable(columnData.size());

                      if (directionIsDBToPLC)
                    	 entriesMap = new TableMap(columnData.size());
                      

                      // fill the map
                      Enumeration varEnumeration = null;
                      Object columnName = null;
                      String columnKey = "";
                      // Columns are looked up under the keys "0" to size()-1, and a key outside
                      // that range is never read. Keys "0" and "2" in a two-entry map therefore
                      // yield only column 0.
                      for(int j = 0; j < columnData.size(); j++)
                      {
                      	columnKey = Integer.toString(j);
                      	if(columnData.contains(columnKey)) {
						    // get the Map element
						    IMultiData column = (IMultiData) columnData.getData(columnKey);

                            dummyString1 = column.getString(COLUMN_NAME);
                            dummyString2 = column.getString(COLUMN_VARIABLE);
                            // The table is keyed by column name, so a column listed twice keeps
                            // the variable of the later entry.
                            ht.put(dummyString1, dummyString2);
							// the short variable name is the part after the last dot
							if (directionIsDBToPLC) 
								entriesMap.SetValues(dummyString2.substring(dummyString2.lastIndexOf(".")+1), dummyString2, dummyString1);
                         	
                      	}
                      }
                      
                      // according to the number of elements create an array with all the elements
                      String readRequest;
                      
                      // The keys are handed over in ht.keys() order. The variables array below is
                      // filled by enumerating the same unchanged table, which returns that same
                      // order, and the index variable goes last. Changing ht between the two would
                      // misalign them.
                      if (directionIsDBToPLC)
                    	  readRequest = factory.getReadRequest(actionKey, ht.keys(), indexColName);
                      else 
						  readRequest = factory.getUpdateRequest(actionKey, ht.keys(), indexColName);
						
	                      // Using precompiled statement helps to detect errors within the statement
	                      // if the column does not exist the error will be given as soon as possible!
	                      try
	                      {
                             pstmt = current_connection.prepareStatement(readRequest);
	                      } 
	                      catch (SQLException s) {
	                          // [RD-RDB-07] A SQL request was configured for the database module but it was incomplete or impossible to be executed
	                          cat.error("[RD-RDB-07]:: " + s.getErrorCode() + " SQL State: "
                                + s.getSQLState() + " message: " + s);
	                         requestCorrect = false;
	                         processError("[RD-RDB-07] Automatic SQL request '" + readRequest
	                             + "' is not correct :", s);
	                         addStatistic(STATISTIC_ERROR_NB, STATISTIC_ERROR_NAME,
	                           "Request '" + readRequest + "' is not correct");
	                         errorCode = DB_BAD_CONF;
	                      }
                      
                      if (directionIsDBToPLC) {
                         // When reading without an index, variables stays null.
                         if (indexColName != null) {
							variables = new String[] { indexVarName };
						 }
                      } else {
                         // One slot per column plus one for the index variable: three columns with
                         // an index give 4 entries, with the index at variables[3].
                         variables = new String[ht.size() + ((indexColName != null) ? 1 : 0)];

                         i = 0;
                         varEnumeration = ht.keys();
                         while(varEnumeration.hasMoreElements())
                         {
                            columnName = varEnumeration.nextElement();
                            if (columnName != null) {
                               variables[i] = ((String) ht.get(columnName));
                               i += 1;
                            }
                         }
                         if (indexColName != null) {
							variables[i] = indexVarName;
						 }
                      }
                   }							

                   // setup the task
                   if (requestCorrect) {
                      DBActor task = null;
                      // check the direction of the task
                      if(actionIsPeriodic) {
                         if(directionIsDBToPLC) {
                            task = new DBReader(current_connection, requestTimeout, actionKey, pstmt, 
                                                          variables, ht, myGuard, factory.isSoftDisconnectionCase(), statusVariableName,
                                                          period, mainTimer, entriesMap);
 
							dbReaderStartedNames += (actionKey + COL_SEP);
                         } else {
                            task = new DBUpdater(current_connection, requestTimeout, actionKey, pstmt,
                                                          variables, myGuard, factory.isSoftDisconnectionCase(), statusVariableName, period,
                                                          mainTimer);
						
							dbUpdaterStartedNames += (actionKey + COL_SEP);
                         }

                         if(cat.isDebugEnabled()) 
                            cat.debug("RecipeDB::performStart(): SQL request scheduled (every " + period + "ms)");
                      } else if (trigger != null)
                      {

                         if(directionIsDBToPLC) {
                            task = new DBReader(current_connection, requestTimeout, actionKey, pstmt, 
                                                          variables, ht, myGuard, factory.isSoftDisconnectionCase(), statusVariableName,
                                                          trigger, triggerType, entriesMap);
                            
							 dbReaderStartedNames += (actionKey + COL_SEP);
                         } else {
                             cat.debug(" RecipeDB:: New updater : " + actionKey);
                            task = new DBUpdater(current_connection, requestTimeout, actionKey, pstmt,
                                                          variables, myGuard, factory.isSoftDisconnectionCase(), statusVariableName, trigger, triggerType);
                            
							 dbUpdaterStartedNames += (actionKey + COL_SEP);
                         }
                           
                         if(cat.isDebugEnabled())
                            cat.debug("RecipeDB::performStart(): SQL request linked to trigger: '" + trigger + "'");
                        
                      }
                      if (task != null) {
                         task.setErrorListener(this);
                         // register the new allocated entry into the main table
                         myTasks.add(task);
                      }
                   }
               }catch(Exception ex) {
               	cat.error("Exception:  Reading key " + ex);
               	errorCode = DB_BAD_CONF;

               } finally {
               	
                   try  {
                	   System.gc();
                   } catch (Exception e) { };
               }
            }

           // Names are joined with COL_SEP including a trailing one, for example "A / B / ".
           addStatistic(STATISTIC_DBREADER_STARTED_NB, STATISTIC_DBREADER_STARTED_NAME, dbReaderStartedNames);
           addStatistic(STATISTIC_DBUPDATER_STARTED_NB, STATISTIC_DBUPDATER_STARTED_NAME, dbUpdaterStartedNames);
        } // end if

        if(cat.isInfoEnabled()) cat.info("RecipeDB::performStart(): RecipeDB service succesfully started");
        
        /* for SqlServer, setting the lock timeout */
        if(factory instanceof SqlServerRequestFactory){
	        // queryTO is in seconds and SET LOCK_TIMEOUT takes milliseconds, so the default 30
	        // gives 30000. This runs on the same connection the tasks were given, after they were
	        // created.
	        int lockTimeOut = queryTO * 1000;
	        Statement s=null;
	        
	        try{
		       	s = current_connection.createStatement();
	        	s.execute("SET LOCK_TIMEOUT "+ lockTimeOut);
	        } catch (SQLException e) {
	        	cat.error(" Error Setting LOCK_TIMEOUT "+ e + " SQL State: " +e.getSQLState());
	        } finally {
	        	if (s!=null) 
	        	try {
	        		s.close();
	        	} catch (SQLException e) {
		        	cat.error(" Error closing LOCK_TIMEOUT "+ e + " SQL State: " +e.getSQLState());
	        	}
	        }

	      }

        	// Once any action has set a configuration error it is never cleared here, and it takes
        	// precedence over the in-progress state.
        	if(errorCode != 0) 
				myErrorCode = errorCode;
			else 
				myErrorCode = DBActor.INPROGRESS; // action in progress
	        
	        setError(myErrorCode);

	        // The service thread stays here for the life of the connection. It leaves only when
	        // isConnected() turns false or throws; a wake-up while the connection is still open
	        // waits again. Wake-ups come from stop() and processFatalError().
	        synchronized (this) {
	        	// just wait that it is notify that an error has occurred
	        	// no problem if it is a spurious wait
	        	// we loop if the database is connected
	            while (isConnected())
	            	this.wait();
	            }
        } else {
            if(cat.isInfoEnabled()) cat.info("RecipeDB::performStart(): RecipeDB service NOT STARTABLE");
            setError(DB_BAD_CONN);
            // The guard is started only on this path, when no open connection was obtained; the
            // finally block below still runs.
            myGuard.start();
        }
		} catch (NullPointerException N)
        {
       		// the connection is gone: leave the service
      	} catch (InterruptedException e) {
      		// interrupted while waiting: we just leave the service
      	}
		
		catch(SQLException E) {
            cat.error("RecipeDB Service (SQLE)::" + E.getMessage() + " SQL code=" + E.getErrorCode() + " SQL State:: " + E.getSQLState());
    	} catch(RuntimeException E) {
            cat.error("RecipeDB Service (RTE)::  "+ E);
    	} catch( Exception E) {
            cat.error("RecipeDB Service (Unk)::  "+ E);
    	} catch( Throwable T) {
            cat.error("RecipeDB Service (THR)::  "+ T.getMessage());
    	} finally {
        // cancel all the tasks
        if (myTasks != null) {
        int p = 0;
        for(Iterator i = myTasks.iterator(); i.hasNext(); )
        {
            try {
            	 ((DBActor) i.next()).cancel();
            } catch (Exception E) {
            	cat.error("RecipeDB::clean(): " + (++p)  + " tasks failed to cancel");
            	break;
            }
        }
        // forget all the tasks
        myTasks.clear();
        }
        myErrorTasks.clear();

    		// cancel the timer
    		if(mainTimer != null)
    		{
    			if(cat.isDebugEnabled()) cat.debug("RecipeDB::clean(): cancel the timer");
    			// Terminate the timer thread: there is just one
    			mainTimer.cancel();
    			mainTimer = null;
    			
    		}			

            // close the connection
            if(current_connection != null) {

               try {
                   // Holds the connection's monitor so close() does not interleave with other code
                   // synchronizing on the same object.
                   synchronized(current_connection) {
                      current_connection.close();
                   }
               } catch(SQLException s) {
                    cat.error("RecipeDB::doStop(): close connection SQL Exception " + s+ " SQL State: " +s.getSQLState());
               } catch(NullPointerException N) {
                   // nothing to be done
               } catch(Exception e) {
                   cat.error(
                      "RecipeDB::doStop(): close connection exception" + e);
               } catch(Error e) {
                   cat.error(
                      "RecipeDB::doStop(): close connection error " + e);
               } finally {
                   // just for security
                   pstmt = null;
                   current_connection = null;

                   // remove all the local memory elements
                   System.gc();
               }

                cat.error("RecipeDB::doStop(): connection with DB closed");
            }
    	}
    }

	/**
	 * Wakes performStart's wait loop before calling super.stop(), then resets the counters and
	 * blanks the statistics; the counters are shown as 0.
	 */
	public void stop() throws OperatingModeException, TechnicalException
    {
        if(cat.isDebugEnabled()) cat.debug("RecipeDB::doStop(): stop all the tasks");

        try {
        	synchronized (this) {
        		this.notifyAll(); 
        	}
            if(cat.isDebugEnabled()) cat.debug("RecipeDB::doStop(): running thread successfully stopped");
        } catch(Exception e) {
            throw new OperatingModeException("Stop failed notify : " + e);
        }

		super.stop();

        setError(NO_ERROR); // no error encountered

        if(cat.isInfoEnabled()) 
           cat.info("RecipeDB::doStop(): RecipeDB service succesfully stopped");

        // clear all the statistics
        myDBReadCounter = 0;
        myDBUpdateCounter = 0;
        myVarUpdateCounter = 0;
        
        addStatistic(STATISTIC_DBACTIONSNUMBER_NB, STATISTIC_DBACTIONSNUMBER_NAME, Long.toString(myDBReadCounter));
        addStatistic(STATISTIC_VARUPDATESNUMBER_NB, STATISTIC_VARUPDATESNUMBER_NAME, Long.toString(myVarUpdateCounter));

        addStatistic(STATISTIC_DBREADER_STARTED_NB, STATISTIC_DBREADER_STARTED_NAME, "");
        addStatistic(STATISTIC_DBUPDATER_STARTED_NB, STATISTIC_DBUPDATER_STARTED_NAME, "");
        addStatistic(STATISTIC_LASTDBACTION_NB, STATISTIC_LASTDBACTION_NAME, "");
        addStatistic(STATISTIC_LASTVARUPDATE_NB, STATISTIC_LASTVARUPDATE_NAME, "");
        addStatistic(STATISTIC_RTERROR_NB, STATISTIC_RTERROR_NAME, "");

    }
	
	

    /**
     * Any failure from the factory is rethrown as SQLException carrying the cause's text. The
     * method returns true only for a non-null, open connection.
     */
    private boolean connect() throws SQLException
    {
        if(cat.isDebugEnabled()) cat.debug("RecipeDB::connect()");
        
        boolean retVal = false;

        /*********************************************************
        *         Try connecting using JDBC               *
        ********************************************************/
        if(factory != null)
        {
           // get connection
           try {
              current_connection = factory.getConnection();
           } catch(SQLException s) {
               throw new SQLException("CONNECT SQL EXCEPTION: " + s);
           } catch(Exception exception) {
               throw new SQLException("CONNECT EXCEPTION: " + exception);
           }
        }

        if((current_connection == null) ||
           (current_connection.isClosed())) {
           cat.error("!!!!!Can't create JDBC Connection");
        } else {
           retVal = true;
        }

        if(cat.isDebugEnabled() && (current_connection != null)) 
            cat.debug("RecipeDB::connect(): Connection get : " + current_connection.toString() + " Catalog: " + current_connection.getCatalog());
        return retVal;
    }

    // this is the main code used when a message is received
    protected void processError(String message, Throwable exception)
    {
        if(exception != null) {
            cat.error(message, exception);
        } else {
            cat.error(message);
        }
    }
    
    /**
     * Besides logging, this marks the service unstartable and wakes the thread waiting in
     * performStart, which then rechecks isConnected().
     */
    protected void processFatalError(String message, Throwable exception)
    {
        if(exception != null) {
            cat.fatal(message, exception);
        } else {
            cat.fatal(message);
        }

        // Stop the service Thread
        try {
        	isStartable = false;
        	synchronized (this) {
        		this.notifyAll();
        	}
        } catch (Exception e) {
            cat.fatal("[RD-RDB-08] Exception encountered while stopping the RecipeDB Service", e);
        }
    }

    /**
     * Drops the recovered actor and reports the highest state among the actors still in error,
     * with INPROGRESS as the floor. With none above it, INPROGRESS is reported and the
     * runtime-error statistic is left as it was. On equal states, the first one found in set order
     * is kept.
     */
    public void resetError(DBActor a) {
    	myErrorTasks.remove(a);
    	int lastErrorNotified = DBActor.INPROGRESS;

    	DBActor actorWhichCausedTheError = null;
    	for( Iterator i = myErrorTasks.iterator(); i.hasNext(); ) {
    		DBActor b = (DBActor)i.next();
    		int currentError = b.getActorState();
    		if (currentError > lastErrorNotified) {
    			lastErrorNotified = currentError;
    			actorWhichCausedTheError = b;
    		}
    	}
    	if (actorWhichCausedTheError != null) {
    		String detail = "Error on action or table '" + actorWhichCausedTheError.getName();
    		addStatistic(STATISTIC_RTERROR_NB, STATISTIC_RTERROR_NAME, detail);
    	}
		setError(lastErrorNotified);
    }
    
    /**
     * Reports first, then registers origin so a later resetError() can recompute from the
     * remaining actors.
     */
    public void newErrorOccurred(DBActor origin, String type, String message, int errorCode) {
    	errorOccurred(type, message, errorCode);
    	myErrorTasks.add(origin);
    }
    
    /**
     * CRITICAL takes the fatal path and wakes the service loop. Otherwise an empty message records
     * "No errors" without logging.
     */
    public void errorOccurred(String type, String message, int errorCode) {
    	myErrorCode = errorCode;
	    setError(myErrorCode);

        if(errorCode == CRITICAL)
        {
 		   String detail = "Fatal Error on action or table '" + type + "' message:" + message;
 		   addStatistic(STATISTIC_RTERROR_NB, STATISTIC_RTERROR_NAME, detail);

            // there is an error for all the tables!
            processFatalError("Fatal Error occurred in Database Service, " +
                                                                 "source action or table '" + type + "', message:'" +  message + "'", null);
        } else {
        	if (message.length() == 0) {
        		addStatistic(STATISTIC_RTERROR_NB, STATISTIC_RTERROR_NAME, "No errors");
        	} else {
        		String detail = "Error on action or table '" + type + "' message:" + message;
        		addStatistic(STATISTIC_RTERROR_NB, STATISTIC_RTERROR_NAME, detail);
        		processError("Error occurred in RecipeDB Service, source action " +
        				"or table '" + type + "', message:'" + message + "'", null);
        	}
        }
	
    }

	public void lastDBReadDone(Date date ,String type ,String message )
	{
		addStatistic(STATISTIC_LASTDBACTION_NB, STATISTIC_LASTDBACTION_NAME, "Source:'" + type+"' Detail:'" +  message +"' (" + date.toString() + ")");
		addStatistic(STATISTIC_DBACTIONSNUMBER_NB, STATISTIC_DBACTIONSNUMBER_NAME, Long.toString(++myDBReadCounter));
	}

	public void lastDBUpdateDone(Date date ,String type ,String message )
	{
		addStatistic(STATISTIC_LASTDBACTION_NB, STATISTIC_LASTDBACTION_NAME, "Source:'" + type+"' Detail:'" +  message +"' (" + date.toString() + ")");
		addStatistic(STATISTIC_DBACTIONSNUMBER_NB, STATISTIC_DBACTIONSNUMBER_NAME, Long.toString(++myDBUpdateCounter));
	}

	public void lastVarUpdateDone(Date date ,String type ,String message )
	{
		addStatistic(STATISTIC_LASTVARUPDATE_NB, STATISTIC_LASTVARUPDATE_NAME, "Source:'"+type+"' Detail:'" + message+"' (" + date.toString() + ")");
		addStatistic(STATISTIC_VARUPDATESNUMBER_NB, STATISTIC_VARUPDATESNUMBER_NAME, Long.toString(++myVarUpdateCounter));
	}

    /**
     * Block values are accepted and ignored.
     */
    public void setBlockValue(String[] variable, String value[])
    {
       // nothing to be done
    }
}
