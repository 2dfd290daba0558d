/*
 * Starts a Kerberos KDC on loopback and a page guarded by Negotiate. It then checks that both
 * client APIs get the page with the cached ticket, and that each reports its own error when it has
 * no way to find the KDC. start builds everything once for the class in a fixed order: the KDC,
 * then the client's ticket, then the service principal, its keytab and the page that accepts
 * tokens with it. stop closes the page server and then the KDC.
 */
package com.hp.oo.content.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.TestServer.send;

import com.hp.oo.content.commons.util.http.OOHttpClientInputs;
import com.hp.oo.content.commons.util.http.OOHttpClientRequestExecutor;
import com.hp.oo.content.commons.util.http.OOHttpClientResponse;
import com.hp.oo.content.http.utils.HttpUtilsTen;
import com.hp.oo.entities.http.AuthType;
import com.hp.oo.entities.http.OOHttp;
import com.hp.oo.utils.HttpUtils;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import org.apache.kerby.kerberos.kerb.client.KrbClient;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.TestServer;

/**
 * KERBEROS through both client APIs: a KDC on loopback, a ticket cache filled for the client principal (named for
 * the JVM by KRB5CCNAME, see the pom), and a page that wants Negotiate and accepts the token with the service key.
 */
class KerberosTest {

    private static final String REALM = "EXAMPLE.COM";
    private static SimpleKdcServer kdc;
    private static TestServer server;
    private static Path workDir;

    @BeforeAll
    static void start() throws Exception {
        // The KDC's files and the exported keytab go to this fresh temporary directory, and
        // krb5Conf points into it as well.
        workDir = Files.createTempDirectory("kdc");
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(workDir.toFile());
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm(REALM);
        // With UDP off, clients reach the KDC only through the TCP port set below.
        kdc.setAllowUdp(false);
        // Binding port 0 lets the system pick a free port; the socket is closed before the KDC
        // binds it, so only the number is kept.
        try (ServerSocket socket = new ServerSocket(0)) {
            kdc.setKdcTcpPort(socket.getLocalPort());
        }
        kdc.init();
        kdc.start();
        kdc.createPrincipal("client@" + REALM, "client-password");
        KrbClient client = kdc.getKrbClient();
        // Requests a TGT for the client with its password and writes it to the cache file named by
        // KRB5CCNAME. If that variable is unset, getenv returns null and new File throws
        // NullPointerException, so the class cannot start.
        client.storeTicket(client.requestTgt("client@" + REALM, "client-password"), new File(System.getenv("KRB5CCNAME")));

        server = new TestServer();
        // The service principal HTTP/localhost matches the host in the URLs the tests call.
        String service = "HTTP/localhost@" + REALM;
        kdc.createPrincipal(service, "service-password");
        File keytab = workDir.resolve("http.keytab").toFile();
        kdc.exportPrincipal(service, keytab);
        // The acceptor subject holds the service principal and its keytab, so the service key is
        // at hand when the page checks a token.
        Subject acceptor = new Subject();
        KerberosPrincipal principal = new KerberosPrincipal(service);
        acceptor.getPrincipals().add(principal);
        acceptor.getPrivateCredentials().add(KeyTab.getInstance(principal, keytab));
        server.on("/", (exchange, request) -> {
            String authorization = request.headers.getFirst("Authorization");
            // A request without a Negotiate token gets 401 with a bare Negotiate challenge, which
            // is what prompts the client to send its ticket.
            if (authorization == null || !authorization.startsWith("Negotiate ")) {
                send(exchange, 401, "", "WWW-Authenticate", "Negotiate");
                return;
            }
            // 10 is the length of "Negotiate ", the scheme name plus its space, so what remains is
            // the Base64 token.
            byte[] token = Base64.getDecoder().decode(authorization.substring(10));
            try {
                String user = Subject.doAs(acceptor, (PrivilegedExceptionAction<String>) () -> {
                    // A null credential makes the context use the default acceptor credentials,
                    // here those of the subject given to doAs. One acceptSecContext call is
                    // enough: its source name becomes the greeting, and no reply token is sent
                    // back.
                    GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
                    context.acceptSecContext(token, 0, token.length);
                    return context.getSrcName().toString();
                });
                send(exchange, 200, "hello " + user);
            } catch (Exception e) {
                // Any failure to accept the token becomes a 403 carrying the exception text.
                send(exchange, 403, e.toString());
            }
        });
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        kdc.stop();
    }

    private static OOHttp http(String url, String kerberosConfFile) {
        // The user is "client" with an empty password, so the login rests on the cached ticket.
        // The ten API reads the configuration file from the extra config; the earlier one gets
        // null here and is given the path on its inputs instead.
        OOHttp http = ClientJobs.http(url, "client", "", AuthType.KERBEROS);
        http.getOOExtraConfig().setKerberosConfFile(kerberosConfFile);
        return http;
    }

    private static String krb5Conf() {
        return workDir.resolve("krb5.conf").toString();
    }

    @Test
    void tenApiGetsThePageWithATicket() throws Exception {
        OOHttp http = http("http://localhost:" + server.port() + "/", krb5Conf());
        OOHttpClientInputsTen inputs = HttpUtilsTen.getOOHttpClientInputs(http, OOHttpClientInputsTen.Method.GET);

        OOHttpClientResponse response = new OOHttpClientRequestExecutorTen().executeRequest(inputs);

        // The third argument shows the client's exception text when the document differs.
        assertEquals("hello client@" + REALM, response.getDocument(), response.getException());
    }

    @Test
    void earlierApiGetsThePageWithATicket() throws Exception {
        OOHttpClientInputs inputs = HttpUtils.getOOHttpClientInputs(http("http://localhost:" + server.port() + "/", null),
                OOHttpClientInputs.Method.GET);
        // The earlier API takes the configuration file on its inputs, set after HttpUtils has
        // built them.
        inputs.setKerberosConfFile(krb5Conf());

        OOHttpClientResponse response = new OOHttpClientRequestExecutor().executeRequest(inputs);

        assertEquals("hello client@" + REALM, response.getDocument(), response.getException());
    }

    @Test
    void configurationFileOrDomainIsNeeded() throws Exception {
        // The path names a file that does not exist in the KDC directory.
        OOHttpClientInputsTen missingFile = HttpUtilsTen.getOOHttpClientInputs(
                http("http://localhost:" + server.port() + "/", workDir.resolve("none.conf").toString()),
                OOHttpClientInputsTen.Method.GET);
        // No configuration file is given, and the expected message asks for one or for the web
        // server's FQDN.
        OOHttpClientInputs noDomain = HttpUtils.getOOHttpClientInputs(
                http("http://localhost:" + server.port() + "/", null), OOHttpClientInputs.Method.GET);

        assertTrue(new OOHttpClientRequestExecutorTen().executeRequest(missingFile).getException()
                .contains("Please provide a valid path for the kerberos configuration file!"));
        assertTrue(new OOHttpClientRequestExecutor().executeRequest(noDomain).getException()
                .contains("Please provide a kerberos configuration file, otherwise use the FQDN of the web server"));
    }
}
