/*
 * Runs HttpClientGet against the loopback server with basic, anonymous, form, NTLM and proxy
 * logins. Each case checks that good credentials reach the page and that bad or misplaced ones
 * come back as the action's error text.
 */
package com.lanvezo.pas.content.commons.util.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.TestServer.answer;
import static support.TestServer.send;

import com.iconclude.webservices.extensions.java.types.ActionResult;

import org.junit.jupiter.api.Test;

import support.StandIns;
import support.TestServer;

class ActionAuthTest extends ActionCase {

    ActionAuthTest() throws Exception {
    }

    @Test
    void basicSendsTheCredentialsAndAnonymousRefusesThem() throws Exception {
        server.on("/", answer(200, "ok"));

        assertSuccess(run(new HttpClientGet(), "url", server.url("/"), "username", "u", "password", "p"));
        // Checks the Authorization header sent by the first run, in Basic form built from the
        // username and password inputs.
        assertEquals("Basic dTpw", server.last().headers.getFirst("Authorization"));
        ActionResult anonymous = run(new HttpClientGet(), "url", server.url("/"), "authType", "ANONYMOUS",
                "username", "u");

        assertTrue(anonymous.getException().contains("You should not provide credentials when using anonymous"));
        // Only one request arrived, so the anonymous run was refused before anything was sent.
        assertEquals(1, server.requests.size());
    }

    @Test
    void formLoginReturnsTheProtectedPage() throws Exception {
        String page = server.url("/app/page");
        // The page is served only with the auth=ok cookie; otherwise it returns a login form
        // posting to j_security_check and sets a session cookie. String.valueOf turns a missing
        // Cookie list into "null", which never matches.
        server.on("/app/page", (exchange, request) -> {
            if (String.valueOf(request.headers.get("Cookie")).contains("auth=ok")) {
                send(exchange, 200, "protected page");
            } else {
                send(exchange, 200, "<form action=\"j_security_check\" method=\"post\">", "Set-Cookie", "JSESSIONID=1");
            }
        });
        server.on("/app/j_security_check", (exchange, request) -> {
            // The body must match exactly, so only u and p pass. Success redirects back to the
            // page and sets auth=ok; failure answers 200 with a page other than the protected one.
            if (request.body().equals("j_username=u&j_password=p")) {
                send(exchange, 302, "", "Location", page, "Set-Cookie", "auth=ok");
            } else {
                send(exchange, 200, "login failed");
            }
        });

        // useCookies is false, yet the test expects the login to succeed within this single run.
        ActionResult result = run(new HttpClientGet(), "url", page, "authType", "FORM", "username", "u",
                "password", "p", "useCookies", "false");
        ActionResult wrong = run(new HttpClientGet(), "url", page, "authType", "FORM", "username", "u",
                "password", "bad", "useCookies", "false");

        assertEquals("protected page", result.map("document"));
        assertEquals("Wrong username or password was provided", wrong.map("errorMessage"));
    }

    @Test
    void ntlmAnswersTheChallengeWithDomainAndUser() throws Exception {
        server.on("/", StandIns.ntlm("user", "DOM", "ntlm page"));

        // The literal holds one backslash, so the domain comes before the user name.
        ActionResult result = run(new HttpClientGet(), "url", server.url("/"), "username", "DOM\\user",
                "password", "secret");

        assertEquals("ntlm page", result.map("document"));
    }

    @Test
    void proxyWithCredentials() throws Exception {
        server.on("/", answer(200, "target page"));
        // The proxy runs on a port of its own and is closed by try-with-resources, while the
        // target URL stays that of the main server.
        try (TestServer proxy = new TestServer().on("/", StandIns.proxy("pu", "pp"))) {
            ActionResult result = run(new HttpClientGet(), "url", server.url("/"), "proxy", "127.0.0.1",
                    "proxyPort", String.valueOf(proxy.port()), "proxyUsername", "pu", "proxyPassword", "pp");
            ActionResult wrong = run(new HttpClientGet(), "url", server.url("/"), "proxy", "127.0.0.1",
                    "proxyPort", String.valueOf(proxy.port()), "proxyUsername", "pu", "proxyPassword", "bad");

            // The "via proxy: " prefix in the document shows the request went through the proxy.
            assertEquals("via proxy: target page", result.map("document"));
            assertEquals("Invalid proxy credentials.", wrong.map("errorMessage"));
        }
    }
}
