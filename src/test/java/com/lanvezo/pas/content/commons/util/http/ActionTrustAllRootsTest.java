/*
 * Checks that trustAllRoots alone lets HttpClientGet reach an https server, first without and then
 * with a client certificate from a keystore.
 */
package com.lanvezo.pas.content.commons.util.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static support.TestServer.answer;

import org.junit.jupiter.api.Test;

import support.TestServer;
import support.Tls;

/** trustAllRoots installs a trust-all provider in the JVM for good: these cases have a JVM of their own. */
class ActionTrustAllRootsTest extends ActionCase {

    ActionTrustAllRootsTest() throws Exception {
    }

    @Test
    void trustAllRootsWithAndWithoutAClientCertificate() throws Exception {
        Tls tls = new Tls(dir, "dns:localhost,ip:127.0.0.1");
        // Both servers share one Tls set-up and close in reverse order when the block ends;
        // neither run gives a trustKeystore.
        try (TestServer https = new TestServer(tls.serverContext(), false).on("/", answer(200, "any root"));
             TestServer wantsClient = new TestServer(tls.serverContext(), true).on("/", answer(200, "client known"))) {
            assertEquals("any root", run(new HttpClientGet(), "url", https.url("/"), "trustAllRoots", "true")
                    .map("document"));
            assertEquals("client known", run(new HttpClientGet(), "url", wantsClient.url("/"), "trustAllRoots", "true",
                    "keystore", tls.client.toString(), "keystorePassword", Tls.PASSWORD).map("document"));
        }
    }
}
