package com.lanvezo.pas.content.commons.util.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static support.TestServer.answer;

import com.iconclude.webservices.extensions.java.types.ActionResult;
import com.iconclude.webservices.extensions.java.types.Map;

import actionserver.ActionRunner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import support.TestServer;

class ActionsTest {

    private final TestServer server;

    ActionsTest() throws Exception {
        server = new TestServer();
    }

    @AfterEach
    void stop() {
        server.close();
    }

    private final ActionRunner.Session session = new ActionRunner.Session();

    /** Runs an action as the server does, in this test's session. */
    ActionResult run(HTTPClient<?> action, String... inputs) throws Exception {
        Map map = new Map();
        for (int i = 0; i + 1 < inputs.length; i += 2) {
            map.add(inputs[i], inputs[i + 1]);
        }
        return ActionRunner.execute(action, map, session);
    }

    @Test
    void getReturnsTheDocumentStatusAndAbsoluteLinks() throws Exception {
        String page = "<a href=\"/docs/a.html\">a</a> <a href=\"b.html\">b</a> <a href=\"/docs/a.html\">again</a>";
        server.on("/", answer(200, page, "Content-Type", "text/html; charset=UTF-8"));

        ActionResult result = run(new HttpClientGet(), "url", server.url("/index.html"));

        assertEquals(0, result.getReturnCode(), result.getException());
        assertEquals(page, result.map("document"));
        assertEquals("200", result.map("status"));
        assertEquals("SUCCESS", result.map("httpResult"));
        assertEquals(server.url("/docs/a.html") + ";" + server.url("/b.html"), result.map("urls"));
    }
}
