package uy.edu.solleren.forrest.forrestloganalyser.exceptions;

/**
 * Thrown when loading the JDBC driver, opening or closing a connection, or reading the next match id fails.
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
