/*
 * Request inputs of the older client API: the shared fields of OOHttpClientInputsBase plus a
 * method, which starts null, and an authentication type, which starts as DEFAULT.
 */
package com.hp.oo.content.commons.util.http;

public class OOHttpClientInputs extends OOHttpClientInputsBase {

    public enum Method {GET, GET_TO_FILE, POST, MULTIPART_POST, POST_RAW, PUT, PUT_BINARY, DELETE, HEAD, OPTIONS, TRACE}

    public enum AUTH_TYPE {BASIC, ANONYMOUS, FORM, SPRING_FORM, NTLM, DIGEST, KERBEROS, DEFAULT}

    private Method method;
    private AUTH_TYPE authType = AUTH_TYPE.DEFAULT;

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public AUTH_TYPE getAuthType() {
        return authType;
    }

    public void setAuthType(AUTH_TYPE authType) {
        this.authType = authType;
    }

    /**
     * Matches the enum name exactly, case included; an unknown name throws
     * IllegalArgumentException and null throws NullPointerException.
     */
    public void setAuthType(String authType) {
        setAuthType(AUTH_TYPE.valueOf(authType));
    }
}
