/*
 * Holds everything a request needs and derives from it the final URL, port and domain. Most fields
 * are plain values set one by one; a few setters parse text, reading null or empty as a default (0
 * for timeouts, -1 for the proxy port) and ignoring an empty character set.
 * getUrlFromUriComponents joins the URL, encoded or not, with the query built up by
 * addQueryParams, and getHost, getDomain and getPort read the URL and protocol as they stand when
 * called.
 */
package com.hp.oo.content.commons.util.http;

import com.hp.oo.utils.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;

/**
 * What a request needs, for both generations of the client API: OOHttpClientInputs and
 * OOHttpClientInputsTen add their own method and authentication types.
 */
public abstract class OOHttpClientInputsBase {
    private String url;
    /**
     * Starts empty so addQueryParams can append to it and getUrlFromUriComponents can tell whether
     * anything was added.
     */
    private String query = "";
    private boolean encodeURL;
    /**
     * -1 means no port was given; getPort then falls back on the protocol.
     */
    private int port = -1;
    private String domain;
    /**
     * -1 when no proxy port was given.
     */
    private int proxyPort = -1;
    private int timeout;
    private int soTimeout;
    private String characterSet;
    /**
     * Kept as the very map passed to setHeaders, not a copy of it.
     */
    private Map<String, String> headers = new HashMap<>();
    /**
     * Final: filled only through addOperationInput, where a repeated name overwrites the earlier
     * value.
     */
    private final Map<String, String> operationInputs = new HashMap<>();
    /**
     * Kept as text; isTrustAllRoots reads it with Boolean.parseBoolean, so only a case-insensitive
     * "true" counts.
     */
    private String trustAllRoots;
    private String protocol;
    private String x509HostnameVerifierStr;
    private String keystore;
    /**
     * Both password fields start empty rather than null.
     */
    private String keystorePassword = "";
    private String trustKeystore;
    private String trustPassword = "";
    private String proxyHost;
    private String proxyUsername;
    private String proxyPassword;
    private String userName;
    private String password;
    private boolean followRedirects;
    private String userAgent;
    /**
     * Cookies are on and bodies chunked unless a setter turns them off.
     */
    private boolean useCookies = true;
    private String[][] cookies;
    private String kerberosConfFile;
    private boolean chunked = true;

    public abstract void setAuthType(String authType);

    public void setUrl(String url) {
        this.url = url;
    }

    /** Takes the URL from the components given, or checks the one already set. */
    public void setUriComponents(URL uriComponents) throws MalformedURLException {
        // With null components the URL already set is parsed only to check it, and a malformed one
        // throws MalformedURLException; the result is the URL's string form.
        url = (uriComponents != null ? uriComponents : new URL(url)).toString();
    }

    public void addQueryParams(Map<String, String> queryParams) throws URIException {
        // UTF-8 unless a non-empty character set was set before this call; a later setCharacterSet
        // does not re-encode what was already added.
        String charset = StringUtils.isNull(characterSet) ? "UTF-8" : characterSet;
        StringBuilder builder = new StringBuilder(query);
        for (Map.Entry<String, String> param : queryParams.entrySet()) {
            // An '&' goes before every pair except the first of an empty query. Example: query
            // "a=1" and params {b: 2} give "a=1&b=2"; key and value are each encoded for a query,
            // and pairs come in the map's own iteration order.
            builder.append(builder.length() == 0 ? "" : "&")
                    .append(URIUtil.encodeWithinQuery(param.getKey(), charset)).append('=')
                    .append(URIUtil.encodeWithinQuery(param.getValue(), charset));
        }
        query = builder.toString();
    }

    /** The URL the request goes to: encoded when encodeURL is set, with the query parameters added. */
    public String getUrlFromUriComponents() throws MalformedURLException {
        // Encoding goes through encodeUrl, which a subclass replaces, with the character set as it
        // stands, possibly null.
        String result = encodeURL ? encodeUrl(url, characterSet).toExternalForm() : url;
        if (query.isEmpty()) {
            return result;
        }
        return result + (result.contains("?") ? "&" : "?") + query;
    }

    protected URL encodeUrl(String url, String charset) throws MalformedURLException {
        return OOHttpClientBuilder.getUrl(url, charset, true);
    }

    public void setEncodeURL(boolean encodeURL) {
        this.encodeURL = encodeURL;
    }

    /** The port given, else the protocol's default one. */
    public int getPort() {
        // Zero and negative ports count as unset. Example: port -1 with protocol "HTTPS" gives
        // 443; any other or null protocol gives 80.
        if (port > 0) {
            return port;
        }
        return "https".equalsIgnoreCase(protocol) ? 443 : 80;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getHost() {
        try {
            // Reads the host from the full URL; a malformed URL gives null instead of an
            // exception.
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** The domain given, else the one of the requested host's FQDN; null when there is none. */
    public String getDomain() {
        if (!StringUtils.isNull(domain)) {
            return domain;
        }
        String host = getHost();
        // No domain is taken from a host with no dot or one made only of digits and dots, so
        // "localhost" gives null.
        if (host == null || host.indexOf('.') < 0 || host.matches("[0-9.]+")) {
            return null;
        }
        // Everything after the first dot: "a.b.c" gives "b.c".
        return host.substring(host.indexOf('.') + 1);
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        // Trimmed before parsing; null or empty gives -1, and text that is not a whole number
        // throws NumberFormatException.
        this.proxyPort = StringUtils.isNull(proxyPort) ? -1 : Integer.parseInt(proxyPort.trim());
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = toInt(timeout);
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public void setSoTimeout(String soTimeout) {
        this.soTimeout = toInt(soTimeout);
    }

    private static int toInt(String value) {
        // Null or empty gives 0; other text is trimmed and parsed, so whitespace alone, which
        // isNull does not count as empty, throws NumberFormatException.
        return StringUtils.isNull(value) ? 0 : Integer.parseInt(value.trim());
    }

    public String getCharacterSet() {
        return characterSet;
    }

    /** An empty value keeps the character set already set. */
    public void setCharacterSet(String characterSet) {
        if (!StringUtils.isNull(characterSet)) {
            this.characterSet = characterSet;
        }
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        // A null map becomes an empty one, so getHeaders never returns null.
        this.headers = headers != null ? headers : new HashMap<String, String>();
    }

    public Map<String, String> getOperationInputs() {
        return operationInputs;
    }

    public void addOperationInput(String name, String value) {
        operationInputs.put(name, value);
    }

    public boolean isTrustAllRoots() {
        return Boolean.parseBoolean(trustAllRoots);
    }

    public void setTrustAllRoots(String trustAllRoots) {
        this.trustAllRoots = trustAllRoots;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getX509HostnameVerifierStr() {
        return x509HostnameVerifierStr;
    }

    public void setX509HostnameVerifierStr(String x509HostnameVerifierStr) {
        this.x509HostnameVerifierStr = x509HostnameVerifierStr;
    }

    public String getKeystore() {
        return keystore;
    }

    public void setKeystore(String keystore) {
        this.keystore = keystore;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public String getTrustKeystore() {
        return trustKeystore;
    }

    public void setTrustKeystore(String trustKeystore) {
        this.trustKeystore = trustKeystore;
    }

    public String getTrustPassword() {
        return trustPassword;
    }

    public void setTrustPassword(String trustPassword) {
        this.trustPassword = trustPassword;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isFollowRedirects() {
        return followRedirects;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public boolean isUseCookies() {
        return useCookies;
    }

    public void setUseCookies(boolean useCookies) {
        this.useCookies = useCookies;
    }

    public String[][] getCookies() {
        return cookies;
    }

    public void setCookies(String[][] cookies) {
        this.cookies = cookies;
    }

    public String getKerberosConfFile() {
        return kerberosConfFile;
    }

    public void setKerberosConfFile(String kerberosConfFile) {
        this.kerberosConfFile = kerberosConfFile;
    }

    public boolean isChunked() {
        return chunked;
    }

    public void setChunked(boolean chunked) {
        this.chunked = chunked;
    }
}
