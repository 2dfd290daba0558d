/*
 * Turns the parts of an HTTP call into an OOHttpClientInputs for the client. All builder overloads
 * end in the eight-argument getOOHttpClientInputs. That method sets the HTTP method, then applies
 * URI, authentication, proxy, certificate and extra settings in that order. The certificate step
 * reads the protocol chosen by the URI step, so the order matters.
 * getPostRawInputsHttpClientInputs builds the same inputs and adds a body taken from a file or a
 * string. Small helpers classify status codes and read scheme, host and port with java.net.URI.
 */
package com.hp.oo.utils;

import com.hp.oo.content.commons.util.http.OOHttpClientInputs;
import com.hp.oo.entities.http.OOAuthentication;
import com.hp.oo.entities.http.OOCertificate;
import com.hp.oo.entities.http.OOExtraConfig;
import com.hp.oo.entities.http.OOHttp;
import com.hp.oo.entities.http.OOParams;
import com.hp.oo.entities.http.OOProxy;
import com.hp.oo.entities.http.OOUri;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.httpclient.URIException;

public class HttpUtils {
    /**
     * Compared case-sensitively with the protocol set by the URI step, so only lowercase "https"
     * turns on the certificate settings.
     */
    private static final String HTTPS = "https";

    public static OOHttpClientInputs getOOHttpClientInputs(OOHttp http, OOHttpClientInputs.Method method) throws URISyntaxException, URIException {
        return getOOHttpClientInputs(
                http.getOOUri(),
                http.getOOAuthentication(),
                http.getOOProxy(),
                http.getOOCertificate(),
                method,
                http.getHeaders(),
                http.getQueryParams(),
                http.getOOExtraConfig());
    }

    public static OOHttpClientInputs getOOHttpClientInputs(OOUri url, OOAuthentication authentication, OOProxy proxy, OOCertificate certificate, OOHttpClientInputs.Method method, OOExtraConfig extraConfig) throws URISyntaxException, URIException {
        // Null headers and query params are skipped by addExtraConfig.
        return getOOHttpClientInputs(url, authentication, proxy, certificate, method, null, null, extraConfig);
    }

    public static OOHttpClientInputs getOOHttpClientInputs(OOUri url, OOProxy proxy, OOCertificate certificate, OOHttpClientInputs.Method method, OOExtraConfig extraConfig) throws URISyntaxException, URIException {
        // Null authentication makes the request anonymous.
        return getOOHttpClientInputs(url, null, proxy, certificate, method, null, null, extraConfig);
    }

    public static OOHttpClientInputs getOOHttpClientInputs(OOUri uri, OOAuthentication authentication, OOProxy proxy, OOCertificate certificate, OOHttpClientInputs.Method method, OOParams headers, OOParams queryParams, OOExtraConfig extraConfig) throws URISyntaxException, URIException {
        OOHttpClientInputs httpClientInputs = new OOHttpClientInputs();
        httpClientInputs.setMethod(method);
        addUriConfigurations(uri, httpClientInputs);
        addAuthenticationConfigurations(authentication, httpClientInputs);
        addProxyConfigurations(proxy, httpClientInputs);
        // Must run after addUriConfigurations, which sets the protocol this step tests.
        addCertificateConfigurations(uri, certificate, httpClientInputs);
        addExtraConfig(headers, queryParams, extraConfig, httpClientInputs);
        return httpClientInputs;
    }

    public static boolean isStatusCodeSuccess(int statusCode) {
        // Any 2xx code counts: 200 and 299 pass, 199 and 300 fail.
        return statusCode >= 200 && statusCode < 300;
    }

    public static boolean isStatusCodeNotFound(int statusCode) {
        return statusCode == 404;
    }

    private static void addExtraConfig(OOParams headers, OOParams queryParams, OOExtraConfig extraConfig, OOHttpClientInputs httpClientInputs) throws URIException {
        // The character set is UTF-8 even when extraConfig is null.
        httpClientInputs.setCharacterSet("UTF-8");
        if (extraConfig != null) {
            httpClientInputs.setTimeout(extraConfig.getTimeout());
            // Boolean.parseBoolean gives false for null or for anything other than a
            // case-insensitive "true".
            httpClientInputs.setEncodeURL(Boolean.parseBoolean(extraConfig.getEncodeUrl()));
        }
        if (headers != null) {
            httpClientInputs.setHeaders(headers.getParamsMap());
        }
        if (queryParams != null) {
            httpClientInputs.addQueryParams(queryParams.getParamsMap());
        }
    }

    private static void addUriConfigurations(OOUri uri, OOHttpClientInputs httpClientInputs) throws URISyntaxException {
        // getUriAsString builds and validates the URL, so bad syntax throws URISyntaxException
        // before any port or protocol is set.
        httpClientInputs.setUrl(getUriAsString(uri));
        try {
            httpClientInputs.setUriComponents(null);
        } catch (Exception e) {
            // Wrapped unchecked because this method declares only URISyntaxException.
            throw new RuntimeException(e);
        }

        // set port
        if (org.apache.commons.lang.StringUtils.isNotEmpty(uri.getPort())) {
            httpClientInputs.setPort(Integer.parseInt(uri.getPort()));
        } else {
            httpClientInputs.setPort(getPort(uri.getUri()));
        }
        // set protocol
        if (org.apache.commons.lang.StringUtils.isNotEmpty(uri.getProtocol())) {
            httpClientInputs.setProtocol(uri.getProtocol());
        } else {
            httpClientInputs.setProtocol(getProtocol(uri.getUri()));
        }
    }

    private static void addCertificateConfigurations(OOUri uri, OOCertificate certificate, OOHttpClientInputs httpClientInputs) {
        // Certificate settings apply only over https, and then the certificate must be non-null.
        if (HTTPS.equals(httpClientInputs.getProtocol())) {
            // trust all roots
            httpClientInputs.setTrustAllRoots(certificate.getTrustAllRoots());

            // client and trust keystores
            if (!Boolean.parseBoolean(certificate.getTrustAllRoots())) {
                // Keystores are set only when trust-all is not "true". A blank keystore path is
                // skipped together with its password.
                if (org.apache.commons.lang.StringUtils.isNotBlank(certificate.getKeystore())) {
                    httpClientInputs.setKeystore(certificate.getKeystore());
                    httpClientInputs.setKeystorePassword(certificate.getKeystorePassword());
                }
                if (org.apache.commons.lang.StringUtils.isNotBlank(certificate.getTrustKeystore())) {
                    httpClientInputs.setTrustKeystore(certificate.getTrustKeystore());
                    httpClientInputs.setTrustPassword(certificate.getTrustPassword());
                }
            }
        }
    }

    private static void addProxyConfigurations(OOProxy proxy, OOHttpClientInputs httpClientInputs) {
        // A proxy is configured only for a non-blank host, and the proxy object must be non-null.
        // Credentials are added only with a non-blank user name.
        if (org.apache.commons.lang.StringUtils.isNotBlank(proxy.getProxyHost())) {
            httpClientInputs.setProxyHost(proxy.getProxyHost());
            httpClientInputs.setProxyPort(proxy.getProxyPort());

            // proxy authentication
            if (org.apache.commons.lang.StringUtils.isNotBlank(proxy.getProxyUsername())) {
                httpClientInputs.setProxyUsername(proxy.getProxyUsername());
                httpClientInputs.setProxyPassword(proxy.getProxyPassword());
            }
        }
    }

    private static void addAuthenticationConfigurations(OOAuthentication authentication, OOHttpClientInputs httpClientInputs) {
        // user authentication, basic when no type is given, anonymous without a user name
        if (authentication != null && org.apache.commons.lang.StringUtils.isNotBlank(authentication.getUsername())) {
            httpClientInputs.setUserName(authentication.getUsername());
            httpClientInputs.setPassword(authentication.getPassword());
            if (authentication.getAuthType() == null) {
                httpClientInputs.setAuthType(OOHttpClientInputs.AUTH_TYPE.BASIC);
            } else {
                // Passes the enum constant name, e.g. "KERBEROS", as the auth type string.
                httpClientInputs.setAuthType(authentication.getAuthType().name());
            }
        } else {
            httpClientInputs.setAuthType(OOHttpClientInputs.AUTH_TYPE.ANONYMOUS);
        }
    }

    public static OOHttpClientInputs getPostRawInputsHttpClientInputs(OOHttp http, OOHttpClientInputs.Method method, String string, String file) throws Exception {
        return getPostRawInputsHttpClientInputs(
                http.getOOUri(),
                http.getOOAuthentication(),
                http.getOOProxy(),
                http.getOOCertificate(),
                method,
                http.getHeaders(),
                http.getQueryParams(),
                http.getOOExtraConfig(),
                string,
                file);
    }

    public static OOHttpClientInputs getPostRawInputsHttpClientInputs(OOUri url, OOAuthentication authentication, OOProxy proxy, OOCertificate certificate, OOHttpClientInputs.Method method, OOExtraConfig extraConfig, String string, String file) throws Exception {
        return getPostRawInputsHttpClientInputs(url, authentication, proxy, certificate, method, null, null, extraConfig, string, file);
    }

    public static OOHttpClientInputs getPostRawInputsHttpClientInputs(OOUri url, OOProxy proxy, OOCertificate certificate, OOHttpClientInputs.Method method, OOExtraConfig extraConfig, String string, String file) throws Exception {
        return getPostRawInputsHttpClientInputs(url, null, proxy, certificate, method, null, null, extraConfig, string, file);
    }

    public static OOHttpClientInputs getPostRawInputsHttpClientInputs(OOUri url, OOAuthentication authentication, OOProxy proxy, OOCertificate certificate, OOHttpClientInputs.Method method, OOParams headers, OOParams queryParams, OOExtraConfig extraConfig, String string, String file) throws Exception {
        // The standard inputs are built first; the raw body is then added as one operation input.
        OOHttpClientInputs inputs = getOOHttpClientInputs(url, authentication, proxy, certificate, method, headers, queryParams, extraConfig);

        // A non-empty file path takes precedence over the string. With neither, an empty "string"
        // input is added, so every call adds exactly one body input.
        if (org.apache.commons.lang.StringUtils.isEmpty(file)) {
            if (org.apache.commons.lang.StringUtils.isEmpty(string)) {
                inputs.addOperationInput("string", "");
            } else {
                inputs.addOperationInput("string", string);
            }
        } else {
            inputs.addOperationInput("file", file);
        }
        return inputs;
    }

    private static String getUriAsString(OOUri uri) throws URISyntaxException {
        String stringUri = "";
        if (org.apache.commons.lang.StringUtils.isNotEmpty(uri.getUri())) {
            stringUri = uri.getUri();
        } else {
            StringBuilder sb = new StringBuilder();
            int port = Integer.parseInt(uri.getPort());
            sb.append(uri.getProtocol()).append("://").append(uri.getHost()).append(":").append(port).append(uri.getOperationUri());
            stringUri = sb.toString();
        }
        // validates the syntax of the built URI
        new URI(stringUri);
        return stringUri;
    }

    public static String getProtocol(String uri) throws URISyntaxException {
        // java.net.URI gives null for a URI without a scheme.
        return new URI(uri).getScheme();
    }

    public static String getHost(String uri) throws URISyntaxException {
        return new URI(uri).getHost();
    }

    public static int getPort(String uri) throws URISyntaxException {
        // java.net.URI gives -1 when the URI has no port.
        return new URI(uri).getPort();
    }

    private static String resolve(String s) {
        if (isNull(s)) {
            return "";
        }
        return s;
    }

    private static boolean isNull(String s) {
        // Treats an empty string like null.
        return s == null || s.isEmpty();
    }
}
