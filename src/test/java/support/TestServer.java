/*
 * Runs an HTTP or HTTPS server on a free loopback port; tests register handlers by path with on,
 * point clients at url, then inspect the recorded requests. Each request body is read in full and
 * recorded before its handler runs, and the exchange is closed afterwards whether or not the
 * handler throws. send writes status, headers and body for every handler, including those in
 * StandIns.
 */
package support;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/** A loopback HTTP server for the tests; it keeps every request it was sent. */
public class TestServer implements AutoCloseable {

    public static class Request {
        public final String method;
        public final String uri;
        public final Headers headers;
        public final byte[] body;

        Request(HttpExchange exchange, byte[] body) {
            this.method = exchange.getRequestMethod();
            this.uri = exchange.getRequestURI().toString();
            this.headers = exchange.getRequestHeaders();
            this.body = body;
        }

        public String body() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** Answers a request whose body has been read. */
    public interface Handler {
        void handle(HttpExchange exchange, Request request) throws IOException;
    }

    /**
     * A copy-on-write list, since the server's thread adds entries while the test thread reads
     * them.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, read back by port; backlog 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /** An https server with the SSL context given; it wants a client certificate when asked to. */
    public TestServer(SSLContext context, boolean needClientAuth) throws IOException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // configure runs for each new connection, so every handshake uses the context's default
        // parameters with client authentication required or not as asked.
        https.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters parameters) {
                SSLParameters sslParameters = context.getDefaultSSLParameters();
                sslParameters.setNeedClientAuth(needClientAuth);
                parameters.setSSLParameters(sslParameters);
            }
        });
        server = https;
        server.start();
    }

    public TestServer on(String path, Handler handler) {
        // Contexts match by path prefix, so a handler on / also gets requests for paths with no
        // handler of their own.
        server.createContext(path, exchange -> {
            try {
                Request request = new Request(exchange, exchange.getRequestBody().readAllBytes());
                requests.add(request);
                handler.handle(exchange, request);
            } finally {
                // Closing here ends the exchange even when the handler threw before sending.
                exchange.close();
            }
        });
        return this;
    }

    public String url(String path) {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + port() + path;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public Request last() {
        // Throws when no request has arrived yet.
        return requests.get(requests.size() - 1);
    }

    public static void send(HttpExchange exchange, int status, String body, String... headers) throws IOException {
        // Headers come as name, value pairs; a trailing name without a value is ignored, e.g. A,
        // 1, B adds only A: 1.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            // A HEAD answer carries no body, so -1 is sent as the length and nothing is written.
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        // A length of 0 would make the server send a chunked body, so an empty body is sent as -1,
        // meaning none.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A handler that answers every request with the status and body given. */
    public static Handler answer(int status, String body, String... headers) {
        return (exchange, request) -> send(exchange, status, body, headers);
    }

    /** A handler that answers only after the delay given. */
    public static Handler late(long millis, String body) {
        return (exchange, request) -> {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the answer is still sent, only earlier.
                Thread.currentThread().interrupt();
            }
            send(exchange, 200, body);
        };
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
