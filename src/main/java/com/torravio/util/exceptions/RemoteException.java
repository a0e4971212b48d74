/*
 * Rebuilds an exception from a message and a stack trace received as text: the message gets the
 * trace's first word as a prefix, and any frames found in the text replace this exception's own
 * stack trace.
 */
package com.torravio.util.exceptions;

import java.util.Collection;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class RemoteException extends Exception {

	public RemoteException(String message, String stackTraceString) {
		super(getStackTraceMessage(stackTraceString, message));
		if (stackTraceString != null && stackTraceString.indexOf(" ") != -1)
			this.setStackTrace(this.parseStackTrace(stackTraceString));
	}

	private static String getStackTraceMessage(String stackTraceString, String message) {
		// For a trace beginning "java.io.IOException: boom" and message "m", the result is
		// "java.io.IOException: m"; with no space the message is kept as given.
		if (!StringUtils.isBlank(stackTraceString) && stackTraceString.indexOf(" ") != -1)
			return stackTraceString.substring(0, stackTraceString.indexOf(" ")) + " " + message;
		else
			return message;
	}

	private StackTraceElement[] parseStackTrace(String stackTraceString) {
		if (StringUtils.isBlank(stackTraceString))
			return new StackTraceElement[0];

		Collection<StackTraceElement> elements = new LinkedList<StackTraceElement>();

		// Frames without a numeric line number, such as "(Native Method)", do not match and are
		// dropped.
		Matcher matcher = Pattern.compile("at\\s+([\\w\\.]+)\\.([\\w]+)\\((.+):(\\d+)\\)").matcher(stackTraceString);
		while (matcher.find()) {
			int lineNumber = Integer.parseInt(matcher.group(4));
			elements.add(new StackTraceElement(matcher.group(1), matcher.group(2), matcher.group(3), lineNumber));
		}
		return elements.toArray(new StackTraceElement[] {});
	}

}
