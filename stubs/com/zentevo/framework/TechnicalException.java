// Stand-in for the SCADA/HMI runtime that loads the RecipeDB service (the host cannot be had here).
package com.zentevo.framework;

public class TechnicalException extends Exception {
	public TechnicalException(String message) {
		super(message);
	}
}
