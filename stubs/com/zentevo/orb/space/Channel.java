// Stand-in for the SCADA/HMI runtime that loads the RecipeDB service (the host cannot be had here).
package com.zentevo.orb.space;

import com.zentevo.data.IData;
import com.zentevo.framework.TFProcess;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Delivers each published value to the subscribers of its variable; a new subscriber first gets the current values. */
public class Channel {
	private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

	public ISubscriber subscribe(String[] names, AbstractListener listener) {
		return add(new Subscription(names, listener, null));
	}

	public ISubscriber subscribe(String name, ValueListenerSupport listener) {
		return add(new Subscription(new String[] { name }, null, listener));
	}

	public void unSubscribe(ISubscriber subscriber) {
		subscriptions.remove(subscriber);
	}

	public void publish(String name, IData value) {
		for (Subscription subscription : subscriptions) {
			if (subscription.names.contains(name)) {
				subscription.deliver(value, name, false);
			}
		}
	}

	private Subscription add(Subscription subscription) {
		subscriptions.add(subscription);
		for (String name : subscription.names) {
			IData value = TFProcess.getProcess().getFinder().getObject(Topic.deviceTopicOfControl(name))
					.getDataValue(Topic.controlNameOfControl(name));
			if (value != null) {
				subscription.deliver(value, name, true);
			}
		}
		return subscription;
	}

	private class Subscription implements ISubscriber {
		final List<String> names;
		final AbstractListener listener;
		final ValueListenerSupport support;

		Subscription(String[] names, AbstractListener listener, ValueListenerSupport support) {
			this.names = Arrays.asList(names);
			this.listener = listener;
			this.support = support;
		}

		void deliver(IData value, String name, boolean first) {
			if (listener != null) {
				listener.notify(value, name);
			} else if (first) {
				support.initValueChange(value, name);
			} else {
				support.valueChange(value, name);
			}
		}

		public void clear() {
			unSubscribe(this);
		}
	}
}
