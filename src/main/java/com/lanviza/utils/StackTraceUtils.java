/*
 * Turns stack traces into strings. flattenStackTrace uses the standard printStackTrace output for
 * traces under 256 frames. Larger traces, typical of deep recursion, are printed frame by frame
 * with repeats dropped and a count of the dropped frames appended.
 */
package com.lanviza.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class StackTraceUtils {

	private static final int MAX_ALLOWED_STACK_SIZE = 256;

	private static void printStackTrace(StackTraceElement[] stackTrace, PrintWriter pw) {
		for (StackTraceElement elem : stackTrace) {
			pw.println(elem);
		}
	}

	public static String stackTraceToString(StackTraceElement[] stackTrace) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		printStackTrace(stackTrace, pw);
		return sw.toString();
	}

	/**
	 * Returns the text before the first newline, which is the exception line of a printed trace,
	 * or the whole string if it has no newline.
	 */
	public static String getStackTraceMessage(String stackTrace) {
		int pos = stackTrace.indexOf('\n');
		return pos >= 0 ? stackTrace.substring(0, pos) : stackTrace;
	}

	/**
	 * Keeps the first occurrence of each frame in order; frames A,B,A,B,C print A, B, C and then
	 * "... 2 more".
	 */
	private static void printStackTraceWithRemovedDuplicates(StackTraceElement[] stackTrace, PrintWriter oldTraceWriter) {

		Set<String> stackElements = new HashSet<String>(MAX_ALLOWED_STACK_SIZE + 8);
		int duplicateLines = 0;

		for (StackTraceElement el : stackTrace) {

			// translate to string
			String element = el.toString();

			// check duplicate
			if (!stackElements.contains(element)) {
				oldTraceWriter.println(element );
				stackElements.add(element);
			} else {
				duplicateLines++;
			}
		}

		if (duplicateLines > 0) {
			oldTraceWriter.println(String.format(Locale.ENGLISH, "        ... %d more", duplicateLines));
		}
	}


	public static String flattenStackTrace(Throwable t) {

		// serialize to string
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		// process stack trace if not too big
		StackTraceElement[] oldTrace = t.getStackTrace();
		// The short path includes the exception message and its causes, while the deduplicated
		// path prints frames only.
		if (oldTrace.length < MAX_ALLOWED_STACK_SIZE) {
			t.printStackTrace(pw);
			return sw.toString();
		}

		// remove duplicate lines from stack trace
		printStackTraceWithRemovedDuplicates(oldTrace, pw);

		return sw.toString();
	}

}
