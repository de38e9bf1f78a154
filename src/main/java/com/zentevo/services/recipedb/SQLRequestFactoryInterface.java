/*
 * Describes one database dialect: setters for server, port, user, password and database name, a
 * getConnection that can throw SQLException, builders of read and update SQL text, and a
 * soft-disconnection flag.
 */
package com.zentevo.services.recipedb;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Map;

public interface SQLRequestFactoryInterface
{
  void setServerName(String iServerName);
  void setPort(String iPort);
  void setUser(String iUser);
  void setPassword(String iPassword);
  void setDatabaseName(String iDatabaseName);
  Connection getConnection() throws SQLException;
  String getReadRequest(String iTemplateRequest, Map iDynVariablesNames);
  String getReadRequest(String iTableName,Enumeration iFieldNames, String iWhereClause);
  String getUpdateRequest(String iTableName, Enumeration iFieldNames, String iWhereClause);
  boolean isSoftDisconnectionCase();
}
