// Stand-in for the SCADA/HMI runtime that loads the RecipeDB service (the host cannot be had here).
package com.zentevo.data;

/** A PLC value with its type code and its quality (1 good, 0 bad). */
public interface IData {
	String getString();
	int getValueType();
	boolean getBoolean();
	byte getByte();
	short getShort();
	int getInt();
	long getLong();
	float getFloat();
	double getDouble();
	long getTime();
	int getQuality();
}
