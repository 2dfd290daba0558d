/* Stand-in for the action server SDK (the server provides the real one): only the members the actions call. */
package com.iconclude.webservices.extensions.java.types;

public class ActionRequest {
    private Map parameters = new Map();

    public Map getParameters() {
        return parameters;
    }

    public void setParameters(Map parameters) {
        this.parameters = parameters;
    }
}
