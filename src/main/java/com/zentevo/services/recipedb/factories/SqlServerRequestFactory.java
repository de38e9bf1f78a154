/*
 * Opens SQL Server connections through a jTDS data source: each getConnection call copies the
 * inherited connection fields onto it, applies any configured charset, then connects.
 */
package com.zentevo.services.recipedb.factories;

import com.zentevo.framework.FCHMIConfig;
import com.zentevo.services.recipedb.BaseSQLRequestFactory;

import java.sql.Connection;
import java.sql.SQLException;

import net.sourceforge.jtds.jdbcx.JtdsDataSource;

public class SqlServerRequestFactory extends BaseSQLRequestFactory {

	public SqlServerRequestFactory() {
		dataSource = new JtdsDataSource();
	}

	/**
	 * Settings are reapplied on every call, so changed inherited fields take effect on the next
	 * connection; a non-numeric port throws NumberFormatException.
	 */
	public Connection getConnection() throws SQLException {
		((JtdsDataSource) dataSource).setServerName(serverName);
		((JtdsDataSource) dataSource).setPortNumber(Integer.parseInt(port));
		((JtdsDataSource) dataSource).setDatabaseName(databaseName);
		((JtdsDataSource) dataSource).setUser(user);
		((JtdsDataSource) dataSource).setPassword(password);
		((JtdsDataSource) dataSource).setSocketKeepAlive(true);
		String charset = FCHMIConfig.getProperty("jdbc.charset");
		// A missing property leaves the driver's charset unchanged.
		if (charset != null)
		{
			// an empty setting falls back to Latin-1
			if (charset.compareTo("") == 0)
					((JtdsDataSource) dataSource).setCharset("ISO-8859-1");
			else
				((JtdsDataSource) dataSource).setCharset(charset);
		}
		
		return dataSource.getConnection();
		
	}

}
