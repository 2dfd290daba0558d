/*
 * Holds TLS settings as unparsed text: whether to trust all roots, the hostname verifier name, and
 * a keystore and a trust keystore each with its password. Every field starts null and no setter
 * checks or converts its value. equals and hashCode cover all six fields, passwords included, so
 * two instances differing only in a password are not equal.
 */
package com.hp.oo.entities.http;

import java.util.Objects;

public class OOCertificate {
    /**
     * Text, not a boolean; the field of the same name in OOHttpClientInputsBase is read with
     * Boolean.parseBoolean, where only a case-insensitive "true" counts.
     */
    private String trustAllRoots;

    private String x509HostnameVerifier;

    private String keystore;

    /**
     * Null here, unlike the base inputs class whose password fields start empty.
     */
    private String keystorePassword;

    private String trustKeystore;

    private String trustPassword;

    public String getTrustAllRoots() {
        return trustAllRoots;
    }

    public void setTrustAllRoots(String trustAllRoots) {
        this.trustAllRoots = trustAllRoots;
    }

    public String getX509HostnameVerifier() {
        return x509HostnameVerifier;
    }

    public void setX509HostnameVerifier(String x509HostnameVerifier) {
        this.x509HostnameVerifier = x509HostnameVerifier;
    }

    public String getKeystore() {
        return keystore;
    }

    public void setKeystore(String keystore) {
        this.keystore = keystore;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public String getTrustKeystore() {
        return trustKeystore;
    }

    public void setTrustKeystore(String trustKeystore) {
        this.trustKeystore = trustKeystore;
    }

    public String getTrustPassword() {
        return trustPassword;
    }

    public void setTrustPassword(String trustPassword) {
        this.trustPassword = trustPassword;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OOCertificate that = (OOCertificate) o;
        return Objects.equals(trustAllRoots, that.trustAllRoots)
                && Objects.equals(x509HostnameVerifier, that.x509HostnameVerifier)
                && Objects.equals(keystore, that.keystore)
                && Objects.equals(keystorePassword, that.keystorePassword)
                && Objects.equals(trustKeystore, that.trustKeystore)
                && Objects.equals(trustPassword, that.trustPassword);
    }

    @Override
    public int hashCode() {
        return Objects.hash(trustAllRoots, x509HostnameVerifier, keystore, keystorePassword, trustKeystore, trustPassword);
    }
}
