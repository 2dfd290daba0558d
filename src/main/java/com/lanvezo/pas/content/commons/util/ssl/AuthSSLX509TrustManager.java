/*
 * Forwards each of the three X509TrustManager calls unchanged to the trust manager given at
 * construction, so it accepts and rejects exactly what that delegate does.
 */
package com.lanvezo.pas.content.commons.util.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** Wraps a trust manager made from a trust store. */
public class AuthSSLX509TrustManager implements X509TrustManager {

    private final X509TrustManager defaultTrustManager;

    public AuthSSLX509TrustManager(X509TrustManager defaultTrustManager) {
        // A null delegate is refused up front, so the forwarding methods never meet a null.
        if (defaultTrustManager == null) {
            throw new IllegalArgumentException("Trust manager may not be null");
        }
        this.defaultTrustManager = defaultTrustManager;
    }

    public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        defaultTrustManager.checkClientTrusted(certificates, authType);
    }

    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        // Any CertificateException from the delegate reaches the TLS handshake, which then fails.
        defaultTrustManager.checkServerTrusted(certificates, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return defaultTrustManager.getAcceptedIssuers();
    }
}
