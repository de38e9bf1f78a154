// Stand-in for the SCADA/HMI runtime that loads the RecipeDB service (the host cannot be had here).
package com.zentevo.framework;

import com.zentevo.data.IMultiData;

import java.util.Map;
import java.util.TreeMap;

/** A nested configuration map; put() takes dotted keys, e.g. ACTIONS.RECIPE.COLUMNS.0.NAME. */
public class Configurator implements IMultiData {
	private final Map map = new TreeMap();

	public Map getMap() { return map; }
	public Object getData(String key) { return map.get(key); }
	public int size() { return map.size(); }
	public boolean contains(String key) { return map.containsKey(key); }

	public String getString(String key) {
		Object value = map.get(key);
		return (value instanceof String) ? (String) value : null;
	}

	/** @throws NumberFormatException where the key is missing or not a number */
	public int getInt(String key) {
		String value = getString(key);
		return Integer.parseInt(value == null ? null : value.trim());
	}

	public void put(String key, String value) {
		int dot = key.indexOf('.');
		if (dot < 0) {
			map.put(key, value);
			return;
		}
		Object child = map.get(key.substring(0, dot));
		if (!(child instanceof Configurator)) {
			child = new Configurator();
			map.put(key.substring(0, dot), child);
		}
		((Configurator) child).put(key.substring(dot + 1), value);
	}
}
