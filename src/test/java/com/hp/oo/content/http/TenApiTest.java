/*
 * Plugs the ten API into the jobs of ClientJobs. inputs builds OOHttpClientInputsTen through
 * HttpUtilsTen with nothing copied afterwards, and execute sends them with a fresh
 * OOHttpClientRequestExecutorTen. Its own tests cover PATCH, an NTLM user written with its domain,
 * and which character set a raw post uses.
 */
package com.hp.oo.content.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hp.oo.content.commons.util.http.OOHttpClientInputsBase;
import com.hp.oo.content.commons.util.http.OOHttpClientResponse;
import com.hp.oo.content.http.utils.HttpUtilsTen;
import com.hp.oo.entities.http.AuthType;
import com.hp.oo.entities.http.OOHttp;

import org.junit.jupiter.api.Test;

import support.StandIns;
import support.TestServer;

/** The jobs through HttpUtilsTen and OOHttpClientRequestExecutorTen. */
class TenApiTest extends ClientJobs {

    TenApiTest() throws Exception {
    }

    @Override
    OOHttpClientInputsBase inputs(OOHttp http, String method, String rawString, String rawFile) throws Exception {
        OOHttpClientInputsTen.Method tenMethod = OOHttpClientInputsTen.Method.valueOf(method);
        // Either raw value makes a raw post; plain inputs are built only when both are null.
        if (rawString != null || rawFile != null) {
            return HttpUtilsTen.getPostRawInputsHttpClientInputs(http, tenMethod, rawString, rawFile);
        }
        return HttpUtilsTen.getOOHttpClientInputs(http, tenMethod);
    }

    @Override
    OOHttpClientResponse execute(OOHttpClientInputsBase inputs) {
        // The cast throws ClassCastException for inputs not built by inputs above.
        return new OOHttpClientRequestExecutorTen().executeRequest((OOHttpClientInputsTen) inputs);
    }

    @Test
    void patchSendsTheStringOfTheExtraConfig() throws Exception {
        server.on("/", TestServer.answer(200, "patched"));
        OOHttp http = http(server.url("/item"));
        http.getOOExtraConfig().setString("{\"a\":2}");

        OOHttpClientResponse response = call(http, "PATCH");

        assertEquals("patched", response.getDocument());
        // server.last() is the most recent request, so its method and body show what this call
        // sent.
        assertEquals("PATCH {\"a\":2}", server.last().method + " " + server.last().body());
    }

    @Test
    void ntlmTakesTheDomainWrittenBeforeTheUserName() throws Exception {
        server.on("/ntlm", StandIns.ntlm("alice", "CORP", "ntlm page"));
        // The literal holds one backslash, so the user name is written as domain, backslash, user.
        OOHttp http = http(server.url("/ntlm"), "CORP\\alice", "secret", AuthType.NTLM);

        assertEquals("ntlm page", call(http, "GET").getDocument());
    }

    @Test
    void aCharacterSetTheCallerGivesGoesBeforeTheContentTypes() throws Exception {
        server.on("/", TestServer.answer(200, "ok"));
        OOHttp http = http(server.url("/raw"));
        http.getOOExtraConfig().setCharacterSet("UTF-8");
        // Assigns the inherited inputs field: UTF-8 comes from the extra config, and a content
        // type naming ISO-8859-1 is added afterwards.
        inputs = inputs(http, "POST_RAW", "café", null);
        inputs.addOperationInput("contentType", "text/plain; charset=ISO-8859-1");

        execute(inputs);

        // The test expects café back from body(), taking the caller's UTF-8 over the ISO-8859-1 in
        // the content type.
        assertEquals("café", server.last().body());
    }
}
