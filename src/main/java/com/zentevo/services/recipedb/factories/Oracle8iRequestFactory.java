/*
 * Creates an OracleDataSource once and, on each connection request, configures it from inherited
 * server, port, database and credential fields.
 */
package com.zentevo.services.recipedb.factories;

import com.zentevo.services.recipedb.BaseSQLRequestFactory;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleDataSource;

public class Oracle8iRequestFactory extends BaseSQLRequestFactory {
	public Oracle8iRequestFactory() throws SQLException {
		dataSource = new OracleDataSource();

	}

	public Connection getConnection() throws SQLException {
		((OracleDataSource) dataSource).setURL(new StringBuffer().append(
				"jdbc:oracle:thin:@").append(serverName).append(":").append(
				port).append(":").append(databaseName).toString());

		((OracleDataSource) dataSource).setUser(user);
		((OracleDataSource) dataSource).setPassword(password);

		return dataSource.getConnection();

	}

	/**
	 * Constant true for this factory.
	 */
	public boolean isSoftDisconnectionCase() {
		return true;
	}

}
