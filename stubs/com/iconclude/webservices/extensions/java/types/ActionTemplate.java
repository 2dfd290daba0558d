/* Stand-in for the action server SDK (the server provides the real one): only the members the actions call. */
package com.iconclude.webservices.extensions.java.types;

public class ActionTemplate {
    private String description;
    private Map parameters;
    private Map resultFields;
    private Map responses;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map getParameters() {
        return parameters;
    }

    public void setParameters(Map parameters) {
        this.parameters = parameters;
    }

    public Map getResultFields() {
        return resultFields;
    }

    public void setResultFields(Map resultFields) {
        this.resultFields = resultFields;
    }

    public Map getResponses() {
        return responses;
    }

    public void setResponses(Map responses) {
        this.responses = responses;
    }
}
