/*
 * Tests, with no network server involved, the static helpers that sit beside the client. These are
 * the generation-ten response validator that writes outcomes into a map, the OOParams and ListProc
 * parsing of delimited text, the status and URI helpers in both HttpUtils classes, and URL
 * building with and without encoding in both builders. Each test walks tables of inputs against
 * their expected outputs.
 */
package com.hp.oo.content.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.oo.content.commons.util.http.OOHttpClientBuilder;
import com.hp.oo.content.http.utils.HttpUtilsTen;
import com.hp.oo.entities.http.AuthType;
import com.hp.oo.entities.http.OOParams;
import com.hp.oo.utils.HttpUtils;
import com.hp.oo.utils.ListProc;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpException;
import org.junit.jupiter.api.Test;

/** The helpers that callers of the client API use directly. */
class ClientHelpersTest {

    @Test
    void validatorTenWritesTheResultIntoTheMap() {
        // The arrays run in parallel: codes[i] must yield expected[i] as the HTTP result and
        // returnCodes[i] as returnCode. For example, 418 gives CLIENT_ERROR with -1, and 42 fits
        // no range and gives GENERAL_ERROR with -4.
        String[] expected = {"success", "PAGE_NOT_FOUND", "CLIENT_ERROR", "SERVER_ERROR", "MOVED_PERMANENTLY",
                "INFORMATIONAL", "GENERAL_ERROR"};
        int[] codes = {200, 404, 418, 599, 301, 100, 42};
        String[] returnCodes = {"0", "-1", "-1", "-1", "2", "1", "-4"};
        for (int i = 0; i < codes.length; i++) {
            Map<String, String> result = new HashMap<>();
            OOHttpClientResponseValidatorTen.checkResponse(codes[i], result, null);
            assertEquals(expected[i], OOHttpClientResponseValidatorTen.getHttpResult(result, null));
            assertEquals(returnCodes[i], result.get("returnCode"));
        }
        Map<String, String> unauthorized = new HashMap<>();
        OOHttpClientResponseValidatorTen.checkResponse(401, unauthorized, null);
        // Both validators run on the same map, and for 401 the map ends up holding the
        // UNAUTHORIZED text and the credentials message.
        OOHttpClientResponseValidatorTen.checkResponseOld(401, unauthorized, null);
        assertEquals("Wrong username or password was provided", unauthorized.get("errorMessage"));
        assertEquals("UNAUTHORIZED", unauthorized.get("resultText"));
        // The old mapping differs from the new one: 418 reports PAGE_NOT_FOUND, while 302 and 306
        // get their own redirection texts.
        int[] oldCodes = {418, 302, 306};
        String[] oldTexts = {"PAGE_NOT_FOUND", "FOUND", "REDIRECTION"};
        for (int i = 0; i < oldCodes.length; i++) {
            Map<String, String> result = new HashMap<>();
            OOHttpClientResponseValidatorTen.checkResponseOld(oldCodes[i], result, null);
            assertEquals(oldTexts[i], result.get("resultText"));
        }

        Map<String, String> http = new HashMap<>();
        // An HttpException maps to -1, while a plain IOException maps to -4 with GENERAL_ERROR and
        // its text under "exception". The cast fixes which handle overload is chosen.
        OOHttpClientResponseValidatorTen.handle(new HttpException("protocol"), http);
        Map<String, String> io = new HashMap<>();
        OOHttpClientResponseValidatorTen.handle((Exception) new IOException("io"), io);
        assertEquals("-1 -4 GENERAL_ERROR", http.get("returnCode") + " " + io.get("returnCode") + " " + io.get("resultText"));
        assertTrue(io.get("exception").startsWith("java.io.IOException: io"));
    }

    @Test
    void paramsAndListsFromDelimitedText() {
        // A pair with an empty value is dropped along with its name, so "1;;3" keeps only a=1 and
        // c=3. The equality check expects a null delimiter to split on commas.
        OOParams params = new OOParams("a;b;c", "1;;3", ";");
        assertEquals(Map.of("a", "1", "c", "3"), params.getParamsMap());
        assertEquals(new OOParams("a,c", "1,3", null), params);
        // Name and value lists of unequal length are rejected at construction.
        assertThrows(IllegalArgumentException.class, () -> new OOParams("a,b", "1", ","));
        // A multi-character delimiter is matched whole, so "a::::b" split on "::" gives a, an
        // empty entry, and b. Empty input gives an empty list rather than one empty element.
        assertEquals(Arrays.asList("a", "", "b"), ListProc.toList("a::::b", "::"));
        assertTrue(ListProc.toList("", ",").isEmpty());
        assertEquals(AuthType.SPRING_FORM, AuthType.fromValue("SPRING_FORM"));
    }

    @Test
    void statusAndUriHelpers() throws Exception {
        // In both helper classes the success range includes 200 through 299 and excludes 199 and
        // 300.
        assertTrue(HttpUtilsTen.isStatusCodeSuccess(299) && HttpUtils.isStatusCodeSuccess(200));
        assertFalse(HttpUtilsTen.isStatusCodeSuccess(300) || HttpUtils.isStatusCodeSuccess(199));
        assertTrue(HttpUtilsTen.isStatusCodeNotFound(404) && HttpUtils.isStatusCodeNotFound(404));
        String uri = "https://h.example:8443/a?b=c";
        assertEquals("https h.example 8443", HttpUtilsTen.getProtocol(uri) + " " + HttpUtilsTen.getHost(uri) + " "
                + HttpUtilsTen.getPort(uri));
        // A URL without an explicit port gives -1 from getPort.
        assertEquals("https h.example -1", HttpUtils.getProtocol("https://h.example/") + " "
                + HttpUtils.getHost("https://h.example/") + " " + HttpUtils.getPort("https://h.example/"));
    }

    @Test
    void buildersEncodeUrls() throws Exception {
        assertEquals("http://h.example/a%20b/c%C3%A9?q=1%202&r",
                OOHttpClientBuilderTen.getUrl("h.example/a b/cé?q=1 2&r", true).toString());
        assertEquals(OOHttpClientBuilderTen.getUrl("http://h.example/x y/z?a=b c", true),
                OOHttpClientBuilder.getUrl("http://h.example/x y/z?a=b c", true));
        // With encoding off, the space passes through unescaped.
        assertEquals("http://h.example/x y", OOHttpClientBuilder.getUrl("h.example/x y", false).toString());
        // Each pair holds an input and the URL both builders must produce from it. The last pair
        // shows that an empty path before a query becomes "/".
        for (String[] given : new String[][]{{"h.example:8080/a b/dir/", "http://h.example:8080/a%20b/dir/"},
                {"http://h.example/echo/?q=1", "http://h.example/echo/?q=1"},
                {"http://h.example:8080?x=1", "http://h.example:8080/?x=1"}}) {
            assertEquals(given[1], OOHttpClientBuilder.getUrl(given[0], true).toString());
            assertEquals(given[1], OOHttpClientBuilderTen.getUrl(given[0], true).toString());
        }
    }
}
