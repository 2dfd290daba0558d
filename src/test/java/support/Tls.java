/*
 * Creates fresh key stores by running the JDK's keytool, then builds the server's SSL context from
 * them. The constructor makes a key pair for the server, with the host given as subjectAltName,
 * and one for the client, then exports each certificate and imports both into a trust store.
 * serverContext loads the server store for its key and the trust store for its trust, so a client
 * holding client.jks can pass a server that requires client certificates.
 */
package support;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Key stores made with the JDK's keytool (password "changeit"): server.jks holds a self-signed certificate, client.jks a client's, trust.jks both certificates.
 */
public final class Tls {

    public static final String PASSWORD = "changeit";
    public final Path server;
    public final Path client;
    public final Path trust;

    /** The server's certificate names the host given as subjectAltName, e.g. dns:localhost,ip:127.0.0.1 or dns:other.example. */
    public Tls(Path dir, String serverName) throws Exception {
        server = dir.resolve("server.jks");
        client = dir.resolve("client.jks");
        trust = dir.resolve("trust.jks");
        // keytool refuses an alias that already exists, so the directory must not already hold
        // these stores.
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=server",
                "-ext", "SAN=" + serverName, "-keystore", server.toString());
        keytool("-genkeypair", "-alias", "client", "-keyalg", "RSA", "-dname", "CN=client", "-keystore", client.toString());
        for (String alias : new String[]{"server", "client"}) {
            Path cert = dir.resolve(alias + ".cer");
            keytool("-exportcert", "-alias", alias, "-file", cert.toString(),
                    "-keystore", (alias.equals("server") ? server : client).toString());
            // The first import creates trust.jks; the second adds to it.
            keytool("-importcert", "-noprompt", "-alias", alias, "-file", cert.toString(), "-keystore", trust.toString());
        }
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        // Uses the keytool of the running JDK, the same one whose KeyStore reads the stores below.
        command.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(Arrays.asList(args));
        // Every call gets the same store type and one password for store and key, which
        // serverContext relies on when it reads the key with PASSWORD.
        command.addAll(Arrays.asList("-storetype", "JKS", "-storepass", PASSWORD, "-keypass", PASSWORD));
        // Output is merged and discarded, so a failure reports only the command line.
        if (new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + command);
        }
    }

    /** The server's SSL context: its own key, and trust in the client's certificate. */
    public SSLContext serverContext() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load(server), PASSWORD.toCharArray());
        TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trusted.init(load(trust));
        SSLContext context = SSLContext.getInstance("TLS");
        // A null random source lets the context pick its default.
        context.init(keys.getKeyManagers(), trusted.getTrustManagers(), null);
        return context;
    }

    /**
     * Throws when the file is missing or the password does not open the store.
     */
    private static KeyStore load(Path path) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(path.toFile())) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }
}
