/*
 * Holds JDBC connection settings and one Connection that the rest of the program reads through
 * getConnection. The four-argument constructor loads the driver and connects at once. The
 * connection is switched to manual commit, so every caller must commit or roll back its own work.
 * The no-argument constructor leaves the connection null until makeConnection is called.
 */
package uy.edu.solleren.forrest.forrestloganalyser.model;

import java.sql.Connection;
import java.sql.DriverManager;

import uy.edu.solleren.forrest.forrestloganalyser.exceptions.DataBaseConnectionException;

public class DataBase
{
	private String url;
	private String driver;
	private String password;
	private String user;
	private Connection connection;
	
	public DataBase()
	{
		url = "";
		driver = "";
		password = "";
		user = "";
		connection = null;
	}
	
	public DataBase(String _url,
					String _driver,
					String _user,
					String _password) throws DataBaseConnectionException
	{
		url = _url;
		driver = _driver;
		password = _password;
		user = _user;
		
		// A new object's connection is still null here, so this constructor always connects.
		if (connection == null)
		{
			this.makeConnection();
		}
	}
	
	public Connection getConnection()
    {
        return connection;
    }

	public synchronized void makeConnection() throws DataBaseConnectionException
    {
	    try
        {
            // Loading the driver class by name lets the driver register itself with DriverManager
            // before getConnection runs.
            Class.forName(driver).newInstance();
            try
            {
            	connection = DriverManager.getConnection(url,user,password);
            	connection.setAutoCommit(false);
            }
            catch (Exception e)
            {
                throw new DataBaseConnectionException(
                          new StringBuffer("DataBase::makeConnection - Error al conectarse con la base - ")
                                .append(e.getMessage())
                                .toString());
            }
        }
        catch (DataBaseConnectionException e)
        {
            // Rethrown as is, so a connection failure keeps its own message instead of being
            // reported as a driver load error.
            throw e;
        }
        catch (Exception e)
        {
            throw new DataBaseConnectionException(
                                 new StringBuffer("DataBase::makeConnection - Error al cargar la clase - ")
                                .append(driver)
                                .append(" - ")
                                .append(e.getMessage())
                                .toString());
        }
    }
	
	public synchronized void closeConnection() throws  DataBaseConnectionException
    {
        try
        {
            // If no connection was ever made, the resulting NullPointerException is wrapped in the
            // same way.
            connection.close();
        }
        catch (Exception e)
        {
           throw new DataBaseConnectionException(
             new StringBuffer("DataBase::closeConnection - Error al Cerrar la conexion - ")
            .append(e.getMessage()).toString());
        }
    }
}
