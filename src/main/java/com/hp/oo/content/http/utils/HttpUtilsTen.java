/*
 * Builds an OOHttpClientInputsTen request description from the OO entity objects (URI,
 * authentication, proxy, certificate, headers, query parameters, extra config). The shorter
 * overloads pass nulls into the eight-argument getOOHttpClientInputs, which sets the character set
 * and method and then applies the URI, authentication, proxy, certificate and extra-config steps
 * in that order. The certificate step reads the protocol that the URI step stored, so the URI step
 * must come first. The getPostRawInputsHttpClientInputs overloads build the same inputs and then
 * attach a raw body given as a string or a file. Small static helpers classify status codes and
 * read scheme, host and port from a URI string.
 */
package com.hp.oo.content.http.utils;

import com.hp.oo.content.http.OOHttpClientInputsTen;
import com.hp.oo.entities.http.OOAuthentication;
import com.hp.oo.entities.http.OOCertificate;
import com.hp.oo.entities.http.OOExtraConfig;
import com.hp.oo.entities.http.OOHttp;
import com.hp.oo.entities.http.OOParams;
import com.hp.oo.entities.http.OOProxy;
import com.hp.oo.entities.http.OOUri;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.lang.StringUtils;

public class HttpUtilsTen {

    private static final String HTTPS = "https";
    public static final String DEFAULT_CHARACTER_SET = "UTF-8";
    /**
     * Unpacks every part of the OOHttp aggregate and delegates, so headers and query params from
     * oohttp are kept.
     */
    public static OOHttpClientInputsTen getOOHttpClientInputs(OOHttp oohttp,
                                                              OOHttpClientInputsTen.Method method) throws URISyntaxException, URIException {
        return getOOHttpClientInputs(oohttp.getOOUri(), oohttp.getOOAuthentication(), oohttp.getOOProxy(),
                oohttp.getOOCertificate(), method, oohttp.getHeaders(), oohttp.getQueryParams(), oohttp.getOOExtraConfig());
    }

    public static OOHttpClientInputsTen getOOHttpClientInputs(OOUri oouri,
                                                              OOAuthentication authentication, OOProxy proxy,
                                                              OOCertificate certificate, OOHttpClientInputsTen.Method method, OOExtraConfig oOExtraConfig) throws URISyntaxException, URIException {
        return getOOHttpClientInputs(oouri, authentication, proxy, certificate, method, null, null, oOExtraConfig);
    }

    public static OOHttpClientInputsTen getOOHttpClientInputs(OOUri oouri,
                                                           OOProxy proxy,
                                                           OOCertificate certificate, OOHttpClientInputsTen.Method method, OOExtraConfig oOExtraConfig) throws URISyntaxException, URIException {
        return getOOHttpClientInputs(oouri, null, proxy, certificate, method, null, null, oOExtraConfig);
    }

    /**
     * The URI step runs first because addCertificateConfigurations checks the protocol it sets.
     * proxy must be non-null because its host is read unconditionally, while certificate is only
     * read for https.
     */
    public static OOHttpClientInputsTen getOOHttpClientInputs(OOUri oouri,
                                                           OOAuthentication authentication, OOProxy proxy,
                                                           OOCertificate certificate, OOHttpClientInputsTen.Method method, OOParams headers, OOParams queryParams, OOExtraConfig oOExtraConfig) throws URISyntaxException, URIException {

        OOHttpClientInputsTen httpClientInputs = new OOHttpClientInputsTen();
        httpClientInputs.setCharacterSet(DEFAULT_CHARACTER_SET);
        httpClientInputs.setMethod(method);

        addUriConfigurations(oouri, httpClientInputs);
        addAuthenticationConfigurations(authentication, httpClientInputs);
        addProxyConfigurations(proxy, httpClientInputs);
        addCertificateConfigurations(certificate, httpClientInputs);

        addExtraConfig(headers, queryParams, oOExtraConfig, httpClientInputs);

        return httpClientInputs;
    }

    /**
     * Comparison is case-insensitive, so "TRUE" gives true and "False" gives false, while null, ""
     * or "no" give true.
     */
    private static boolean resolveChunked(String chunked) {
        String chunkedStr = resolve(chunked);
        if ("true".equalsIgnoreCase(chunkedStr)) {
            return true;
        } else if ("false".equalsIgnoreCase(chunkedStr)) {
            return false;
        } else {// any other value defaults to chunked
            return true;
        }
    }

    /**
     * Accepts 200 up to 299; HttpStatus.SC_MULTIPLE_CHOICES is 300 and is excluded.
     */
    public static boolean isStatusCodeSuccess(int statusCode) {
        return statusCode >= HttpStatus.SC_OK && statusCode < HttpStatus.SC_MULTIPLE_CHOICES;
    }

    public static boolean isStatusCodeNotFound(int statusCode) {
        return statusCode == HttpStatus.SC_NOT_FOUND;
    }

    /**
     * The character set is overwritten with UTF-8 again here, and a configured charset only goes
     * to givenCharacterSet. Each string option passes through resolve, so a null config value
     * becomes "". Headers are replaced as a whole map, while query params are added.
     */
    private static void addExtraConfig(OOParams headers, OOParams queryParams, OOExtraConfig OOExtraConfig, OOHttpClientInputsTen httpClientInputs) throws URIException {

        httpClientInputs.setCharacterSet(DEFAULT_CHARACTER_SET);

        if (OOExtraConfig != null) {
            httpClientInputs.setTimeout(OOExtraConfig.getTimeout());
            httpClientInputs.setEncodeURL(Boolean.valueOf(OOExtraConfig.getEncodeUrl()));

            httpClientInputs.setUseCookies(resolve(OOExtraConfig.getUseCookies()));
            httpClientInputs.setUserAgent(resolve(OOExtraConfig.getUserAgent()));

            httpClientInputs.setKerberosConfFile(resolve(OOExtraConfig.getKerberosConfFile()));

            httpClientInputs.setFile(resolve(OOExtraConfig.getFile()));
            httpClientInputs.setString(resolve(OOExtraConfig.getString()));
            httpClientInputs.setSoTimeout(resolve(OOExtraConfig.getSocketTimeout()));
            httpClientInputs.setGivenCharacterSet(resolve(OOExtraConfig.getCharacterSet()));
            httpClientInputs.setFollowRedirects(resolve(OOExtraConfig.getFollowRedirects()));
            httpClientInputs.setDelimiter(resolve(OOExtraConfig.getDelimiter()));

            httpClientInputs.setChunked(resolveChunked(OOExtraConfig.getChunked()));
        }

        if (headers != null) {
            httpClientInputs.setHeaders(headers.getParamsMap());
        }
        if (queryParams != null) {
            httpClientInputs.addQueryParams(queryParams.getParamsMap());
        }

    }

    /**
     * setUriComponents(null) is wrapped so that any checked exception it throws escapes as a
     * RuntimeException, keeping the method's throws clause at URISyntaxException.
     */
    private static void addUriConfigurations(OOUri oouri, OOHttpClientInputsTen httpClientInputs) throws URISyntaxException {
        httpClientInputs.setUrl(getUriAsString(oouri));
        try {
            httpClientInputs.setUriComponents(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        if (StringUtils.isNotEmpty(oouri.getPort())) {
            httpClientInputs.setPort(Integer.parseInt(oouri.getPort()));
        } else {
            // java.net.URI reports -1 when the URI string has no explicit port, so that is what is
            // stored in that case.
            httpClientInputs.setPort(getPort(oouri.getUri()));
        }

        if (StringUtils.isNotEmpty(oouri.getProtocol())) {
            httpClientInputs.setProtocol(oouri.getProtocol());
        } else {
            httpClientInputs.setProtocol(getProtocol(oouri.getUri()));
        }
    }

    private static void addCertificateConfigurations(OOCertificate certificate, OOHttpClientInputsTen httpClientInputs) {
        // The exact lowercase "https" is required; for any other protocol certificate is never
        // touched and may be null.
        if (HTTPS.equals(httpClientInputs.getProtocol())) {
            httpClientInputs.setTrustAllRoots(certificate.getTrustAllRoots());
            httpClientInputs.setX509HostnameVerifierStr(certificate.getX509HostnameVerifier());
            // Keystore and truststore are only copied when trustAllRoots is not "true", and each
            // pair is skipped when its path is blank, so no password is set without a path.
            if (!Boolean.parseBoolean(certificate.getTrustAllRoots())) {
                if (StringUtils.isNotBlank(certificate.getKeystore())) {
                    httpClientInputs.setKeystore(certificate.getKeystore());
                    httpClientInputs.setKeystorePassword(certificate.getKeystorePassword());
                }
                if (StringUtils.isNotBlank(certificate.getTrustKeystore())) {
                    httpClientInputs.setTrustKeystore(certificate.getTrustKeystore());
                    httpClientInputs.setTrustPassword(certificate.getTrustPassword());
                }
            }
        }

    }

    /**
     * Nothing is configured without a non-blank proxy host, and proxy credentials are only copied
     * when a proxy username is present.
     */
    private static void addProxyConfigurations(OOProxy proxy, OOHttpClientInputsTen httpClientInputs) {
        if (StringUtils.isNotBlank(proxy.getProxyHost())) {
            httpClientInputs.setProxyHost(proxy.getProxyHost());
            httpClientInputs.setProxyPort(proxy.getProxyPort());
            if (StringUtils.isNotBlank(proxy.getProxyUsername())) {
                httpClientInputs.setProxyUsername(proxy.getProxyUsername());
                httpClientInputs.setProxyPassword(proxy.getProxyPassword());
            }
        }

    }

    private static void addAuthenticationConfigurations(OOAuthentication authentication,
                                                        OOHttpClientInputsTen httpClientInputs) {
        //Anonymous authType
        if (authentication==null || StringUtils.isBlank(authentication.getUsername())) {
            httpClientInputs.setAuthType(OOHttpClientInputsTen.AUTH_TYPE.ANONYMOUS);
        } else {
            httpClientInputs.setUserName(authentication.getUsername());
            httpClientInputs.setPassword(authentication.getPassword());
            // resolve turns a null domain or username into "" before they are handed over.
            httpClientInputs.setDomain(resolve(authentication.getDomain()), resolve(authentication.getUsername()));
            if (authentication.getAuthType() == null) {
                httpClientInputs.setAuthType(OOHttpClientInputsTen.AUTH_TYPE.BASIC);
            } else {
                httpClientInputs.setAuthType(authentication.getAuthType().name());
            }
        }

    }

    public static OOHttpClientInputsTen getPostRawInputsHttpClientInputs(OOHttp oohttp, OOHttpClientInputsTen.Method method, String string, String file) throws Exception {
        return getPostRawInputsHttpClientInputs(oohttp.getOOUri(), oohttp.getOOAuthentication(), oohttp.getOOProxy(), oohttp.getOOCertificate(), method, oohttp.getHeaders(), oohttp.getQueryParams(), oohttp.getOOExtraConfig(), string, file);
    }

    public static OOHttpClientInputsTen getPostRawInputsHttpClientInputs(OOUri oouri, OOAuthentication authentication,
                                                                         OOProxy proxy, OOCertificate certificate,
                                                                         OOHttpClientInputsTen.Method method, OOExtraConfig oOExtraConfig, String string, String file) throws Exception {
        return getPostRawInputsHttpClientInputs(oouri, authentication, proxy, certificate, method, null, null, oOExtraConfig, string, file);
    }

    public static OOHttpClientInputsTen getPostRawInputsHttpClientInputs(OOUri oouri, OOProxy proxy, OOCertificate certificate, OOHttpClientInputsTen.Method method, OOExtraConfig oOExtraConfig, String string, String file) throws Exception {
        return getPostRawInputsHttpClientInputs(oouri, null, proxy, certificate, method, null, null, oOExtraConfig, string, file);
    }

    /**
     * A non-empty file path wins over the string body; with neither, an empty "string" input is
     * still added, so the request always carries one body input.
     */
    public static OOHttpClientInputsTen getPostRawInputsHttpClientInputs(OOUri oouri, OOAuthentication authentication,
                                                                         OOProxy proxy, OOCertificate certificate,
                                                                         OOHttpClientInputsTen.Method method, OOParams headers, OOParams queryParams, OOExtraConfig oOExtraConfig, String string, String file) throws Exception {
        OOHttpClientInputsTen inputs = getOOHttpClientInputs(oouri, authentication, proxy, certificate, method, headers, queryParams, oOExtraConfig);
        if (StringUtils.isEmpty(file)) {
            if (StringUtils.isEmpty(string)) {
                inputs.addOperationInput("string", "");
            } else {
                inputs.addOperationInput("string", string);
            }
        } else {
            inputs.addOperationInput("file", file);
        }
        return inputs;
    }

    private static String getUriAsString(OOUri oouri) throws URISyntaxException {
        String stringUri = "";
        if (StringUtils.isNotEmpty(oouri.getUri())) {
            stringUri = oouri.getUri();
        } else {
            StringBuilder sb = new StringBuilder();
            int port = Integer.parseInt(oouri.getPort());

            sb.append(oouri.getProtocol()).append("://").append(oouri.getHost()).append(":").append(port).append(oouri
                    .getOperationUri());
            stringUri = sb.toString();
        }

        // Validates the uri syntax; throws URISyntaxException if malformed
        new URI(stringUri);

        return stringUri;
    }

    /**
     * Returns null for a relative URI that has no scheme.
     */
    public static String getProtocol(String uri) throws URISyntaxException {
        return new URI(uri).getScheme();
    }

    public static String getHost(String uri) throws URISyntaxException {
        return new URI(uri).getHost();
    }

    public static int getPort(String uri) throws URISyntaxException {
        return new URI(uri).getPort();
    }

    /**
     * Maps both null and "" to "" and returns any other value unchanged, including whitespace-only
     * strings.
     */
    private static String resolve(String value) {
        if (isNull(value)) {
            return "";
        }
        return value;
    }

    private static boolean isNull(String value) {
        return value == null || value.isEmpty();
    }
}
