/*
 * Wraps one Apache DefaultHttpClient together with one HttpContext and runs requests through them.
 * Setters write timeouts, user agent and redirect handling into the client's parameters, so they
 * must be called before execute to affect a request. execute passes the same context to every
 * call, times the exchange, and turns the answer into an OOHttpClientResponse holding the status,
 * the body or the path of the file it went to, both timings and the URL.
 */
package com.hp.oo.content.commons.util.http;

import com.hp.oo.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/** The client that both builders configure; it runs their requests and reads each answer to its end. */
public class OOHttpClient {

    /**
     * Not final: setDefaultHttpClient swaps it, and the replacement gets neither the no-redirect
     * setting made in the constructor nor any timeout or user agent set on the old one.
     */
    private DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
    /**
     * One context for the lifetime of this object, shared by every execute call.
     */
    private final HttpContext localContext = new BasicHttpContext();
    private HttpHost targetHost;
    private String characterSet;
    private String filePath;

    public OOHttpClient() {
        // Redirects start off; only enableRedirects turns them on for the whole client.
        HttpClientParams.setRedirecting(defaultHttpClient.getParams(), false);
    }

    public DefaultHttpClient getDefaultHttpClient() {
        return defaultHttpClient;
    }

    public void setDefaultHttpClient(DefaultHttpClient defaultHttpClient) {
        this.defaultHttpClient = defaultHttpClient;
    }

    public HttpHost getTargetHost() {
        return targetHost;
    }

    public void setTargetHost(HttpHost targetHost) {
        this.targetHost = targetHost;
    }

    public HttpContext getLocalContext() {
        return localContext;
    }

    /**
     * In milliseconds; 0 means waiting for the connection without limit.
     */
    public void setTimeout(int timeout) {
        HttpConnectionParams.setConnectionTimeout(defaultHttpClient.getParams(), timeout);
    }

    /**
     * In milliseconds; 0 means a read waits without limit.
     */
    public void setSoTimeout(int soTimeout) {
        HttpConnectionParams.setSoTimeout(defaultHttpClient.getParams(), soTimeout);
    }

    public void enableRedirects() {
        HttpClientParams.setRedirecting(defaultHttpClient.getParams(), true);
    }

    public void setUserAgent(String userAgent) {
        HttpProtocolParams.setUserAgent(defaultHttpClient.getParams(), userAgent);
    }

    public void setCharacterSet(String characterSet) {
        this.characterSet = characterSet;
    }

    /** Where the body of the request goes instead of the document (GET_TO_FILE). */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Treats the request as the main one, so filePath applies and the request's redirect setting
     * is left alone.
     */
    public OOHttpClientResponse execute(HttpUriRequest request) throws IOException {
        return execute(request, true);
    }

    /**
     * Runs a request. A request that is not the main one (a login's probe or post) follows no redirect and
     * never writes its body to the file path.
     */
    public OOHttpClientResponse execute(HttpUriRequest request, boolean mainRequest) throws IOException {
        if (!mainRequest) {
            // Set on the request's own parameters, which win over the client's, so a secondary
            // request does not follow redirects even after enableRedirects.
            HttpClientParams.setRedirecting(request.getParams(), false);
        }
        long start = System.currentTimeMillis();
        HttpResponse response;
        try {
            response = defaultHttpClient.execute(request, localContext);
        } catch (ConnectException e) {
            // Already names the host, so it goes up unchanged.
            if (e instanceof HttpHostConnectException) {
                throw e;
            }
            // the connection operator hands a refusal on as it is: name the host (or proxy) that refused it
            HttpHost proxy = (HttpHost) defaultHttpClient.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY);
            throw new HttpHostConnectException(e, proxy != null ? proxy : URIUtils.extractHost(request.getURI()));
        }
        // responseTime runs from start until the client hands back the response; loadTime is what
        // the body read or file write takes after that. Example: start at 1000, response at 1120,
        // body done at 1300 give responseTime 120 and loadTime 180.
        long responseTime = System.currentTimeMillis() - start;

        OOHttpClientResponse ooResponse = new OOHttpClientResponse(response);
        ooResponse.setStatusCode(response.getStatusLine().getStatusCode());
        ooResponse.setStatus(response.getStatusLine().toString());
        HttpEntity entity = response.getEntity();
        // With no entity the document stays unset; the file branch needs a main request and a
        // non-empty filePath, and FileOutputStream replaces any file already at that path.
        if (entity != null && mainRequest && !StringUtils.isNull(filePath)) {
            try (OutputStream out = new FileOutputStream(filePath)) {
                entity.writeTo(out);
            }
            ooResponse.setDocument("Document was written to: " + new File(filePath).getAbsolutePath());
        } else if (entity != null) {
            // characterSet is only the fallback for a response that names no charset of its own.
            ooResponse.setDocument(EntityUtils.toString(entity, characterSet));
        }
        ooResponse.setResponseTime(responseTime);
        ooResponse.setLoadTime(System.currentTimeMillis() - start - responseTime);
        ooResponse.setUrl(request.getURI().toString());
        return ooResponse;
    }
}
