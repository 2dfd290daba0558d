/*
 * Holds a proxy host, port, user name and password, all as text and all null from the no-argument
 * constructor. equals and hashCode both cover every field.
 */
package com.hp.oo.entities.http;

import java.util.Objects;

public class OOProxy {
    private String proxyHost;

    /**
     * Text; OOHttpClientInputsBase.setProxyPort trims and parses such a value, turning null or
     * empty into -1 and throwing NumberFormatException on other non-numeric text.
     */
    private String proxyPort;

    private String proxyUsername;

    private String proxyPassword;

    public OOProxy() {
    }

    /**
     * Takes the values as given, null included, with no check.
     */
    public OOProxy(String proxyHost, String proxyPort, String proxyUsername, String proxyPassword) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OOProxy ooProxy = (OOProxy) o;
        return Objects.equals(proxyHost, ooProxy.proxyHost) && Objects.equals(proxyPort, ooProxy.proxyPort)
                && Objects.equals(proxyUsername, ooProxy.proxyUsername)
                && Objects.equals(proxyPassword, ooProxy.proxyPassword);
    }

    @Override
    public int hashCode() {
        return Objects.hash(proxyHost, proxyPort, proxyUsername, proxyPassword);
    }
}
