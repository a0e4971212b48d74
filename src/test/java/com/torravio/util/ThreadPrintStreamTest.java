/*
 * Checks that, after init, text each thread writes to System.out or System.err is kept per thread,
 * that get returns and clears it, and that deinit puts the original streams back.
 */
package com.torravio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.PrintStream;

import org.junit.Test;

public class ThreadPrintStreamTest
{

	@Test
	public void keepsEachThreadsTextUntilReadAndRestoresStreams() throws Exception
	{
		// Kept so the closing assertSame checks can show that deinit restored these exact streams.
		final PrintStream out = System.out;
		final PrintStream err = System.err;
		ThreadPrintStream.init();
		try
		{
			final String[] other = new String[1];
			final Thread thread = new Thread(() ->
			{
				System.out.print("other");
				other[0] = ThreadPrintStream.get().toString();
			});
			System.out.print("out ");
			System.err.print("err");
			thread.start();
			thread.join();
			assertEquals("other", other[0]);
			// Out and err text share one buffer per thread, in write order.
			assertEquals("out err", ThreadPrintStream.get().toString());
			// A second read is empty, so get also clears the buffer.
			assertEquals("", ThreadPrintStream.get().toString());
		}
		finally
		{
			ThreadPrintStream.deinit();
		}
		assertSame(out, System.out);
		assertSame(err, System.err);
	}

}
