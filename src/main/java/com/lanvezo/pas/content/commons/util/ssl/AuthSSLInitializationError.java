package com.lanvezo.pas.content.commons.util.ssl;

/** Thrown when the SSL set-up of a socket factory fails; keeps the cause's message. */
public class AuthSSLInitializationError extends Error {

    private static final long serialVersionUID = 1L;

    public AuthSSLInitializationError(String message) {
        super(message);
    }
}
