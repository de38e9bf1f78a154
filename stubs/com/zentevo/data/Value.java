// Stand-in for the SCADA/HMI runtime that loads the RecipeDB service (the host cannot be had here).
package com.zentevo.data;

/** A value kept as text; its type code (8 int, 14 double, 16 string) follows from the text. */
public class Value implements IData {
	private final String text;
	private final int type;
	private final int quality;

	public Value(String text, int quality) {
		this.text = text;
		this.quality = quality;
		this.type = text.matches("-?\\d{1,9}") ? 8 : text.matches("-?\\d*\\.?\\d+([eE][-+]?\\d+)?") ? 14 : 16;
	}

	public String getString() { return text; }
	public int getValueType() { return type; }
	public boolean getBoolean() { return Boolean.parseBoolean(text) || "1".equals(text); }
	public byte getByte() { return Byte.parseByte(text); }
	public short getShort() { return Short.parseShort(text); }
	public int getInt() { return Integer.parseInt(text); }
	public long getLong() { return Long.parseLong(text); }
	public float getFloat() { return Float.parseFloat(text); }
	public double getDouble() { return Double.parseDouble(text); }
	public long getTime() { return Long.parseLong(text); }
	public int getQuality() { return quality; }
}
