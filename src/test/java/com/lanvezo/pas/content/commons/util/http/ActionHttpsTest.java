/*
 * Sends HttpClientGet over https to loopback servers whose certificates come from Tls. The cases
 * check three things: a trust keystore holding the certificate lets the call through, a call with
 * no trust input fails with the action's message, and a keystore supplies the client certificate a
 * server asks for.
 */
package com.lanvezo.pas.content.commons.util.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static support.TestServer.answer;

import org.junit.jupiter.api.Test;

import support.TestServer;
import support.Tls;

/** https through the actions; each case changes the JVM's https set-up, so each runs in a JVM of its own class. */
class ActionHttpsTest extends ActionCase {

    ActionHttpsTest() throws Exception {
    }

    @Test
    void trustKeystoreHoldingTheCertificateOrNothingTrusted() throws Exception {
        Tls tls = new Tls(dir, "dns:localhost,ip:127.0.0.1");
        try (TestServer https = new TestServer(tls.serverContext(), false).on("/", answer(200, "secure"))) {
            assertEquals("secure", run(new HttpClientGet(), "url", https.url("/"), "trustKeystore", tls.trust.toString(),
                    "trustPassword", Tls.PASSWORD).map("document"));
            assertEquals("A trusted keystore could not be found or it does not contain the needed certificate",
                    run(new HttpClientGet(), "url", https.url("/")).map("errorMessage"));
        }
    }

    @Test
    void clientCertificateWithoutTrustingAllRoots() throws Exception {
        Tls tls = new Tls(dir, "dns:localhost,ip:127.0.0.1");
        // This server is built with true, as is the client-certificate server in the trust-all
        // case. The keystore input supplies that certificate, while trustKeystore still checks the
        // server's.
        try (TestServer https = new TestServer(tls.serverContext(), true).on("/", answer(200, "client known"))) {
            assertEquals("client known", run(new HttpClientGet(), "url", https.url("/"),
                    "keystore", tls.client.toString(), "keystorePassword", Tls.PASSWORD,
                    "trustKeystore", tls.trust.toString(), "trustPassword", Tls.PASSWORD).map("document"));
        }
    }
}
