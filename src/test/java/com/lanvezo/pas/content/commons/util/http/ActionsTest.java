/*
 * Runs each HTTP client action against the loopback server and checks both the action's outputs
 * and what the server received. Each case registers handlers, calls run with name and value pairs,
 * then reads results through map and the server's record, where last is the latest request and
 * requests holds them all. Where an input check should stop a call, the request count shows that
 * nothing was sent.
 */
package com.lanvezo.pas.content.commons.util.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.TestServer.answer;
import static support.TestServer.send;

import com.iconclude.webservices.extensions.java.types.ActionResult;
import com.iconclude.webservices.extensions.java.types.Map;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import support.TestServer;

class ActionsTest extends ActionCase {

    ActionsTest() throws Exception {
    }

    @Test
    void getReturnsTheDocumentStatusAndAbsoluteLinks() throws Exception {
        // Holds an absolute link, a relative one and the first link again, to check how urls
        // resolves and joins them.
        String page = "<a href=\"/docs/a.html\">a</a> <a href=\"b.html\">b</a> <a href=\"/docs/a.html\">again</a>";
        server.on("/", answer(200, page, "Content-Type", "text/html; charset=UTF-8"));
        server.on("/utf8", answer(200, "café", "Content-Type", "text/plain; charset=UTF-8"));

        // The "/" handler also answers /dir/index.html, and that path is the base the relative
        // link resolves against.
        ActionResult result = run(new HttpClientGet(), "url", server.url("/dir/index.html"));
        // characterSet asks for ISO-8859-1 while the response declares UTF-8; the expected café
        // shows the declared charset wins here.
        ActionResult utf8 = run(new HttpClientGet(), "url", server.url("/utf8"), "characterSet", "ISO-8859-1");

        assertSuccess(result);
        assertEquals(page, result.map("document"));
        assertEquals("200", result.map("status"));
        assertEquals("SUCCESS", result.map("httpResult"));
        // b.html resolves to /dir/b.html, the repeated link is listed once, and entries are joined
        // with ';'.
        assertEquals(server.url("/docs/a.html") + ";" + server.url("/dir/b.html"), result.map("urls"));
        assertEquals("café", utf8.map("document"));
    }

    @Test
    void getFollowsRedirectsOnlyWhenAsked() throws Exception {
        server.on("/old", answer(302, "", "Location", server.url("/new")));
        server.on("/new", answer(200, "moved here"));

        ActionResult followed = run(new HttpClientGet(), "url", server.url("/old"), "followRedirects", "true");
        ActionResult notFollowed = run(new HttpClientGet(), "url", server.url("/old"));

        assertEquals("moved here", followed.map("document"));
        // Without followRedirects the 302 is the result itself: return code 2 and its reason text
        // FOUND.
        assertEquals(2, notFollowed.getReturnCode());
        assertEquals("FOUND", notFollowed.map("resultText"));
    }

    @Test
    void getToFileWritesTheServedBytes() throws Exception {
        // The cast wraps, so bytes cycle through every value; for example index 300 gives 44. Any
        // decoding as text on the way would alter the file.
        byte[] body = new byte[3000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        server.on("/bin", (exchange, request) -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        });
        File target = dir.resolve("out.bin").toFile();

        ActionResult result = run(new HttpClientGetToFile(), "url", server.url("/bin"), "file", target.getPath());

        assertSuccess(result);
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        // The document output names the written file by its absolute path.
        assertTrue(((String) result.map("document")).contains(target.getAbsolutePath()));
    }

    @Test
    void postSendsTheFormAndChecksTheListLengths() throws Exception {
        server.on("/", answer(200, "ok"));

        // With '|' as delimiter the values may hold spaces and '&'; the form body encodes a space
        // as '+' and '&' as %26.
        ActionResult result = run(new HttpClientPost(), "url", server.url("/form"),
                "inputNameList", "name|city", "inputValueList", "Ann Lee|Oslo & Bergen", "delimiter", "|");
        // Two names against one value are refused with the length message.
        ActionResult mismatch = run(new HttpClientPost(), "url", server.url("/form"),
                "inputNameList", "a,b", "inputValueList", "1", "delimiter", new String(""));

        assertSuccess(result);
        assertEquals("name=Ann+Lee&city=Oslo+%26+Bergen", server.last().body());
        assertEquals("The lists provided as inputs must have the same length", mismatch.map("errorMessage"));
    }

    @Test
    void postRawSendsTheDocumentInTheContentTypesCharset() throws Exception {
        server.on("/", answer(200, "ok"));

        assertSuccess(run(new HttpClientPostRaw(), "url", server.url("/raw"),
                "postDocument", "café", "contentType", "text/plain; charset=ISO-8859-1"));

        assertEquals("text/plain; charset=ISO-8859-1", server.last().headers.getFirst("Content-Type"));
        // In ISO-8859-1 é is a single byte, so comparing raw bytes proves the content type's
        // charset was used for the body.
        assertArrayEquals("café".getBytes(StandardCharsets.ISO_8859_1), server.last().body);
    }

    @Test
    void multipartPostSendsStringAndFileParts() throws Exception {
        server.on("/", answer(200, "ok"));
        // The accented file name checks that it reaches the part header unchanged.
        Path upload = file("résumé.txt", "file body".getBytes(StandardCharsets.UTF_8));

        // Two string parts, a=1 and b=2, plus one file part named doc; characterSet UTF-8 is what
        // the string parts then declare.
        ActionResult result = run(new HttpClientMultipartPost(), "url", server.url("/upload"),
                "nameList", "a,b", "valueList", "1,2", "fileNameList", "doc", "fileValueList", upload.toString(),
                "characterSet", "UTF-8");
        // A file path that does not exist must be refused with the missing-file message.
        ActionResult missing = run(new HttpClientMultipartPost(), "url", server.url("/upload"),
                "fileNameList", "doc", "fileValueList", dir.resolve("none.txt").toString());

        assertSuccess(result);
        // requests.get(0) is the first run's request.
        String body = server.requests.get(0).body();
        // Each string part carries a text/plain content type with the charset and 8bit transfer
        // encoding, then a blank line, its value and CRLF.
        assertTrue(body.contains("name=\"b\"\r\nContent-Type: text/plain; charset=UTF-8\r\n"
                + "Content-Transfer-Encoding: 8bit\r\n\r\n2\r\n"), body);
        assertTrue(body.contains("name=\"doc\"; filename=\"résumé.txt\""), body);
        assertTrue(body.contains("\r\n\r\nfile body\r\n"), body);
        assertEquals("An inexistent file path was provided.", missing.map("errorMessage"));
    }

    @Test
    void putSendsAStringOrAFileButNotBoth() throws Exception {
        server.on("/", answer(201, ""));
        Path upload = file("up.txt", "from file".getBytes(StandardCharsets.UTF_8));

        // followRedirects is accepted by PUT; the 201 answer has nothing to follow.
        assertSuccess(run(new HttpClientPut(), "url", server.url("/s"), "string", "from string", "followRedirects", "true"));
        assertEquals("from string", server.last().body());
        assertSuccess(run(new HttpClientPut(), "url", server.url("/f"), "file", upload.toString()));
        assertEquals("PUT from file", server.last().method + " " + server.last().body());
        // Giving both file and string is refused with an exception; only its first line is
        // compared, with the class prefix removed.
        ActionResult both = run(new HttpClientPut(), "url", server.url("/b"), "file", upload.toString(), "string", "x");

        assertEquals("A value must be specified to a single one of the 'file' and 'string' inputs, not to both!",
                both.getException().split("\n")[0].replace("java.lang.Exception: ", ""));
        // Two requests mean the run with both inputs never reached the server.
        assertEquals(2, server.requests.size());
    }

    @Test
    void deleteHeadOptionsAndTrace() throws Exception {
        // One handler serves all four actions: TRACE echoes the path and the X-Trace header, and
        // every other method names itself and adds Allow and X-Info headers.
        server.on("/", (exchange, request) -> {
            if (request.method.equals("TRACE")) {
                send(exchange, 200, "TRACE " + request.uri + " X-Trace: " + request.headers.getFirst("X-Trace"),
                        "Content-Type", "message/http");
            } else {
                send(exchange, 200, request.method + " done", "Allow", "GET, PUT, DELETE", "X-Info", "here");
            }
        });

        assertEquals("DELETE done", run(new HttpClientDelete(), "url", server.url("/item")).map("document"));
        ActionResult head = run(new HttpClientHead(), "url", server.url("/item"));
        // The expected text spells the name X-info, not X-Info as it is given to send.
        assertTrue(((String) head.map("header")).contains("X-info: here"), (String) head.map("header"));
        // allowedMethods lists the Allow header's methods without the spaces, so "GET, PUT,
        // DELETE" becomes GET,PUT,DELETE.
        assertEquals("GET,PUT,DELETE", run(new HttpClientOptions(), "url", server.url("/")).map("allowedMethods"));
        // An input named header_X-Trace becomes the request header X-Trace, so the echo shows the
        // value 1.
        assertEquals("TRACE /t X-Trace: 1",
                run(new HttpClientTrace(), "url", server.url("/t"), "header_X-Trace", "1").map("document"));
    }

    @Test
    void templatesListEachActionsOwnInputs() throws Exception {
        // Each action must list the common inputs checked in assertInputs plus the ones named
        // here.
        assertInputs(new HttpClientGet(), "followRedirects");
        assertInputs(new HttpClientGetToFile(), "followRedirects", "file");
        assertInputs(new HttpClientPost(), "inputNameList", "inputValueList", "delimiter");
        assertInputs(new HttpClientPostRaw(), "postDocument", "contentType");
        assertInputs(new HttpClientMultipartPost(), "nameList", "valueList", "fileNameList", "fileValueList");
        assertInputs(new HttpClientPut(), "file");
        assertInputs(new HttpClientHead(), "followRedirects");
        assertEquals("", new HttpClientHead().getActionTemplate().getResultFields().map("header"));
        assertEquals("", new HttpClientOptions().getActionTemplate().getResultFields().map("allowedMethods"));
        assertTrue(new HttpClientDelete().getActionTemplate().getDescription().contains("HTTP DELETE"));
        // PAGE_NOT_FOUND maps to -1, the same return code the 404 case below gets.
        assertEquals("-1", new HttpClientTrace().getActionTemplate().getResponses().map("PAGE_NOT_FOUND"));
    }

    /**
     * For each common input and then each of the action's own, fails with the missing name as the
     * message.
     */
    private static void assertInputs(HTTPClient<?> action, String... own) {
        Map parameters = action.getActionTemplate().getParameters();
        for (String name : new String[]{"url", "username", "password", "timeout", "useCookies", "trustAllRoots",
                "proxy", "keystore", "encodeURL", "userAgent", "characterSet"}) {
            assertTrue(parameters.map(name) != null, name);
        }
        for (String name : own) {
            assertTrue(parameters.map(name) != null, name);
        }
    }

    @Test
    void headersUserAgentAndEncodedUrlReachTheServer() throws Exception {
        server.on("/", answer(200, "ok"));

        // Spaces in the path and query must go out as %20 without an encodeURL input, and the
        // header_ and userAgent inputs must reach the server as headers.
        assertSuccess(run(new HttpClientGet(), "url", server.url("/a b/c d?q=x y"), "header_X-Custom", "custom",
                "userAgent", "tester/1.0"));

        assertEquals("custom", server.last().headers.getFirst("X-Custom"));
        assertEquals("tester/1.0", server.last().headers.getFirst("User-Agent"));
        assertEquals("/a%20b/c%20d?q=x%20y", server.last().uri);
    }

    @Test
    void timeoutsAreCheckedAndApplied() throws Exception {
        // The test expects a socketTimeout of 300 to run out before this handler answers.
        server.on("/slow", TestServer.late(1500, "late"));

        // A non-numeric timeout is refused by input checking with an exception.
        ActionResult bad = run(new HttpClientGet(), "url", server.url("/slow"), "timeout", "abc");
        ActionResult late = run(new HttpClientGet(), "url", server.url("/slow"), "socketTimeout", "300");

        assertTrue(bad.getException().contains("The timeout input must be 0 or a positive integer."));
        assertEquals("The data could not be retrieved within the specified timeout period.", late.map("errorMessage"));
    }

    @Test
    void cookiesAreKeptBetweenCallsOfOneSession() throws Exception {
        // The cookie lives 60 seconds for path /, so it applies to /page within the same session.
        server.on("/login", answer(200, "hi", "Set-Cookie", "sid=42; Max-Age=60; Path=/"));
        server.on("/page", (exchange, request) -> send(exchange, 200, String.valueOf(request.headers.getFirst("Cookie"))));

        run(new HttpClientGet(), "url", server.url("/login"));
        ActionResult withCookies = run(new HttpClientGet(), "url", server.url("/page"));
        // With useCookies false no Cookie header is sent; getFirst then returns null, and
        // String.valueOf turns it into "null".
        ActionResult withoutCookies = run(new HttpClientGet(), "url", server.url("/page"), "useCookies", "false");

        assertTrue(((String) withCookies.map("document")).contains("sid=42"));
        assertEquals("null", withoutCookies.map("document"));
    }

    @Test
    void errorsOfHostConnectionAndStatus() throws Exception {
        server.on("/", answer(404, "missing"));
        server.on("/private", answer(401, "no", "WWW-Authenticate", "Basic realm=\"r\""));
        int closedPort;
        // Binding port 0 and closing the socket leaves a port with nothing listening, so
        // connecting to it is refused.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        // The .invalid top-level name is reserved and never resolves.
        ActionResult unknown = run(new HttpClientGet(), "url", "http://no-such-host.invalid/");
        ActionResult refused = run(new HttpClientGet(), "url", "http://127.0.0.1:" + closedPort + "/");
        ActionResult notFound = run(new HttpClientGet(), "url", server.url("/nothing"));
        ActionResult unauthorized = run(new HttpClientGet(), "url", server.url("/private"));

        assertEquals("The host specified in the 'url' input could not be found", unknown.map("errorMessage"));
        assertEquals("Connection could not be established through the specified proxy or host.",
                refused.map("errorMessage"));
        // A 404 gives return code -1 and the httpResult PAGE_NOT_FOUND.
        assertEquals(-1, notFound.getReturnCode());
        assertEquals("PAGE_NOT_FOUND", notFound.map("httpResult"));
        // A 401 with a Basic challenge and no credentials given is reported as wrong credentials.
        assertEquals("Wrong username or password was provided", unauthorized.map("errorMessage"));
        assertEquals("UNAUTHORIZED", unauthorized.map("httpResult"));
    }
}
