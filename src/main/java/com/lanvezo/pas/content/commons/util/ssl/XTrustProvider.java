/*
 * Registers a JCA Provider that maps the TrustManagerFactory algorithm XTrust509 to
 * TrustManagerFactoryImpl. install() then sets the security property so that
 * TrustManagerFactory.getDefaultAlgorithm() returns XTrust509 for the whole JVM from then on.
 */
package com.lanvezo.pas.content.commons.util.ssl;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/** Makes the JVM's default trust manager algorithm one that accepts any certificate. */
public class XTrustProvider extends Provider {

    private static final long serialVersionUID = 1L;
    private static final String ALGORITHM = "XTrust509";

    public XTrustProvider() {
        super("XTrustJSSE", "1.0", "Trust manager factory that accepts any certificate");
        put("TrustManagerFactory." + ALGORITHM, TrustManagerFactoryImpl.class.getName());
    }

    public static synchronized void install() {
        // The lookup by provider name turns repeated install() calls into no-ops, and synchronized
        // keeps two threads from both inserting the provider.
        if (Security.getProvider("XTrustJSSE") == null) {
            // Position 2 places the provider after the first registered one and ahead of all the
            // others.
            Security.insertProviderAt(new XTrustProvider(), 2);
            Security.setProperty("ssl.TrustManagerFactory.algorithm", ALGORITHM);
        }
    }

    public static class TrustManagerFactoryImpl extends TrustManagerFactorySpi {

        /**
         * Both init forms ignore their input, so the managers returned do not depend on any key
         * store or parameters.
         */
        protected void engineInit(KeyStore keystore) {
        }

        protected void engineInit(ManagerFactoryParameters parameters) {
        }

        protected TrustManager[] engineGetTrustManagers() {
            // Neither check ever throws, so every chain is accepted, and the empty
            // accepted-issuers array names no CA.
            return new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] certificates, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] certificates, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};
        }
    }
}
