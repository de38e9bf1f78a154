/*
 * Loads the service with bad start settings and checks what it logs, its error code and its Error
 * statistic. For an unreachable database it also checks that the failure is logged again after the
 * first attempt.
 */
package com.zentevo.services.recipedb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentevo.framework.Launcher;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The start-up mistakes that the service checks; their ConnectionGuard goes on retrying, so they have a JVM of their own. */
class StartErrorsTest extends ServiceTestSupport {

	@Test
	void unknownDriverTypeIsReportedWithoutException() throws Exception {
		service = Launcher.load(properties("db2", PORT, ""));
		assertTrue(log.toString().contains("FATAL - [RD-RDB-01] The SQL request factory is NULL"));
		assertEquals("No support for this type of database", service.getStatistic("Error"));
		// start() was never called, so the field is cleared to keep the base class from stopping
		// the service.
		service = null;
	}

	@Test
	void unreachableDatabaseIsReportedWithTheDriversErrorAndRetried() throws Exception {
		String port;
		// The port handed out by the system is freed at once, so nothing is expected to be
		// listening there.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = "" + socket.getLocalPort();
		}
		Map<String, String> driverErrors = Map.of("mysql", "Communications link failure",
				"SQL_Server", "Network error IOException: Connection refused", "Oracle", "ORA-12541");
		for (Map.Entry<String, String> driver : driverErrors.entrySet()) {
			String reported = "[RD-RDB-02] Could not connect, error is: CONNECT SQL EXCEPTION: java.sql.SQLException: ";
			if (driver.getKey().equals("mysql")) {
				reported = "[RD-RDB-02] Could not connect, error is: CONNECT SQL EXCEPTION: com.mysql.cj.jdbc.exceptions.CommunicationsException: ";
			}
			String expected = reported + driver.getValue();
			service = Launcher.load(properties(driver.getKey(), port, ""));
			service.getContext().start();
			// Error 23 is set as soon as start() returns.
			assertEquals(23, service.getError());
			assertEquals("Could not connect to " + ADDRESS + ":" + port + "/test", service.getStatistic("Error"));
			assertTrue(log.toString().contains(expected), driver.getKey());
			// the ConnectionGuard starts the service again
			await(() -> log.toString().indexOf(expected) < log.toString().lastIndexOf(expected));
			// Stops each driver's service before the next one is loaded.
			service.getContext().stop();
		}
		service = null;
	}
}
