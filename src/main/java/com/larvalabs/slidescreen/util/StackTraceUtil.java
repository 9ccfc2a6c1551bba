/*
 * Turns a throwable's printed stack trace into a string, for reports and logs.
 */
package com.larvalabs.slidescreen.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraceUtil {

    /**
     * The throwable's stack trace, causes included, as printStackTrace would print it.
     */
    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        // The flush moves anything the PrintWriter still buffers into the StringWriter before it
        // is read.
        printWriter.flush();
        return writer.toString();
    }
}
