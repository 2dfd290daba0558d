/*
 * Small string helpers: reading named parameters from an ActionRequest as text, boolean or int
 * with defaults, turning null into empty, and turning a throwable's stack trace into a string.
 */
package com.hp.oo.utils;

import com.iconclude.webservices.extensions.java.types.ActionRequest;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtils {

    public static String resolveString(ActionRequest request, String name) {
        Object value = request.getParameters().map(name);
        // A missing parameter becomes "", so the resolve overloads see it as empty and return
        // their default.
        return value == null ? "" : value.toString();
    }

    public static boolean resolve(ActionRequest request, String name, boolean defaultValue) {
        String value = resolveString(request, name).trim();
        return isNull(value) ? defaultValue : Boolean.parseBoolean(value);
    }

    public static int resolve(ActionRequest request, String name, int defaultValue) {
        String value = resolveString(request, name).trim();
        // Non-numeric text throws NumberFormatException instead of falling back on the default.
        return isNull(value) ? defaultValue : Integer.parseInt(value);
    }

    public static String resolve(String value) {
        return value == null ? "" : value;
    }

    public static boolean isNull(String value) {
        // Whitespace is not empty: " " gives false.
        return value == null || value.isEmpty();
    }

    public static String toString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
