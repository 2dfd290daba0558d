/*
 * Wraps one commons-httpclient HttpClient whose cookies, proxy, timeouts and credentials persist
 * across calls, runs HTTP methods through it, and returns the decoded body with timings in a
 * BaseClientResponse. The HTTPS socket factory is chosen once through the static
 * setupSSLConnection, which replaces the JVM-wide "https" protocol registration for every client.
 * A caller then builds a BaseClient, optionally calls configProxy and setTimeout, and calls
 * execute for each request. The static URL helpers prepare request URLs (getUrl, encodeURL) and
 * pull links out of fetched HTML (getURLs, via isGoodURL and normalizeURL).
 */
package com.lanvezo.pas.content.commons.util.http.impl;

import com.lanvezo.pas.content.commons.util.http.NTLMScheme2;
import com.lanvezo.pas.content.commons.util.ssl.AuthSSLProtocolSocketFactory;
import com.lanvezo.pas.content.commons.util.ssl.EasySSLProtocolSocketFactory;
import com.lanvezo.pas.content.commons.util.ssl.XTrustProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

public class BaseClient{
    
    /**
     * One client per instance; its HttpState carries cookies and credentials from one execute call
     * to the next.
     */
    private HttpClient client;

    /**
     * Starts from a fresh HttpState with the COMPATIBILITY cookie policy, so cookies come only
     * from startCookies and from later responses.
     */
    public BaseClient(Cookie[] startCookies){
        this.client = new HttpClient();
        this.client.setState(new HttpState());
        this.client.getState().setCookiePolicy(CookiePolicy.COMPATIBILITY);
        SetCookies(startCookies);
    }

    /**
     * Adds to the cookies already held rather than clearing them first.
     */
    public void SetCookies(Cookie[] startCookies){
        this.client.getState().addCookies(startCookies);
    }
    
    public BaseClient(){
        this(new Cookie[]{});
    }

    /**
     * Static and JVM-wide: the "https" registration affects every HttpClient, and the hostname
     * verifier set here, which accepts every host name, becomes the default for every
     * HttpsURLConnection.
     */
    protected static void OpenSSL() throws Exception{
        //for https, accepts all certs
        Protocol.registerProtocol("https", new Protocol("https",new EasySSLProtocolSocketFactory(),443));
        HttpsURLConnection.setDefaultHostnameVerifier(ignoreHostnameDiffs);
    }

    protected static void OpenSSL(String keystoreUrl, String keystorePassword, boolean trustAllRoots) throws Exception{
        ProtocolSocketFactory psf;
        // A value without "http" anywhere is taken as a local path and turned into a file: URL, so
        // "/etc/ks.jks" becomes "file:/etc/ks.jks"; an http(s) URL is loaded as given.
        if(!keystoreUrl.contains("http")){
            keystoreUrl = "file:" + keystoreUrl;
        }
        psf = new EasySSLProtocolSocketFactory(new URL(keystoreUrl), keystorePassword,trustAllRoots);
        //for https, using the given keystore
        Protocol.registerProtocol("https", new Protocol("https",psf,443));
        XTrustProvider.install();
        HttpsURLConnection.setDefaultHostnameVerifier(ignoreHostnameDiffs);
    }

    protected static void OpenAuthSSL(String keystore,
                                      String keystorePassword,
                                      String trustKeystore,
                                      String trustPassword)
        throws IOException,
               UnrecoverableKeyException,
               KeyManagementException,
               KeyStoreException,
               CertificateException,
               NoSuchAlgorithmException
    {
        // Each URL stays null unless a path for that store was given, and the socket factory
        // receives null for a store it should not use.
        URL keystoreURL = null,trustKeystoreURL = null;
        String javaKeystore = System.getProperty("java.home") +"jre/lib/security/cacerts" ;
        boolean useClientCert = false;
        if(keystore != null && keystore.length()>0) {
            useClientCert=true;
        }
        boolean useTrustCert = false;
        if(trustKeystore != null && trustKeystore.length()>0) {
            useTrustCert=true;
        }
        // An empty or null keystore means no client certificate, so its password is dropped as
        // well.
        if(useClientCert == false) {
            keystore = null; keystorePassword = null;
        } else {
            if(!keystore.contains("http")){
                keystore = "file:" + keystore;
            }
            keystoreURL = new URL(keystore);
        }
        // With no trust store given, the code checks for a cacerts file under java.home; if it
        // exists, a blank trust password defaults to "changeit".
        if(useTrustCert == false) {
            boolean storeExists = (new File(javaKeystore)).exists();
            trustKeystore = (storeExists? javaKeystore:null);
            trustPassword = (storeExists? ((trustPassword.equals("")? "changeit":trustPassword)):null);
        } else {
            if(!trustKeystore.contains("http")){
                trustKeystore = "file:" + trustKeystore;
            }
            trustKeystoreURL = new URL(trustKeystore);
        }
        AuthSSLProtocolSocketFactory authSSL = new AuthSSLProtocolSocketFactory(
            keystoreURL,
            keystorePassword,
            trustKeystoreURL,
            trustPassword);
        // Unlike the OpenSSL variants, no default hostname verifier is set here.
        Protocol.registerProtocol("https",new Protocol("https",authSSL,443));

    }

    /**
     * Does nothing when proxyHost is null or empty. The local machine name is passed as the NT
     * workstation, and proxy credentials are set only when username is non-null, since
     * GetNTCredentials returns null otherwise; their scope is that proxy host and port.
     */
    public void configProxy(String proxyHost,String username, String password,int proxyPort) throws Exception{
        //for proxy
        if(proxyHost != null && proxyHost.length()>0){
            this.client.getHostConfiguration().setProxy(proxyHost, proxyPort);
            
            NTCredentials creds = WebPageCredentialReader.GetNTCredentials(InetAddress.getLocalHost().getHostName(),username, password);
            if(creds != null){
                client.getState().setProxyCredentials(new AuthScope(proxyHost,proxyPort), creds );
            }
                
        }
    }
    
    /**
     * Credentials are scoped to the request URL's host with a null realm, so they answer a
     * challenge from any realm on that host.
     */
    private void setCredentials(HttpMethod method, URL myUrl,String username,String password) throws Exception{
        // Registers NTLMScheme2 under "NTLM" in the global AuthPolicy on every call, so the
        // registration applies to all clients in the JVM.
        AuthPolicy.registerAuthScheme("NTLM", NTLMScheme2.class);
        String domain = "";
        method.getParams().setParameter("http.protocol.credential-charset", Charset.forName("UTF-8").name());
        if(username != null && username.length()>0) {
            // Preemptive mode lives on the shared client state, so it stays on for later requests
            // until a call with an empty username turns it off.
            this.client.getState().setAuthenticationPreemptive(true);
            NTCredentials creds = null;
            // Splits on a single backslash: "EAST\builder" gives domain "EAST" and drops the
            // request's Connection header; any other shape keeps domain "". The username argument
            // itself is passed to NTCredentials unchanged.
            String[] userCreds = username.split("\\\\");
            if(userCreds.length ==2){
                method.removeRequestHeader("Connection");
                domain = userCreds[0];//win domain
            }
            creds = new NTCredentials(username,password,InetAddress.getLocalHost().getHostName(),domain );
            this.client.getState().setCredentials(null,myUrl.getHost(),creds);
        } else {
            // Clears the credentials stored for this host so a login from an earlier call is not
            // sent.
            this.client.getState().setAuthenticationPreemptive(false);
            this.client.getState().setCredentials(null,myUrl.getHost(),null);
        }
    }//setCredentials(HttpMethod, URL, String, String)

    /**
     * Chooses the HTTPS setup: trustAllRoots with a client keystore uses OpenSSL with that
     * keystore, trustAllRoots alone uses the no-argument OpenSSL, and otherwise OpenAuthSSL gets
     * both stores. Each path re-registers "https" globally, so the last call wins for every
     * client.
     */
    public static void setupSSLConnection(boolean trustAllRoots,String keystore, String keyStorePassword,String trustKeystore, String trustPassword) throws Exception{
        //for https
        boolean useClientCert = false;
        if(keystore != null && keystore.length() > 0){
            useClientCert = true;
        }
        if(trustAllRoots){
            if(useClientCert) {
                OpenSSL(keystore,keyStorePassword,trustAllRoots);
            } else {
                OpenSSL();
            }
        } else {
            OpenAuthSSL(keystore,keyStorePassword,trustKeystore,trustPassword);
        }
    }
    
    /**
     * Falls back to UTF-8 only when the charset name is not supported.
     */
    public String processIncoming(InputStream docStream, String charset) throws IOException {
        InputStreamReader reader;
        try{
            reader = new InputStreamReader(docStream,charset);
        } catch(UnsupportedEncodingException ex){
            charset = "UTF-8";
            reader = new InputStreamReader(docStream,charset);
        }
        try {
            StringBuilder builder = new StringBuilder();

            char[] buffer = new char[1000];                    
            // Reads 1000 chars at a time until read returns -1, so the whole body is buffered in
            // memory.
            while(true) {    
                 int count = reader.read(buffer);                        
                 if(count < 0) {    
                     break;                        
                 }    
                 builder.append(buffer,0,count);    
            }
            return builder.toString();                           
        } finally {
            if(null != reader) {
                reader.close();
            }
        }
    }

    /**
     * Returns the cookies the client state holds now, including those set by responses.
     */
    public Cookie[] getCookies(){
        return this.client.getState().getCookies();
    }

    /**
     * If either value is negative both are ignored; otherwise they are set on the connection
     * manager and apply to every later request from this client, with stale-connection checking
     * turned off at the same time.
     */
    public void setTimeout(int timeout,int soTimeout){
        if(timeout <0 || soTimeout < 0) {
            //do nothing
        } else{
            this.client.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);
            this.client.getHttpConnectionManager().getParams().setSoTimeout(soTimeout);
            this.client.getHttpConnectionManager().getParams().setStaleCheckingEnabled(false);
        }
    }

    /**
     * responseTime covers setCredentials plus executeMethod; pageLoadTime is measured separately
     * over reading and decoding the body. Example: start at 1000 ms, executeMethod returns at
     * 1250, body read by 1400 gives responseTime 250 and pageLoadTime 150.
     */
    public <K extends HttpMethodBase> BaseClientResponse execute(K base, URL url,String username,String password ) throws Exception{
        String document = "";
        InputStream docStream = null;
        int response=0;
        long startTime=System.currentTimeMillis();
        setCredentials(base, url, username, password);

        // Puts the method's parameters into strict protocol mode before sending.
        base.getParams().makeStrict();

        try{
            response = client.executeMethod(base);
            long responseTime=System.currentTimeMillis()-startTime;
            startTime=System.currentTimeMillis();
            docStream = base.getResponseBodyAsStream();
            // A response with no body leaves the document as "".
            if(docStream != null ){
                document = processIncoming(docStream,base.getResponseCharSet());
            }
            long pageLoadTime=System.currentTimeMillis()-startTime;
            // The URI the method holds after execution is reported as the resolved URL.
            URI resolved = base.getURI();
            return (new BaseClientResponse(document,response,responseTime,pageLoadTime,resolved.toString()));  
        }finally{
            if(null != docStream) {
                docStream.close();
            }
            try{
                base.releaseConnection();
            } catch(Exception e2){
                System.out.println("JRAS->HttpClientGet exception:  Unable to release HTTP connection.");
            }
        }
    }
    
    /**
     * Passes 0 as socket timeout, which HttpClient treats as no read timeout; both values stay on
     * the client after this call.
     */
    public <K extends HttpMethodBase> BaseClientResponse execute(K base, URL url,String username,String password, int timeout) throws Exception{
        setTimeout(timeout,0);
        return execute(base,url,username,password);
    }

    /**
     * The charset argument is overwritten, so every piece is encoded as UTF-8.
     */
    private static String encodeURL(String url,String charset) throws Exception{
        StringBuilder surl = new StringBuilder();
        charset="UTF-8";
        String[] pieces = url.replaceFirst("^([^/]*//[^/?]*)\\?", "$1/?").split("/", -1);
        int i;
        // pieces[0] is the scheme with its colon and pieces[1] the empty text between the two
        // slashes.
        surl.append(pieces[0]+"//");
        if(2<pieces.length){
            surl.append(pieces[2]+"/");
        }
        URLCodec encoder = new URLCodec();
        try{
            //append main url
            for(i=3;i<pieces.length-1;i++){
                surl.append(encoder.encode(pieces[i],charset) + "/");
            }
            //append ending
            String lastPiece = pieces.length>3 ? pieces[pieces.length-1] : "";
            if(lastPiece.contains("?")){
                //Get parameters in url
                if(lastPiece.indexOf("?") >= 0){
                    surl.append(encoder.encode(lastPiece.substring(0,lastPiece.indexOf("?")),charset) +"?");
                    //handle URL GET parameters seperately
                    String[] getParts = lastPiece.substring(lastPiece.indexOf("?")+1).split("&");
                    for(i=0;i< getParts.length;i++){
                        // indexOf > 0 means a name precedes "=": "x=a b" has name and value
                        // encoded separately, while "=v" or "y" is encoded whole, turning "=" into
                        // "%3D".
                        if(getParts[i].indexOf("=") > 0){
                            surl.append(encoder.encode(getParts[i].substring(0,getParts[i].indexOf("=")),charset)
                                        + "=" + encoder.encode(getParts[i].substring(getParts[i].indexOf("=")+1),charset)+ "&");
                        }else{
                            surl.append(encoder.encode(getParts[i],charset) + "&");
                        }
                    }
                    //drop the trailing "&"
                    surl.deleteCharAt(surl.length()-1);
                }
            }else{
                //normal case
                surl.append(encoder.encode(lastPiece,charset));
            }
        }catch(UnsupportedEncodingException e){
            throw new Exception(e.getMessage());
        }
        return surl.toString().replaceAll("\\+", "%20");
    }
    
    public static URL getUrl(String url, String charset,boolean encode) throws MalformedURLException{
        if(!url.startsWith("http")){
            url = "http://" + url;
        }
        try{
            if(encode){
                url = encodeURL(url,charset);
            }
        } catch(Exception e){
            // An encoding failure is printed and the unencoded URL is used.
            System.out.println("Encoding Exception: " + e.toString());
        }       
        return new URL(url);
    }

    public static URL getUrl(String url,boolean encode) throws MalformedURLException{
        return getUrl(url,"UTF-8",encode);
    }

    /**
     * Rejects empty text, mailto: links in any case, fragment-only links starting with "#", and
     * links ending in ".css".
     */
    private static boolean isGoodURL(String toTest){
        if(toTest.length()<=0)
            return false;
        if(toTest.toLowerCase().indexOf("mailto:") == 0)
            return false;
        if(toTest.indexOf("#") == 0)
            return false;
        if(toTest.toLowerCase().endsWith(".css"))
            return false;
        return true;
    }

    public static String normalizeURL(String url,String startingURL){
        HttpURL parent,uri;
        if(!startingURL.startsWith("http://") && !startingURL.startsWith("https://")){
            startingURL = "http://" + startingURL;
        }
        try{
            parent = new HttpURL(startingURL);
            uri = new HttpURL(url);
            if(!uri.isAbsoluteURI()){
                uri = new HttpURL(parent,uri);
            }
            url = uri.toString();
            url = url.replaceAll(";","%3b");
            return url;
        }catch(Exception e){
            return "";
        }
    }

    public static String getURLs(String document,String startingURL){
        // Matches only double-quoted href values, shortest first; without DOTALL a value cannot
        // span a line break.
        Pattern href = Pattern.compile("href=\".*?\"",Pattern.MULTILINE);
        Matcher matcher = href.matcher(document);
        ArrayList<String> urls = new ArrayList<String>();
        String current;
        while(matcher.find()){
          try{
            current = matcher.group();
            current = current.replaceAll("^href=\"","");
            current = current.replaceAll("\"$","");
            current = current.replaceAll("/$","");
            // For javascript: links the text between the first "('" and the next "'" is kept, so
            // "javascript:go('p.html')" gives "p.html"; without "('" the index error is swallowed
            // by the catch and the link skipped.
            if(current.indexOf("javascript:") > -1){
                String[] insplit = current.split("\\('");
                insplit = insplit[1].split("'");
                current = insplit[0];
            }
            if(!isGoodURL(current)){
                continue;
            }
            current = normalizeURL(current,startingURL);
            // Duplicates are dropped after normalization, keeping first-seen order.
            if(!urls.contains(current)){
                urls.add(current);
            }
          }catch(Exception e){}
        }
        Iterator<String> iter = urls.iterator();if(!iter.hasNext()){return "";}
        
        StringBuilder out = new StringBuilder(iter.next());
        while(iter.hasNext()){
            out.append(";" + iter.next());
        }
        return out.toString();
    }
    
    /**
     * Sets a client-wide parameter that applies to all later requests.
     */
    public void setParameter(String name, String value){
        client.getParams().setParameter(name, value);
    }

    /**
     * Returns true for every host name; both OpenSSL overloads install it as the
     * HttpsURLConnection default.
     */
    private static HostnameVerifier ignoreHostnameDiffs = new HostnameVerifier(){ @Override public boolean verify(String urlHostName, SSLSession session) { return true; }};
}
