/*
 * Serves protected pages and a proxy as TestServer handlers, each a lambda that reads the
 * already-buffered request and answers through TestServer.send. Every handler first answers with a
 * challenge status and header, then checks the credentials the client sends on a later request.
 * Nothing is kept between requests, so each request is judged by its own headers alone.
 */
package support;

import static support.TestServer.send;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Servers the tests stand in for: NTLM and Digest protected pages, and an HTTP proxy that wants credentials. */
public final class StandIns {

    private StandIns() {
    }

    /**
     * A page behind NTLM: challenges, answers the type 1 message with a type 2, and serves the page for a type 3
     * message whose user and domain are the ones given (NTLM ignores their case).
     */
    public static TestServer.Handler ntlm(String user, String domain, String page) {
        return (exchange, request) -> {
            String authorization = request.headers.getFirst("Authorization");
            // A request without an NTLM header starts the handshake: a bare NTLM challenge asks
            // the client for its type 1 message.
            if (authorization == null || !authorization.startsWith("NTLM ")) {
                send(exchange, 401, "", "WWW-Authenticate", "NTLM");
                return;
            }
            ByteBuffer message = ByteBuffer.wrap(Base64.getDecoder().decode(authorization.substring(5)))
                    .order(ByteOrder.LITTLE_ENDIAN);
            // The message type follows the eight-byte NTLMSSP signature.
            int type = message.getInt(8);
            if (type == 1) {
                // Signature, type, an empty eight-byte name field, four flag bytes and the fixed
                // eight-byte value fill 32 of the 40 bytes; the rest stay zero.
                ByteBuffer challenge = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
                challenge.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2).putLong(0)
                        .putInt(0x00000201).put(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
                send(exchange, 401, "", "WWW-Authenticate",
                        "NTLM " + Base64.getEncoder().encodeToString(challenge.array()));
                return;
            }
            // The low bit of the flags word at offset 60 selects UTF-16LE for the names; otherwise
            // they are read as UTF-8.
            boolean unicode = (message.getInt(60) & 1) != 0;
            String sentDomain = field(message, 28, unicode);
            String sentUser = field(message, 36, unicode);
            if (sentUser.equalsIgnoreCase(user) && sentDomain.equalsIgnoreCase(domain)) {
                send(exchange, 200, page);
            } else {
                // The failure body names what was decoded, so a failing test shows the user and
                // domain actually sent.
                send(exchange, 401, "user " + sentUser + " domain " + sentDomain);
            }
        };
    }

    /**
     * Reads a field descriptor at the offset given: a 16-bit length, then a 32-bit offset four
     * bytes on, and copies that many bytes from the message's backing array.
     */
    private static String field(ByteBuffer message, int at, boolean unicode) {
        // The mask reads the length as unsigned, so a stored short of -1 gives 65535.
        int length = message.getShort(at) & 0xffff;
        int offset = message.getInt(at + 4);
        byte[] bytes = new byte[length];
        System.arraycopy(message.array(), offset, bytes, 0, length);
        return new String(bytes, unicode ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_8);
    }

    /** A proxy that wants Basic credentials and then forwards GET requests. */
    public static TestServer.Handler proxy(String user, String password) {
        // Built once per handler; for user u and password p the header must be exactly Basic dTpw.
        String expected = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        return (exchange, request) -> {
            if (!expected.equals(request.headers.getFirst("Proxy-Authorization"))) {
                send(exchange, 407, "", "Proxy-Authenticate", "Basic realm=\"proxy\"");
                return;
            }
            // A request sent through a proxy carries the absolute target URL, so the URI opens
            // directly; the connection uses GET whatever the incoming method was.
            HttpURLConnection connection = (HttpURLConnection) new URL(request.uri).openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                // The upstream status is relayed and the body prefixed, so a test can tell the
                // page came through the proxy.
                send(exchange, connection.getResponseCode(), "via proxy: " + body.toString("UTF-8"));
            }
        };
    }

    /** A page behind Digest authentication (qop=auth) that checks the digest response of the user given. */
    public static TestServer.Handler digest(String user, String password, String page) {
        return (exchange, request) -> {
            // String.valueOf turns a missing header into the text null, so the parsing and
            // startsWith below need no null check.
            String authorization = String.valueOf(request.headers.getFirst("Authorization"));
            java.util.Map<String, String> fields = new java.util.HashMap<>();
            // Picks each name=value pair, quoted or not, ending a value at a quote or comma; the
            // word Digest has no equals sign and is skipped.
            java.util.regex.Matcher field = java.util.regex.Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(authorization);
            while (field.find()) {
                fields.put(field.group(1), field.group(2));
            }
            // Realm and nonce are the fixed values named in the challenge below, so the client's
            // digest matches only when computed from them.
            String ha1 = md5(user + ":realm:" + password);
            String ha2 = md5(request.method + ":" + fields.get("uri"));
            // A field the client left out enters as the text null, and the digest cannot match.
            String expected = md5(ha1 + ":n0nce:" + fields.get("nc") + ":" + fields.get("cnonce") + ":auth:" + ha2);
            if (authorization.startsWith("Digest ") && expected.equals(fields.get("response"))) {
                send(exchange, 200, page);
            } else {
                // Any mismatch, including a first request with no header, gets the same challenge
                // again.
                send(exchange, 401, "", "WWW-Authenticate", "Digest realm=\"realm\", nonce=\"n0nce\", qop=\"auth\"");
            }
        };
    }

    private static String md5(String text) {
        try {
            byte[] hash = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the hash positive, and %032x pads leading zeros to 32 hex digits.
            return String.format("%032x", new java.math.BigInteger(1, hash));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
