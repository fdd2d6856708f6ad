/*
 * Checked exception that Convertor implementations throw when a value cannot be read from or
 * written to text.
 */
package ch.dunes.model.type;

public class ConvertorException extends Exception
{
	private static final long serialVersionUID = 1L;


	public ConvertorException(String message)
	{
		super(message);
	}


	public ConvertorException(String message, Throwable cause)
	{
		super(message, cause);
	}


	public ConvertorException(Throwable cause)
	{
		super(cause);
	}
}
