/*
 * Picks an SQL request factory from a configured database type name, compared without regard to
 * case; "Oracle" and "Oracle_8i" both give the Oracle 8i factory.
 */
package com.zentevo.services.recipedb;

import com.zentevo.services.recipedb.factories.MySqlRequestFactory;
import com.zentevo.services.recipedb.factories.Oracle8iRequestFactory;
import com.zentevo.services.recipedb.factories.SqlServerRequestFactory;

public class FactorySelector
{


  public static SQLRequestFactoryInterface getFactory(String iSelectorValue)
  {
    BaseSQLRequestFactory factory = null;
    try
    {
      if(iSelectorValue.equalsIgnoreCase("mysql"))
      {
        factory = new MySqlRequestFactory();
      }
      else if(iSelectorValue.equalsIgnoreCase("SQL_Server"))
      {
        factory = new SqlServerRequestFactory();
      }
      else if(iSelectorValue.equalsIgnoreCase("Oracle_8i"))
      {
        factory = new Oracle8iRequestFactory();
      }
      else if(iSelectorValue.equalsIgnoreCase("Oracle"))
      {
        factory = new Oracle8iRequestFactory();
      }
    }
    catch (Exception e ) {
      // the factory could not be created: null is returned
    }
    // Null comes back for an unrecognized name or a failed construction; a null name also ends
    // here as null, because its NullPointerException is caught by the catch above.
    return factory;
  }

}
