// Stand-in for the SCADA/HMI runtime that loads the RecipeDB service (the host cannot be had here).
package com.zentevo.operatingmode;

public class OperatingModeException extends Exception {
	public OperatingModeException(String message) {
		super(message);
	}
}
