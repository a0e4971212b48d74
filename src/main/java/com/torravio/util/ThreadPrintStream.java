package com.torravio.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * Print stream that keeps a separate buffer for each thread. toString()
 * returns and clears the buffer of the calling thread.
 */
public class ThreadPrintStream extends PrintStream
{

	/**
	 * Sink for every thread's writes; each thread's bytes go to its own buffer, so output from one
	 * thread never shows up in another thread's toString().
	 */
	public static class ThreadOutputStream extends OutputStream
	{
		ThreadLocal<ByteArrayOutputStream> buffers = new ThreadLocal<ByteArrayOutputStream>()
		{

			@Override
			protected ByteArrayOutputStream initialValue()
			{
				return new ByteArrayOutputStream();
			}

		};

		@Override
		public void write(int b) throws IOException
		{
			this.buffers.get().write(b);
		}

	}

	/**
	 * Captured when the class is initialized, which happens before init() can replace System.out,
	 * so deinit() restores the streams that were in place then.
	 */
	private static final PrintStream orignalOut = System.out;

	private static final PrintStream orignalErr = System.err;

	private static ThreadPrintStream tps = null;

	/**
	 * Redirects System.out and System.err to the shared instance.
	 * @return the original System.out
	 */
	public static PrintStream init()
	{
		System.setOut(ThreadPrintStream.get());
		System.setErr(ThreadPrintStream.get());
		return ThreadPrintStream.orignalOut;
	}

	public static void deinit()
	{
		System.setOut(ThreadPrintStream.orignalOut);
		System.setErr(ThreadPrintStream.orignalErr);
	}

	/**
	 * @return the shared instance, created on first use
	 */
	public static ThreadPrintStream get()
	{
		if (ThreadPrintStream.tps == null)
		{
			try
			{
				ThreadPrintStream.tps = new ThreadPrintStream();
			}
			catch (UnsupportedEncodingException e)
			{
				throw new Error(e);
			}
		}
		return ThreadPrintStream.tps;
	}

	private ThreadPrintStream() throws UnsupportedEncodingException
	{
		// Autoflush is on, and the encoding must match the decoding in toString().
		super(new ThreadOutputStream(), true, "UTF-8"); //$NON-NLS-1$
	}

	@Override
	public String toString()
	{
		// Reads only the calling thread's buffer; writes from other threads stay in their own
		// buffers.
		final ByteArrayOutputStream os = ((ThreadOutputStream) this.out).buffers.get();
		try
		{
			final String string = os.toString("UTF-8"); //$NON-NLS-1$
			// Reset after decoding, so each call returns only what was written since the previous
			// call on this thread.
			os.reset();
			return string;
		}
		catch (final UnsupportedEncodingException e)
		{
			throw new Error(e);
		}
	}

}
