// Stand-in for the SCADA/HMI runtime that loads the RecipeDB service (the host cannot be had here).
package com.zentevo.framework;

import com.zentevo.orb.space.Topic;
import com.zentevo.services.recipedb.RecipeDB;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

/**
 * Does the host's part: loads RecipeDB with a configuration file (Java properties, nested maps by dotted keys),
 * calls init() and starts it through its context. Each line of standard input VARIABLE=VALUE sets that PLC
 * variable with good quality, VARIABLE= sets it to bad quality. At the end of input the service is stopped.
 */
public class Launcher {
	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		try (Reader reader = new FileReader(args[0])) {
			properties.load(reader);
		}
		RecipeDB service = load(properties);
		service.getContext().start();
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			set(line);
		}
		service.getContext().stop();
		System.exit(0);
	}

	/** Creates RecipeDB, hands it the configuration and calls init(). */
	public static RecipeDB load(Properties properties) {
		Configurator config = new Configurator();
		for (String key : properties.stringPropertyNames()) {
			config.put(key, properties.getProperty(key).trim());
		}
		RecipeDB service = new RecipeDB();
		service.setConfig(config);
		service.init();
		return service;
	}

	/** VARIABLE=VALUE, or VARIABLE= for bad quality. */
	public static void set(String line) {
		int equal = line.indexOf('=');
		if (equal > 0) {
			String name = line.substring(0, equal).trim();
			((Device) TFProcess.getProcess().getFinder().getObject(Topic.deviceTopicOfControl(name)))
					.setValue(Topic.controlNameOfControl(name), line.substring(equal + 1).trim());
		}
	}
}
