/*
 * Checked exception ProcesadorPartido throws after a failed database statement.
 */
package uy.edu.solleren.forrest.forrestloganalyser.exceptions;

public class ProcesarLogsException extends Exception
{
	public ProcesarLogsException()
	{
	}
	
	public ProcesarLogsException(String msg)
	{
		super(msg);
	}
}
