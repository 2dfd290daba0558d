/* Stand-in for the action server SDK (the server provides the real one): only the members the actions call. */
package com.iconclude.webservices.extensions.java.types;

public class ActionResult extends Map {
    private int returnCode;
    private String exception = "";

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }
}
