// Stand-in for the SCADA/HMI runtime that loads the RecipeDB service (the host cannot be had here).
package com.zentevo.template;

import com.zentevo.framework.Configurator;
import com.zentevo.framework.TechnicalException;
import com.zentevo.operatingmode.OperatingModeException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A service of the runtime: its configuration, its context, and the statistics and error state that the host shows. */
public abstract class AbstractService implements Runnable {
	private Configurator config = new Configurator();
	private final ServiceContext context = new ServiceContext(this);
	private final Map<String, String> statistics = new ConcurrentHashMap<>();
	private volatile int error;

	public abstract void init();

	public void setConfig(Configurator config) {
		this.config = config;
	}

	public Configurator getConfig() {
		return config;
	}

	public Object getObject(String key) {
		return config.getData(key);
	}

	public Object getData(String key) {
		return config.getData(key);
	}

	public ServiceContext getContext() {
		return context;
	}

	public void start() throws OperatingModeException, TechnicalException {
	}

	public void stop() throws OperatingModeException, TechnicalException {
	}

	public void addStatistic(int number, String name, String value) {
		statistics.put(name, value);
		System.out.println("statistic " + name + " = " + value);
	}

	public void setError(int code) {
		error = code;
		System.out.println("error state = " + code);
		context.reported();
	}

	public String getStatistic(String name) {
		return statistics.get(name);
	}

	public int getError() {
		return error;
	}
}
