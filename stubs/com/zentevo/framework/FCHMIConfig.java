// Stand-in for the SCADA/HMI runtime that loads the RecipeDB service (the host cannot be had here).
package com.zentevo.framework;

/** The runtime's settings: read from Java system properties (-Dname=value). */
public class FCHMIConfig {
	public static String getProperty(String name) {
		return System.getProperty(name);
	}

	public static String getProperty(String name, String defaultValue) {
		return System.getProperty(name, defaultValue);
	}
}
