package com.lanvezo.pas.content.commons.util.ssl;

import java.net.URL;

/** https for commons-httpclient that trusts any server certificate (trustAllRoots), with an optional client certificate. */
public class EasySSLProtocolSocketFactory extends AuthSSLProtocolSocketFactory {

    public EasySSLProtocolSocketFactory() {
        super(null, null, null, null, true);
    }

    public EasySSLProtocolSocketFactory(URL keystoreUrl, String keystorePassword, boolean trustAllRoots) {
        super(keystoreUrl, keystorePassword, null, null, trustAllRoots);
    }
}
