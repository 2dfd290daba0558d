package com.lanvezo.pas.content.commons.util.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * https for commons-httpclient: a client certificate from the keystore when one is given, server trust from
 * the truststore when one is given, else the JDK's.
 */
public class AuthSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

    private final SSLContext sslContext;

    public AuthSSLProtocolSocketFactory(URL keystoreUrl, String keystorePassword, URL truststoreUrl,
                                        String truststorePassword) {
        this(keystoreUrl, keystorePassword, truststoreUrl, truststorePassword, false);
    }

    AuthSSLProtocolSocketFactory(URL keystoreUrl, String keystorePassword, URL truststoreUrl,
                                 String truststorePassword, boolean trustAllRoots) {
        try {
            KeyManager[] keyManagers = null;
            if (keystoreUrl != null) {
                KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                factory.init(load(keystoreUrl, keystorePassword), toChars(keystorePassword));
                keyManagers = factory.getKeyManagers();
            }
            TrustManager[] trustManagers = null;
            if (trustAllRoots) {
                trustManagers = new TrustManager[]{new EasyX509TrustManager(null)};
            } else if (truststoreUrl != null) {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(load(truststoreUrl, truststorePassword));
                trustManagers = factory.getTrustManagers();
                for (int i = 0; i < trustManagers.length; i++) {
                    if (trustManagers[i] instanceof X509TrustManager) {
                        trustManagers[i] = new AuthSSLX509TrustManager((X509TrustManager) trustManagers[i]);
                    }
                }
            }
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, trustManagers, new SecureRandom());
        } catch (Exception e) {
            throw new AuthSSLInitializationError(e.getMessage());
        }
    }

    private static KeyStore load(URL url, String password) throws Exception {
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = url.openStream()) {
            keystore.load(in, toChars(password));
        }
        return keystore;
    }

    private static char[] toChars(String password) {
        return password != null ? password.toCharArray() : null;
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
                               HttpConnectionParams params) throws IOException {
        SocketFactory factory = sslContext.getSocketFactory();
        int timeout = params != null ? params.getConnectionTimeout() : 0;
        Socket socket = factory.createSocket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port), timeout);
        return socket;
    }

    public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException {
        return sslContext.getSocketFactory().createSocket(host, port, clientHost, clientPort);
    }

    public Socket createSocket(String host, int port) throws IOException {
        return sslContext.getSocketFactory().createSocket(host, port);
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
