/*
 * Renders a throwable's printStackTrace output into a String through a StringWriter; asText passes
 * null through, while stackTraceToString needs a non-null throwable.
 */
package com.solroria.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/** The printStackTrace text of a throwable. */
public final class StackTraces {

    private StackTraces() {
    }

    public static CharSequence asText(Throwable t) {
        return t == null ? null : stackTraceToString(t);
    }

    public static String stackTraceToString(Throwable t) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        // Makes sure everything printStackTrace wrote is in sw before it is read.
        pw.flush();
        return sw.toString();
    }
}
