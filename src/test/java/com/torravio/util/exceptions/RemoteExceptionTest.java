/*
 * Checks that RemoteException joins the class name from the first line of the trace text with the
 * given message, turns each "at" line into a stack frame, and falls back to its own message and
 * trace when the text has no space.
 */
package com.torravio.util.exceptions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RemoteExceptionTest
{

	@Test
	public void rebuildsMessageAndFramesWithLineNumbers()
	{
		final RemoteException e = new RemoteException("failed", "java.io.IOException: boom\n"
				+ "\tat com.acme.Server.handle(Server.java:42)\n"
				+ "\tat java.lang.Thread.run0(Native Method)\n"
				+ "\tat com.acme.Main.main(Main.java:7)\n");
		// The class name before the colon is kept, and the remote message "boom" is replaced by
		// "failed".
		assertEquals("java.io.IOException: failed", e.getMessage());
		// The Native Method frame is left out of the expected frames, so lines without a file and
		// line number are dropped.
		assertArrayEquals(new StackTraceElement[] {
				new StackTraceElement("com.acme.Server", "handle", "Server.java", 42),
				new StackTraceElement("com.acme.Main", "main", "Main.java", 7) }, e.getStackTrace());
	}

	@Test
	public void leavesTraceTextWithoutSpaceUnparsed()
	{
		final RemoteException e = new RemoteException("failed", "java.io.IOException");
		assertEquals("failed", e.getMessage());
		// Unparsed text leaves the local stack trace, whose top frame is this test class.
		assertEquals(RemoteExceptionTest.class.getName(), e.getStackTrace()[0].getClassName());
	}

}
