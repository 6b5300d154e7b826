package dev.selviren.driver8.http;

import static dev.selviren.driver8.Driver8Client.JAMULATOR;
import static dev.selviren.driver8.Driver8Client.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import dev.selviren.driver8.Driver8Client;
import dev.selviren.driver8.base.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class HttpFetchTest {

  /**
   * The Jamulator port is whatever follows the last colon of JAMULATOR.
   */
  private static final int JAM_PORT = Integer.parseInt(JAMULATOR.substring(JAMULATOR.lastIndexOf(':') + 1));
  /**
   * One session for every test of the class, opened when the class loads.
   */
  private static final String SESSION = newSession();
  /**
   * A JavaScript expression for the rules. It yields the 'NTLM ...' challenge header from a fixed
   * 8-byte challenge and the domain 'DOMAIN'.
   */
  private static final String TYPE2 = "'NTLM ' + Java.type('dev.selviren.driver8.http.AuthNtlmHandler')"
      + ".generateType2Message(Java.to([1, 2, 3, 4, 5, 6, 7, 8], 'byte[]'), 'DOMAIN')";

  private static String newSession() {
    try {
      return Driver8Client.newSession(Map.of());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The rule is named after the path without its leading slash. replaceIfExists lets a test set it
   * again. count limits how many requests it answers.
   */
  private static void rule(String path, int count, String doFunction) throws Exception {
    Map<String, Object> rule = Map.of("name", path.substring(1), "validUntil", 4102444800000L,
        "executionCount", count, "whenFunction", "jam.request.path.startsWith('" + path + "')", "doFunction", doFunction);
    Driver8Client.value(SESSION, "pn5-jamulator/addRule", Map.of("replaceIfExists", true, "rule", rule));
  }

  private static HttpResponse<String> fetch(Object... keysAndValues) throws Exception {
    // Host and port point at the Jamulator unless a key-value pair overrides them. Pairs must come
    // in twos.
    Map<String, Object> body = new HashMap<>(Map.of("host", "127.0.0.1", "port", JAM_PORT));
    for (int i = 0; i < keysAndValues.length; i += 2) {
      body.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return Driver8Client.route(SESSION, "pn5-http/fetch", body);
  }

  private static JsonNode fetchValue(Object... keysAndValues) throws Exception {
    return Driver8Client.json(fetch(keysAndValues)).path("value");
  }

  /**
   * Answers with the request's method, path, body and headers as JSON, so a test can see what the
   * server received.
   */
  private static void echoRule() throws Exception {
    rule("/http-echo", 1000, "jam.createResponse(200, {'Content-Type': 'application/json', 'X-Echo': 'yes'},"
        + " JSON.stringify({method: jam.request.method, path: jam.request.path, body: jam.request.body,"
        + " headers: Object.fromEntries(Array.from(jam.request.headers.entrySet()).map(e => [e.getKey(), e.getValue()]))}))");
  }

  @Test
  void fetchReturnsStatusHeadersAndPayloadAndSendsTheRequestAsGiven() throws Exception {
    echoRule();
    JsonNode answer = fetchValue("method", "POST", "path", "/http-echo/page", "query", "a=1",
        "headers", Map.of("X-Test", "v1", "Content-Type", "text/plain"), "payload", "hello body");
    assertEquals(200, answer.path("status").asInt());
    assertEquals("yes", answer.path("headers").path("X-Echo").asText());
    assertEquals(false, answer.path("binary").asBoolean());
    JsonNode seen = Utils.MAPPER.readTree(answer.path("payload").asText());
    assertEquals("POST", seen.path("method").asText());
    // The server sees the query joined to the path.
    assertEquals("/http-echo/page?a=1", seen.path("path").asText());
    assertEquals("v1", seen.path("headers").path("X-Test").asText());
    assertEquals("hello body", seen.path("body").asText());

    rule("/http-octets", 1000, "jam.createResponse(200, {'Content-Type': 'application/octet-stream'}, 'abc')");
    JsonNode octets = fetchValue("path", "/http-octets");
    // An octet-stream answer comes back Base64-encoded with binary true.
    assertEquals(true, octets.path("binary").asBoolean());
    assertEquals(Base64.getEncoder().encodeToString("abc".getBytes()), octets.path("payload").asText());

    // The lower-case "type" in the header name and the non-ASCII text check that the content type
    // is found regardless of case and decoded as UTF-8.
    rule("/http-text", 1000, "jam.createResponse(200, {'Content-type': 'text/plain; charset=utf-8'}, 'Grüße')");
    JsonNode text = fetchValue("path", "/http-text");
    assertEquals(false, text.path("binary").asBoolean());
    assertEquals("Grüße", text.path("payload").asText());
  }

  @Test
  void basicAndBearerAuthorizationReachTheServer() throws Exception {
    echoRule();
    JsonNode basic = fetchValue("path", "/http-echo", "httpAuthentication", "basic", "authUser", "alice",
        "authPassword", "s3cret");
    assertEquals("Basic " + Base64.getEncoder().encodeToString("alice:s3cret".getBytes()),
        Utils.MAPPER.readTree(basic.path("payload").asText()).path("headers").path("authorization").asText());
    // Without httpAuthentication the token goes out as a Bearer header.
    JsonNode bearer = fetchValue("path", "/http-echo", "authToken", "tok123");
    assertEquals("Bearer tok123",
        Utils.MAPPER.readTree(bearer.path("payload").asText()).path("headers").path("authorization").asText());
  }

  @Test
  void ntlmExchangeCompletesAndAFinal401StopsIt() throws Exception {
    // No Authorization header gets 401 NTLM. A message whose type byte at offset 8 is 1 gets the
    // Type 2 challenge. Anything else is read as Type 3 and echoed as domain/user/workstation plus
    // the body.
    rule("/http-ntlm-ok", 1000, "var a = jam.request.headers.get('authorization');"
        + " var m = a == null ? null : Java.type('java.util.Base64').getDecoder().decode(a.substring(5));"
        + " if (m == null) jam.createResponse(401, {'WWW-Authenticate': 'NTLM'}, '');"
        + " else if (m[8] == 1) jam.createResponse(401, {'WWW-Authenticate': " + TYPE2 + "}, '');"
        + " else { var t3 = new (Java.type('jcifs.ntlmssp.Type3Message'))(m);"
        + " jam.createResponse(200, null, t3.getDomain() + '/' + t3.getUser() + '/' + t3.getWorkstation() + jam.request.body); }");
    JsonNode ok = fetchValue("path", "/http-ntlm-ok", "httpAuthentication", "ntlm", "authUser", "bob",
        "authPassword", "pw", "authDomain", "corp", "authWorkstation", "ws1");
    assertEquals(200, ok.path("status").asInt());
    // Domain and workstation arrive upper-cased: "corp" gives CORP, "ws1" gives WS1.
    assertEquals("CORP/bob/WS1", ok.path("payload").asText());
    // each request of the exchange carries the body
    JsonNode posted = fetchValue("method", "POST", "payload", "/posted", "path", "/http-ntlm-ok", "httpAuthentication",
        "ntlm", "authUser", "bob", "authPassword", "pw", "authDomain", "corp", "authWorkstation", "ws1", "remoteTimeout", 5);
    assertEquals("CORP/bob/WS1/posted", posted.path("payload").asText());

    // a server that refuses the Type 3 message: its 401 comes back after three requests (5 would end the rule: 404)
    rule("/http-ntlm-deny", 5, "jam.request.headers.get('authorization') == null"
        + " ? jam.createResponse(401, {'WWW-Authenticate': 'NTLM'}, '')"
        + " : jam.createResponse(401, {'WWW-Authenticate': " + TYPE2 + "}, 'denied')");
    JsonNode denied = fetchValue("path", "/http-ntlm-deny", "httpAuthentication", "ntlm", "authUser", "bob",
        "authPassword", "pw", "remoteTimeout", 5);
    assertEquals(401, denied.path("status").asInt());
    assertEquals("denied", denied.path("payload").asText());
  }

  @Test
  void closedPortAndSilentServerAnswerAnError() throws Exception {
    int closedPort;
    // A port just freed by the closed socket, so nothing listens on it.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    // A connect failure comes back as a 400 carrying the exception's message.
    HttpResponse<String> refused = fetch("port", closedPort, "remoteTimeout", 5);
    assertEquals(400, refused.statusCode());
    assertTrue(refused.body().contains("Connection refused"), refused.body());

    // A doFunction of null sends no answer, so only ReadTimeoutHandler ends the fetch. With 1
    // second it should finish well within the 10 seconds checked below.
    rule("/http-silent", 1000, "null");
    long start = System.currentTimeMillis();
    HttpResponse<String> silent = fetch("path", "/http-silent", "remoteTimeout", 1);
    assertEquals(400, silent.statusCode());
    assertTrue(silent.body().contains("ReadTimeoutException"), silent.body());
    assertTrue(System.currentTimeMillis() - start < 10_000);

    // The server reads the request and closes without answering. The 30-second timeout makes sure
    // the close, not a timeout, ends the fetch.
    try (ServerSocket closing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      serveOnce(closing, socket -> socket.getInputStream().read(new byte[8192]));
      HttpResponse<String> closed = fetch("port", closing.getLocalPort(), "remoteTimeout", 30);
      assertEquals(400, closed.statusCode());
      assertTrue(closed.body().contains("PrematureChannelClosureException"), closed.body());
    }
  }

  @Test
  void httpsWorksAndAClientCertificateReachesTheServer() throws Exception {
    // Self-signed keys. One keystore holds the server's key and, as a trusted entry, the client's
    // certificate, so the server accepts that client.
    KeyPair serverKeys = keyPair();
    KeyPair clientKeys = keyPair();
    X509Certificate clientCertificate = certificate("CN=http-test-client", clientKeys);
    KeyStore keys = KeyStore.getInstance("PKCS12");
    // load(null) starts an empty store; char[0] is the empty password used throughout.
    keys.load(null);
    keys.setKeyEntry("server", serverKeys.getPrivate(), new char[0],
        new Certificate[]{certificate("CN=localhost", serverKeys)});
    keys.setCertificateEntry("client", clientCertificate);
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, new char[0]);
    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagers.init(keys);
    SSLContext serverContext = SSLContext.getInstance("TLS");
    serverContext.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(serverContext) {
      @Override
      public void configure(HttpsParameters parameters) {
        // Want, not need: a client with no certificate still connects and is answered "anonymous".
        parameters.setWantClientAuth(true);
      }
    });
    server.createContext("/who", exchange -> {
      String who;
      try {
        // getPeerPrincipal throws when the client sent no certificate.
        who = ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName();
      } catch (Exception e) {
        who = "anonymous";
      }
      byte[] body = who.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      int port = server.getAddress().getPort();
      // A fetch from the REST body never carries an SSLContext, so no client certificate is sent.
      JsonNode plain = fetchValue("protocol", "https", "port", port, "path", "/who");
      assertEquals("anonymous", plain.path("payload").asText());

      // The rule supplies an SSLContext built from the client's PEM key and certificate, so the
      // server sees the client's name.
      rule("/http-mtls", 1000, "jam.send(jam.createOutboundRequest('GET', 'https', '127.0.0.1', " + port
          + ", '/who', null, null, null, jam.getCustomSSLContext(" + Utils.toJsonString(pem("PRIVATE KEY",
          clientKeys.getPrivate().getEncoded())) + ", " + Utils.toJsonString(pem("CERTIFICATE",
          clientCertificate.getEncoded())) + ")), r => jam.reply(jam.createResponse(200, null,"
          + " r.content().toString(Java.type('java.nio.charset.StandardCharsets').UTF_8))))");
      assertEquals("CN=http-test-client", send("GET", JAMULATOR + "/http-mtls", null).body());
    } finally {
      server.stop(0);
    }

    // an answer that ends with the TLS close_notify while the TCP connection stays open until the client closes it
    try (ServerSocket plain = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      serveOnce(plain, socket -> {
        // TLS is layered over the accepted socket with autoClose false, so closing the TLS side
        // leaves TCP open.
        SSLSocket tls = (SSLSocket) serverContext.getSocketFactory().createSocket(socket, null, socket.getPort(), false);
        tls.setUseClientMode(false);
        tls.getInputStream().read(new byte[8192]);
        // HTTP/1.0 with no Content-Length, so the body ends only where the connection's data ends.
        tls.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nup to the close".getBytes(StandardCharsets.UTF_8));
        // Sends close_notify while the TCP connection stays open.
        tls.shutdownOutput();
        // Drains until the client closes its side.
        socket.getInputStream().transferTo(OutputStream.nullOutputStream());
      });
      JsonNode closeDelimited = fetchValue("protocol", "https", "port", plain.getLocalPort(), "path", "/", "remoteTimeout", 10);
      // The whole body must arrive even though TCP stays open after close_notify.
      assertEquals("up to the close", closeDelimited.path("payload").asText());
    }
  }

  private interface Exchange {
    void with(Socket socket) throws IOException;
  }

  /** Takes one connection in a thread of its own and runs the exchange on it. */
  private static void serveOnce(ServerSocket server, Exchange exchange) {
    new Thread(() -> {
      try (Socket socket = server.accept()) {
        exchange.with(socket);
      } catch (IOException e) {
        // the test's assertions tell
      }
    }).start();
  }

  private static KeyPair keyPair() throws Exception {
    // 256-bit EC keys, to be signed with SHA256withECDSA below.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(256);
    return generator.generateKeyPair();
  }

  /**
   * Subject and issuer are the same name. The serial is the current millis. Validity runs from one
   * minute back to 86_400_000 ms (24 h) ahead.
   */
  private static X509Certificate certificate(String name, KeyPair keys) throws Exception {
    long now = System.currentTimeMillis();
    return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(name),
        BigInteger.valueOf(now), new Date(now - 60_000), new Date(now + 86_400_000), new X500Name(name),
        keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
  }

  /**
   * PEM armour around MIME Base64, which breaks lines at 76 characters.
   */
  private static String pem(String type, byte[] der) {
    return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der)
        + "\n-----END " + type + "-----\n";
  }
}
