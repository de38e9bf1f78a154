// Stand-in for the SCADA/HMI runtime that loads the RecipeDB service (the host cannot be had here).
package com.zentevo.data;

import java.util.Map;

/** A nested configuration map: its entries are strings or other maps. */
public interface IMultiData {
	Map getMap();
	Object getData(String key);
	String getString(String key);
	int size();
	boolean contains(String key);
}
