/*
 * Holds the parts of one HTTP call as a mutable bean: target URI, authentication, proxy,
 * certificate settings, extra config, headers and query parameters. HttpUtils reads each part
 * through the getters and turns them into client inputs. The constructors fill different subsets
 * and leave the other fields null. equals and hashCode cover all seven fields and treat null as a
 * value, so two instances match only when every part matches.
 */
package com.hp.oo.entities.http;

public class OOHttp {
    private OOUri ooUri;

    private OOAuthentication ooAuthentication;

    private OOProxy ooProxy;

    private OOCertificate ooCertificate;

    private OOExtraConfig ooExtraConfig;

    /**
     * Header names mapped to values; kept apart from queryParams because HttpUtils passes the two
     * to different client-input calls.
     */
    private OOParams headers;

    private OOParams queryParams;

    /**
     * All fields start null. HttpUtils reads the URI and the proxy without null checks, and the
     * certificate when the protocol is https, so set these before building client inputs.
     */
    public OOHttp() {
    }

    /**
     * Leaves extra config, headers and query params null, so HttpUtils sets no timeout or URL
     * encoding and adds no headers or query params, but still sets UTF-8.
     */
    public OOHttp(OOUri ooUri, OOAuthentication ooAuthentication, OOProxy ooProxy, OOCertificate ooCertificate) {
        this.ooUri = ooUri;
        this.ooAuthentication = ooAuthentication;
        this.ooProxy = ooProxy;
        this.ooCertificate = ooCertificate;
    }

    public OOHttp(OOUri ooUri, OOAuthentication ooAuthentication, OOProxy ooProxy, OOCertificate ooCertificate, OOParams headers, OOParams queryParams, OOExtraConfig ooExtraConfig) {
        this.ooUri = ooUri;
        this.ooAuthentication = ooAuthentication;
        this.ooProxy = ooProxy;
        this.ooCertificate = ooCertificate;
        this.ooExtraConfig = ooExtraConfig;
        this.headers = headers;
        this.queryParams = queryParams;
    }

    /**
     * Leaves authentication null, which HttpUtils turns into an anonymous request; headers and
     * query params also stay null.
     */
    public OOHttp(OOUri ooUri, OOProxy ooProxy, OOCertificate ooCertificate, OOExtraConfig ooExtraConfig) {
        this.ooUri = ooUri;
        this.ooProxy = ooProxy;
        this.ooCertificate = ooCertificate;
        this.ooExtraConfig = ooExtraConfig;
    }

    public OOUri getOOUri() {
        return ooUri;
    }

    public void setOOUri(OOUri ooUri) {
        this.ooUri = ooUri;
    }

    public OOAuthentication getOOAuthentication() {
        return ooAuthentication;
    }

    public void setOOAuthentication(OOAuthentication ooAuthentication) {
        this.ooAuthentication = ooAuthentication;
    }

    public OOProxy getOOProxy() {
        return ooProxy;
    }

    public void setOOProxy(OOProxy ooProxy) {
        this.ooProxy = ooProxy;
    }

    public OOCertificate getOOCertificate() {
        return ooCertificate;
    }

    public void setOOCertificate(OOCertificate ooCertificate) {
        this.ooCertificate = ooCertificate;
    }

    public OOExtraConfig getOOExtraConfig() {
        return ooExtraConfig;
    }

    public void setOOExtraConfig(OOExtraConfig ooExtraConfig) {
        this.ooExtraConfig = ooExtraConfig;
    }

    public OOParams getHeaders() {
        return headers;
    }

    public void setHeaders(OOParams headers) {
        this.headers = headers;
    }

    public OOParams getQueryParams() {
        return queryParams;
    }

    public void setQueryParams(OOParams queryParams) {
        this.queryParams = queryParams;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact same class, so an instance of a subclass never equals an OOHttp.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OOHttp ooHttp = (OOHttp) o;

        if (headers != null ? !headers.equals(ooHttp.headers) : ooHttp.headers != null) return false;
        if (ooAuthentication != null ? !ooAuthentication.equals(ooHttp.ooAuthentication) : ooHttp.ooAuthentication != null)
            return false;
        if (ooCertificate != null ? !ooCertificate.equals(ooHttp.ooCertificate) : ooHttp.ooCertificate != null)
            return false;
        if (ooExtraConfig != null ? !ooExtraConfig.equals(ooHttp.ooExtraConfig) : ooHttp.ooExtraConfig != null)
            return false;
        if (ooProxy != null ? !ooProxy.equals(ooHttp.ooProxy) : ooHttp.ooProxy != null) return false;
        if (ooUri != null ? !ooUri.equals(ooHttp.ooUri) : ooHttp.ooUri != null) return false;
        if (queryParams != null ? !queryParams.equals(ooHttp.queryParams) : ooHttp.queryParams != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the seven fields in a fixed order with multiplier 31, counting null as 0; keep it
        // in step with equals when a field is added.
        int result = ooUri != null ? ooUri.hashCode() : 0;
        result = 31 * result + (ooAuthentication != null ? ooAuthentication.hashCode() : 0);
        result = 31 * result + (ooProxy != null ? ooProxy.hashCode() : 0);
        result = 31 * result + (ooCertificate != null ? ooCertificate.hashCode() : 0);
        result = 31 * result + (ooExtraConfig != null ? ooExtraConfig.hashCode() : 0);
        result = 31 * result + (headers != null ? headers.hashCode() : 0);
        result = 31 * result + (queryParams != null ? queryParams.hashCode() : 0);
        return result;
    }
}
