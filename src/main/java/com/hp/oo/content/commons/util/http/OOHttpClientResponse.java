/*
 * Holds the outcome of one HTTP call: status, headers, body text and timings, plus the error text,
 * return code and result text that executeRequest fills when a call fails. Most members are plain
 * accessors; the logic lies in the status-code mapping, the header lookups and the choice of error
 * output.
 */
package com.hp.oo.content.commons.util.http;

import com.hp.oo.utils.StringUtils;

import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class OOHttpClientResponse
{
  private String document = "";
  /**
   * Defaults to -4 and changes only when the HttpResponse constructor or the setter assigns it.
   */
  private int responseCode = -4;
  private long responseTime = 0L;
  private long loadTime = 0L;
  private String url = "";
  private String status = "";
  private int statusCode = 0;
  private Header[] responseHeaders = new Header[0];
  private HttpResponse response = null;
  private String errorMessage = "";
  private String exception = "";

  private int returnCode = 0;
  private String resultText = "";
  private String httpResult = "";

  public OOHttpClientResponse()
  {
  }

  /**
   * Copies the status code into responseCode, not statusCode, which stays 0 unless set separately.
   */
  public OOHttpClientResponse(HttpResponse response)
  {
    setResponseCode(response.getStatusLine().getStatusCode());
    setResponseHeaders(response.getAllHeaders());
    this.response = response;
  }

  public void setDocument(String doc) {
    this.document = doc;
  }

  public String getDocument() {
    return this.document;
  }

  public void setResponseCode(int responseCode) {
    this.responseCode = responseCode;
  }

  public int getResponseCode() {
    return this.responseCode;
  }

  public void setResponseTime(long responseTime) {
    this.responseTime = responseTime;
  }

  public long getResponseTime() {
    return this.responseTime;
  }

  public void setLoadTime(long loadTime) {
    this.loadTime = loadTime;
  }

  public long getLoadTime() {
    return this.loadTime;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getUrl() {
    return this.url;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getStatus() {
    return this.status;
  }

  public void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return this.statusCode;
  }

  /**
   * Maps statusCode by range: 2xx to 0, 4xx and 5xx to -1, 3xx to 2, 99–199 to 1, and anything
   * else, including the default 0, to -4; a 404 gives -1.
   */
  public int getResultCode()
  {
    if ((this.statusCode >= 200) && (this.statusCode < 300))
      return 0;
    if ((this.statusCode >= 400) && (this.statusCode < 600))
      return -1;
    if ((this.statusCode >= 300) && (this.statusCode < 400))
      return 2;
    if ((this.statusCode >= 99) && (this.statusCode < 200)) {
      return 1;
    }
    return -4;
  }

  public void setResponseHeaders(Header[] responseHeaders)
  {
    // A null array is ignored, so the previous headers stay; otherwise the array is copied with
    // Arrays.copyOf.
    if (responseHeaders != null)
      this.responseHeaders = Arrays.copyOf(responseHeaders, responseHeaders.length);
  }

  public Header[] getResponseHeaders()
  {
    return this.responseHeaders;
  }

  /**
   * Returns the first header whose name matches case-insensitively, or null if none does.
   */
  public Header getResponseHeader(String name) {
    for (Header header : this.responseHeaders) {
      if (header.getName().equalsIgnoreCase(name)) {
        return header;
      }
    }
    return null;
  }

  /**
   * Joins "Name: value" entries with the delimiter and drops the trailing one, e.g. two headers
   * with "\n" give "A: 1\nB: 2"; no headers give "".
   */
  public String getResponseHeaders(String delimiter) {
    StringBuffer headersStringBuf = new StringBuffer();
    for (Header header : this.responseHeaders) {
      headersStringBuf.append(header.getName()).append(": ").append(header.getValue()).append(delimiter);
    }

    String headersString = headersStringBuf.toString();
    if (headersString.length() == 0)
    {
      return headersString;
    }
    return headersString.substring(0, headersString.length() - delimiter.length());
  }

  public HttpResponse getResponse()
  {
    return this.response;
  }

  /**
   * Exception text, when present, takes precedence over the friendlier error message.
   */
  public String getErrorOutput() {
    if (!StringUtils.isNull(this.exception))
    {
      return this.exception;
    }
    return this.errorMessage;
  }

  public String getErrorMessage() {
    return this.errorMessage;
  }
  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public int getReturnCode() {
    return this.returnCode;
  }
  public void setReturnCode(int returnCode) {
    this.returnCode = returnCode;
  }

  public String getException() {
    return this.exception;
  }
  public void setException(String exception) {
    this.exception = exception;
  }

  public void setResponse(HttpResponse response) {
    this.response = response;
  }

  public String getResultText() {
    return this.resultText;
  }

  public void setResultText(String resultText) {
    this.resultText = resultText;
  }

  public String getHttpResult() {
    return this.httpResult;
  }

  public void setHttpResult(String httpResult) {
    this.httpResult = httpResult;
  }
}
