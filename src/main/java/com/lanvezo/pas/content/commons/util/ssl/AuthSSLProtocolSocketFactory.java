/*
 * Builds one TLS SSLContext when the object is constructed and hands out sockets from that
 * context's socket factory for each createSocket form that commons-httpclient calls. Key managers
 * come from the keystore only when a keystore URL is given. Trust managers come from
 * EasyX509TrustManager when trustAllRoots is set, or else from the truststore when its URL is
 * given. Otherwise they stay null, and SSLContext.init then uses the JDK defaults. Any failure
 * during set-up surfaces as AuthSSLInitializationError.
 */
package com.lanvezo.pas.content.commons.util.ssl;

import com.hp.oo.content.commons.util.http.OOHttpClientBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * https for commons-httpclient: a client certificate from the keystore when one is given, server trust from
 * the truststore when one is given, else the JDK's.
 */
public class AuthSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

    /**
     * Built once in the constructor and shared by every socket this factory creates, so key and
     * trust choices cannot change afterwards.
     */
    private final SSLContext sslContext;

    public AuthSSLProtocolSocketFactory(URL keystoreUrl, String keystorePassword, URL truststoreUrl,
                                        String truststorePassword) {
        this(keystoreUrl, keystorePassword, truststoreUrl, truststorePassword, false);
    }

    /**
     * Package-private so that subclasses in this package, such as EasySSLProtocolSocketFactory,
     * can ask for trustAllRoots, which the public constructor always passes as false.
     */
    AuthSSLProtocolSocketFactory(URL keystoreUrl, String keystorePassword, URL truststoreUrl,
                                 String truststorePassword, boolean trustAllRoots) {
        try {
            KeyManager[] keyManagers = null;
            if (keystoreUrl != null) {
                keyManagers = OOHttpClientBuilder.createKeyManagers(
                        OOHttpClientBuilder.createKeyStore(keystoreUrl, keystorePassword), keystorePassword);
            }
            TrustManager[] trustManagers = null;
            // trustAllRoots takes precedence: when it is set, the truststore URL and password are
            // ignored entirely.
            if (trustAllRoots) {
                // A null key store makes the inner TrustManagerFactory of EasyX509TrustManager
                // start from the JDK's default trust source.
                trustManagers = new TrustManager[]{new EasyX509TrustManager(null)};
            } else if (truststoreUrl != null) {
                trustManagers = OOHttpClientBuilder.createAuthTrustManagers(
                        OOHttpClientBuilder.createKeyStore(truststoreUrl, truststorePassword));
            }
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, trustManagers, new SecureRandom());
        } catch (Exception e) {
            // Checked exceptions from key store loading or context init become an Error that keeps
            // only the message text, not the cause object.
            throw new AuthSSLInitializationError(e.getMessage());
        }
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
                               HttpConnectionParams params) throws IOException {
        SocketFactory factory = sslContext.getSocketFactory();
        // A null params gives timeout 0, which Socket.connect treats as no timeout at all.
        int timeout = params != null ? params.getConnectionTimeout() : 0;
        // The socket is created unconnected so that bind can apply the local address and connect
        // can apply the timeout; the one-call forms below take no timeout.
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
