/*
 * Checks without a database that FactorySelector maps driver names to factories, and that the
 * MySQL factory builds read and update SQL from a template or from table, column and index names.
 */
package com.zentevo.services.recipedb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zentevo.services.recipedb.factories.MySqlRequestFactory;
import com.zentevo.services.recipedb.factories.Oracle8iRequestFactory;
import com.zentevo.services.recipedb.factories.SqlServerRequestFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class RequestFactoryTest {
	private final SQLRequestFactoryInterface factory = FactorySelector.getFactory("mysql");

	@Test
	void selectsAFactoryForEachKnownName() {
		assertEquals(MySqlRequestFactory.class, factory.getClass());
		assertEquals(SqlServerRequestFactory.class, FactorySelector.getFactory("SQL_Server").getClass());
		assertEquals(Oracle8iRequestFactory.class, FactorySelector.getFactory("Oracle_8i").getClass());
		assertEquals(Oracle8iRequestFactory.class, FactorySelector.getFactory("oracle").getClass());
		// An unknown or null name gives null instead of throwing.
		assertNull(FactorySelector.getFactory("db2"));
		assertNull(FactorySelector.getFactory(null));
	}

	@Test
	void templateGivesTheRequestAndTheColumnsVariables() {
		Map map = new HashMap();
		// Each {variable} is cut from the request, and its preceding column is mapped to it: TEMP
		// to PLC1.Temp, SPEED to PLC1.Speed.
		assertEquals("SELECT TEMP,SPEED FROM RECIPE WHERE ID=1",
				factory.getReadRequest("SELECT TEMP{PLC1.Temp},SPEED{PLC1.Speed} FROM RECIPE WHERE ID=1", map));
		assertEquals(Map.of("TEMP", "PLC1.Temp", "SPEED", "PLC1.Speed"), map);

		map.clear();
		assertEquals("SELECT A FROM T WHERE ID IN ( SELECT B FROM U)",
				factory.getReadRequest("SELECT A{P.A} FROM T WHERE ID IN ( SELECT B{P.B} FROM U)", map));
		assertEquals(Map.of("A", "P.A", "B", "P.B"), map);

		// A brace left unclosed makes the whole template invalid, and the result is null.
		assertNull(factory.getReadRequest("SELECT TEMP{PLC1.Temp FROM RECIPE}", new HashMap()));
	}

	@Test
	void buildsReadAndUpdateRequests() {
		// elements() is called for each request because an Enumeration can be walked only once.
		Vector columns = new Vector(java.util.List.of("TEMP", "SPEED"));
		// An index column adds "WHERE ID=?", while null leaves the WHERE clause out.
		assertEquals("SELECT TEMP,SPEED FROM RECIPE WHERE ID=?", factory.getReadRequest("RECIPE", columns.elements(), "ID"));
		assertEquals("SELECT TEMP,SPEED FROM RECIPE", factory.getReadRequest("RECIPE", columns.elements(), null));
		assertEquals("UPDATE RECIPE SET TEMP=?,SPEED=? WHERE ID=?", factory.getUpdateRequest("RECIPE", columns.elements(), "ID"));
		assertEquals("UPDATE RECIPE SET TEMP=?,SPEED=?", factory.getUpdateRequest("RECIPE", columns.elements(), null));
	}
}
