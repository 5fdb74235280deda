/*
 * Renders a throwable's full stack trace, causes included, as one string by printing into a
 * StringWriter.
 */
package ru.solnonix.kiosk.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {
    public static String throwableToString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
