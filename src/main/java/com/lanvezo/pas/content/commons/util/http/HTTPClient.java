/*
 * Runs one HTTP request as a parameterised action, and also extracts links from returned pages. A
 * subclass supplies the operation name and builds and initialises the concrete method object, and
 * this class does everything else. getActionTemplate publishes the inputs, result fields and
 * response codes. execute resolves the URL, sets up SSL and builds a BaseClient from cookie,
 * user-agent, charset and proxy inputs, then adds headers and dispatches on authType to basic,
 * anonymous or form login. It then copies the response into the result and writes cookies back to
 * the session under "HTTPcookies", where getCookies reads them on the next call. Exceptions and
 * Errors become errorMessage values, and a finally step fills in any declared result field that
 * was left unset.
 */
package com.lanvezo.pas.content.commons.util.http;

import com.hp.oo.content.commons.util.http.OOHttpClientResponseValidator;
import com.hp.oo.utils.StringUtils;
import com.iconclude.webservices.extensions.java.interfaces.IActionRegistry;
import com.iconclude.webservices.extensions.java.interfaces.ISessionContext;
import com.iconclude.webservices.extensions.java.types.ActionRequest;
import com.iconclude.webservices.extensions.java.types.ActionResult;
import com.iconclude.webservices.extensions.java.types.ActionTemplate;
import com.iconclude.webservices.extensions.java.types.Map;
import com.iconclude.webservices.extensions.java.types.MapEntry;
import com.iconclude.webservices.extensions.java.types.RASBinding;
import com.iconclude.webservices.extensions.java.util.RASBindingFactory;
import com.lanvezo.pas.content.commons.util.http.impl.BaseClient;
import com.lanvezo.pas.content.commons.util.http.impl.BaseClientResponse;
import com.lanvezo.pas.content.commons.util.ssl.AuthSSLInitializationError;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.ProtocolException;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.InvalidCredentialsException;

/**
 * K is the commons-httpclient method type a subclass builds; getMethod creates it for a URL and
 * caughtInitMethod prepares it before any header_ inputs are added.
 */
public abstract class HTTPClient<K extends HttpMethodBase> {

	/**
	 * Fallback used by both initClient and getUrl whenever the characterSet input is null or
	 * empty.
	 */
	public static final String DEFAULT_CHARACTER_SET = "UTF-8";

	/**
	 * Keyed by the three-digit code as a string, so "404" maps to PAGE_NOT_FOUND; no 1xx or 2xx
	 * codes are present, so a lookup of "200" returns null. The field is public and not final, so
	 * any caller can modify or replace it.
	 */
	public static HashMap<String,String> httpStatus;
	
    static
    {
    	httpStatus = new HashMap<String,String>();
    	httpStatus.put("301","MOVED_PERMANENTLY");
    	httpStatus.put("302","FOUND");
    	httpStatus.put("303","SEE_OTHER");
    	httpStatus.put("304","NOT_MODIFIED");
    	httpStatus.put("305","USE_PROXY");
    	httpStatus.put("307","TEMPORARY_REDIRECT");
    	httpStatus.put("400","BAD_REQUEST");
    	httpStatus.put("401","UNAUTHORIZED");
    	httpStatus.put("403","FORBIDDEN");
    	httpStatus.put("404","PAGE_NOT_FOUND");
    	httpStatus.put("405","NOT_ALLOWED");
    	httpStatus.put("406","NOT_ACCEPTABLE");
    	httpStatus.put("407","PROXY_AUTHENTICATION_REQUIRED");
    	httpStatus.put("408","REQUEST_TIMEOUT");
    	httpStatus.put("409","CONFLICT");
    	httpStatus.put("410","GONE");
    	httpStatus.put("411","LENGTH_REQUIRED");
    	httpStatus.put("412","PRECONDITION_FAILED");
    	httpStatus.put("413","REQUEST_TOO_LARGE");
    	httpStatus.put("414","REQUEST_URI_TOO_LONG");
    	httpStatus.put("415","UNSUPPORTED_MEDIA_TYPE");
    	httpStatus.put("417","EXPECTATION_FAILED");
    	httpStatus.put("500","INTERNAL_SERVER_ERROR");
    	httpStatus.put("501","NOT_IMPLEMENTED");
    	httpStatus.put("502","BAD_GATEWAY");
    	httpStatus.put("503","SERVICE_NOT_AVAILABLE");
    	httpStatus.put("504","GATEWAY_TIMEOUT");
    	httpStatus.put("505","UNSUPPORTED_HTTP_VERSION");
    }
    
    protected abstract String getOperationName();
    /**
     * These keys are the full result contract: the finally block in execute walks this same list
     * and adds "" for any key not set, so a subclass that overrides this to add a key gets that
     * key defaulted as well.
     */
    protected Map getResultFields() {
			Map resultFields = new Map();
			resultFields.add("resultText", "");
			resultFields.add("document", "");
			resultFields.add("URL", "");
			resultFields.add("pageLoadTimeInMs", "");
			resultFields.add("responseTimeInMs", "");			
			resultFields.add("errorMessage", "");
			resultFields.add("httpResult", "");
			resultFields.add("responseHeaders", "");
			resultFields.add("status", "");
			return resultFields;
	}
	
	/**
	 * The description is the concatenation of the base, inputs, results and responses texts in
	 * that order, each built from getOperationName; parameters come from the overridable
	 * getParameters, so subclasses add inputs there.
	 */
	public ActionTemplate getActionTemplate() {
		ActionTemplate actionTemplate = new ActionTemplate();
		actionTemplate.setDescription(this.getBaseDescription() + this.getInputsDescription() + this.getResultsDescription() + this.getResponseDescription());
		Map parameters = getParameters();
		actionTemplate.setParameters(parameters);
		Map results = getResultFields();
		actionTemplate.setResultFields(results);
		actionTemplate.setResponses(getResponses());
		return actionTemplate;
	}

	/**
	 * Response names map to return codes as strings; "-4" for failure matches the return code
	 * execute sets when an Error is caught.
	 */
	protected Map getResponses()
	{
		Map responses = new Map();
		responses.add("success", "0");
		responses.add("PAGE_NOT_FOUND", "-1");
		responses.add("INFORMATIONAL", "1");
		responses.add("REDIRECTION", "2");
		responses.add("failure", "-4");
		return responses;
	}

    public Map getParameters() {
        // Gather base parameters in case the derived classes don't provide any
        // of their own.
        return getBaseParameters();
    }

    /**
     * Builds a new map on each call. The url input uses createEmptyRASBinding(true,false), the
     * three secret inputs use (false,true), and all other inputs share the single basicBinding
     * instance, so changing that object affects every one of them. encodeURL has a static binding
     * of "true". Inputs that execute also reads, such as authType, socketTimeout, trustKeystore,
     * trustPassword and header_-prefixed names, are not in this map.
     */
    public static final Map getBaseParameters() {
        RASBinding urlBinding = RASBindingFactory.createEmptyRASBinding(true,false);
        urlBinding.assignFrom = false;
        urlBinding.assignTo = false;

        RASBinding secretBinding = RASBindingFactory.createEmptyRASBinding(false,true);
        secretBinding.assignFrom = false;
        secretBinding.assignTo = false;

        RASBinding basicBinding = RASBindingFactory.createEmptyRASBinding();
        basicBinding.assignFrom = false;
        basicBinding.assignTo = false;
        
        RASBinding encodeURLBinding = RASBindingFactory.createStaticBinding("true");
        
        Map parameters = new Map();
        parameters.add("url", urlBinding);
        parameters.add("username", basicBinding);
        parameters.add("password", secretBinding);
        parameters.add("timeout", basicBinding);
        parameters.add("useCookies", basicBinding);
        parameters.add("trustAllRoots", basicBinding);
        parameters.add("proxy",basicBinding);
        parameters.add("proxyPort",basicBinding); 
        parameters.add("proxyUsername",basicBinding);
        parameters.add("proxyPassword",secretBinding);
        parameters.add("keystore", basicBinding);
        parameters.add("keystorePassword", secretBinding);
        parameters.add("encodeURL", encodeURLBinding);
        parameters.add("userAgent", basicBinding);
        parameters.add("characterSet", basicBinding);
        return parameters;

    }
    
    
	
	protected String getBaseDescription()
	{
		return "Service to perform an HTTP " + this.getOperationName() + " via the Java HTTP Client\n";
	}
	
	protected String getResultsDescription()
	{
		return "\nResults: \n" + 
				"document - The Complete document returned by the " + this.getOperationName() + " operation\n" +
				"PageLoadTimeInMS - The number of milliseconds it took the page to load.\n" +
				"ResponseTimeInMS - The number of milliseconds it took before the server responded.\n";
	}
	
	protected String getResponseDescription()
	{
		return "\nResponses:\n" +
				"success - The " + this.getOperationName() + " command completed\n" + 
				"PAGE_NOT_FOUND - The url specified to " + this.getOperationName() + " from could not be found.\n" +
				"INFORMATIONAL - The " + this.getOperationName() + " was not fully processed, the server responded with an informational response\n" + 
				"REDIRECTION - The specified URL has moved.\n" + 
				"failure - The " + this.getOperationName() + " operation failed.\n";
	}
	
	protected String getInputsDescription()
	{
		return "\ninputs:\n" + 
				"url - the url to " + this.getOperationName() + " from.\n" + 
				"username - The username to use for basic authentication to the url\n" + 
				"password - The password to use for basic authentication to the url\n" + 
				"timeout - a timeout after which the connection should be terminated, or 0 for no timeout.\n" +
				"useCookies - Enables cookie tracking. Cookies will be stored between consecutive calls. valied options are: true/false\n" + 
				"trustAllRoots - enables weak security over SSL. A SSH certificate is trusted even if no trusted CA issued it. valied options are: true/false\n" + 
                                "proxy - a proxy to use when accessing the web site.\n" +
                                "proxyPort - a port on the proxy to connect to.\n" +
                                "proxyUsername - a username to use when connecting to the proxy.\n" +
                                "proxyPassword - a password to use when connecting to the proxy.\n" +
                                "keystore - the path to the keystore to use for SSL Client Certificates\n" +
                                "keystorePassword - the password for the keystore\n" +
				"encodeURL - perform URL encoding\n" + 
				"userAgent - if the HTTP header USER_AGENT needs to be overridden, pass in the value here\n" +
				"characterSet - character set for request. Default is UTF-8";
	}
	
	
	/**
	 * Reads the value that execute stored with CookieUtil.fromCookies and casts it to String[][];
	 * a value of another type would raise ClassCastException. Returns an empty array rather than
	 * null when nothing is stored or the conversion yields null. The session context must not be
	 * null here.
	 */
	public static Cookie[] getCookies(ISessionContext sessionContext) throws Exception
	{
        Object cooks = sessionContext.get("HTTPcookies");
        Cookie[] cookies = null;
	        
        if(cooks != null)
            cookies = CookieUtil.toCookies((String[][])cooks);
	        
        if(cookies != null)
            return cookies;
        else 
	        	return new Cookie[0];
	}

	
	/**
	 * Called by execute before initClient, so the SSL settings are passed to BaseClient before the
	 * client object exists. trustAllRoots defaults to false. Each password is resolved only when
	 * its keystore path is non-empty; otherwise "" is passed.
	 */
	public static void setupSSLConnection(ActionRequest aRequest)
		throws Exception
	{
		boolean trustAllRoots = StringUtils.resolve(aRequest, "trustAllRoots", false);
		String keystore = StringUtils.resolveString(aRequest, "keystore");
		String trustKeystore = StringUtils.resolveString(aRequest, "trustKeystore");
		
		boolean useClientCert = keystore.length() > 0;
		boolean useTrustCert = trustKeystore.length() > 0;
		String keystorePassword = "";
		String trustPassword = "";
		if(useClientCert) {
			keystorePassword = StringUtils.resolveString(aRequest, "keystorePassword");
		}
		if(useTrustCert) {
			trustPassword = StringUtils.resolveString(aRequest, "trustPassword");
		}
		
		BaseClient.setupSSLConnection(trustAllRoots, keystore, keystorePassword, trustKeystore, trustPassword);
	}
	
	/**
	 * Builds the request object for an already resolved and encoded URL string; the form path
	 * calls it a second time to get a separate login attempt.
	 */
	protected abstract K getMethod(String attemptURL);
	/**
	 * Runs inside addHeaders before the header_ inputs, so any headers it adds come ahead of the
	 * caller's.
	 */
	protected abstract void caughtInitMethod(K method, ActionRequest aRequest) throws Exception;
	/**
	 * Called after each successful request with the method whose response is returned; the default
	 * does nothing.
	 */
	protected void addHttpResults(K method, ActionResult actionResult) throws Exception {};
	
	
	/**
	 * Overridable factory called once per execute through initClient, letting a subclass supply
	 * its own BaseClient.
	 */
	protected BaseClient getBaseClientInstance(ActionRequest req){
		return new BaseClient();
	}
	
	/**
	 * Cookie reuse defaults to true. Charset.forName both validates and canonicalises the name, so
	 * "utf8" is sent as "UTF-8", while an unknown name throws and reaches the Exception handler in
	 * execute. A proxy is configured only when the proxy input is non-empty.
	 */
	private BaseClient initClient(
			ISessionContext sessionContext,
			ActionRequest anActionRequest
			) throws Exception	{


		boolean useCookies = StringUtils.resolve(anActionRequest, "useCookies", true);

		BaseClient client = getBaseClientInstance(anActionRequest);

		if(useCookies)
		{
			client.SetCookies(getCookies(sessionContext));
		}

		// If user override the user agent
		String userAgent = StringUtils.resolveString(anActionRequest, "userAgent");
		if(userAgent != null && userAgent.length() != 0) {
				client.setParameter(HttpMethodParams.USER_AGENT, userAgent);
		}

		String characterSet = StringUtils.resolveString(anActionRequest, "characterSet");

		if (characterSet == null || characterSet.length() == 0)
			characterSet = DEFAULT_CHARACTER_SET;

		client.setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET,
				Charset.forName(characterSet).name());

		String proxyHost = StringUtils.resolveString(anActionRequest, "proxy");
		if(proxyHost.length() > 0)
		{
			// Port defaults to 8080, and a negative value such as -1 is also reset to 8080; 0 is
			// passed through unchanged.
			int proxyPort = StringUtils.resolve(anActionRequest, "proxyPort", 8080);
			if(proxyPort < 0) proxyPort = 8080;
			String proxyUser = getProxyUsername(anActionRequest);
			String proxyPass = getProxyPassword(anActionRequest);
			client.configProxy(proxyHost, proxyUser, proxyPass, proxyPort);
		}
		return client;
	}
	
	public static String getProxyUsername(ActionRequest anActionRequest) {
		return StringUtils.resolveString(anActionRequest, "proxyUsername");
	}
	
	public static String getProxyPassword(ActionRequest anActionRequest) {
		return StringUtils.resolveString(anActionRequest, "proxyPassword");
	}
	
	
	/**
	 * Returns a populated ActionResult in all cases; failures are recorded in the result rather
	 * than thrown.
	 */
	public ActionResult execute(
            ISessionContext sessionContext, ActionRequest anActionRequest,
            IActionRegistry actionRegistry
            ) throws Exception {
    	ActionResult result = new ActionResult();
    	URL url = null;
    	K base = null;
    	String document = "";
		String resolved = "";
    	
    	try
    	{
	        // Each executeWith method calls getUrl again on the same inputs, so every call
	        // resolves the URL in the same way as this one.
	        url = getUrl(anActionRequest);
	        base = getMethod(url.toExternalForm());
	        setupSSLConnection(anActionRequest);

	        BaseClient client = initClient(sessionContext, anActionRequest);
	        
	        // Any failure to read the input, or a negative value such as "-5", becomes an
	        // IllegalArgumentException with a fixed message; the outer catch turns that into the
	        // error result.
	        int timeout = 0;
	        try
	        {
	        	timeout = StringUtils.resolve(anActionRequest, "timeout", 0);
	        	if(timeout < 0) throw new NumberFormatException();
	        }
	        catch (Exception e)
	        {
	        	throw new IllegalArgumentException("The timeout input must be 0 or a positive integer.");
	        }
	        

	        // Same rule as timeout; both default to 0 when absent and are handed to the client
	        // together.
	        int soTimeout = 0;
	        try
	        {
	        	soTimeout = StringUtils.resolve(anActionRequest, "socketTimeout", 0);
	        	if(soTimeout < 0) throw new NumberFormatException();
	        }
	        catch (Exception e)
	        {
	        	throw new IllegalArgumentException("The socketTimeout input must be 0 or a positive integer.");
	        }
	       
	        client.setTimeout(timeout, soTimeout);
	        // authType is trimmed and upper-cased, so " form " selects form login; any other
	        // value, including empty, falls through to basic authentication.
	        String authType= StringUtils.resolveString(anActionRequest, "authType");

			// Headers go onto base before dispatch; the form path also adds them to its own
			// attempt method, so both requests carry them.
			addHeaders(base, anActionRequest);
            BaseClientResponse resp=null;
            if (authType.trim().toUpperCase().equals("FORM")){
            	resp=executeWithFormAuthentication(client, base, sessionContext, anActionRequest, result);
            }else if(authType.trim().toUpperCase().equals("ANONYMOUS")){
            	resp=executeWithAnonymousAuthentication(client, base, anActionRequest, result);
            }else{
            	resp=executeWithBasicAuthentication(client, base, anActionRequest, result);
            }

            document = resp.getDocument();
	        resolved = resp.getResolvedURL();

	        result.add("errorMessage", "");
	        result.add("URL", resolved);
	        result.add("document", document);
	        result.add("pageLoadTimeInMs", resp.getLoadTime());
	        result.add("responseTimeInMs", resp.getResponseTime());		
	        // status holds the numeric HTTP code as text, for example "404".
	        result.add("status",String.valueOf(resp.getResponse()));

            // Cookies are saved only when useCookies is true (default) and a session exists;
            // getCookies reads them back on the next call, so cookies carry across calls in one
            // session.
            Cookie[] cookies = client.getCookies();
	        if(StringUtils.resolve(anActionRequest, "useCookies", true) && sessionContext != null)
	        {
	        	sessionContext.put("HTTPcookies", CookieUtil.fromCookies(cookies));
	        }

			// Both validator checks run on the raw status code before httpResult is read back.
			OOHttpClientResponseValidator.checkResponse(resp.getResponse(), result,null);
			OOHttpClientResponseValidator.checkResponseOld(resp.getResponse(),result,null);

			// A proxy 407 reported through httpResult replaces the empty errorMessage added above.
			String httpResult = OOHttpClientResponseValidator.getHttpResult(result, null);
			if (httpResult != null) {
				if (httpResult.toUpperCase().contains("PROXY_AUTHENTICATION_REQUIRED"))
					result.add("errorMessage", "Invalid proxy credentials.");
			}
    	}
    	catch (Exception e)
		{
    			// The generic handler runs first, and the branches below then add a more specific
    			// errorMessage. InvalidCredentialsException is a subclass of
    			// AuthenticationException, so it must be tested first; it is also what the form
    			// login path throws on a rejected login.
    			OOHttpClientResponseValidator.handle(e, result);
    			
    			if(e instanceof InvalidCredentialsException)
    			{
    				result.add("errorMessage", "Wrong username or password was provided");
    			}
    			else if(e instanceof AuthenticationException)
    			{
    				result.add("errorMessage", "The requested method could be executed. A possible cause is that the authentication type is not configured correclty.");
    			}
    			else if (e instanceof ProtocolException)	
    			{
    				result.add("errorMessage", "Invalid proxy credentials");
    				
    			}
    			else if(e instanceof FileNotFoundException)
    			{
    				result.add("errorMessage", "An inexistent file path was provided.");
    			}
    			else if (e instanceof UnknownHostException)
    			{
    				result.add("errorMessage", "The host specified in the 'url' input could not be found");
    				
    			}
    			else if(e instanceof ConnectException)
    			{
    				result.add("errorMessage", "Connection could not be established through the specified proxy or host.");
    				
    			}
    			else if (e instanceof SSLHandshakeException)
    			{
    				result.add("errorMessage", "A trusted keystore could not be found or it does not contain the needed certificate");
    			}
    			else if (e instanceof ConnectTimeoutException)
    			{
    				result.add("errorMessage", "The connection could not be established within the specified timeout period.");
    			}
    			else if (e instanceof SocketTimeoutException)
    			{
    				result.add("errorMessage", "The data could not be retrieved within the specified timeout period.");
    			}
    			else if(e.getMessage() != null && e.getMessage().contains("Required input not provided: input names and values or file names and file values are required."))
    			{
    				result.add("errorMessage", "Required input not provided: input names and values or file names and file values are required.");
    			}
    			else if(e.getMessage() != null && e.getMessage().contains("must have the same length"))
    			{
    				result.add("errorMessage", "The lists provided as inputs must have the same length");
    			}
       	}
    	catch (Error e)
		{
    		result.setReturnCode(-4);
    		result.setException(StringUtils.toString(e));
    		
        	if (e instanceof AuthSSLInitializationError) {
				if(e.getMessage().contains("cannot find"))
				{
					result.add("errorMessage", "A trust keystore could not be found at the path specified in the 'trustKeystore' input");
				}
				else if (e.getMessage().contains("Keystore was tampered with, or password was incorrect"))
				{
					result.add("errorMessage", "The trust keystore provided in the 'trustKeystore' input is corrupted OR the password (in the 'trustPassword' input) is incorrect");
				}
    		}
    	}
       	finally
       	{

       		// Makes every declared result field present, with "" where unset, even after an
       		// exception; if this step itself fails, it appends to the existing exception text and
       		// sets -4.
       		try
       		{
				MapEntry[] entries = getResultFields().getEntries();
				for(int count = 0; count < entries.length; count++)
					if (result.map(entries[count].getName()) == null)
						result.add(entries[count].getName(), "");
       		}
       		catch(Exception e)
       		{
       			result.setReturnCode(-4);
				result.setException(result.getException() + "\n\n" + StringUtils.toString(e));
       		}
       	}

        return result;
	}

	/**
	 * Subclass initialisation runs first. Each input named "header_X" then adds a request header
	 * X, so "header_Accept" becomes "Accept", and a null value yields an empty header. The prefix
	 * match is case-sensitive, and addRequestHeader appends, so repeated names accumulate.
	 */
	private void addHeaders(K method, ActionRequest actionRequest) throws Exception {
		caughtInitMethod(method, actionRequest);
		//Adding headers
		
		for(MapEntry entry : actionRequest.getParameters().getEntries()){	
			if(entry.getName().startsWith("header_")){
                               if(entry.getValue()!=null){
                                   method.addRequestHeader(entry.getName().substring(7),entry.getValue().toString());
                               }else{
                                   method.addRequestHeader(entry.getName().substring(7), "");
                               }
                           }
                   	}
	}
	
	/**
	 * With a non-empty username, a preemptive Basic header is added from "user:password". For
	 * "bob" and "pw" that is Base64 of "bob:pw", which is "Ym9iOnB3". getBytes uses the platform
	 * default charset. The credentials are also passed to client.execute.
	 */
	private BaseClientResponse executeWithBasicAuthentication(BaseClient client, K method, ActionRequest actionRequest, ActionResult actionResult) throws Exception{
		String username = StringUtils.resolveString(actionRequest, "username");
	    String password = StringUtils.resolveString(actionRequest, "password");
		URL url = getUrl(actionRequest);

		if(username!=null && !username.equals("")){
			String value=username+":"+password;
	        byte[] encodedValue=Base64.encodeBase64(value.getBytes());
			// marked as generated, so that a challenge of another scheme (NTLM) can replace it
			method.addRequestHeader(new Header("Authorization", "Basic " + new String(encodedValue), true));
		}
        BaseClientResponse response=client.execute(method, url,username,password);
        
        addHttpResults(method, actionResult);
        return response;
	}
	
	/**
	 * Only the username is checked, so a password supplied alone is accepted; a non-empty username
	 * is rejected before any request is sent.
	 */
	private BaseClientResponse executeWithAnonymousAuthentication(BaseClient client, K method, ActionRequest actionRequest, ActionResult actionResult) throws Exception{
		String username = StringUtils.resolveString(actionRequest, "username");
	    String password = StringUtils.resolveString(actionRequest, "password");
		URL url = getUrl(actionRequest);
		
		if(username!=null && !username.equals("")){
			throw new IllegalArgumentException("You should not provide credentials when using anonymous authentication.");
		}
        BaseClientResponse response=client.execute(method, url, username, password);
        
        addHttpResults(method, actionResult);
        return response;
	}
	
	
	/**
	 * Sends a first request with a fresh attempt method. If neither the document nor the document
	 * content contains "j_security_check", that response is returned and the caller's method is
	 * never executed. Otherwise the credentials are posted to the login form. Only a 302 redirect
	 * back to the original URL counts as success, and then the caller's method is sent with the
	 * login session's headers.
	 */
	private BaseClientResponse executeWithFormAuthentication(BaseClient client, K method, ISessionContext sessionContext,
			ActionRequest actionRequest, ActionResult actionResult) throws Exception {
		String username= StringUtils.resolveString(actionRequest, "username");
		String password= StringUtils.resolveString(actionRequest, "password");
		URL url = getUrl(actionRequest);
		String urlString = url.toExternalForm();
		K attemptMethod = getMethod(urlString);
		addHeaders(attemptMethod, actionRequest);

		BaseClientResponse response=client.execute(attemptMethod, url,username, password);

		if(response.getDocument().indexOf("j_security_check")!=-1 || response.getDocumentContent().indexOf("j_security_check")!=-1){ // Then it is form auth. type
			// Put credentials to form
			NameValuePair[] data = new NameValuePair[2];
			data[0] = new NameValuePair("j_username", username);
			data[1] = new NameValuePair("j_password", password);
			PostMethod postCredentials = new PostMethod(urlString.substring(0,urlString.lastIndexOf("/")) + "/j_security_check");

			customizeMethod(postCredentials,attemptMethod,data);

			// Post it
			client.execute(postCredentials, url, username, password);
			// Then the response code must be a 302 to the same URL
			if(postCredentials.getStatusCode()==302 && postCredentials.getResponseHeader("Location").getValue().equalsIgnoreCase(urlString)){
				// Copy host, user agent and cookie headers from the login request
				customizeMethod(method, postCredentials, null);
				// Reuses the Host, User-Agent and Cookie headers copied from the POST, so the
				// server sees the authenticated session.
				response = client.execute(method, url, username, password);
				addHttpResults(method, actionResult);
				return response;
			} else {
				// Any status other than 302, or a redirect to a different URL, is treated as a
				// wrong password.
				throw new InvalidCredentialsException();
			}
		} else {
			// No login form was returned, so the first response is the result
			addHttpResults(attemptMethod, actionResult);
			return response;
		}
	}
	
	/**
	 * Copies the form body only when data is non-null and the target is a PostMethod. Host and
	 * User-Agent are copied from base. The loop copies the Cookie header once for each cookie
	 * header on base, each time replacing the one before. Base's connection is then released, so
	 * base must already have been fully read.
	 */
	private void customizeMethod(HttpMethodBase method, HttpMethodBase base, NameValuePair[] data){
		if(data !=null && method instanceof PostMethod ){
			((PostMethod) method).setRequestBody(data);
		}
		method.setRequestHeader(base.getRequestHeader("Host"));
		method.setRequestHeader(base.getRequestHeader("User-Agent"));
		Header[] headers= base.getRequestHeaders();
		for(Header header : headers){
			if(header.getName().equalsIgnoreCase("cookie"))
				method.setRequestHeader(base.getRequestHeader("Cookie"));
		}
		base.releaseConnection();
	}
	
	/**
	 * Defaults to false when the input is absent.
	 */
	public static boolean followRedirects(ActionRequest parameters) {
        return StringUtils.resolve(parameters, "followRedirects", false);
    }
			
    /**
     * encodeURL falls back to false here, even though getBaseParameters binds it statically to
     * "true"; the charset default matches initClient.
     */
    public static URL getUrl(ActionRequest req) throws MalformedURLException {
    	String characterSet = StringUtils.resolveString(req, "characterSet");
        
        if (characterSet == null || characterSet.length() == 0)
            characterSet = DEFAULT_CHARACTER_SET;
    	
		String url = StringUtils.resolveString(req, "url");
		return BaseClient.getUrl(url,characterSet, StringUtils.resolve(req, "encodeURL", false));
    }
	
    /**
     * Filters extracted links. "", "MAILTO:x", "#top" and "style/main.CSS" are all rejected: the
     * mailto and .css checks ignore case, and "#" is rejected only at the start.
     */
    public static boolean isGoodURL(String toTest) {
        if(toTest.length() <= 0) return false;
        
        if(toTest.toLowerCase().indexOf("mailto:") == 0) return false;
        if(toTest.indexOf("#") == 0) return false;
	if(toTest.toLowerCase().endsWith(".css")) return false;
        
        return true;
    }
    
    public static URI getURI(String url) throws URIException {
    	if (url.startsWith("https://")) {
    		return new HttpsURL(url);
    	}
    	return new HttpURL(url);
    }
    
    public static String normalizeURL(String url, String startingURL)
    {
		//If we dont add this, we cant compose the HttpsURL with the HttpURL with extractedURL
    	if(!startingURL.startsWith("http://") && !startingURL.startsWith("https://")) {
    		startingURL = "http://" + startingURL;
    	}
    	URI uri;
		try {
			uri = getURI(url);
	    	URI parent = getURI(startingURL);

	    	if(!uri.isAbsoluteURI()) {
	    		if (startingURL.contains("http://")) {
	    			uri = new HttpURL((HttpURL)parent, (HttpURL)uri);
	    		} else {
	    			uri = new HttpsURL(url);
	    			uri = new HttpsURL((HttpsURL)parent, (HttpsURL)uri);
	    		}
	    	}

	    	url = uri.toString();
	    	url = url.replaceAll(";", "%3b");
	    	return url;
		} catch (Exception e) {
			return "";
		}
    	
    }
    
    public static String getURLs(String document, String startingURL)
    {    		
        Pattern href = Pattern.compile("href=\".*?\"", Pattern.MULTILINE);
        Matcher matcher = href.matcher(document);
        ArrayList<String> urls = new ArrayList<String>();

        while (matcher.find()) {
           try {
        	   String current;
	        	String insplit[];
	            String extractedURL = matcher.group();
                extractedURL = extractedURL.replaceAll("^href=\"", "");
                extractedURL = extractedURL.replaceAll("\"$", "");
                extractedURL = extractedURL.replaceAll("/$", "");

                //handle "javascript:launch('http://www.site.example/test.html', 'www.site.example', 1024, 768)"
                if (extractedURL.indexOf("javascript:") > -1)
                {
                    insplit = extractedURL.split("\\('");
                    insplit = insplit[1].split("'");
                    extractedURL = insplit[0];
                }

                if(!isGoodURL(extractedURL)) continue;
                current = normalizeURL(extractedURL, startingURL);
                if(!urls.contains(current))
                	urls.add(current);     
            }
            catch(Exception e){}        
        }
        Iterator<String> iter = urls.iterator();
        if(!iter.hasNext()) {
        	return "";
        } 
        StringBuffer out = new StringBuffer();
        out.append(iter.next());
        while(iter.hasNext())
        {
        	out.append(";");
        	out.append(iter.next());
        }
        return out.toString();
    }
	
    /**
     * Defaults to true; a non-empty value goes through Boolean.parseBoolean, so only "true" in any
     * case enables cookies and "yes" disables them. The value must be a String.
     */
    public static boolean useCookies(Map parameters) {
        boolean useCookies = true;
        if (parameters!=null && parameters.map("useCookies")!=null && parameters.map("useCookies").toString().length()>0) {
            useCookies = Boolean.parseBoolean((String)parameters.map("useCookies"));
        }
        return useCookies;
    }

    /**
     * The fallback is -1 when absent, unlike execute, which defaults timeout to 0 and rejects
     * negatives.
     */
    protected static int getTimeout(ActionRequest parameters) {
        return StringUtils.resolve(parameters, "timeout",-1);
    }
	
}
