/*
 * A checked exception that carries only a message.
 */
package com.hp.oo.content.commons.util.http;

public class OOHttpClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public OOHttpClientException(String message) {
        super(message);
    }
}
