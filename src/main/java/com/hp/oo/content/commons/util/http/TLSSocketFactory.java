package com.hp.oo.content.commons.util.http;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/** The https socket factory of both client builders, made from their SSL context. */
public class TLSSocketFactory extends SSLSocketFactory {

    public TLSSocketFactory(SSLContext sslContext) {
        super(sslContext);
    }
}
