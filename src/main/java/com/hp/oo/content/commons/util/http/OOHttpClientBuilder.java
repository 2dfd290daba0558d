/*
 * Builds one OOHttpClient from an OOHttpClientInputs object and fits the caller's request to it.
 * configure works in a fixed order: SSL setup first, and only for https, because it swaps in a new
 * DefaultHttpClient. Then come target host, proxy, redirects, timeouts, user agent, character set
 * and headers, and authentication last. The authentication steps register schemes and credentials
 * on whatever DefaultHttpClient is current. The form-login variants also send probe and login
 * requests through the same client and copy the login response's cookie headers onto the caller's
 * request. The public static helpers turn strings into URLs and load keystores, trust managers and
 * key managers.
 */
package com.hp.oo.content.commons.util.http;

import com.hp.oo.utils.StringUtils;
import com.lanvezo.pas.content.commons.util.ssl.AuthSSLX509TrustManager;
import com.lanvezo.pas.content.commons.util.ssl.EasyX509TrustManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.net.URLCodec;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.InvalidCredentialsException;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.auth.NegotiateSchemeFactory;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class OOHttpClientBuilder {

    /**
     * Prefix that turns a local path into a URL that createKeyStore can open with URL.openStream;
     * for example "/opt/ks.jks" becomes "file:/opt/ks.jks".
     */
    public static final String FILE_PROTOCOL = "file:";
    /**
     * Store password used when addSSLSettings falls back to the JVM cacerts store and the caller
     * gave no password.
     */
    public static final String DEFAULT_PASSWORD = "changeit";

    /**
     * The one client that every add method changes and getRequestedObject hands out; calling
     * configure twice on the same builder adds settings on top of those already applied.
     */
    private OOHttpClient ooHttpClient = new OOHttpClient();

    public OOHttpClientBuilder() {
    }

    /**
     * Returns the same instance the builder changes, which the form-login methods also use to send
     * their preliminary requests.
     */
    public OOHttpClient getRequestedObject() {
        return ooHttpClient;
    }

    /**
     * Order matters: addSSLSettings replaces the underlying DefaultHttpClient, so it runs before
     * any step that registers proxy credentials or auth schemes on it. addTargetHost also has to
     * run before configureAuthentication because digest setup reads the target host.
     */
    public void configure(OOHttpClientInputs ooInputs, HttpUriRequest request)
            throws MalformedURLException, Exception {
        // The protocol match ignores case and checks for a substring, so "HTTPS" also turns it on;
        // a null protocol keeps the client's default scheme setup.
        if (ooInputs.getProtocol()!=null && ooInputs.getProtocol().toLowerCase().contains("https")) {
            addSSLSettings(ooInputs.getPort(),
                    ooInputs.isTrustAllRoots(),
                    ooInputs.getX509HostnameVerifierStr(),
                    ooInputs.getKeystore(),
                    ooInputs.getKeystorePassword(),
                    ooInputs.getTrustKeystore(),
                    ooInputs.getTrustPassword()
                    );
        }

        addTargetHost(ooInputs.getUrlFromUriComponents());

        // A host made only of spaces counts as absent, so no proxy is set.
        if (ooInputs.getProxyHost() != null && !ooInputs.getProxyHost().trim().equals("")) {
            addProxyConfiguration(ooInputs.getProxyHost(), ooInputs.getProxyPort(),
                    ooInputs.getProxyUsername(), ooInputs.getProxyPassword());
        }
        if (ooInputs.isFollowRedirects())
            addRedirects();
        // Both timeouts are passed on on every call, including a value of zero.
        addTimeout(ooInputs.getTimeout());
        addSoTimeout(ooInputs.getSoTimeout());

        // An empty or null user agent leaves the client's own default in place.
        if (ooInputs.getUserAgent() != null && !ooInputs.getUserAgent().equals(""))
            addUserAgent(ooInputs.getUserAgent());

        addCharacterSet(ooInputs.getCharacterSet());
        // Caller headers go onto the request before authentication, so a Basic Authorization
        // header is added after them.
        addHeaders(ooInputs, request);

        // Runs last so that schemes and credentials land on the final DefaultHttpClient and the
        // target host is already known.
        configureAuthentication(ooInputs, request);

    }

    /**
     * ANONYMOUS configures nothing and only rejects credentials. DEFAULT sends Basic auth only
     * when a user name or a password is present. Any other value falls through and adds no
     * authentication.
     */
    public void configureAuthentication(OOHttpClientInputs ooInputs, HttpUriRequest request)
            throws Exception {

        switch (ooInputs.getAuthType()) {
            case BASIC:
                addBasicAuthentication(ooInputs, request);
                break;
            case ANONYMOUS:
                addAnonymousAuthentication(ooInputs);
                break;
            case FORM:
                addFormAuthentication(ooInputs, request);
                break;
            case SPRING_FORM:
                addSpringFormAuthentication(ooInputs, request);
                break;
            case NTLM:
                addNTLMAuthentication(ooInputs);
                break;
            case DIGEST:
                addDigestAuthentication(ooInputs);
                break;
            case KERBEROS:
                addKerberosAuth(ooInputs);
                break;
            case DEFAULT:
                if (credentialsProvided(ooInputs))
                    addBasicAuthentication(ooInputs, request);
                break;
            default:
                break;
        }
    }

    /**
     * Returns false only when StringUtils.isNull holds for both the user name and the password;
     * one of them alone is enough to count as provided.
     */
    private boolean credentialsProvided(OOHttpClientInputs ooInputs) {
        String username = ooInputs.getUserName();
        String password = ooInputs.getPassword();
        if (StringUtils.isNull(username) && StringUtils.isNull(password)) {
            return false;
        }
        return true;
    }

    private void addBasicAuthentication(OOHttpClientInputs ooInputs, HttpUriRequest request) {
        String username = ooInputs.getUserName();
        String password = ooInputs.getPassword();

        // Worked example: user "bob" and password "pw" give "bob:pw", which encodes to "Ym9iOnB3"
        // and is sent as "Basic Ym9iOnB3".
        String value = username + ":" + password;
        byte[] encodedValue = Base64.encodeBase64(value.getBytes(StandardCharsets.UTF_8));

        // The header goes straight onto the request, so the credentials travel on the first
        // attempt with no challenge round-trip.
        request.addHeader("Authorization", "Basic " + new String(encodedValue));
    }

    private void addAnonymousAuthentication(OOHttpClientInputs ooInputs) {

        if (credentialsProvided(ooInputs)) {
            throw new IllegalArgumentException("You should not provide credentials when using anonymous authentication.");
        }

    }

    /**
     * Container form login. HEAD requests are left alone. Otherwise the same method is first sent
     * without credentials. If the reply is not a login page, the request stays as it is. If it is,
     * j_username and j_password are posted to the j_security_check URL next to the target, and the
     * session cookies from that reply are copied onto the caller's request.
     */
    private void addFormAuthentication(OOHttpClientInputs ooInputs, HttpUriRequest httpRequest) throws Exception {
        if (ooInputs.getMethod().equals(OOHttpClientInputs.Method.HEAD))
            return;

        String urlString = ooInputs.getUrlFromUriComponents();
        String username = ooInputs.getUserName();
        String password = ooInputs.getPassword();

        // The probe is a separate request carrying the same caller headers, because the caller's
        // own request object is the one sent later.
        HttpUriRequest attemptMethod = getHttpRequest(ooInputs.getMethod(), urlString);
        addHeaders(ooInputs, attemptMethod);

        OOHttpClient httpClient = getRequestedObject();
        OOHttpClientResponse response = httpClient.execute(attemptMethod, false);

        if (!protectedResource(response))
            return;

        List<NameValuePair> data = new ArrayList<NameValuePair>(2);
        data.add(new BasicNameValuePair("j_username", username));
        data.add(new BasicNameValuePair("j_password", password));

        HttpUriRequest postCredentials = getHttpRequest(OOHttpClientInputs.Method.POST, urlString.substring(0, urlString.lastIndexOf("/")) + "/j_security_check");
        customizeMethod(postCredentials, response, data);

        response = httpClient.execute(postCredentials, false);
        // Success means a 302 whose Location equals the original URL, ignoring case; a relative
        // Location or any other status raises InvalidCredentialsException.
        if ((response == null || response.getStatusCode() != 302) || response.getResponseHeader("Location") == null
                || (!response.getResponseHeader("Location").getValue().equalsIgnoreCase(urlString)))
            throw new InvalidCredentialsException();

        // Adds the login response's Host, User-Agent and cookie headers to the request the caller
        // will send.
        customizeMethod(httpRequest, response, null);
    }

    /**
     * Spring Security variant of the form login. A reply counts as a login prompt when it is a 302
     * or its body contains "j_spring_security_check", and the post URL is built from the redirect
     * target or from the original URL.
     */
    private void addSpringFormAuthentication(OOHttpClientInputs ooInputs, HttpUriRequest httpRequest) throws Exception {
        if (ooInputs.getMethod().equals(OOHttpClientInputs.Method.HEAD))
            return;

        String urlString = ooInputs.getUrlFromUriComponents();
        String username = ooInputs.getUserName();
        String password = ooInputs.getPassword();

        HttpUriRequest attemptMethod = getHttpRequest(ooInputs.getMethod(), urlString);
        addHeaders(ooInputs, attemptMethod);

        OOHttpClient httpClient = getRequestedObject();
        OOHttpClientResponse response = httpClient.execute(attemptMethod, false);

        // Only a non-null reply that is neither a 302 nor a page with the marker is treated as
        // needing no login.
        if ((response != null)
                && (response.getStatusCode() != 302 && (!response.getDocument().contains("j_spring_security_check"))))
            return;

        List<NameValuePair> data = new ArrayList<NameValuePair>(2);
        data.add(new BasicNameValuePair("j_username", username));
        data.add(new BasicNameValuePair("j_password", password));

        HttpUriRequest postCredentials = null;
        if (response.getResponseHeader("Location") != null) {
            String location = response.getResponseHeader("Location").getValue();
            String postUrl = location.substring(0, location.lastIndexOf("/")) + "/j_spring_security_check";
            postCredentials = getHttpRequest(OOHttpClientInputs.Method.POST, postUrl);
        } else {
            URL url = new URL(ooInputs.getUrlFromUriComponents());
            String postUrl = url.getProtocol() + "://" + url.getHost();
            if (url.getPort() != -1) {
                postUrl = postUrl + ":" + url.getPort();
            }
            if (url.getPath().length() > 1) {
                postUrl = postUrl + "/" + url.getPath().split("/")[1];
            }
            postCredentials = getHttpRequest(OOHttpClientInputs.Method.POST, postUrl + "/j_spring_security_check");
        }

        customizeMethod(postCredentials, response, data);

        response = httpClient.execute(postCredentials, false);
        // Same success rule as the container variant: a 302 redirect back to the original URL,
        // otherwise InvalidCredentialsException.
        if ((response == null || response.getStatusCode() != 302) || response.getResponseHeader("Location") == null
                || (!response.getResponseHeader("Location").getValue().equalsIgnoreCase(urlString)))
            throw new InvalidCredentialsException();

        customizeMethod(httpRequest, response, null);
    }

    /**
     * A null response counts as protected, so a login is tried; the marker search ignores case.
     */
    private boolean protectedResource(OOHttpClientResponse response) {

        if (response == null)
            return true;

        if (response.getDocument().toLowerCase().contains("j_security_check"))
            return true;

        return false;
    }

    /**
     * A form entity is set only when data is given and the request is a POST. Host and User-Agent
     * are taken from the response's header set. Each response header whose name contains "cookie"
     * in any case, such as Set-Cookie, is added to the request as is.
     */
    private void customizeMethod(HttpUriRequest method, OOHttpClientResponse response, List<NameValuePair> data)
            throws UnsupportedEncodingException {
        if ((data != null) && (method instanceof HttpPost)) {
            ((HttpPost) method).setEntity(new UrlEncodedFormEntity(data));
        }
        method.addHeader(response.getResponseHeader("Host"));
        method.addHeader(response.getResponseHeader("User-Agent"));
        for (Header header : response.getResponseHeaders()) {
            if (header.getName().toLowerCase().contains("cookie")) {
                method.addHeader(header);
            }
        }
    }

    /**
     * Registers the NTLM scheme on the current client and stores NTCredentials for AuthScope.ANY,
     * so they answer an NTLM challenge from any host, port or realm. The input host is passed as
     * the workstation argument.
     */
    private void addNTLMAuthentication(OOHttpClientInputs ooInputs) {

        String username = ooInputs.getUserName();
        String password = ooInputs.getPassword();
        String host = ooInputs.getHost();
        String domain = ooInputs.getDomain();

        ooHttpClient.getDefaultHttpClient().getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
        NTCredentials creds = new NTCredentials(username, password, host, domain);
        ooHttpClient.getDefaultHttpClient().getCredentialsProvider().setCredentials(AuthScope.ANY,
                creds
                );

    }

    private void addDigestAuthentication(OOHttpClientInputs ooInputs) {
        String username = ooInputs.getUserName();
        String password = ooInputs.getPassword();

        // Set earlier by addTargetHost in configure; digest credentials are scoped to this host
        // and port.
        HttpHost targetHost = ooHttpClient.getTargetHost();

        ooHttpClient.getDefaultHttpClient().getCredentialsProvider().setCredentials(
                new AuthScope(targetHost.getHostName(), targetHost.getPort()),
                new UsernamePasswordCredentials(username, password));

        // Create AuthCache instance
        AuthCache authCache = new BasicAuthCache();
        // Generate DIGEST scheme object, initialize it and add it to the local
        // auth cache
        DigestScheme digestAuth = new DigestScheme();
        digestAuth.overrideParamter("realm", "some realm");
        digestAuth.overrideParamter("nonce", "whatever");
        authCache.put(targetHost, digestAuth);

        // Register a credentials provider in the local execution context
        HttpContext localcontext = ooHttpClient.getLocalContext();
        // A second provider with the same host-scoped credentials is stored in the client's local
        // context under the HttpClient attribute name for the credentials provider.
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(
                new AuthScope(targetHost.getHostName(), targetHost.getPort()),
                new UsernamePasswordCredentials(username, password));
        localcontext.setAttribute("http.auth.credentials-provider", credsProvider);
    }

    /**
     * Several input methods share one request class: GET_TO_FILE maps to GET, MULTIPART_POST and
     * POST_RAW to POST, and PUT_BINARY to PUT. Any method not listed returns null.
     */
    public HttpUriRequest getHttpRequest(OOHttpClientInputs.Method method, String url) {
        if (method.equals(OOHttpClientInputs.Method.DELETE)) {
            return new HttpDelete(url);
        } else if (method.equals(OOHttpClientInputs.Method.GET) ||
                method.equals(OOHttpClientInputs.Method.GET_TO_FILE)) {
            return new HttpGet(url);
        } else if (method.equals(OOHttpClientInputs.Method.HEAD)) {
            return new HttpHead(url);
        } else if (method.equals(OOHttpClientInputs.Method.OPTIONS)) {
            return new HttpOptions(url);
        } else if (method.equals(OOHttpClientInputs.Method.POST) ||
                method.equals(OOHttpClientInputs.Method.MULTIPART_POST) ||
                method.equals(OOHttpClientInputs.Method.POST_RAW)) {
            return new HttpPost(url);
        } else if (method.equals(OOHttpClientInputs.Method.PUT) ||
                method.equals(OOHttpClientInputs.Method.PUT_BINARY)) {
            return new HttpPut(url);
        } else if (method.equals(OOHttpClientInputs.Method.TRACE)) {
            return new HttpTrace(url);
        }
        return null;
    }

    public static URL getUrl(String url, String charset, boolean encode) throws MalformedURLException {
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }
        if (encode) {
            try {
                url = encodeURL(url, charset);
            } catch (Exception e) {
                System.out.println("Encoding Exception: " + e.toString());
            }
        }
        return new URL(url);
    }

    /**
     * Same as the three-argument form with UTF-8.
     */
    public static URL getUrl(String url, boolean encode) throws MalformedURLException {
        return getUrl(url, "UTF-8", encode);
    }

    /**
     * Percent-encodes each path segment and each query name and value while keeping the structural
     * "/", "?", "=" and "&". The charset argument is overwritten, so encoding is always UTF-8.
     */
    private static String encodeURL(String url, String charset) throws Exception {
        charset = "UTF-8";
        StringBuilder surl = new StringBuilder();
        String[] pieces = url.replaceFirst("^([^/]*//[^/?]*)\\?", "$1/?").split("/", -1);
        surl.append(pieces[0] + "//");
        if (2 < pieces.length)
            surl.append(pieces[2] + "/");

        URLCodec encoder = new URLCodec();

        try {
            // Every segment between the authority and the last one is encoded separately, so "/"
            // inside the path is never encoded.
            for (int i = 3; i < pieces.length - 1; i++) {
                surl.append(encoder.encode(pieces[i], charset) + "/");
            }
            if (pieces.length > 3) {
                String lastPiece = pieces[pieces.length - 1];

                if (lastPiece.contains("?")) {
                    if ((lastPiece.indexOf("?") != -1)) {
                        surl.append(encoder.encode(lastPiece.substring(0, lastPiece.indexOf("?")), charset) + "?");
                        String[] getParts = lastPiece.substring(lastPiece.indexOf("?") + 1).split("&");
                        for (int i = 0; i < getParts.length; i++) {
                            // Only an "=" after the first character splits name from value; a part
                            // such as "=v" is encoded whole, so its "=" becomes %3D.
                            if (getParts[i].indexOf("=") > 0) {
                                surl.append(encoder.encode(getParts[i].substring(0, getParts[i].indexOf("=")), charset)
                                        + "=" + encoder.encode(getParts[i].substring(getParts[i].indexOf("=") + 1), charset) + "&");
                            } else
                                surl.append(encoder.encode(getParts[i], charset) + "&");
                        }
                        // Drops the "&" appended after the last query part.
                        surl.deleteCharAt(surl.length() - 1);
                    }
                } else {
                    surl.append(encoder.encode(lastPiece, charset));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new Exception(e.getMessage());
        }

        // URLCodec writes spaces as "+"; a literal "+" in the input has already become %2B, so
        // only encoded spaces turn into %20.
        return surl.toString().replaceAll("\\+", "%20");
    }

    /**
     * Sets JVM-wide system properties, so the Kerberos settings affect every other Kerberos user
     * in the same process. With no config file, the domain gives both the realm in upper case and
     * the KDC ("example.com" gives realm "EXAMPLE.COM" and KDC "example.com"). The SPNEGO scheme
     * is then registered with a null-principal credential for any scope.
     */
    private void addKerberosAuth(OOHttpClientInputs ooInputs) throws Exception {
        String kerberosConfFile = ooInputs.getKerberosConfFile();
        String domain = ooInputs.getDomain();

        if (kerberosConfFile != null && !kerberosConfFile.trim().equals("")) {
            File krbConf = new File(kerberosConfFile);
            if (!krbConf.exists())
                throw new Exception("Please provide a valid path for the kerberos configuration file!");
            System.setProperty("java.security.krb5.conf", kerberosConfFile);
        } else {
            if (domain == null)
                throw new Exception("Please provide a kerberos configuration file, otherwise use the FQDN of the web server in the requested url!");
            System.setProperty("java.security.krb5.realm", domain.toUpperCase());
            System.setProperty("java.security.krb5.kdc", domain);
        }

        // The login configuration is written to kerberosLogin.conf in the working directory,
        // copied from the login.conf resource beside this class; an existing file is reused and
        // never rewritten.
        File kerberosLogin = new File("kerberosLogin.conf");
        if (!kerberosLogin.exists()) {
            kerberosLogin.createNewFile();
            BufferedReader br = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("login.conf")));
            PrintWriter pw = new PrintWriter(kerberosLogin);
            StringBuffer logonTextBuf = new StringBuffer();
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    logonTextBuf.append(line);
                    logonTextBuf.append(System.getProperty("line.separator"));
                }
                pw.write(logonTextBuf.toString());
            } finally {
                pw.flush();
                pw.close();
                br.close();
            }
        }

        File.createTempFile("kerberosLogin", "conf").delete();

        System.setProperty("java.security.auth.login.config", kerberosLogin.getAbsolutePath());
        System.setProperty("sun.security.krb5.debug", "true");
        // With this set to false, the GSS layer may get Kerberos credentials itself through the
        // JAAS login entry instead of only from the current Subject.
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");

        // The second argument tells the factory to strip the port when building the service
        // principal name from the host.
        NegotiateSchemeFactory nsf = new NegotiateSchemeFactory(null, true);

        ooHttpClient.getDefaultHttpClient().getAuthSchemes().register("negotiate", nsf);

        // Carries no principal or password, so the SPNEGO scheme has to take its identity from the
        // Kerberos login rather than from these credentials.
        Credentials use_jaas_creds = new Credentials() {
            public String getPassword() {
                return null;
            }

            public Principal getUserPrincipal() {
                return null;
            }
        };

        ooHttpClient.getDefaultHttpClient().getCredentialsProvider().setCredentials(
                new AuthScope(null, -1, null),
                use_jaas_creds);
    }

    /**
     * Builds an SSL context from a client keystore and a trust store, picks a hostname verifier,
     * and replaces the client with a new DefaultHttpClient whose single-connection manager uses
     * the resulting https scheme.
     */
    private void addSSLSettings(Integer port, boolean trustAllRoots,
                                String x509HostnameVerifierStr,
                                String keystore,
                                String keystorePassword,
                                String trustKeystore,
                                String trustPassword
    )
            throws Exception {

        // A caller keystore is used only when one is given and trustAllRoots is false; the same
        // rule applies to the trust store on the next line.
        boolean useClientCert = !StringUtils.isNull(keystore) ? !trustAllRoots : false;
        boolean useTrustCert = !StringUtils.isNull(trustKeystore) ? !trustAllRoots : false;

        String javaKeystore = System.getProperty("java.home") + "/lib/security/cacerts";

        // Without a usable caller keystore, the JVM's cacerts file serves as the key store. Its
        // password defaults to DEFAULT_PASSWORD when none is given.
        if (!useClientCert) {
            boolean storeExists = new File(javaKeystore).exists();
            keystore = storeExists ? javaKeystore : null;
            keystore = FILE_PROTOCOL + keystore;
            keystorePassword = storeExists ?
                    (StringUtils.isNull(keystorePassword) ? DEFAULT_PASSWORD : keystorePassword) : null;
            useClientCert = true;
        } else if (!keystore.startsWith("http")) {
            keystore = FILE_PROTOCOL + keystore;
        }

        if (!useTrustCert) {
            boolean storeExists = new File(javaKeystore).exists();
            trustKeystore = storeExists ? javaKeystore : null;
            trustKeystore = FILE_PROTOCOL + trustKeystore;
            trustPassword = storeExists ?
                    (StringUtils.isNull(trustPassword) ? DEFAULT_PASSWORD : trustPassword) : null;
            // After both branches both flags are true, so both stores are always loaded below.
            useTrustCert = true;
        } else if (!trustKeystore.startsWith("http")) {
            trustKeystore = FILE_PROTOCOL + trustKeystore;
        }

        SSLContext context = SSLContext.getInstance("SSL");

        TrustManager[] trustManagers = null;
        KeyManager[] keyManagers = null;

        if (useTrustCert) {
            KeyStore trustKeyStore = createKeyStore(new URL(trustKeystore), trustPassword);
            trustManagers = createAuthTrustManagers(trustKeyStore);
        }
        if (useClientCert) {
            KeyStore clientKeyStore = createKeyStore(new URL(keystore), keystorePassword);
            keyManagers = createKeyManagers(clientKeyStore, keystorePassword);
        }
        // trustAllRoots replaces any trust managers built from the trust store with a single
        // EasyX509TrustManager.
        if (trustAllRoots) {
            trustManagers = new TrustManager[]{new EasyX509TrustManager(null)};
        }

        context.init(keyManagers,
                trustManagers,
                new SecureRandom());
        SSLSocketFactory sf = new TLSSocketFactory(context);

        // Defaults to browser-compatible checking and ignores case; any unrecognised name falls
        // back to strict checking.
        if (x509HostnameVerifierStr == null || x509HostnameVerifierStr.isEmpty())
            x509HostnameVerifierStr = "browser_compatible";
        else
            x509HostnameVerifierStr = x509HostnameVerifierStr.toLowerCase();

        X509HostnameVerifier x509HostnameVerifier = null;
        switch (x509HostnameVerifierStr) {
            case "strict":
                x509HostnameVerifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
                break;
            case "browser_compatible":
                x509HostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
                break;
            case "allow_all":
                x509HostnameVerifier = SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
                break;
            default:
                x509HostnameVerifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
                break;
        }
        sf.setHostnameVerifier(x509HostnameVerifier);

        // Both schemes are registered with the same input port as their default.
        Scheme httpScheme = new Scheme("http", port, PlainSocketFactory.getSocketFactory());
        Scheme httpsScheme = new Scheme("https", sf, port);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(httpsScheme);
        schemeRegistry.register(httpScheme);

        // The old client's parameters carry over to the new client. Auth schemes and credentials
        // registered on the old client do not, which is why configure runs this step first.
        HttpParams params = ooHttpClient.getDefaultHttpClient().getParams();
        ClientConnectionManager cm = new SingleClientConnManager(params, schemeRegistry);
        ooHttpClient.setDefaultHttpClient(new DefaultHttpClient(cm, params));
    }

    /**
     * Sets the proxy as the default route on the client parameters. Proxy credentials are stored
     * only for a non-blank user name and are scoped to that proxy host and port.
     */
    private void addProxyConfiguration(String proxyHost, Integer proxyPort,
                                       String proxyUsername, String proxyPassword) {
        HttpHost proxy = new HttpHost(proxyHost, proxyPort);
        ooHttpClient.getDefaultHttpClient().getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);

        if (proxyUsername != null && !proxyUsername.trim().equals("")) {
            ooHttpClient.getDefaultHttpClient().getCredentialsProvider().setCredentials(
                    new AuthScope(proxyHost, proxyPort),
                    new UsernamePasswordCredentials(proxyUsername, proxyPassword)
            );
        }
    }

    private void addTargetHost(String url) {
        try {
            URI uri = new URI(url);
            // A URL without an explicit port gives -1, which HttpHost treats as the scheme's
            // default port.
            HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort());
            ooHttpClient.setTargetHost(targetHost);
        } catch (Exception e) {
            // an unparsable URL leaves the target host unset
        }
    }

    private void addTimeout(int timeout) {
        ooHttpClient.setTimeout(timeout);
    }

    private void addSoTimeout(int soTimeout) {
        ooHttpClient.setSoTimeout(soTimeout);
    }

    private void addRedirects() {
        ooHttpClient.enableRedirects();
    }

    private void addUserAgent(String userAgent) {
        ooHttpClient.setUserAgent(userAgent);
    }

    private void addCharacterSet(String characterSet) {
        ooHttpClient.setCharacterSet(characterSet);
    }

    /**
     * Uses addHeader, so a name that already exists on the request gets a second header next to it
     * rather than replacing it.
     */
    private void addHeaders(OOHttpClientInputs ooInputs, HttpUriRequest request) {
        Map<String, String> headers = ooInputs.getHeaders();
        Set<Map.Entry<String, String>> entrySet = headers.entrySet();

        for (Map.Entry<String, String> header : entrySet) {
            request.addHeader(header.getKey(), header.getValue());
        }
    }

    /**
     * Builds trust managers for the store with the platform's default algorithm. Each
     * X509TrustManager in the array is replaced in place by an AuthSSLX509TrustManager wrapping
     * it, and other kinds are kept as they are.
     */
    public static TrustManager[] createAuthTrustManagers(KeyStore keystore)
            throws KeyStoreException, NoSuchAlgorithmException {
        if (keystore == null) {
            throw new IllegalArgumentException("Keystore may not be null");
        }

        TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmfactory.init(keystore);
        TrustManager[] trustmanagers = tmfactory.getTrustManagers();
        for (int i = 0; i < trustmanagers.length; i++) {
            if (trustmanagers[i] instanceof X509TrustManager) {
                trustmanagers[i] = new AuthSSLX509TrustManager(
                        (X509TrustManager) trustmanagers[i]);
            }
        }
        return trustmanagers;
    }

    /**
     * Always reads the store as JKS. A null password loads it without checking its integrity. The
     * stream is closed in the finally block even when load throws.
     */
    public static KeyStore createKeyStore(URL url, String password)
            throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        if (url == null) {
            throw new IllegalArgumentException("Keystore url may not be null");
        }

        KeyStore keystore = KeyStore.getInstance("jks");
        InputStream is = null;
        try {
            is = url.openStream();
            keystore.load(is, password != null ? password.toCharArray() : null);
        } finally {
            if (is != null) {

                is.close();
            }
        }
        return keystore;
    }

    /**
     * The store password also unlocks the private keys, so a key protected by a different password
     * fails with UnrecoverableKeyException.
     */
    public static KeyManager[] createKeyManagers(KeyStore keystore, String password)
            throws KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException {
        if (keystore == null) {
            throw new IllegalArgumentException("Keystore may not be null");
        }

        KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmfactory.init(keystore, password != null ? password.toCharArray() : null);
        return kmfactory.getKeyManagers();

    }


}
