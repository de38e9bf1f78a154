// Stand-in for the SCADA/HMI runtime that loads the RecipeDB service (the host cannot be had here).
package com.zentevo.framework;

import com.zentevo.data.IData;
import com.zentevo.data.Value;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A device holding its controls' values; each write is published on the channel, and the host shows those of the service. */
public class Device implements IService {
	private final String name;
	private final Map<String, IData> values = new ConcurrentHashMap<>();

	public Device(String name) {
		this.name = name;
	}

	public IData getDataValue(String control) {
		return values.get(control);
	}

	public void setStringValue(String control, String value) {
		write(control, new Value(value, 1), true);
	}

	public void setBlockValue(String[] controls, String[] newValues) {
		for (int i = 0; i < controls.length; i++) {
			write(controls[i], new Value(newValues[i], 1), true);
		}
	}

	/** An input of the PLC: an empty text gives bad quality, the last value being kept. */
	public void setValue(String control, String text) {
		IData last = values.get(control);
		if (text.isEmpty()) {
			write(control, new Value(last == null ? "0" : last.getString(), 0), false);
		} else {
			write(control, new Value(text, 1), false);
		}
	}

	private void write(String control, IData value, boolean byService) {
		values.put(control, value);
		if (byService) {
			System.out.println(name + "." + control + " = " + value.getString());
		}
		TFProcess.getProcess().getChannel().publish(name + "." + control, value);
	}
}
