/*
 * A logging facade: each level method (v, d, i, w, e, wtf) maps to an android.util.Log priority
 * and passes its arguments to one of two println overloads. One overload takes a format string
 * with arguments and the other takes a throwable. The tag may be any Object. wtf logs at ERROR and
 * then calls sendReport.
 */
package com.elrotec.plesk.mobile.utils;

public class DLog {

    private static void sendReport() {
    }

    /**
     * Every level method that takes a format string funnels here, so output handling for all
     * levels is changed in this one place.
     */
    public static void println(int priority, Object tagObject, String format, Object... args) {
    }

    /**
     * The throwable variants of all six level methods funnel here.
     */
    public static void println(int priority, Object tagObject, Throwable throwable) {
    }

    public static void assert1(boolean condition) {
    }

    public static void v(Object tagObject, String format, Object... args) {
        println(android.util.Log.VERBOSE, tagObject, format, args);
    }

    public static void d(Object tagObject, String format, Object... args) {
        println(android.util.Log.DEBUG, tagObject, format, args);
    }

    public static void i(Object tagObject, String format, Object... args) {
        println(android.util.Log.INFO, tagObject, format, args);
    }

    public static void w(Object tagObject, String format, Object... args) {
        println(android.util.Log.WARN, tagObject, format, args);
    }

    public static void e(Object tagObject, String format, Object... args) {
        println(android.util.Log.ERROR, tagObject, format, args);
    }

    /**
     * wtf reuses the ERROR priority and adds a report after logging.
     */
    public static void wtf(Object tagObject, String format, Object... args) {
		println(android.util.Log.ERROR, tagObject, format, args);
		sendReport();
    }

    public static void v(Object tagObject, Throwable throwable) {
        println(android.util.Log.VERBOSE, tagObject, throwable);
    }

    public static void d(Object tagObject, Throwable throwable) {
        println(android.util.Log.DEBUG, tagObject, throwable);
    }

    public static void i(Object tagObject, Throwable throwable) {
        println(android.util.Log.INFO, tagObject, throwable);
    }

    public static void w(Object tagObject, Throwable throwable) {
        println(android.util.Log.WARN, tagObject, throwable);
    }

    public static void e(Object tagObject, Throwable throwable) {
        println(android.util.Log.ERROR, tagObject, throwable);
    }

    public static void wtf(Object tagObject, Throwable throwable) {
        println(android.util.Log.ERROR, tagObject, throwable);
        sendReport();
    }

}
