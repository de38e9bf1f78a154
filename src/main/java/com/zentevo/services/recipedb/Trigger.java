/*
 * Launches a database actor whenever a subscribed PLC variable changes in the configured way. A
 * TriggerListener on the process channel ticks a Notifier thread for each matching update, and the
 * notifier wakes from wait() and calls the actor's run() while holding the actor's lock. cancel
 * sets the notifier's stop flag and unsubscribes; the notifier then leaves its loop, cancels the
 * actor, clears the subscriber and drops its references.
 */
package com.zentevo.services.recipedb;

import com.zentevo.data.IData;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.orb.space.ValueListenerSupport;

import org.apache.log4j.Category;

public class Trigger {
	private static final Category cat = Category.getInstance(Trigger.class.getName());

	private DBActor myDatabaseActor;
	private String myTriggerVariable;
	private int myTriggerCondition;
	private Notifier myNotifier;
	private TriggerListener myTriggerListener;
	private ISubscriber myTriggerSubscriber;

	public Trigger(DBActor pActor, String pName, String pTriggerVar, int pTriggerCond) {
		myDatabaseActor = pActor;
		myTriggerVariable = pTriggerVar;
		myTriggerCondition = pTriggerCond;

		// The thread is started before subscribing, so the listener's first updates already find a
		// running notifier through owner.myNotifier.
		myNotifier = new Notifier(this, pName);
		myNotifier.start();

		myTriggerListener = new TriggerListener(this, pName);
		myTriggerSubscriber = TFProcess.getProcess().getChannel().subscribe(myTriggerVariable, myTriggerListener);
	}

	/**
	 * Stops the notifier and no longer listen this variable.
	 */
	public void cancel() {

		try {
			if (cat.isDebugEnabled()) {
				cat.debug("Trigger::cancel(): going to stop the notifier...");
			}

			// stopIt only sets the flag and notifies; the actor is cancelled later by the notifier
			// thread itself, and this method does not wait for that to happen.
			if (myNotifier != null) {
				myNotifier.stopIt();
				myNotifier = null;
			}

			if (cat.isDebugEnabled()) {
				cat.debug("Trigger::cancel(): notifier stopped.");
			}
		} catch (NullPointerException ne) {
			// just in case
		} catch (Exception e) {
			cat.error("[RD-TRG-02] : " + e);
			myDatabaseActor.raiseError("[RD-TRG-02] The notifier Thread failed to stop");
		}

		if (myTriggerSubscriber != null) {
			TFProcess.getProcess().getChannel().unSubscribe(myTriggerSubscriber);
			if (cat.isDebugEnabled()) {
				cat.debug("Trigger::cancel(): trigger is unsubscribed...");
			}
		}
	}

	/**
	 * Synchronizes the call of the method run.
	 */
	private static class Notifier extends Thread {
		private boolean shouldStop;
		private final Trigger owner;

		public Notifier(Trigger pOwner, String pName) {
			super("RDTR-" + pName);
			owner = pOwner;
			shouldStop = false;
		}

		/**
		 * A tick reaches the loop only while it sits in wait(); ticks that arrive while the actor
		 * is still running are not queued, so they launch no extra run.
		 */
		synchronized public void tick() {
			notifyAll();
		}

		public void stopIt() {
			synchronized (this) {
				shouldStop = true;
				notify();
			}
		}

		public void run() {
			while (!shouldStop) {
				try {
					synchronized (this) {
						// Checking the flag under the same lock that stopIt takes means a stop
						// requested before this point is seen instead of waiting forever.
						if (!shouldStop) {
							wait();
						}
					}

					if (shouldStop) {
						break;
					}
					else {
						// Locking the actor keeps this run from overlapping any other code that
						// synchronizes on the same actor.
						synchronized (owner.myDatabaseActor) {
							owner.myDatabaseActor.run();
						}
					}
				} catch (InterruptedException ie) {
					owner.myDatabaseActor.raiseError("[RD-TRG-01] Could not wait in Notifier Thread");
				} catch (OutOfMemoryError mem) {
					System.gc();
				}
			}

			// cancelling all, the quitting
			try {
				if (owner.myDatabaseActor != null) {
					owner.myDatabaseActor.cancel();
				}

				if (owner.myTriggerSubscriber != null) {
					owner.myTriggerSubscriber.clear();
				}
			} catch (NullPointerException ne) {
				// just in case
			} catch (Exception e) {
				// ignored, the references are released below
			} finally {
				// These are cleared even when cancelling throws, so the trigger no longer holds
				// the actor, subscriber or listener.
				owner.myDatabaseActor = null;
				owner.myTriggerSubscriber = null;
				owner.myTriggerListener = null;
			}
		}
	}

	/**
	 * Listen the variable that triggers the execution of the thread.
	 */
	private static class TriggerListener extends ValueListenerSupport {
		private final Trigger owner;
		double value;
		String myName;
		boolean firstGoodValueArrived;
		int quality;

		public TriggerListener(Trigger pOwner, String pName) {
			owner = pOwner;
			// Set bad value at first for any kind of trigger mode.
			value = 0;
			// Until firstGoodValueArrived is set, only BAD_QUALITY mode can launch the actor.
			firstGoodValueArrived = false;
			quality = 1;
			myName = pName;
		}

		public void initValueChange(IData pValue, String pTopic) {
			if (cat.isDebugEnabled()) {
				cat.debug("Trigger::initValueChange(): Receiving init value change with topic " + pTopic);
			}
			valueChange(pValue, pTopic);
		}

		public void valueChange(IData pValue, String pTopic) {
			if (pTopic.equals(owner.myTriggerVariable)) {
				triggerChange(pValue);
			}
		}

		private void triggerChange(IData pValue) {
			boolean shouldLaunch = false;
			double currentValue = pValue.getDouble();

			// Example with RAISING_EDGE: stored 3, a good update of 5 launches (5 > 3) and stores
			// 5; a repeated 5 launches nothing. The first good value never launches, since
			// firstGoodValueArrived is set after this switch. BAD_QUALITY fires on every quality-0
			// update.
			switch (owner.myTriggerCondition) {
			case RecipeDB.NOTIFICATION: // on any value change
				if ((currentValue != value) && firstGoodValueArrived) {
					shouldLaunch = true;
				}
				break;
			case RecipeDB.RAISING_EDGE: // on a rising value
				if ((currentValue > value) && firstGoodValueArrived) {
					shouldLaunch = true;
				}
				break;
			case RecipeDB.FALLING_EDGE: // on a falling value
				if ((currentValue < value) && firstGoodValueArrived) {
					shouldLaunch = true;
				}
				break;
			case RecipeDB.BAD_QUALITY: // on bad quality
				if (pValue.getQuality() == 0) {
					shouldLaunch = true;
				}
				break;
			}

			double oldValue = value;
			value = currentValue;
			if (pValue.getQuality() == 1) {
				firstGoodValueArrived = true;
			}

			// Read once into a local because cancel nulls the field from another thread.
			Notifier notifier = owner.myNotifier;
			if (shouldLaunch && (notifier != null)) {
				notifier.tick();
				if (cat.isDebugEnabled()) {
					cat.debug("Trigger::triggerChange(): a new value arrived for the trigger '" + myName + "' (old value was: " + oldValue + ") :" + pValue.getString() + " quality: " + pValue.getQuality() + "(1=good, 0=bad)");
				}
			}
		}
	}
}
