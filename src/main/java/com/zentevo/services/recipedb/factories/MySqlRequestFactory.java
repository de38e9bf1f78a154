/*
 * Opens MySQL JDBC connections: the constructor creates the data source, and each getConnection
 * call reapplies the current server, port, database and credentials before connecting.
 */
package com.zentevo.services.recipedb.factories;

import com.mysql.cj.jdbc.MysqlDataSource;
import com.zentevo.services.recipedb.BaseSQLRequestFactory;

import java.sql.Connection;
import java.sql.SQLException;

public class MySqlRequestFactory extends BaseSQLRequestFactory {

	public MySqlRequestFactory() {
		dataSource = new MysqlDataSource();
	}

	/**
	 * A non-numeric or null port makes parseInt throw NumberFormatException before any connection
	 * is tried.
	 */
	public Connection getConnection() throws SQLException {
		((MysqlDataSource) dataSource).setServerName(serverName);
		((MysqlDataSource) dataSource).setPortNumber(Integer.parseInt(port));
		((MysqlDataSource) dataSource).setDatabaseName(databaseName);
		((MysqlDataSource) dataSource).setUser(user);
		((MysqlDataSource) dataSource).setPassword(password);

		return dataSource.getConnection();

	}

}
