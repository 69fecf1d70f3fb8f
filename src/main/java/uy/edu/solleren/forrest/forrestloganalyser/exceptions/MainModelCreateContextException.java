/*
 * Thrown when the XML configuration cannot be read into the shared context.
 */
package uy.edu.solleren.forrest.forrestloganalyser.exceptions;

public class MainModelCreateContextException extends Exception
{
	public MainModelCreateContextException()
	{
	}
	
	public MainModelCreateContextException(String msg)
	{
		super(msg);
	}
}
