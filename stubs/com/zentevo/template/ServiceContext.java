// Stand-in for the SCADA/HMI runtime that loads the RecipeDB service (the host cannot be had here).
package com.zentevo.template;

import java.util.concurrent.CountDownLatch;

/**
 * Starts and stops a service: start() calls the service's start(), runs its run() on a service thread
 * and returns once the service has reported its start-up state with setError (or run() has ended);
 * stop() calls the service's stop() and interrupts that thread.
 */
public class ServiceContext {
	private final AbstractService service;
	private final State state = new State();
	private volatile CountDownLatch reported = new CountDownLatch(0);
	private Thread thread;

	ServiceContext(AbstractService service) {
		this.service = service;
	}

	public State getState() {
		return state;
	}

	public synchronized void start() throws Exception {
		CountDownLatch latch = new CountDownLatch(1);
		reported = latch;
		state.started = true;
		service.start();
		thread = new Thread(() -> {
			try {
				service.run();
			} finally {
				latch.countDown();
			}
		}, service.getClass().getSimpleName());
		thread.start();
		latch.await();
	}

	public synchronized void stop() throws Exception {
		state.started = false;
		service.stop();
		if (thread != null) {
			thread.interrupt();
			thread.join(10000);
		}
	}

	void reported() {
		reported.countDown();
	}

	public static class State {
		private volatile boolean started;

		public boolean isStarted() {
			return started;
		}
	}
}
