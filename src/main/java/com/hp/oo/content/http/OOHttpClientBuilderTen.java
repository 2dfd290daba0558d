/*
 * Builds one wrapped HTTP client from a set of inputs and prepares a caller's request for it.
 * configure is the entry point and runs a fixed sequence. It swaps in a TLS-enabled underlying
 * client when needed, then records target host, proxy, redirects, timeouts, user agent and charset
 * on the wrapped client. It copies the input headers onto the request and finally applies the
 * chosen authentication. The form-based modes send real requests through the same client before
 * returning, then copy the server's cookies onto the caller's request. Static helpers build
 * encoded URLs and turn keystores into key and trust managers.
 */
package com.hp.oo.content.http;

import com.hp.oo.content.commons.util.http.OOHttpClient;
import com.hp.oo.content.commons.util.http.OOHttpClientResponse;
import com.hp.oo.content.commons.util.http.TLSSocketFactory;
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
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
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

public class OOHttpClientBuilderTen {

	/**
	 * The single client that every configuration step mutates and that getRequestedObject hands
	 * out. addSSLSettings replaces its underlying DefaultHttpClient, so anything registered on
	 * getDefaultHttpClient must happen after that call.
	 */
	private final OOHttpClient ooHttpClient;

	public OOHttpClientBuilderTen() {
		this.ooHttpClient = new OOHttpClient();
	}

	/**
	 * Returns the same instance for the builder's whole lifetime. The form-login flows also use it
	 * to send their preliminary and credential requests.
	 */
	public OOHttpClient getRequestedObject() {
		return this.ooHttpClient;
	}

	/**
	 * The order matters. The SSL step comes first because it builds a new underlying client that
	 * inherits only the old params, not its credentials or auth schemes. The target host is set
	 * before authentication because digest reads it. Authentication is last because the form modes
	 * send requests that need the proxy, TLS and timeouts already in place.
	 */
	public void configure(OOHttpClientInputsTen ooInputs, HttpUriRequest request) throws Exception {
		// This is a case-insensitive substring match, so any protocol string containing "https"
		// triggers TLS setup. A null protocol skips it.
		if (ooInputs.getProtocol() != null && ooInputs.getProtocol().toLowerCase().contains("https")) {
			addSSLSettings(ooInputs.getPort(), ooInputs.isTrustAllRoots(), ooInputs.getX509HostnameVerifierStr(),
							ooInputs.getKeystore(), ooInputs.getKeystorePassword(), ooInputs.getTrustKeystore(),
							ooInputs.getTrustPassword());
		}

		addTargetHost(ooInputs.getUrlFromUriComponents());
		// A null, empty or whitespace-only proxy host means no proxy is configured.
		if (ooInputs.getProxyHost() != null && !ooInputs.getProxyHost().trim().equals("")) {
			addProxyConfiguration(ooInputs.getProxyHost(), ooInputs.getProxyPort(), ooInputs.getProxyUsername(),
					ooInputs.getProxyPassword());
		}

		if (ooInputs.isFollowRedirects()) {
			addRedirects();
		}

		addTimeout(ooInputs.getTimeout());
		addSoTimeout(ooInputs.getSoTimeout());

		// An empty user agent is skipped, leaving whatever the wrapped client already has.
		if (ooInputs.getUserAgent() != null && !ooInputs.getUserAgent().equals("")) {
			addUserAgent(ooInputs.getUserAgent());
		}
		addCharacterSet(ooInputs.getCharacterSet());
		// The input headers go onto the caller's request, not onto the client. That is why the
		// form flows apply them again to their own preliminary requests.
		addHeaders(ooInputs, request);

		configureAuthentication(ooInputs, request);
	}

	/**
	 * Each auth type takes one of three routes. Basic adds a header to the request. NTLM, digest
	 * and Kerberos register credentials or schemes on the client. The form modes run a login
	 * exchange and copy the resulting cookies. A null auth type throws NullPointerException at the
	 * enum switch.
	 */
	void configureAuthentication(OOHttpClientInputsTen ooInputs, HttpUriRequest request) throws Exception {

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
			//default will behave as basic only if credentials are provided
			if (credentialsProvided(ooInputs)) {
				addBasicAuthentication(ooInputs, request);
			}
			break;
		}
	}
	
	/**
	 * Returns true when either value is not null-like according to StringUtils.isNull, so a
	 * username with no password still counts as provided.
	 */
	private boolean credentialsProvided(OOHttpClientInputsTen ooInputs) {
		String username = ooInputs.getUserName();
		String password = ooInputs.getPassword();
		return !StringUtils.isNull(username) || !StringUtils.isNull(password);
	}	

	/**
	 * Adds the header preemptively, without waiting for a challenge. For example, user "a" and
	 * password "b" give "a:b", which encodes to the header value "Basic YTpi".
	 */
	private void addBasicAuthentication(OOHttpClientInputsTen ooInputs, HttpUriRequest request) {
		String username = ooInputs.getUserName();
		String password = ooInputs.getPassword();
		String value = username + ":" + password;
		byte[] encodedValue = Base64.encodeBase64(value.getBytes());
		request.addHeader("Authorization", "Basic " + new String(encodedValue));
	}

	/**
	 * Only validates and adds nothing to the request or client. It rejects the call when any
	 * credential is present.
	 */
	private void addAnonymousAuthentication(OOHttpClientInputsTen ooInputs) {
		if (credentialsProvided(ooInputs)) {
			throw new IllegalArgumentException("You should not provide credentials when using anonymous authentication.");
		}
	}	
	
	private void addFormAuthentication(OOHttpClientInputsTen ooInputs, HttpUriRequest httpRequest) throws Exception {
		//first send the initial request to have the session cookies added & determine the URL to post data to
		if (ooInputs.getMethod().equals(OOHttpClientInputsTen.Method.HEAD)) {
			return; //this way we get the same behavior as with basic
		}

		String urlString = ooInputs.getUrlFromUriComponents();
		String username = ooInputs.getUserName();
		String password = ooInputs.getPassword();

		//this is the initial request
		HttpUriRequest httpReq = this.getHttpRequest(ooInputs.getMethod(), urlString);
		// The preliminary request carries the same input headers as the caller's request, so the
		// server sees an equivalent request before any login.
		addHeaders(ooInputs, httpReq);

		OOHttpClient httpClient = this.getRequestedObject();

		// The response decides whether a login is needed, and its headers are later copied onto
		// the credential POST.
		OOHttpClientResponse response = httpClient.execute(httpReq, false);

		// Login is skipped when the returned page does not mention j_security_check, compared
		// case-insensitively. A null response counts as protected, so the flow goes on to log in.
		if (!protectedResource(response)) {
			return;
		}

		// These are the form field names that a j_security_check login expects.
		List<NameValuePair> data = new ArrayList<NameValuePair>(2);
		data.add(new BasicNameValuePair("j_username", username));
		data.add(new BasicNameValuePair("j_password", password));

		HttpUriRequest postCredentials = this.getHttpRequest(OOHttpClientInputsTen.Method.POST,
				urlString.substring(0, urlString.lastIndexOf("/")) + "/j_security_check");

		//this will customize the POST method
		customizeMethod(postCredentials, response, data);

		response = httpClient.execute(postCredentials, false);

		// Success means only one thing here: a 302 whose Location equals the original URL,
		// ignoring case. A null response, any other status, or a redirect elsewhere is treated as
		// rejected credentials.
		if (response == null || response.getStatusCode() != 302 || response.getResponseHeader("Location") == null
				|| !response.getResponseHeader("Location").getValue().equalsIgnoreCase(urlString)) {
			throw new InvalidCredentialsException();
		}

		// Passing null data means no body is set. Only Host, User-Agent and cookie headers from
		// the login response are copied onto the caller's request.
		customizeMethod(httpRequest, response, null);
	}

	private void addSpringFormAuthentication(OOHttpClientInputsTen ooInputs, HttpUriRequest httpRequest) throws Exception {
		//first send the initial request to have the session cookies added & determine the URL to post data to
		if (ooInputs.getMethod().equals(OOHttpClientInputsTen.Method.HEAD)) {
			return; //this way we get the same behavior as with basic
		}

		String urlString = ooInputs.getUrlFromUriComponents();
		String username = ooInputs.getUserName();
		String password = ooInputs.getPassword();

		//this is the initial request
		HttpUriRequest httpReq = this.getHttpRequest(ooInputs.getMethod(), urlString);
		addHeaders(ooInputs, httpReq);

		OOHttpClient httpClient = this.getRequestedObject();

		OOHttpClientResponse response = httpClient.execute(httpReq, false);

		//no need to continue if the site does not redirect and is not protected by spring form login
		if (response != null && response.getStatusCode() != 302
				&& !response.getDocument().contains("j_spring_security_check")) {
			return;
		}

		//login required
		List<NameValuePair> data = new ArrayList<NameValuePair>(2);
		data.add(new BasicNameValuePair("j_username", username));
		data.add(new BasicNameValuePair("j_password", password));

		HttpUriRequest postCredentials = null;

		if (response != null) {
			if (response.getResponseHeader("Location") != null){
				String location = response.getResponseHeader("Location").getValue();
				String postUrl = location.substring(0, location.lastIndexOf("/")) + "/j_spring_security_check";
				postCredentials = this.getHttpRequest(OOHttpClientInputsTen.Method.POST, postUrl);
			} else { //in case there is no Location header the post url is taken from the request url
				URL url = new URL(ooInputs.getUrlFromUriComponents());
				String postUrl = url.getProtocol() + "://" + url.getHost();

				if (url.getPort() != -1) {
					postUrl = postUrl + ":" + url.getPort();
				}

				if (url.getPath().length() > 1) {
					postUrl = postUrl + "/" + url.getPath().split("/")[1];
				}

				postCredentials = this.getHttpRequest(OOHttpClientInputsTen.Method.POST, postUrl + "/j_spring_security_check");
			}
		}

		//this will customize the POST method
		customizeMethod(postCredentials, response, data);

		response = httpClient.execute(postCredentials, false);
		// Applies the same success rule as the servlet form flow. A null response here is not
		// treated as a failure and leaves the caller's request unchanged.
		if (response != null) {
			if (response.getStatusCode() != 302 || response.getResponseHeader("Location") == null
					|| !response.getResponseHeader("Location").getValue().equalsIgnoreCase(urlString)) {
				throw new InvalidCredentialsException();
			}
			customizeMethod(httpRequest, response, null);
		}
	}	

	/**
	 * A null response is reported as protected, so callers still attempt the login rather than
	 * skipping it.
	 */
	private boolean protectedResource(OOHttpClientResponse response) {
		if (response == null) {
			return true;
		}
		return response.getDocument().toLowerCase().contains("j_security_check");
	}

	/**
	 * A form-encoded body is set only when data is given and the method is a POST. The Host and
	 * User-Agent headers are then copied, along with every header whose name contains "cookie"
	 * (which includes Set-Cookie). Expects a non-null response.
	 */
	private void customizeMethod(HttpUriRequest method, OOHttpClientResponse response, List<NameValuePair> data) throws UnsupportedEncodingException {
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
	 * Works on whichever underlying client is current, which is why it runs after the SSL step.
	 * The input host is passed in the workstation position of NTCredentials, and the credentials
	 * apply to any scope.
	 */
	private void addNTLMAuthentication(OOHttpClientInputsTen ooInputs) {
		String username = ooInputs.getUserName();
		String password = ooInputs.getPassword();
		String host = ooInputs.getHost();
		String domain = ooInputs.getDomain();

		ooHttpClient.getDefaultHttpClient().getAuthSchemes().register("ntlm", new NTLMSchemeFactory());

		NTCredentials creds = new NTCredentials(username, password, host, domain);

		ooHttpClient.getDefaultHttpClient().getCredentialsProvider().setCredentials(AuthScope.ANY, creds);
	}

	/**
	 * Requires addTargetHost to have produced a target host, because its name and port scope both
	 * credential entries. It registers the credentials on the client's provider. It also stores a
	 * separate provider in the wrapped client's local context.
	 */
	private void addDigestAuthentication(OOHttpClientInputsTen ooInputs) {

		String username = ooInputs.getUserName();
		String password = ooInputs.getPassword();

	    HttpHost targetHost = this.ooHttpClient.getTargetHost();

	    ooHttpClient.getDefaultHttpClient().getCredentialsProvider().setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()), new UsernamePasswordCredentials(username, password));

		AuthCache authCache = new BasicAuthCache();

		DigestScheme digestAuth = new DigestScheme();

		digestAuth.overrideParamter("realm", "some realm");
		digestAuth.overrideParamter("nonce", "whatever");

		//generate the authcache
		authCache.put(targetHost, digestAuth);

	    // Add the credentials provider to the execution context
		HttpContext localcontext = this.ooHttpClient.getLocalContext();

	    CredentialsProvider credsProvider = new BasicCredentialsProvider();
	    credsProvider.setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()), new UsernamePasswordCredentials(username, password));

		// This is the context attribute name that HttpClient 4 reads to find the credentials
		// provider for a request.
		localcontext.setAttribute("http.auth.credentials-provider", credsProvider);
	}

	/**
	 * Maps each variant onto its HTTP verb. GET_TO_FILE becomes GET, all three POST variants
	 * become POST, and PUT_BINARY becomes PUT. Any method not listed returns null instead of
	 * throwing.
	 */
	public HttpUriRequest getHttpRequest(OOHttpClientInputsTen.Method method, String url) {
		if (method.equals(OOHttpClientInputsTen.Method.DELETE)) {
			return new HttpDelete(url);
		}

		if (method.equals(OOHttpClientInputsTen.Method.GET) || method.equals(OOHttpClientInputsTen.Method.GET_TO_FILE)) {
			return new HttpGet(url);
		}

		if (method.equals(OOHttpClientInputsTen.Method.HEAD)) {
			return new HttpHead(url);
		}

		if (method.equals(OOHttpClientInputsTen.Method.OPTIONS)) {
			return new HttpOptions(url);
		}

		if (method.equals(OOHttpClientInputsTen.Method.POST)
				|| method.equals(OOHttpClientInputsTen.Method.MULTIPART_POST)
				|| method.equals(OOHttpClientInputsTen.Method.POST_RAW)) {
			return new HttpPost(url);
		}

		if (method.equals(OOHttpClientInputsTen.Method.PUT) || method.equals(OOHttpClientInputsTen.Method.PUT_BINARY)) {
			return new HttpPut(url);
		}

		if (method.equals(OOHttpClientInputsTen.Method.TRACE)) {
			return new HttpTrace(url);
		}

		if (method.equals(OOHttpClientInputsTen.Method.PATCH)) {
			return new HttpPatch(url);
		}

		return null;
	}

	public static URL getUrl(String url, String charset, boolean encode) throws MalformedURLException {
		if (!url.startsWith("http")) {
			url = "http://" + url;
		}
		if (encode) {
			try {
				url = encodeURL(url);
			} catch (Exception e) {
				System.out.println("Encoding Exception: " + e.toString());
			}
		}
		return new URL(url);
	}

	public static URL getUrl(String url, boolean encode) throws MalformedURLException {
		return getUrl(url, "UTF-8", encode);
	}

	private static String encodeURL(String url) throws Exception {
		String charset = "UTF-8";

		StringBuilder surl = new StringBuilder();
		String[] pieces = url.replaceFirst("^([^/]*//[^/?]*)\\?", "$1/?").split("/", -1);

		surl.append(pieces[0]).append("//");
		if (2 < pieces.length) {
			surl.append(pieces[2]).append("/");
		}
		//Get all parts of url and join them separately with /
		URLCodec encoder = new URLCodec();
		try {
			// Middle segments are encoded one by one, so the slashes between them stay literal.
			// The last piece is handled separately because it may hold the query.
			for (int i = 3; i < pieces.length - 1; i++) {
				surl.append(encoder.encode(pieces[i], charset)).append("/");
			}
			if (pieces.length > 3) {//Get last part of the URL
				String lastPiece = pieces[pieces.length - 1];
				if (lastPiece.contains("?")) {
					// The path part before the first "?" and each query key and value are encoded
					// separately, keeping ?, = and & literal. A part with no "=", or with "=" at
					// position 0, is encoded whole, so that "=" becomes %3D.
					if (lastPiece.contains("?")) {//In case it is a GET request with parameters
						surl.append(encoder.encode(lastPiece.substring(0, lastPiece.indexOf("?")), charset)).append("?");
						String[] getParts = lastPiece.substring(lastPiece.indexOf("?") + 1).split("&");
						for(String getPart:getParts) {
							//Encode separately each part of the get request for get requests that are like value=something with something encoded
							if (getPart.indexOf("=") > 0) {
								surl.append(encoder.encode(getPart.substring(0, getPart.indexOf("=")), charset) + "=" + encoder.encode(getPart.substring(getPart.indexOf("=") + 1), charset) + "&");
							}
							else { //for simple get requests
								surl.append(encoder.encode(getPart, charset) + "&");
							}
							
						}
						// Removes the trailing "&" that the loop always appends after the last
						// part.
						surl.deleteCharAt(surl.length()-1);
					}
				} else {
					surl.append(encoder.encode(lastPiece, charset));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new Exception(e.getMessage());
		}

		// URLCodec writes spaces as "+" and encodes a literal "+" as %2B. So every "+" in the
		// encoded segments came from a space and becomes %20.
		return surl.toString().replaceAll("\\+", "%20");
	}

	/**
	 * Sets JVM-wide krb5 and JAAS system properties, so they affect every Kerberos use in the
	 * process, not just this client. A configuration file path takes precedence over the domain.
	 * With only a domain, the realm is the domain upper-cased and the KDC is the domain itself.
	 * For example, corp.example gives realm CORP.EXAMPLE.
	 */
	private void addKerberosAuth(OOHttpClientInputsTen ooInputs) throws Exception {
		String kerberosConfFile = ooInputs.getKerberosConfFile();
		String domain = ooInputs.getDomain();

		if (kerberosConfFile != null && !kerberosConfFile.trim().equals("")) {
			File krbConf = new File(kerberosConfFile);
			if (!krbConf.exists()) {
				throw new Exception("Please provide a valid path for the kerberos configuration file!");
			}
			System.setProperty("java.security.krb5.conf", kerberosConfFile);
		} else if (domain != null) {
			System.setProperty("java.security.krb5.realm", domain.toUpperCase());
			System.setProperty("java.security.krb5.kdc", domain);
		} else {
			throw new Exception("Please provide a kerberos configuration file, otherwise use the FQDN of the web server in the requested url!");
		}

		// The JAAS login file is written to the working directory from the class's login.conf
		// resource only when it is absent. An existing file is reused as is.
		File kerberosLogin = new File("kerberosLogin.conf");
		if (!kerberosLogin.exists()) {
			kerberosLogin.createNewFile();
			BufferedReader br = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("login.conf")));
			PrintWriter pw = new PrintWriter(kerberosLogin);
			StringBuffer logonTextBuf = new StringBuffer();
			try {
				String line = br.readLine();

				while (line != null) {
					logonTextBuf.append(line);
					logonTextBuf.append(System.getProperty("line.separator"));
					line = br.readLine();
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
		// With this set to false, the GSS layer may obtain Kerberos credentials through its own
		// JAAS login instead of requiring them in the current Subject.
		System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");

		NegotiateSchemeFactory nsf = new NegotiateSchemeFactory(null, true);

		ooHttpClient.getDefaultHttpClient().getAuthSchemes().register("negotiate", nsf);

		// Placeholder credentials with a null principal and password let the negotiate scheme rely
		// on the GSS/JAAS login. The AuthScope with null host, port -1 and null realm matches any
		// server.
		Credentials use_jaas_creds = new Credentials() {
			public String getPassword() {
				return null;
			}

			public Principal getUserPrincipal() {
				return null;
			}
		};

		ooHttpClient.getDefaultHttpClient().getCredentialsProvider().setCredentials(new AuthScope(null, -1, null), use_jaas_creds);
	}

	private void addSSLSettings(Integer port, boolean trustAllRoots, String x509HostnameVerifierStr, String keystore,
								String keystorePassword, String trustKeystore, String trustPassword) throws Exception {
		// The client and trust keystores from the inputs are used only when given and
		// trustAllRoots is false. Paths not starting with "http" are prefixed with "file:", so
		// createKeyStore can open both through URL.openStream.
		boolean useClientCert = !StringUtils.isNull(keystore) && !trustAllRoots;
		boolean useTrustCert = !StringUtils.isNull(trustKeystore) && !trustAllRoots;

		String javaKeystore = System.getProperty("java.home")+"jre/lib/security/cacerts";

		if (!useClientCert) {
			boolean storeExists = new File(javaKeystore).exists();
			keystore = storeExists ? javaKeystore : null;
			keystorePassword = storeExists ? (keystorePassword.equals("") ? "changeit" : keystorePassword) : null;
        }
		else if (!keystore.startsWith("http"))
			keystore = "file:"+keystore;

		if (!useTrustCert) {
			boolean storeExists = new File(javaKeystore).exists();
			trustKeystore = storeExists ? javaKeystore : null;
			trustPassword = storeExists ? (trustPassword.equals("") ? "changeit" : trustPassword) : null;
        }
		else if (!trustKeystore.startsWith("http"))
			trustKeystore = "file:"+trustKeystore;


        SSLContext context = SSLContext.getInstance("SSL");

		TrustManager[] trustManagers = null;
		KeyManager[] keyManagers = null;

		// When no trust store is used, trustManagers stays null and SSLContext.init falls back to
		// the platform default trust managers.
		if (useTrustCert) {
			KeyStore trustKeyStore = createKeyStore(new URL(trustKeystore), trustPassword);
			// Note that using another TrustManagers other than 'createAuthTrustManagers(trustStore)' can be dangerous.
			trustManagers = createAuthTrustManagers(trustKeyStore);
		}

		if (useClientCert) {
			KeyStore clientKeyStore = createKeyStore(new URL(keystore), keystorePassword);
			keyManagers = createKeyManagers(clientKeyStore, keystorePassword);
		}

		// This runs after the trust store step, so with trustAllRoots the EasyX509TrustManager
		// replaces anything loaded above.
		if (trustAllRoots) {
			// Note that using another TrustManagers other than EasyX509TrustManager can be dangerous
			trustManagers = new TrustManager[]{new EasyX509TrustManager(null)};
		}

        context.init(keyManagers, trustManagers, new SecureRandom());

        SSLSocketFactory sf = new TLSSocketFactory(context);
		// Verifier names are case-insensitive. Null or empty means browser_compatible, and any
		// unrecognized name falls back to strict checking.
		if (x509HostnameVerifierStr == null || x509HostnameVerifierStr.isEmpty())
			x509HostnameVerifierStr = "browser_compatible";
		else
			x509HostnameVerifierStr = x509HostnameVerifierStr.toLowerCase();
		X509HostnameVerifier x509HostnameVerifier;
		switch(x509HostnameVerifierStr){
			case "strict": x509HostnameVerifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER; break;
			case "browser_compatible": x509HostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER; break;
			case "allow_all": x509HostnameVerifier = SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER; break;
			default: x509HostnameVerifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER; break;
		}
        sf.setHostnameVerifier(x509HostnameVerifier);
        // Both schemes take the input port as their default port. Only https gets the TLS socket
        // factory built from the context above.
        Scheme httpScheme = new Scheme("http", port, PlainSocketFactory.getSocketFactory());
        Scheme httpsScheme = new Scheme("https", sf, port);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(httpsScheme);
		schemeRegistry.register(httpScheme);

        // the params from instantiated default http client are passed to the new https enabled client
        HttpParams params = ooHttpClient.getDefaultHttpClient().getParams();

        // The replacement client shares the old client's params object, so earlier parameter
        // changes carry over. It gets fresh credentials and auth-scheme registries and a
        // single-connection manager.
        ClientConnectionManager cm = new SingleClientConnManager(params, schemeRegistry);
        ooHttpClient.setDefaultHttpClient(new DefaultHttpClient(cm, params));
	}

	/**
	 * The proxy is set as the default-route parameter on the current underlying client. Proxy
	 * credentials are scoped to the proxy host and port and are added only for a non-blank
	 * username.
	 */
	private void addProxyConfiguration(String proxyHost, Integer proxyPort, String proxyUsername, String proxyPassword) {
		HttpHost proxy = new HttpHost(proxyHost, proxyPort);
		ooHttpClient.getDefaultHttpClient().getParams().setParameter("http.route.default-proxy", proxy);

		if(proxyUsername != null && !proxyUsername.trim().equals(""))
			ooHttpClient.getDefaultHttpClient().getCredentialsProvider().setCredentials(new AuthScope(proxyHost,
					proxyPort), new UsernamePasswordCredentials(proxyUsername, proxyPassword));
	}

	/**
	 * Any parse failure is swallowed and leaves the target host unset, which later breaks digest
	 * setup. A URL without an explicit port yields -1, which HttpHost treats as the scheme
	 * default.
	 */
	private void addTargetHost(String url){
		try{
			URI uri = new URI(url);
			HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort());
			this.ooHttpClient.setTargetHost(targetHost);
		}
		catch(Exception e){}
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
	 * addHeader appends rather than replaces, so a name already on the request ends up with two
	 * values. The headers map must be non-null.
	 */
	private void addHeaders(OOHttpClientInputsTen ooInputs, HttpUriRequest request) {

		Map <String, String> headers = ooInputs.getHeaders();
		Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pair = it.next();
			request.addHeader(pair.getKey(), pair.getValue());
		}

	}

	/**
	 * Uses the platform default algorithm over the given store. Each X509 trust manager is wrapped
	 * in AuthSSLX509TrustManager, and any other kind passes through unchanged.
	 */
	private static TrustManager[] createAuthTrustManagers(final KeyStore keystore)
			throws KeyStoreException, NoSuchAlgorithmException {
		if (keystore == null) {
			throw new IllegalArgumentException("Keystore may not be null");
		}
		TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmfactory.init(keystore);
		TrustManager[] trustmanagers = tmfactory.getTrustManagers();
		for (int i = 0; i < trustmanagers.length; i++) {
			if (trustmanagers[i] instanceof X509TrustManager) {
				trustmanagers[i] = new AuthSSLX509TrustManager((X509TrustManager)trustmanagers[i]);
			}
		}
		return trustmanagers;
	}

	/**
	 * Always loads a JKS store from the URL stream. With a null password, KeyStore.load skips the
	 * integrity check. The stream is closed even when loading throws.
	 */
	private static KeyStore createKeyStore(final URL url, final String password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

		if (url == null)
			throw new IllegalArgumentException("Keystore url may not be null");

		KeyStore keystore = KeyStore.getInstance("jks");
		InputStream is = null;
		try {
			is = url.openStream();
			keystore.load(is, password != null ? password.toCharArray() : null);
		} finally {
			if(is!=null)
				is.close();
		}
		return keystore;
	}

	/**
	 * One password unlocks both the store and its private keys. A key protected by a different
	 * password makes init throw UnrecoverableKeyException.
	 */
	private static KeyManager[] createKeyManagers(final KeyStore keystore, final String password)
			throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		if (keystore == null) {
			throw new IllegalArgumentException("Keystore may not be null");
		}
		KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmfactory.init(keystore, password != null ? password.toCharArray() : null);
		return kmfactory.getKeyManagers();
	}

}
