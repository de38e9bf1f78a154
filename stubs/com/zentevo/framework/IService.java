// Stand-in for the SCADA/HMI runtime that loads the RecipeDB service (the host cannot be had here).
package com.zentevo.framework;

import com.zentevo.data.IData;

/** A device of the runtime: it holds the values of its controls (PLC variables). */
public interface IService {
	IData getDataValue(String control);
	void setStringValue(String control, String value);
	void setBlockValue(String[] controls, String[] values);
}
