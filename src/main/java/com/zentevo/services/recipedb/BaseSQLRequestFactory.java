package com.zentevo.services.recipedb;

import java.util.Enumeration;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Abstract base class for implementations of @see SQLRequestFactoryInterface
 * Factorize some code which is common to the different implementations.
 */

public abstract class BaseSQLRequestFactory implements SQLRequestFactoryInterface
{
    protected DataSource dataSource;

    /**
     * Database Server name
     */
    protected String serverName;
    /**
     * Port
     */
    protected String port;
    /**
     * user known by data base
     */
    protected String user;
    /**
     * user password
     */
    protected String password;
    /**
     * Name of the data base in the server
     */
    protected String databaseName;

    /**
     * Constructor: do nothing
     */
    public BaseSQLRequestFactory()
    {
    }

    public void setServerName( String name)
    {
        serverName = name;
    }
    public void setPort( String p)
    {
        port = p;
    }
    public void setUser( String u)
    {
        if (u.equals("")==true) return;
        user = u;
    }
    public void setPassword( String pwd)
    {
        if (pwd.equals("") ==true) return;
        password = pwd;
    }
    public void setDatabaseName( String name)
    {
        databaseName = name;
    }


    /**
     * Builds a read request (SELECT ...) to be passed to the SQL interface.
     * It is based on the request template passed is parameter.
     * The template request is compiled to extract the dynamic variable names
     * and store them in a parameter Map.
     * @param templateRequest template for the request
     * @param dynVariablesNames output parameter to store the dynamic variable names found
     * @return the SQL request (null if any syntax error)
     */
    public String getReadRequest( String templateRequest, Map dynVariablesNames)
    {
        String resultRequest;
        int beginStatementIndex = 0;
        int fromIndex;
        int openIndex;
        int beginSubStateIndex;
        int fieldStartIndex;
        int fieldEndIndex;
        int closeTempIndex;

        resultRequest ="";
        //... look and if exist dynamic variables in each statement
        while ((beginStatementIndex >= 0) && ((fromIndex = templateRequest.toUpperCase().indexOf( " FROM ", beginStatementIndex+1))>0))
        {
            String subState = templateRequest.substring( beginStatementIndex, fromIndex);
            beginSubStateIndex = 0 ;
            fieldEndIndex = fromIndex;
            for ( openIndex = subState.indexOf( "{", beginSubStateIndex);
                    ((openIndex > 0) && (openIndex < fieldEndIndex));
                    openIndex = subState.indexOf( "{", openIndex+1))
            {
                closeTempIndex = subState.indexOf( "}", openIndex);
                if ((openIndex >= closeTempIndex) || (closeTempIndex >= fieldEndIndex))
                {
                    //... wrong syntax: no name between { and } or no corresponding
                    //... "}" (between { and } or " FROM ")
                    return (null);
                }
                String dynVarName = subState.substring( openIndex+1, closeTempIndex);

                //... look for the start of the column name (either a space or a comma)
                fieldStartIndex = openIndex;
                while ((--fieldStartIndex >= beginSubStateIndex) && ((subState.charAt( fieldStartIndex) != ' ') && (subState.charAt( fieldStartIndex) != ',')));
                if (fieldStartIndex < beginSubStateIndex)
                {
                    //... in fact there is no variable field specified in this state
                    //...   => wrong syntax
                    return (null);
                }
                dynVariablesNames.put( subState.substring( fieldStartIndex+1, openIndex), dynVarName);
                //... remove dynamic variable syntax (i.e. {...}) from statement
                subState = new StringBuffer(subState.substring( 0, openIndex)).append( subState.substring( closeTempIndex+1)).toString();
                beginSubStateIndex = openIndex;
            }
            beginStatementIndex = templateRequest.toUpperCase().indexOf( " SELECT ", fromIndex+6);
            resultRequest = new StringBuffer(resultRequest).append( subState).append( templateRequest.substring( fromIndex,
                    (beginStatementIndex < 0) ? templateRequest.length() : beginStatementIndex)).toString();
        }

        return( resultRequest);
    }

    /**
     * Builds a select request to be passed to the SQL interface
     * @param tableName the name of the table for where to read the data
     * @param fieldNames the list of field names to place in the req.
     * @param whereClause the "WHERE clause" of the request. Null if not required
     * @return the SQL request
     */
    public String getReadRequest( String tableName, Enumeration fieldNames, String whereClause)
    {
        boolean isFirst = true;
        String resultRequest = "SELECT ";

        //... add all field names in the read request
        while (fieldNames.hasMoreElements())
        {
            String name = (String) fieldNames.nextElement();
            //... prepend each field name (excepted the first field) with a comma
            if (isFirst)
            {
                isFirst = false;
            }
            else
            {
                resultRequest = new StringBuffer( resultRequest).append( ",").toString();
            }
            resultRequest = new StringBuffer( resultRequest).append( name).toString();
        }
        //... add the "FROM tablename" segment
        resultRequest = new StringBuffer( resultRequest).append( " FROM ").append( tableName).toString();
        //... add the "WHERE wherecol=?" segment
        if (whereClause!=null)
            resultRequest = new StringBuffer( resultRequest).append( " WHERE ").append( whereClause).append( "=?").toString();
        return( resultRequest);
    }

    /**
     * Builds an update request to be passed to the SQL interface
     * @param tableName the name of the table for where to write the data
     * @param fieldNames the list of field names to update
     * @param whereClause the "WHERE clause"
     * @return the resulting request for updating data to the SQL interface
     */
    public String getUpdateRequest( String tableName, Enumeration fieldNames, String whereClause)
    {
        boolean isFirst = true;
        String resultRequest = "UPDATE "+tableName + " SET ";

        while (fieldNames.hasMoreElements())
        {
            String name = (String) fieldNames.nextElement();
            if (isFirst)
            {
                isFirst = false;
            }
            else
            {
                resultRequest = new StringBuffer( resultRequest).append( ",").toString();
            }
            resultRequest = new StringBuffer( resultRequest).append( name).append("=?").toString();
        }
        if (whereClause != null)
            resultRequest = new StringBuffer( resultRequest).append( " WHERE ").append(whereClause).append( "=?").toString();
        return(resultRequest);
    }

    /**
     * Return true if a soft disconnection is authorized, else false.
     * Default implementation of the interface
     * @return always false
     */
    public boolean isSoftDisconnectionCase()
    {
      return false;
    }
}
