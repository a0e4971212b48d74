package com.torravio.util;

/**
 * Writes the library's warnings to System.err.
 */
public final class Debug
{

	/**
	 * Private constructor
	 */
	private Debug()
	{
		// Nothing
	}

	/** Writes a warning.
	 * @param message Message
	 */
	public static void warn(String message)
	{
		System.err.println(message);
	}

	/** Writes a warning and the stack trace of its cause.
	 * @param message Message
	 * @param t Cause
	 */
	public static void warn(String message, Throwable t)
	{
		System.err.println(message);
		t.printStackTrace(System.err);
	}

}
