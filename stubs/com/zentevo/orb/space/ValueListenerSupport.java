// Stand-in for the SCADA/HMI runtime that loads the RecipeDB service (the host cannot be had here).
package com.zentevo.orb.space;

import com.zentevo.data.IData;

/** Receives the current value of a variable when it subscribes, then each change. */
public abstract class ValueListenerSupport {
	public abstract void initValueChange(IData value, String name);

	public abstract void valueChange(IData value, String name);
}
