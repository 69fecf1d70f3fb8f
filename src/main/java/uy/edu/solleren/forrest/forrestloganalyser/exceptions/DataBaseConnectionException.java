package uy.edu.solleren.forrest.forrestloganalyser.exceptions;

/**
 * Thrown when loading the JDBC driver or opening or closing a connection fails.
 */
public class DataBaseConnectionException extends Exception
{
	public DataBaseConnectionException()
	{
	}
	
	public DataBaseConnectionException(String msg)
	{
		super(msg);
	}
}
