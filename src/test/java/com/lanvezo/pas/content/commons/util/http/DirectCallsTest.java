/*
 * Checks the static helpers on fixed inputs, with no server running: how the response validator
 * maps statuses and exceptions, cookie round trips in both cookie models, the preemptive
 * authentication switch, and link extraction and URL building. Each case builds a fresh
 * ActionResult and reads its named fields back through map, so an assert only sees what the helper
 * under test wrote.
 */
package com.lanvezo.pas.content.commons.util.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.oo.content.commons.util.http.OOHttpClientResponseValidator;
import com.iconclude.webservices.extensions.java.types.ActionResult;
import com.lanvezo.pas.content.commons.util.http.impl.BaseClient;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.jupiter.api.Test;

/** The helpers that callers use directly. */
class DirectCallsTest {

    @Test
    void validatorSetsTheResultOfEachStatusRange() {
        // Both the new and the old check write to this one result, so the asserts below cover
        // fields that either call may set.
        ActionResult notFound = new ActionResult();
        OOHttpClientResponseValidator.checkResponse(404, notFound, null);
        OOHttpClientResponseValidator.checkResponseOld(404, notFound, null);
        assertEquals(-1, notFound.getReturnCode());
        assertEquals("PAGE_NOT_FOUND", notFound.map("httpResult"));
        assertEquals("PAGE_NOT_FOUND", notFound.map("resultText"));

        ActionResult unauthorized = new ActionResult();
        OOHttpClientResponseValidator.checkResponse(401, unauthorized, null);
        OOHttpClientResponseValidator.checkResponseOld(401, unauthorized, null);
        assertEquals("Wrong username or password was provided", unauthorized.map("errorMessage"));
        assertEquals("UNAUTHORIZED", unauthorized.map("resultText"));

        String[] expected = {"CLIENT_ERROR", "SERVICE_NOT_AVAILABLE", "SERVER_ERROR", "REDIRECTION", "INFORMATIONAL",
                "SUCCESS", "GENERAL_ERROR"};
        // The three arrays run in parallel: 503 must give SERVICE_NOT_AVAILABLE with return code
        // -1, 399 REDIRECTION with 2, 204 SUCCESS with 0, and 42, below every status range,
        // GENERAL_ERROR with -4.
        int[] codes = {418, 503, 599, 399, 100, 204, 42};
        int[] returnCodes = {-1, -1, -1, 2, 1, 0, -4};
        for (int i = 0; i < codes.length; i++) {
            ActionResult result = new ActionResult();
            OOHttpClientResponseValidator.checkResponse(codes[i], result, null);
            assertEquals(expected[i], result.map("httpResult"));
            assertEquals(returnCodes[i], result.getReturnCode());
            // getHttpResult must read back the same text that checkResponse stored.
            assertEquals(expected[i], OOHttpClientResponseValidator.getHttpResult(result, null));
        }
        // The old check names these codes differently: 418 gives PAGE_NOT_FOUND rather than
        // CLIENT_ERROR, and 302 gets its own FOUND while 306 falls to REDIRECTION.
        int[] oldCodes = {418, 302, 306};
        String[] oldTexts = {"PAGE_NOT_FOUND", "FOUND", "REDIRECTION"};
        for (int i = 0; i < oldCodes.length; i++) {
            ActionResult result = new ActionResult();
            OOHttpClientResponseValidator.checkResponseOld(oldCodes[i], result, null);
            assertEquals(oldTexts[i], result.map("resultText"));
        }
    }

    @Test
    void validatorHandlesExceptionsByKind() {
        // HttpException extends IOException in this client library, yet it must map to -1 rather
        // than the -4 of a plain IOException.
        ActionResult http = new ActionResult();
        OOHttpClientResponseValidator.handle(new HttpException("protocol"), http);
        ActionResult io = new ActionResult();
        OOHttpClientResponseValidator.handle(new IOException("io"), io);
        ActionResult other = new ActionResult();
        OOHttpClientResponseValidator.handle(new IllegalStateException("other"), other);

        assertEquals(-1, http.getReturnCode());
        assertEquals(-4, io.getReturnCode());
        assertEquals("java.io.IOException: io", io.getException());
        assertEquals(-4, other.getReturnCode());
        // Only the prefix is compared, so text after the message, such as a trace, still passes.
        assertTrue(other.getException().startsWith("java.lang.IllegalStateException: other"));
        assertEquals("GENERAL_ERROR", other.map("resultText"));
    }

    @Test
    void cookiesSurviveBothRoundTrips() throws Exception {
        // A fixed expiry, so the expected string can embed the same Date's toString.
        Date expires = new Date(4102490096000L);
        Cookie cookie = new Cookie("example.org", "sid", "42", "/app", expires, true);
        cookie.setVersion(1);
        // Goes out through fromCookies and back through toCookies; the single string compare shows
        // every field at once when one is lost.
        Cookie back = CookieUtil.toCookies(CookieUtil.fromCookies(new Cookie[]{cookie}))[0];
        assertEquals("sid=42 example.org /app " + expires + " true 1",
                back.getName() + "=" + back.getValue() + " " + back.getDomain() + " " + back.getPath() + " "
                        + back.getExpiryDate() + " " + back.getSecure() + " " + back.getVersion());

        BasicClientCookie basic = new BasicClientCookie("sid", "42");
        basic.setDomain("example.org");
        basic.setPath("/app");
        basic.setExpiryDate(expires);
        // The second model round-trips through string arrays; domain, path and expiry must
        // survive.
        BasicClientCookie basicBack = CookieUtil.fromStringArray(CookieUtil.toStringArray(new BasicClientCookie[]{basic}))[0];
        assertEquals("sid=42 example.org /app " + expires, basicBack.getName() + "=" + basicBack.getValue() + " "
                + basicBack.getDomain() + " " + basicBack.getPath() + " " + basicBack.getExpiryDate());
        // A cookie with no expiry must come back with a null expiry date.
        assertNull(CookieUtil.fromStringArray(CookieUtil.toStringArray(new BasicClientCookie[]{
                new BasicClientCookie("a", "b")}))[0].getExpiryDate());
    }

    @Test
    void preemptiveAuthenticationForNewClients() {
        // This assert must run before the switch is set; nothing here resets it, so later clients
        // in this JVM stay preemptive.
        assertEquals(false, new HttpClient().getParams().isAuthenticationPreemptive());
        AxisUtil.forcePreemptiveAuthentication();
        assertEquals(true, new HttpClient().getParams().isAuthenticationPreemptive());
    }

    @Test
    void urlHelpers() throws Exception {
        String page = "<a href=\"/x/y.html\">1</a><a href=\"mailto:a@b\">2</a><a href=\"#top\">3</a>"
                + "<link href=\"s.css\"><a href=\"javascript:launch('http://site.example/t.html', 'w')\">4</a>";
        // Only the root-relative link, resolved against the host of the scheme-less base, and the
        // URL inside the javascript call are kept, joined by a semicolon; the mailto, fragment and
        // stylesheet links are dropped.
        assertEquals("http://h.example/x/y.html;http://site.example/t.html", HTTPClient.getURLs(page, "h.example/dir"));
        assertEquals(HTTPClient.getURLs(page, "h.example/dir"), BaseClient.getURLs(page, "h.example/dir"));
        // The semicolon is percent-encoded as lower-case %3b, and the base's https scheme is kept.
        assertEquals("https://h.example/a/b%3bc", HTTPClient.normalizeURL("b;c", "https://h.example/a/"));
        assertEquals("http://h.example/a/b", BaseClient.normalizeURL("b", "http://h.example/a/"));
        // With the flag true a scheme-less URL gets http, spaces become %20 and é its UTF-8 bytes
        // %C3%A9, while ?, = and & stay.
        assertEquals("http://h.example/a%20b/c%C3%A9?q=1%202&r",
                BaseClient.getUrl("h.example/a b/cé?q=1 2&r", true).toString());
        assertEquals("http://h.example:8080/", BaseClient.getUrl("http://h.example:8080/", true).toString());
        assertEquals("http://h.example:8080/a%20b/dir/", BaseClient.getUrl("h.example:8080/a b/dir/", true).toString());
        assertEquals("http://h.example/echo/?q=1", BaseClient.getUrl("http://h.example/echo/?q=1", true).toString());
        // A URL with a port but no path gains a slash before its query.
        assertEquals("http://h.example:8080/?x=1", BaseClient.getUrl("http://h.example:8080?x=1", true).toString());
    }
}
