// Stand-in for the licence library's ValidationException (not served by any registry).
package com.android.vending.licensing;

public class ValidationException extends Exception
{
	public ValidationException(String message)
	{
		super(message);
	}
}
