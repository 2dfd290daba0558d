/*
 * Runs each client operation end to end against a loopback TestServer. A test registers handlers
 * by path, builds an OOHttp, turns it into inputs through the abstract inputs method, runs them
 * through the abstract execute method, and checks both the response and what the server recorded.
 * Subclasses supply those two methods for one API generation, so the same scenarios run against
 * each generation. call keeps the inputs it built in a field, so a test can change them and run
 * them again.
 */
package com.hp.oo.content.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.TestServer.answer;
import static support.TestServer.send;

import com.hp.oo.content.commons.util.http.OOHttpClientInputsBase;
import com.hp.oo.content.commons.util.http.OOHttpClientResponse;
import com.hp.oo.entities.http.AuthType;
import com.hp.oo.entities.http.OOAuthentication;
import com.hp.oo.entities.http.OOCertificate;
import com.hp.oo.entities.http.OOExtraConfig;
import com.hp.oo.entities.http.OOHttp;
import com.hp.oo.entities.http.OOParams;
import com.hp.oo.entities.http.OOProxy;
import com.hp.oo.entities.http.OOUri;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import support.StandIns;
import support.TestServer;
import support.Tls;

/** The jobs of the client API, run against loopback servers; a subclass for each generation of the API. */
abstract class ClientJobs {

    /**
     * JUnit Jupiter makes a new test instance for each test by default, so each test gets its own
     * server and request log.
     */
    final TestServer server;
    /**
     * Set by each call or directly by a test, so cookies, credentials or content type can be
     * changed before execute runs again.
     */
    OOHttpClientInputsBase inputs;

    /**
     * JUnit supplies a fresh temporary directory that holds the files tests upload or download.
     */
    @TempDir
    Path dir;

    ClientJobs() throws Exception {
        server = new TestServer();
    }

    @AfterEach
    void stop() {
        server.close();
    }

    /** The inputs that the API's HttpUtils makes of an OOHttp, as a caller gets them (POST_RAW: string or file). */
    abstract OOHttpClientInputsBase inputs(OOHttp http, String method, String rawString, String rawFile) throws Exception;

    /**
     * Failures are expected inside the returned response, as an error message, return code or
     * exception, since the tests read them from there.
     */
    abstract OOHttpClientResponse execute(OOHttpClientInputsBase inputs) throws Exception;

    static OOHttp http(String url) {
        // Only the URI is set and every other part is empty or null, so tests add headers, proxy,
        // certificate or extra config to the returned object.
        return new OOHttp(new OOUri(url), null, new OOProxy(), new OOCertificate(), null, null, new OOExtraConfig());
    }

    static OOHttp http(String url, String user, String password, AuthType authType) {
        OOHttp http = http(url);
        http.setOOAuthentication(new OOAuthentication(user, password, authType));
        return http;
    }

    OOHttpClientResponse call(OOHttp http, String method, String... operationInputs) throws Exception {
        inputs = inputs(http, method, null, null);
        // The varargs are read as name/value pairs; the i + 1 bound skips a trailing name that has
        // no value.
        for (int i = 0; i + 1 < operationInputs.length; i += 2) {
            inputs.addOperationInput(operationInputs[i], operationInputs[i + 1]);
        }
        return execute(inputs);
    }

    OOHttpClientResponse call(String url, String method, String... operationInputs) throws Exception {
        return call(http(url), method, operationInputs);
    }

    Path file(String name, String content) throws Exception {
        // Writes the text as UTF-8 into the temporary directory and returns the new file's path.
        return Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    static void assertSuccess(OOHttpClientResponse response) {
        // The assertion message joins the exception and the error message, so a failing call shows
        // why it failed.
        assertEquals(0, response.getReturnCode(), response.getException() + response.getErrorMessage());
    }

    @Test
    void methodsWithoutABody() throws Exception {
        server.on("/", (exchange, request) -> send(exchange, 200, request.method + " done", "X-Info", "here"));

        // Each body-less method must succeed with 200 and the echo of its own name. The SUCCESS
        // texts are compared case-insensitively.
        for (String method : new String[]{"GET", "DELETE", "OPTIONS", "TRACE"}) {
            OOHttpClientResponse response = call(server.url("/item"), method);
            assertSuccess(response);
            assertEquals(200, response.getStatusCode());
            assertEquals(method + " done", response.getDocument());
            assertTrue("SUCCESS".equalsIgnoreCase(response.getHttpResult()), response.getHttpResult());
            assertTrue("SUCCESS".equalsIgnoreCase(response.getResultText()), response.getResultText());
        }
        OOHttpClientResponse head = call(server.url("/item"), "HEAD");
        // HEAD returns an empty document, yet the response headers still come through.
        assertEquals("", head.getDocument());
        assertEquals("here", head.getResponseHeader("X-Info").getValue());
        // Four loop calls plus HEAD add up to exactly five requests at the server.
        assertEquals(5, server.requests.size());
    }

    @Test
    void postSendsTheFormAndChecksTheListLengths() throws Exception {
        server.on("/", answer(200, "ok"));

        // The fields use the given delimiter "|". In the urlencoded body a space becomes + and &
        // becomes %26.
        assertSuccess(call(server.url("/form"), "POST", "inputNameList", "name|city",
                "inputValueList", "Ann Lee|Oslo & Bergen", "delimiter", "|"));
        assertEquals("name=Ann+Lee&city=Oslo+%26+Bergen", server.last().body());
        // Two names against one value is rejected with return code -4.
        OOHttpClientResponse mismatch = call(server.url("/form"), "POST", "inputNameList", "a,b", "inputValueList", "1");

        assertEquals("The lists provided as inputs must have the same length", mismatch.getErrorMessage());
        assertEquals(-4, mismatch.getReturnCode());
    }

    @Test
    void multipartPostSendsStringAndFileParts() throws Exception {
        server.on("/", answer(200, "ok"));
        Path upload = file("notes.txt", "file body");

        // String parts come from nameList and valueList, and file parts from fileNameList and
        // fileValueList. Each file part carries the file's base name as its filename.
        assertSuccess(call(server.url("/up"), "MULTIPART_POST", "nameList", "a,b", "valueList", "1,2",
                "fileNameList", "doc", "fileValueList", upload.toString()));
        String body = server.last().body();
        // A path to a missing file is reported through the error message.
        OOHttpClientResponse missing = call(server.url("/up"), "MULTIPART_POST", "fileNameList", "doc",
                "fileValueList", dir.resolve("none.txt").toString());

        assertTrue(body.contains("name=\"b\""), body);
        assertTrue(body.contains("name=\"doc\"; filename=\"notes.txt\""), body);
        // A blank line, then the content, then CRLF shows that the file's bytes sit alone inside
        // their part.
        assertTrue(body.contains("\r\n\r\nfile body\r\n"), body);
        assertEquals("An inexistent file path was provided.", missing.getErrorMessage());
    }

    @Test
    void postRawSendsAStringOrAFileWithTheContentType() throws Exception {
        server.on("/", answer(200, "ok"));
        OOHttp http = http(server.url("/raw"));

        // The body is given as a string here. The charset named in contentType sets its bytes, so
        // decoding with ISO-8859-1 on the server side gives café back.
        inputs = inputs(http, "POST_RAW", "café", null);
        inputs.addOperationInput("contentType", "text/plain; charset=ISO-8859-1");
        assertSuccess(execute(inputs));
        assertEquals("café text/plain; charset=ISO-8859-1", new String(server.last().body, StandardCharsets.ISO_8859_1)
                + " " + server.last().headers.getFirst("Content-Type"));

        // New inputs are built because the raw string and raw file are fixed when inputs are made;
        // this time the body comes from a file.
        inputs = inputs(http, "POST_RAW", null, file("doc.xml", "<a/>").toString());
        inputs.addOperationInput("contentType", "text/xml");
        assertSuccess(execute(inputs));
        assertEquals("<a/> text/xml", server.last().body() + " " + server.last().headers.getFirst("Content-Type"));
    }

    @Test
    void putSendsAStringOrAFileButNotBoth() throws Exception {
        // A 201 reply still counts as success, with return code 0.
        server.on("/", answer(201, ""));
        String upload = file("up.txt", "from file").toString();

        assertSuccess(call(server.url("/s"), "PUT", "string", "from string"));
        assertEquals("from string", server.last().body());
        assertSuccess(call(server.url("/f"), "PUT", "file", upload));
        assertEquals("from file", server.last().body());
        // Setting both file and string is rejected, and the request count of 2 shows this third
        // call never reached the server.
        OOHttpClientResponse both = call(server.url("/b"), "PUT", "file", upload, "string", "x");

        assertEquals("A value must be specified to a single one of the 'file' and 'string' inputs, not to both!",
                both.getErrorMessage());
        assertEquals(2, server.requests.size());
    }

    @Test
    void putBinarySendsThePartOfTheFileAsked() throws Exception {
        server.on("/", answer(200, "ok"));
        String upload = file("data.bin", "0123456789").toString();

        // Offset 3 with length 4 of "0123456789" sends 3456. Offset 8 with no length sends the
        // rest, 89. Offset 10, at the end of the 10-byte file, is rejected.
        assertSuccess(call(server.url("/bin"), "PUT_BINARY", "file", upload, "offset", "3", "length", "4"));
        assertEquals("3456", server.last().body());
        assertSuccess(call(server.url("/bin"), "PUT_BINARY", "file", upload, "offset", "8"));
        assertEquals("89", server.last().body());
        OOHttpClientResponse bad = call(server.url("/bin"), "PUT_BINARY", "file", upload, "offset", "10");

        assertEquals("The offset must be 0 or a positive integer, not larger than the size of the file.",
                bad.getErrorMessage());
    }

    @Test
    void getToFileWritesTheBody() throws Exception {
        server.on("/", answer(200, "saved body"));
        Path target = dir.resolve("out.txt");

        // GET_TO_FILE writes the response body to the given path, which is then read back.
        assertSuccess(call(server.url("/doc"), "GET_TO_FILE", "file", target.toString()));

        assertEquals("saved body", Files.readString(target));
    }

    @Test
    void headersQueryParametersEncodingAndUserAgent() throws Exception {
        server.on("/", answer(200, "ok"));
        // The path holds a non-ASCII character, which encodeUrl turns into UTF-8 percent escapes.
        OOHttp http = http(server.url("/café/c"));
        http.setHeaders(new OOParams("X-One,X-Two", "1,2", ","));
        // In the query value a&b c, the & becomes %26 and the space %20, so the value does not
        // split into a second parameter.
        http.setQueryParams(new OOParams("q", "a&b c", ","));
        http.getOOExtraConfig().setEncodeUrl("true");
        http.getOOExtraConfig().setUserAgent("tester/1.0");

        assertSuccess(call(http, "GET"));

        assertEquals("1 2 tester/1.0", server.last().headers.getFirst("X-One") + " "
                + server.last().headers.getFirst("X-Two") + " " + server.last().headers.getFirst("User-Agent"));
        assertEquals("/caf%C3%A9/c?q=a%26b%20c", server.last().uri);
    }

    @Test
    void socketTimeoutAndRedirects() throws Exception {
        // The 1500 given to late exceeds the socket timeout of 300 set below, and the test expects
        // the timeout message.
        server.on("/slow", TestServer.late(1500, "late"));
        server.on("/old", answer(302, "", "Location", server.url("/new")));
        server.on("/new", answer(200, "moved here"));
        OOHttp slow = http(server.url("/slow"));
        slow.getOOExtraConfig().setSocketTimeout("300");
        OOHttp follow = http(server.url("/old"));
        follow.getOOExtraConfig().setFollowRedirects("true");

        assertEquals("The data could not be retrieved within the specified timeout period.",
                call(slow, "GET").getErrorMessage());
        assertEquals("moved here", call(follow, "GET").getDocument());
        // Without followRedirects the 302 comes back as is, with return code 2, the same code the
        // validator gives a 301.
        OOHttpClientResponse notFollowed = call(server.url("/old"), "GET");
        assertEquals(302, notFollowed.getStatusCode());
        assertEquals(2, notFollowed.getReturnCode());
    }

    @Test
    void cookiesGoInAndComeBack() throws Exception {
        // Sets Expires two minutes ahead in the classic cookie date format, so the cookie is still
        // live on the second request.
        String soon = java.time.format.DateTimeFormatter.ofPattern("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", java.util.Locale.US).format(
                java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).plusMinutes(2));
        server.on("/", (exchange, request) -> send(exchange, 200, String.valueOf(request.headers.getFirst("Cookie")),
                "Set-Cookie", "fresh=1; Expires=" + soon + "; Path=/"));
        inputs = inputs(http(server.url("/")), "GET", null, null);
        // A single cookie row goes into the inputs; the handler echoes the Cookie header it
        // receives.
        inputs.setCookies(new String[][]{{"given", "7", "127.0.0.1", "/", "null", "false", "0", null}});

        assertEquals("given=7", execute(inputs).getDocument());

        // The same inputs run a second time and send the fresh cookie from the first reply along
        // with the given one. Sorting makes the check independent of order.
        String passedOn = execute(inputs).getDocument();
        assertEquals("[fresh=1, given=7]", new java.util.TreeSet<>(java.util.Arrays.asList(passedOn.split("; "))).toString());
    }

    @Test
    void defaultBasicAndAnonymousAuthentication() throws Exception {
        // Echoes the Authorization header, or the text "null" when none was sent.
        server.on("/", (exchange, request) -> send(exchange, 200, String.valueOf(request.headers.getFirst("Authorization"))));

        assertEquals("Basic dTpw", call(http(server.url("/"), "u", "p", AuthType.BASIC), "GET").getDocument());
        // A null auth type yields the same header as BASIC.
        assertEquals("Basic dTpw", call(http(server.url("/"), "u", "p", null), "GET").getDocument());
        inputs = inputs(http(server.url("/")), "GET", null, null);
        // DEFAULT with no user name sends no Authorization header; once a user and password are
        // set it sends the same header as BASIC.
        inputs.setAuthType("DEFAULT");
        assertEquals("null", execute(inputs).getDocument());
        inputs.setUserName("u");
        inputs.setPassword("p");
        assertEquals("Basic dTpw", execute(inputs).getDocument());
        inputs.setAuthType("ANONYMOUS");
        // ANONYMOUS with credentials set fails with an exception, and the request count of 4 shows
        // it never reached the server.
        OOHttpClientResponse anonymous = execute(inputs);

        assertTrue(anonymous.getException().contains("You should not provide credentials when using anonymous"));
        assertEquals(4, server.requests.size());
    }

    @Test
    void formLogins() throws Exception {
        String page = server.url("/app/page");
        String shop = server.url("/shop/page");
        // There are three login set-ups. The /app page serves a form naming both login paths,
        // /shop redirects to a login page, and the root page serves only the Spring path. Each
        // login handler sends the client back to its page.
        server.on("/app/page", protectedPage("<form action=\"j_security_check\"> j_spring_security_check"));
        server.on("/shop/page", protectedPage(null));
        server.on("/app/j_security_check", login(page));
        server.on("/app/j_spring_security_check", login(page));
        server.on("/shop/j_spring_security_check", login(shop));
        server.on("/", protectedPage("j_spring_security_check"));
        server.on("/j_spring_security_check", login(server.url("/")));

        // FORM with a wrong password is expected to end with the credentials error message.
        assertEquals("protected page", call(http(page, "u", "p", AuthType.FORM), "GET").getDocument());
        assertEquals("Wrong username or password was provided",
                call(http(page, "u", "bad", AuthType.FORM), "GET").getErrorMessage());
        assertEquals("protected page", call(http(page, "u", "p", AuthType.SPRING_FORM), "GET").getDocument());
        assertEquals("protected page", call(http(shop, "u", "p", AuthType.SPRING_FORM), "GET").getDocument());
        assertEquals("protected page", call(http(server.url("/"), "u", "p", AuthType.SPRING_FORM), "GET").getDocument());
    }

    /** The page for a session that logged in; else the login form given, or a redirect to the login page. */
    private TestServer.Handler protectedPage(String loginForm) {
        // A session counts as logged in when the Cookie header holds auth=ok. String.valueOf turns
        // a missing header into "null", so contains never runs on null.
        return (exchange, request) -> {
            if (String.valueOf(request.headers.get("Cookie")).contains("auth=ok")) {
                send(exchange, 200, "protected page");
            } else if (loginForm != null) {
                send(exchange, 200, loginForm, "Set-Cookie", "sid=1; Path=/");
            } else {
                send(exchange, 302, "", "Location", server.url("/shop/login"));
            }
        };
    }

    private static TestServer.Handler login(String target) {
        return (exchange, request) -> {
            // Only the exact urlencoded body for u and p logs in, with a redirect and the auth
            // cookie; any other body gets a 200 "login failed" page.
            if (request.body().equals("j_username=u&j_password=p")) {
                send(exchange, 302, "", "Location", target, "Set-Cookie", "auth=ok; Path=/");
            } else {
                send(exchange, 200, "login failed");
            }
        };
    }

    @Test
    void digestAndNtlmAnswerTheirChallenges() throws Exception {
        server.on("/digest", StandIns.digest("u", "p", "digest page"));
        // User name and domain go separately to the NTLM handler, and the domain is set on the
        // authentication after it is built.
        server.on("/ntlm", StandIns.ntlm("user", "DOM", "ntlm page"));
        OOHttp ntlm = http(server.url("/ntlm"), "user", "secret", AuthType.NTLM);
        ntlm.getOOAuthentication().setDomain("DOM");

        assertEquals("digest page", call(http(server.url("/digest"), "u", "p", AuthType.DIGEST), "GET").getDocument());
        assertEquals("Wrong username or password was provided",
                call(http(server.url("/digest"), "u", "bad", AuthType.DIGEST), "GET").getErrorMessage());
        assertEquals("ntlm page", call(ntlm, "GET").getDocument());
    }

    @Test
    void proxyWithCredentials() throws Exception {
        server.on("/", answer(200, "target page"));
        try (TestServer proxy = new TestServer().on("/", StandIns.proxy("pu", "pp"))) {
            OOHttp http = http(server.url("/"));
            // The proxy is given as host, port, user and password; a wrong password later yields
            // the proxy credentials message.
            http.setOOProxy(new OOProxy("127.0.0.1", String.valueOf(proxy.port()), "pu", "pp"));
            assertEquals("via proxy: target page", call(http, "GET").getDocument());
            http.getOOProxy().setProxyPassword("bad");
            assertEquals("Invalid proxy credentials.", call(http, "GET").getErrorMessage());
        }
    }

    @Test
    void httpsTrustCertificatesAndHostNames() throws Exception {
        Tls tls = new Tls(dir, "dns:localhost,ip:127.0.0.1");
        Tls other = new Tls(Files.createDirectory(dir.resolve("other")), "dns:other.example");
        try (TestServer https = new TestServer(tls.serverContext(), false).on("/", answer(200, "secure"));
             TestServer wantsClient = new TestServer(tls.serverContext(), true).on("/", answer(200, "client known"));
             TestServer otherName = new TestServer(other.serverContext(), false).on("/", answer(200, "other"))) {
            // With no certificate settings, the server's certificate is rejected and the trust
            // keystore message is returned.
            assertEquals("A trusted keystore could not be found or it does not contain the needed certificate",
                    call(https.url("/"), "GET").getErrorMessage());
            assertEquals("secure", call(https(https.url("/"), "true", null, null, null), "GET").getDocument());
            // Without trustAllRoots, the truststore alone is enough. The next call adds the client
            // keystore for the server that asks for a client certificate.
            assertEquals("secure", call(https(https.url("/"), "false", null, tls.trust, null), "GET").getDocument());
            assertEquals("client known",
                    call(https(wantsClient.url("/"), "false", tls.client, tls.trust, null), "GET").getDocument());
            // Even with trustAllRoots, strict verification rejects the name mismatch, while
            // allow_all accepts it.
            assertTrue(call(https(otherName.url("/"), "true", null, null, "strict"), "GET").getErrorMessage()
                    .contains("doesn't match any of the subject alternative names: [other.example]"));
            assertEquals("other", call(https(otherName.url("/"), "true", null, null, "allow_all"), "GET").getDocument());
        }
        assertEquals("Connection could not be established through the specified host.",
                call(http("https://127.0.0.1/"), "GET").getErrorMessage());
    }

    /**
     * Fills in the certificate part of a fresh OOHttp; the keystore and the truststore both use
     * Tls.PASSWORD.
     */
    private static OOHttp https(String url, String trustAllRoots, Path keystore, Path trustKeystore, String verifier) {
        OOHttp http = http(url);
        OOCertificate certificate = http.getOOCertificate();
        certificate.setTrustAllRoots(trustAllRoots);
        certificate.setX509HostnameVerifier(verifier);
        if (keystore != null) {
            certificate.setKeystore(keystore.toString());
            certificate.setKeystorePassword(Tls.PASSWORD);
        }
        if (trustKeystore != null) {
            certificate.setTrustKeystore(trustKeystore.toString());
            certificate.setTrustPassword(Tls.PASSWORD);
        }
        return http;
    }

    @Test
    void errorsOfHostAndConnection() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket again yields a port that was just free, so a
        // connection to it is expected to be refused.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        // The reserved .invalid top-level name does not resolve, which gives the host-not-found
        // message.
        assertEquals("The host specified could not be found", call("http://no-such-host.invalid/", "GET").getErrorMessage());
        OOHttpClientResponse refused = call("http://127.0.0.1:" + closedPort + "/", "GET");
        assertEquals("Connection could not be established through the specified host.", refused.getErrorMessage());
        // A refused connection reports -4 with GENERAL_ERROR, matching the validator's handling of
        // a plain IOException.
        assertEquals(-4, refused.getReturnCode());
        assertEquals("GENERAL_ERROR", refused.getResultText());
    }
}
