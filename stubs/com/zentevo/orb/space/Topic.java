// Stand-in for the SCADA/HMI runtime that loads the RecipeDB service (the host cannot be had here).
package com.zentevo.orb.space;

/** Variables are named DEVICE.CONTROL. */
public class Topic {
	public static String deviceTopicOfControl(String name) {
		return name.substring(0, Math.max(name.lastIndexOf('.'), 0));
	}

	public static String controlNameOfControl(String name) {
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
