/*
 * A plain holder for credentials: user name, password, domain and an AuthType that starts as
 * BASIC. Two instances are equal when all four fields match, and hashCode uses the same four
 * fields, so instances used as map keys must not change while stored.
 */
package com.hp.oo.entities.http;

import java.util.Objects;

public class OOAuthentication {
    private String username;

    private String password;

    private String domain;

    private AuthType authType = AuthType.BASIC;

    public OOAuthentication() {
    }

    /**
     * Leaves domain null; a null authType here replaces the BASIC default with null.
     */
    public OOAuthentication(String username, String password, AuthType authType) {
        this.username = username;
        this.password = password;
        this.authType = authType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public void setAuthType(AuthType authType) {
        this.authType = authType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OOAuthentication that = (OOAuthentication) o;
        return Objects.equals(username, that.username) && Objects.equals(password, that.password)
                && Objects.equals(domain, that.domain) && authType == that.authType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, password, domain, authType);
    }
}
