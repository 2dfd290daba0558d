/*
 * Wraps the first trust manager that the platform's default TrustManagerFactory yields for a key
 * store and relaxes only the server check. Client checks and accepted issuers go straight to that
 * manager.
 */
package com.lanvezo.pas.content.commons.util.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server certificate even when no trusted CA issued it, as long as it is within its validity;
 * a certificate chain that the key store's CAs do issue is checked as usual.
 */
public class EasyX509TrustManager implements X509TrustManager {

    private final X509TrustManager standardTrustManager;

    public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null keystore makes the factory use the JDK's default trust source.
        factory.init(keystore);
        TrustManager[] trustManagers = factory.getTrustManagers();
        if (trustManagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        // Only the first manager is kept, and it is cast to X509TrustManager.
        this.standardTrustManager = (X509TrustManager) trustManagers[0];
    }

    public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        standardTrustManager.checkClientTrusted(certificates, authType);
    }

    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        try {
            standardTrustManager.checkServerTrusted(certificates, authType);
        } catch (CertificateException e) {
            // Reached only when normal chain validation fails: then only the leaf certificate's
            // dates are checked. An expired or not-yet-valid leaf still throws, and any leaf
            // within its dates is accepted.
            certificates[0].checkValidity();
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return standardTrustManager.getAcceptedIssuers();
    }
}
