/*
 * Describes a target either as one whole URI string or as protocol, host, port and operation URI
 * parts; each constructor fills one form and leaves the other null. Nothing here joins parts into
 * a URI or splits a URI into parts. equals and hashCode use all five fields, so a whole-URI
 * instance and a parts instance for the same target are not equal.
 */
package com.hp.oo.entities.http;

import java.util.Objects;

public class OOUri {
    private String uri;

    private String protocol;

    private String host;

    /**
     * Text, not parsed.
     */
    private String port;

    private String operationUri;

    public OOUri() {
    }

    /**
     * Only uri is set; protocol, host, port and operationUri stay null.
     */
    public OOUri(String uri) {
        this.uri = uri;
    }

    public OOUri(String protocol, String host, String port, String operationUri) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.operationUri = operationUri;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getOperationUri() {
        return operationUri;
    }

    public void setOperationUri(String operationUri) {
        this.operationUri = operationUri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OOUri ooUri = (OOUri) o;
        return Objects.equals(uri, ooUri.uri) && Objects.equals(protocol, ooUri.protocol)
                && Objects.equals(host, ooUri.host) && Objects.equals(port, ooUri.port)
                && Objects.equals(operationUri, ooUri.operationUri);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, protocol, host, port, operationUri);
    }
}
