package com.lanvezo.pas.content.commons.util.http;

/**
 * HttpClientError is an error that can be thrown when an unhandled condition
 * in an action occurs.
 * 
 */
public class HttpClientError extends Error {
  
  static final long serialVersionUID = 0L;
  
  
  /**
   * Creates a new instance of <code>HttpClientError</code> without detail message.
   */
  public HttpClientError() {
  }

  /**
   * Constructs an instance of <code>HttpClientError</code> with the specified detail message.
   * @param message the detail message.
   */
  public HttpClientError(String message) {
    super(message);
  }
}
