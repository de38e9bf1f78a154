/*
 * Gives each test a root JDBC connection to database test and captures RecipeDB's log4j output in
 * log, both set up before and torn down after every test. It offers helpers to run SQL, set and
 * read PLC variables through the process's devices, start the service from properties, and poll a
 * condition. stop() also stops a service still held in the field.
 */
package com.zentevo.services.recipedb;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentevo.data.IData;
import com.zentevo.framework.Launcher;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.Topic;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Runs the service as the stand-in host does, against MariaDB (root, database test), and reads what it did. */
abstract class ServiceTestSupport {
	static final String ADDRESS = System.getProperty("test.db.address", "127.0.0.1");
	static final String PORT = System.getProperty("test.db.port", "3306");

	/**
	 * Attaching the appender to this category routes RecipeDB's log messages into log for the log
	 * assertions.
	 */
	private static final Category serviceLog = Category.getInstance(RecipeDB.class.getName());
	final StringWriter log = new StringWriter();
	private final Appender appender = new WriterAppender(new SimpleLayout(), log);
	private Connection root;
	RecipeDB service;

	@BeforeEach
	void connect() throws Exception {
		serviceLog.addAppender(appender);
		root = DriverManager.getConnection("jdbc:mysql://" + ADDRESS + ":" + PORT + "/test", "root", "");
	}

	@AfterEach
	void stop() throws Exception {
		if (service != null) {
			service.getContext().stop();
		}
		root.close();
		serviceLog.removeAppender(appender);
	}

	/** The settings of the database test, then the lines given. */
	static Properties properties(String driver, String port, String lines) throws Exception {
		// The given lines come last, so Properties.load lets a repeated key from them replace one
		// of the fixed settings.
		Properties properties = new Properties();
		properties.load(new StringReader("DATABASE_JDBC_DRIVER_TYPE=" + driver + "\nADDRESS_OF_THE_DATABASE=" + ADDRESS
				+ "\nPORT_OF_THE_DATABASE=" + port + "\nNAME_OF_THE_DATABASE=test\nUSER=root\nTIMEOUT=10000\n" + lines));
		return properties;
	}

	RecipeDB start(String lines) throws Exception {
		service = Launcher.load(properties("mysql", PORT, lines));
		service.getContext().start();
		return service;
	}

	void sql(String... statements) throws Exception {
		try (Statement statement = root.createStatement()) {
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
	}

	/**
	 * Gives the first column of the first row, or null when there is no row or the value is SQL
	 * NULL. SQLException is rethrown unchecked so that the method can be used inside await()
	 * lambdas.
	 */
	String query(String sql) {
		try (Statement statement = root.createStatement(); ResultSet result = statement.executeQuery(sql)) {
			return result.next() ? result.getString(1) : null;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	static void set(String... lines) {
		for (String line : lines) {
			Launcher.set(line);
		}
	}

	static String value(String variable) {
		// Finder creates a device on first request, so a variable never written gives null, not an
		// error.
		IData value = TFProcess.getProcess().getFinder().getObject(Topic.deviceTopicOfControl(variable))
				.getDataValue(Topic.controlNameOfControl(variable));
		return value == null ? null : value.getString();
	}

	static void await(BooleanSupplier condition) throws Exception {
		// Polls up to 300 times at 50 ms, about 15 seconds, then asserts once more so that a
		// timeout fails the test.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	static String base64(String request) {
		return Base64.getEncoder().encodeToString(request.getBytes());
	}
}
