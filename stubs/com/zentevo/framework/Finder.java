// Stand-in for the SCADA/HMI runtime that loads the RecipeDB service (the host cannot be had here).
package com.zentevo.framework;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Finds the runtime's devices by name; a device is made when first asked for. */
public class Finder {
	private final Map<String, Device> devices = new ConcurrentHashMap<>();

	public IService getObject(String name) {
		return devices.computeIfAbsent(name, Device::new);
	}
}
