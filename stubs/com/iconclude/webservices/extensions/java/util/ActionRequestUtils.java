/* Stand-in for the action server SDK (the server provides the real one): only the members the actions call. */
package com.iconclude.webservices.extensions.java.util;

import com.iconclude.webservices.extensions.java.types.ActionRequest;

public class ActionRequestUtils {
    public static String resolveStringParam(ActionRequest request, String name) {
        Object value = request.getParameters().map(name);
        return value == null ? "" : value.toString();
    }
}
