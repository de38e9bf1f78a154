// Stand-in for the SCADA/HMI runtime that loads the RecipeDB service (the host cannot be had here).
package com.zentevo.orb.space;

/** A subscription on the channel. */
public interface ISubscriber {
	/** Ends the subscription. */
	void clear();
}
