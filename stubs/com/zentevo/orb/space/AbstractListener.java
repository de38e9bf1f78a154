// Stand-in for the SCADA/HMI runtime that loads the RecipeDB service (the host cannot be had here).
package com.zentevo.orb.space;

/** Receives the values of the variables it subscribed to. */
public interface AbstractListener {
	void notify(Object value, String name);
}
