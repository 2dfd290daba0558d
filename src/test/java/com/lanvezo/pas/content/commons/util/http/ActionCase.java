package com.lanvezo.pas.content.commons.util.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.iconclude.webservices.extensions.java.types.ActionResult;
import com.iconclude.webservices.extensions.java.types.Map;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import actionserver.ActionRunner;
import support.TestServer;

/** What the action tests share: a loopback server, and actions run as the server runs them, in one session. */
abstract class ActionCase {

    final TestServer server;
    private final ActionRunner.Session session = new ActionRunner.Session();

    @TempDir
    Path dir;

    ActionCase() throws Exception {
        server = new TestServer();
    }

    @AfterEach
    void stop() {
        server.close();
    }

    /** Runs an action as the server does, in this test's session. */
    ActionResult run(HTTPClient<?> action, String... inputs) throws Exception {
        Map map = new Map();
        for (int i = 0; i + 1 < inputs.length; i += 2) {
            map.add(inputs[i], inputs[i + 1]);
        }
        return ActionRunner.execute(action, map, session);
    }

    static void assertSuccess(ActionResult result) {
        assertEquals(0, result.getReturnCode(), result.getException() + result.map("errorMessage"));
    }

    Path file(String name, byte[] content) throws Exception {
        return Files.write(dir.resolve(name), content);
    }

}
