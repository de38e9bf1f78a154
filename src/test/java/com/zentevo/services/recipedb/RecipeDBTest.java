/*
 * Runs RecipeDB end to end against the test database. Each test recreates its tables with sql(),
 * sets PLC variables with set(), starts the service with ACTIONS.<name>.* properties, then polls
 * with await() until the effect shows. Reads (IS_DB2PLC=true) are checked through value() and
 * updates through query() on the table. Failures are checked through getError(), the status
 * variable, statistics and the captured log. A test that stops the service itself clears the
 * field, so the base class does not stop it again.
 */
package com.zentevo.services.recipedb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentevo.data.IData;
import com.zentevo.framework.TFProcess;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.junit.jupiter.api.Test;

/** What the service does, run as the stand-in host runs it. */
class RecipeDBTest extends ServiceTestSupport {
	/**
	 * Two periodic reads run at once. R_IDX selects the row whose ID equals RD.RecipeId, and R_ALL
	 * has no index column and is expected to deliver its table's only row.
	 */
	@Test
	void periodicReadWritesTheIndexedRowOrTheFirstRow() throws Exception {
		sql("DROP TABLE IF EXISTS R_IDX", "CREATE TABLE R_IDX (ID INT PRIMARY KEY, TEMP DOUBLE, SPEED INT)",
				"INSERT INTO R_IDX VALUES (1, 21.5, 120), (2, 35, 80)",
				"DROP TABLE IF EXISTS R_ALL", "CREATE TABLE R_ALL (TEMP DOUBLE)", "INSERT INTO R_ALL VALUES (7.5)");
		set("RD.RecipeId=1");
		start("""
				ACTIONS.R_IDX.IS_DB2PLC=true
				ACTIONS.R_IDX.IS_PERIODIC=true
				ACTIONS.R_IDX.INTERVAL=100
				ACTIONS.R_IDX.TRIGGER_TYPE=0
				ACTIONS.R_IDX.INDEX_COLUMN_NAME=ID
				ACTIONS.R_IDX.INDEX_VARIABLE=RD.RecipeId
				ACTIONS.R_IDX.COLUMNS.0.NAME=TEMP
				ACTIONS.R_IDX.COLUMNS.0.VARIABLE=RD.Temp
				ACTIONS.R_IDX.COLUMNS.1.NAME=SPEED
				ACTIONS.R_IDX.COLUMNS.1.VARIABLE=RD.Speed
				ACTIONS.R_ALL.IS_DB2PLC=true
				ACTIONS.R_ALL.IS_PERIODIC=true
				ACTIONS.R_ALL.INTERVAL=10
				ACTIONS.R_ALL.UNIT=10
				ACTIONS.R_ALL.TRIGGER_TYPE=0
				ACTIONS.R_ALL.COLUMNS.0.NAME=TEMP
				ACTIONS.R_ALL.COLUMNS.0.VARIABLE=RA.Temp
				""");
		// Each started reader's name is followed by " / ". R_ALL comes before R_IDX although it is
		// configured after it, which matches the sorted key order of the configuration map.
		assertEquals("R_ALL / R_IDX / ", service.getStatistic("DBReader Started"));
		await(() -> "21.5".equals(value("RD.Temp")) && "120".equals(value("RD.Speed")) && "7.5".equals(value("RA.Temp")));

		set("RD.RecipeId=2");
		// The index variable is read again on each cycle, so switching RecipeId to 2 makes the
		// next read pick row 2. Its TEMP, inserted as 35 into a DOUBLE column, reads back as
		// "35.0".
		await(() -> "35.0".equals(value("RD.Temp")) && "80".equals(value("RD.Speed")));
	}

	@Test
	void periodicUpdateWritesTheVariablesIntoTheIndexedRow() throws Exception {
		sql("DROP TABLE IF EXISTS U_PER", "CREATE TABLE U_PER (ID INT PRIMARY KEY, TEMP DOUBLE, SPEED INT)",
				"INSERT INTO U_PER VALUES (1, NULL, NULL), (2, NULL, NULL)");
		set("UP.Line=2", "UP.Temp=33.5");
		start("""
				ACTIONS.U_PER.IS_DB2PLC=false
				ACTIONS.U_PER.IS_PERIODIC=true
				ACTIONS.U_PER.INTERVAL=100
				ACTIONS.U_PER.TRIGGER_TYPE=0
				ACTIONS.U_PER.ACTION_STATUS=UP.Status
				ACTIONS.U_PER.INDEX_COLUMN_NAME=ID
				ACTIONS.U_PER.INDEX_VARIABLE=UP.Line
				ACTIONS.U_PER.COLUMNS.0.NAME=TEMP
				ACTIONS.U_PER.COLUMNS.0.VARIABLE=UP.Temp
				ACTIONS.U_PER.COLUMNS.1.NAME=SPEED
				ACTIONS.U_PER.COLUMNS.1.VARIABLE=UP.Speed
				""");
		// UP.Speed has no value yet: [RD-DBA-01], error 20, and no update
		await(() -> service.getError() == 20 && "20".equals(value("UP.Status")));
		assertTrue(service.getStatistic("Runtime Error").contains("[RD-DBA-01]"));
		// Row 2's TEMP is still NULL although UP.Temp has a value, so one missing variable keeps
		// the whole update from running.
		assertNull(query("SELECT TEMP FROM U_PER WHERE ID=2"));

		set("UP.Speed=77");
		// CONCAT yields NULL while either column is NULL, so this waits until both values are in
		// row 2: 33.5 and 77 give "33.5/77".
		await(() -> "33.5/77".equals(query("SELECT CONCAT(TEMP, '/', SPEED) FROM U_PER WHERE ID=2")));
		assertNull(query("SELECT TEMP FROM U_PER WHERE ID=1"));
	}

	/**
	 * Four update actions, TRIG0 to TRIG3, use TRIGGER_TYPE 0 to 3, and the read action TRIGR uses
	 * type 1; all are launched by TG.T. Each update copies TG.V into row 1 of its own table, so a
	 * table's V shows whether its trigger fired and with which value.
	 */
	@Test
	void triggersLaunchOnlyOnTheirOwnKindOfChange() throws Exception {
		StringBuilder config = new StringBuilder();
		for (int type = 0; type <= 3; type++) {
			sql("DROP TABLE IF EXISTS TRIG" + type, "CREATE TABLE TRIG" + type + " (ID INT PRIMARY KEY, V INT)",
					"INSERT INTO TRIG" + type + " VALUES (1, NULL)");
			config.append(("ACTIONS.TRIG#.IS_DB2PLC=false\nACTIONS.TRIG#.TRIGGER=TG.T\nACTIONS.TRIG#.TRIGGER_TYPE=#\n"
					+ "ACTIONS.TRIG#.INDEX_COLUMN_NAME=ID\nACTIONS.TRIG#.INDEX_VARIABLE=TG.Id\n"
					+ "ACTIONS.TRIG#.COLUMNS.0.NAME=V\nACTIONS.TRIG#.COLUMNS.0.VARIABLE=TG.V\n").replace("#", "" + type));
		}
		sql("DROP TABLE IF EXISTS TRIGR", "CREATE TABLE TRIGR (ID INT PRIMARY KEY, V INT)", "INSERT INTO TRIGR VALUES (1, 42)");
		config.append("ACTIONS.TRIGR.IS_DB2PLC=true\nACTIONS.TRIGR.TRIGGER=TG.T\nACTIONS.TRIGR.TRIGGER_TYPE=1\n"
				+ "ACTIONS.TRIGR.INDEX_COLUMN_NAME=ID\nACTIONS.TRIGR.INDEX_VARIABLE=TG.Id\n"
				+ "ACTIONS.TRIGR.COLUMNS.0.NAME=V\nACTIONS.TRIGR.COLUMNS.0.VARIABLE=TG.Read\n");
		// the first value of the trigger arms it and launches nothing
		set("TG.Id=1", "TG.V=1", "TG.T=5");
		// TG.T=5 is set before start, so the subscription made at start gets 5 as an initial
		// value, not as a change.
		start(config.toString());
		// Only TRIGR is listed, because this statistic names readers and the four TRIG actions are
		// updates.
		assertEquals("TRIGR / ", service.getStatistic("DBReader Started"));
		Thread.sleep(300);
		assertEquals("-,-,-,-", triggered());
		assertNull(value("TG.Read"));

		set("TG.V=2", "TG.T=6"); // rising
		// The trigger goes from 5 to 6: types 0 and 1 write 2, and type 1 also launches the read
		// that brings 42. Types 2 and 3 stay unset.
		await(() -> "2,2,-,-".equals(triggered()) && "42".equals(value("TG.Read")));
		set("TG.V=3", "TG.T=4"); // falling
		// TG.V is set before TG.T, so the launched update sees 3. The trigger goes from 6 to 4:
		// types 0 and 2 write 3, while type 1 keeps the 2 from the rise.
		await(() -> "3,2,3,-".equals(triggered()));
		set("TG.V=4", "TG.T="); // bad quality
		// An empty value keeps the last trigger value 4 with quality 0 (Device.setValue). Only
		// type 3 launches and writes 4; type 0 does not, since the value itself is unchanged.
		await(() -> "3,2,3,4".equals(triggered()));
		Thread.sleep(300);
		assertEquals("3,2,3,4", triggered());
	}

	/**
	 * Builds "V0,V1,V2,V3" from the four TRIG tables in one row, with '-' where V is still NULL;
	 * for example "2,2,-,-" after the first rise.
	 */
	private String triggered() {
		return query("SELECT CONCAT_WS(',', (SELECT IFNULL(V, '-') FROM TRIG0), (SELECT IFNULL(V, '-') FROM TRIG1),"
				+ " (SELECT IFNULL(V, '-') FROM TRIG2), (SELECT IFNULL(V, '-') FROM TRIG3))");
	}

	/**
	 * USER_REQUEST holds a base64-encoded SELECT. A {variable} placed after a column names the
	 * variable that receives that column, and a {variable} elsewhere is filled in from that
	 * variable, as F2 does with FR2.Id.
	 */
	@Test
	void freeReadsWriteTheSelectedColumns() throws Exception {
		sql("DROP TABLE IF EXISTS FREE_R", "CREATE TABLE FREE_R (ID INT PRIMARY KEY, TEMP DOUBLE, SPEED INT)",
				"INSERT INTO FREE_R VALUES (1, 21.5, 120), (2, 35, 80)");
		set("FR2.Id=2");
		start("ACTIONS.F1.IS_DB2PLC=true\nACTIONS.F1.IS_PERIODIC=true\nACTIONS.F1.INTERVAL=100\nACTIONS.F1.TRIGGER_TYPE=0\n"
				+ "ACTIONS.F1.IS_THE_USER_REQUEST_USED=true\nACTIONS.F1.USER_REQUEST="
				+ base64("SELECT TEMP{FR1.Temp},SPEED{FR1.Speed} FROM FREE_R WHERE ID=1")
				+ "\nACTIONS.F2.IS_DB2PLC=true\nACTIONS.F2.IS_PERIODIC=true\nACTIONS.F2.INTERVAL=100\nACTIONS.F2.TRIGGER_TYPE=0\n"
				+ "ACTIONS.F2.IS_THE_USER_REQUEST_USED=true\nACTIONS.F2.USER_REQUEST="
				+ base64("SELECT TEMP{FR2.Temp}, SPEED{FR2.Speed} FROM FREE_R WHERE ID={FR2.Id}")
				+ "\nACTIONS.F3.IS_DB2PLC=true\nACTIONS.F3.IS_PERIODIC=true\nACTIONS.F3.INTERVAL=100\nACTIONS.F3.TRIGGER_TYPE=0\n"
				+ "ACTIONS.F3.IS_THE_USER_REQUEST_USED=true\nACTIONS.F3.USER_REQUEST=" + base64("SELECT SPEED{FR3.Speed} FROM FREE_R") + "\n");
		assertEquals("F1 / F2 / F3 / ", service.getStatistic("DBReader Started"));
		// F3 has no WHERE and is expected to deliver the first row's SPEED, 120. F2's DOUBLE 35
		// arrives as "35.0".
		await(() -> "21.5".equals(value("FR1.Temp")) && "120".equals(value("FR1.Speed"))
				&& "35.0".equals(value("FR2.Temp")) && "80".equals(value("FR2.Speed")) && "120".equals(value("FR3.Speed")));
	}

	@Test
	void freeUpdateWritesTheVariablesIntoTheRow() throws Exception {
		sql("DROP TABLE IF EXISTS FREE_U", "CREATE TABLE FREE_U (ID INT PRIMARY KEY, TEMP DOUBLE, SPEED INT)",
				"INSERT INTO FREE_U VALUES (1, NULL, NULL), (2, NULL, NULL)");
		set("FU.Id=2", "FU.Temp=44.5", "FU.Speed=99");
		start("ACTIONS.FU.IS_DB2PLC=false\nACTIONS.FU.IS_PERIODIC=true\nACTIONS.FU.INTERVAL=100\nACTIONS.FU.TRIGGER_TYPE=0\n"
				+ "ACTIONS.FU.IS_THE_USER_REQUEST_USED=true\nACTIONS.FU.USER_REQUEST="
				+ base64("UPDATE FREE_U SET TEMP={FU.Temp},SPEED={FU.Speed} WHERE ID={FU.Id}")
				+ "\nACTIONS.ALL.IS_DB2PLC=false\nACTIONS.ALL.IS_PERIODIC=true\nACTIONS.ALL.INTERVAL=100\nACTIONS.ALL.TRIGGER_TYPE=0\n"
				+ "ACTIONS.ALL.IS_THE_USER_REQUEST_USED=true\nACTIONS.ALL.USER_REQUEST=" + base64("UPDATE FREE_U SET SPEED={FU.Speed}") + "\n");
		await(() -> "44.5/99".equals(query("SELECT CONCAT(TEMP, '/', SPEED) FROM FREE_U WHERE ID=2")));
		await(() -> "99".equals(query("SELECT SPEED FROM FREE_U WHERE ID=1")));
		// Row 1's TEMP stays NULL because only FU sets TEMP, and FU matched row 2.
		assertNull(query("SELECT TEMP FROM FREE_U WHERE ID=1"));
	}

	@Test
	void actionStatusAndStatisticsFollowAFailureAndItsRepair() throws Exception {
		sql("DROP TABLE IF EXISTS ST", "CREATE TABLE ST (ID INT PRIMARY KEY, TEMP DOUBLE)", "INSERT INTO ST VALUES (1, 5.5)");
		// Listeners run on the service's threads while the test reads the list.
		List<String> statuses = Collections.synchronizedList(new ArrayList<>());
		TFProcess.getProcess().getChannel().subscribe(new String[] { "ST.Status" },
				(value, name) -> statuses.add(((IData) value).getString()));
		// Throws when 6.5 is written into ST.Temp. Device.write publishes on the channel without
		// catching, so the exception reaches the service's write call.
		TFProcess.getProcess().getChannel().subscribe(new String[] { "ST.Temp" }, (value, name) -> {
			if ("6.5".equals(((IData) value).getString())) {
				throw new IllegalStateException("write refused");
			}
		});
		start("""
				ACTIONS.ST.IS_DB2PLC=true
				ACTIONS.ST.IS_PERIODIC=true
				ACTIONS.ST.INTERVAL=100
				ACTIONS.ST.TRIGGER_TYPE=0
				ACTIONS.ST.ACTION_STATUS=ST.Status
				ACTIONS.ST.COLUMNS.0.NAME=TEMP
				ACTIONS.ST.COLUMNS.0.VARIABLE=ST.Temp
				ACTIONS.ST.COLUMNS.1.NAME=MODE
				ACTIONS.ST.COLUMNS.1.VARIABLE=ST.Mode
				""");
		// an unknown column: [RD-DBR-02], error 22
		await(() -> service.getError() == 22 && "22".equals(value("ST.Status")));
		assertTrue(service.getStatistic("Runtime Error").contains("[RD-DBR-02]"));
		assertEquals(List.of("0", "1", "22"), statuses.subList(0, 3));
		// The failed read writes no column, not even TEMP, which exists.
		assertNull(value("ST.Temp"));

		// fixed data clears the error
		sql("ALTER TABLE ST ADD COLUMN MODE INT DEFAULT 7");
		await(() -> "7".equals(value("ST.Mode")) && service.getError() == 0 && "0".equals(value("ST.Status")));
		assertEquals("5.5", value("ST.Temp"));
		assertEquals("No errors", service.getStatistic("Runtime Error"));
		assertTrue(service.getStatistic("Last DB Action").startsWith("Source:'ST' Detail:'Database read done'"));
		assertTrue(Long.parseLong(service.getStatistic("Number of DB Actions")) > 0);
		assertTrue(Long.parseLong(service.getStatistic("Number of Variable Updates")) > 0);

		// the PLC refuses the write: [RD-DBR-01], error 21
		sql("UPDATE ST SET TEMP=6.5");
		await(() -> service.getError() == 21 && "21".equals(value("ST.Status")));
		assertTrue(service.getStatistic("Runtime Error").contains("[RD-DBR-01] value update failed. write refused"));
	}

	@Test
	void lostConnectionIsRecoveredByTheGuard() throws Exception {
		sql("DROP TABLE IF EXISTS REC", "CREATE TABLE REC (ID INT PRIMARY KEY, TEMP DOUBLE)", "INSERT INTO REC VALUES (1, 1.5)");
		start("ACTIONS.REC.IS_DB2PLC=true\nACTIONS.REC.IS_PERIODIC=true\nACTIONS.REC.INTERVAL=100\nACTIONS.REC.TRIGGER_TYPE=0\n"
				+ "ACTIONS.REC.COLUMNS.0.NAME=TEMP\nACTIONS.REC.COLUMNS.0.VARIABLE=RC.Temp\n");
		await(() -> "1.5".equals(value("RC.Temp")));

		// the service's connection is the one in database test besides this test's own
		await(() -> "1".equals(query("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE DB='test' AND ID <> CONNECTION_ID()")));
		sql("KILL " + query("SELECT ID FROM information_schema.PROCESSLIST WHERE DB='test' AND ID <> CONNECTION_ID()"),
				"UPDATE REC SET TEMP=2.5");
		await(() -> "2.5".equals(value("RC.Temp")));
		assertTrue(log.toString().contains("[RD-DBR-02] Could not read table or execute action, stop and restart service"));
		// Two occurrences of RecipeDB::start() in the log show that the service was started a
		// second time.
		assertTrue(log.toString().indexOf("RecipeDB::start()") < log.toString().lastIndexOf("RecipeDB::start()"));
		assertTrue(service.isServiceRunning());
	}

	@Test
	void cancelEndsThePeriodicTaskEvenOnABrokenConnection() throws Exception {
		Connection connection = DriverManager.getConnection("jdbc:mysql://" + ADDRESS + ":" + PORT + "/test", "root", "");
		PreparedStatement statement = connection.prepareStatement("SELECT 1");
		connection.close();
		Timer timer = new Timer(true);
		new DBReader(connection, 10000, "BROKEN", statement, null, null, null, false, null, 60000, timer, null).cancel();
		// Timer.purge() returns how many cancelled tasks it removed from the queue, so 1 means the
		// reader had one task scheduled and cancel() cancelled it.
		assertEquals(1, timer.purge());
	}

	@Test
	void stopEndsTasksTriggersConnectionAndStatistics() throws Exception {
		sql("DROP TABLE IF EXISTS SP", "CREATE TABLE SP (ID INT PRIMARY KEY, V INT)", "INSERT INTO SP VALUES (1, NULL)");
		set("SP.Id=1", "SP.V=1", "SP.T=1");
		start("""
				ACTIONS.SP.IS_DB2PLC=false
				ACTIONS.SP.TRIGGER=SP.T
				ACTIONS.SP.TRIGGER_TYPE=0
				ACTIONS.SP.INDEX_COLUMN_NAME=ID
				ACTIONS.SP.INDEX_VARIABLE=SP.Id
				ACTIONS.SP.COLUMNS.0.NAME=V
				ACTIONS.SP.COLUMNS.0.VARIABLE=SP.V
				""");
		assertEquals("SP / ", service.getStatistic("DBUpdater Started"));
		set("SP.V=5", "SP.T=2");
		await(() -> "5".equals(query("SELECT V FROM SP")));
		int connections = Integer.parseInt(query("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE DB='test'"));

		service.getContext().stop();
		assertEquals("", service.getStatistic("DBUpdater Started"));
		assertEquals("0", service.getStatistic("Number of DB Actions"));
		assertEquals(0, service.getError());
		// One session fewer once stop has closed the service's connection.
		await(() -> ("" + (connections - 1)).equals(query("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE DB='test'")));
		set("SP.V=6", "SP.T=3");
		Thread.sleep(300);
		assertEquals("5", query("SELECT V FROM SP"));
		service = null;
	}
}
