/*
 * Checked exception whose optional message is passed to Exception's constructor.
 */
package uy.edu.solleren.forrest.forrestloganalyser.exceptions;

public class ProcesarIndicadoresException extends Exception
{
	public ProcesarIndicadoresException()
	{
	}
	
	public ProcesarIndicadoresException(String msg)
	{
		super(msg);
	}
}
