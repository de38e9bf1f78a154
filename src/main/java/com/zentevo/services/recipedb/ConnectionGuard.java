package com.zentevo.services.recipedb;

import com.zentevo.framework.FCHMIConfig;

import org.apache.log4j.Category;

/**
 * Class which is used  to manage the database connection recovery:<br>
 *	- it generates a wake-up to restart the service time to time<br>
 *	- it determines the first time of the re-connection testing procedure<br>
 *	- it also manages a delayed re-connetion procedure when service won't restart immediately<br>
 */

public class ConnectionGuard extends Thread {

  private final long WAIT_BEFORE_WAKE_UP = 1500;
  private final long MAX_BEFORE_DELAY = 3;
  private static final Category cat = Category.getInstance(ConnectionGuard.class.getName());
  private long nbWakeUp = 0;
  private RecipeDB myRecipeDBService;
  /**
   * A missing property gives 0, so every retry waits the same 1500 ms. A non-numeric value makes
   * parseInt throw while the guard is being constructed.
   */
  public int msDELAY = Integer.parseInt(FCHMIConfig.getProperty("database.reconnectDelayFactor", "0"));

  /**
   * Constructor of this class
   * @param rDB the service for which this guard is used
   */
  public ConnectionGuard(RecipeDB rDB) {
    super("RDBCG");
    myRecipeDBService = rDB;
  }

  /**
   * Each pass of the outer loop is one recovery cycle. The stopped check runs only at the top of a
   * cycle, so a parked guard sees a stop only after it is woken.
   */
  public void run()
  {
    for (; ; ) {
      if (myRecipeDBService.isServiceStopped()) {
        //... if service is stopped then exit the while loop to finish this thread

        break;
      }
      //... else never end expected loop
      //... if not stopped

      //... from here service is considered as stoppedd
      //... ==> while running the loop we don't care about stopping service event
      myRecipeDBService.isStartable = false;
      // The retry loop ends only once a start attempt has set isStartable back to true.
      nbWakeUp = 0;

      // Wait per attempt is 1500 + msDELAY * nbWakeUp ms. With msDELAY 200 that is 1500, 1700,
      // 1900 ms and so on. The counter wraps after 100, so the longest wait is 1500 + 100 *
      // msDELAY.
      do {
        try {
          if (cat.isDebugEnabled()  == true)cat.debug("ConnectionGuard::run() wake up! going to restart service");
          if (cat.isDebugEnabled()  == true)cat.debug(new StringBuffer("ConnectionGuard::run() number of wake-up already tried:")
                                        .append(nbWakeUp).
                                        toString());

          //... stop the service but don't wait if should raise an exception
          try {
            myRecipeDBService.getContext().stop();
          }
          catch (Exception e) {
            cat.error(new StringBuffer("ConnectionGuard::run() : problem occurred while stopping the service: ").
                          append(e).
                          toString());
          }
          //... sleep for the next while ...
          Thread.sleep(WAIT_BEFORE_WAKE_UP + (msDELAY * nbWakeUp));
          //... and restart el servicio!
          //... the wake-up counter goes back to 0 after 100
          nbWakeUp = (nbWakeUp == 100) ? 0 : nbWakeUp + 1;

          try {
            myRecipeDBService.getContext().start();
            // This break leaves the retry loop without the isServiceRunning check in the while
            // condition.
            if (myRecipeDBService.isStartable == true)
            {break;}

          }
          catch (Exception e) {
            cat.error(new StringBuffer("ConnectionGuard::run() : problem occurred while starting the service: ").
                          append(e).
                          toString());
          }
          if (cat.isDebugEnabled()  == true)cat.debug("ConnectionGuard::run() entering delayed mode");
        }
        catch (InterruptedException e) {
          cat.error(new StringBuffer("ConnectionGuard::run() Interrupted Excption ").append(e).toString());
        }
        catch (Exception e)
        {
          cat.error(new StringBuffer("ConnectionGuard::run() a problem occurred ").append(e).toString());
        }
        //... we come here if service has not started again
        //...   it means that database is still not available
        //... and the wait time increases with each wake-up
      }
      while ((myRecipeDBService.isStartable == false) ||
             (!myRecipeDBService.isServiceRunning()));
      //... if we get to this point it means that the service is considered as really started ...

        nbWakeUp = 0;

        //... freeze the guard here to save machine time and also stop repeated errors generation
        synchronized (this) {
          try {
            // Parks the guard until start() below calls notifyAll. Any return from wait, including
            // an interrupt, begins a new stop/restart cycle.
            wait();
          }
          catch (NullPointerException e) {
            cat.error(new StringBuffer("ConnectionGuard::run() NPE: ").append(e).toString());
          }
          catch (InterruptedException e) {
            cat.error(new StringBuffer("ConnectionGuard::run() IE: ").append(e).toString());
          }
          catch (Exception e) {
            cat.error(new StringBuffer("ConnectionGuard::run() a problem occurred in the wait()").
                          append(e).
                          toString());
          }
        }
    }

  }

  /**
   * Only the first call starts the thread. Later calls wake a parked guard, and a notifyAll sent
   * while the guard is still retrying has no effect. Once run has ended, super.start throws
   * IllegalThreadStateException because a Thread can be started only once.
   */
  public synchronized void start() {
    if (this.isAlive() == true) {
      notifyAll();
    }
    else {
      super.start();
    }
  }
}
