/*
 * Lists the authentication schemes; fromValue needs the exact, case-sensitive constant name.
 */
package com.hp.oo.entities.http;

public enum AuthType {
    BASIC, ANONYMOUS, FORM, SPRING_FORM, NTLM, DIGEST, KERBEROS;

    public static AuthType fromValue(String val) {
        return valueOf(val);
    }
}
