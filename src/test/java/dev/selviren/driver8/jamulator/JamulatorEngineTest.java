package dev.selviren.driver8.jamulator;

import static dev.selviren.driver8.Driver8Client.JAMULATOR;
import static dev.selviren.driver8.Driver8Client.send;
import static dev.selviren.driver8.Driver8Client.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import dev.selviren.driver8.Driver8Client;
import dev.selviren.driver8.base.bootstrap.WebDriverServer;
import dev.selviren.driver8.jamulator.api.JamExecutorThreadInstanceFactory;
import dev.selviren.driver8.jamulator.persistance.repository.GlobalContextRepository;

import io.netty.util.concurrent.EventExecutor;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class JamulatorEngineTest {

  private static final String SESSION = session();
  private static final long FOREVER = 4_000_000_000_000L;

  private static String session() {
    try {
      return Driver8Client.newSession(Map.of());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Adds a rule answering requests to /je-&lt;name&gt;; more: further rule fields as name, value pairs. */
  private static void rule(String name, String doFunction, Object... more) throws Exception {
    Map<String, Object> rule = new HashMap<>(Map.of("name", "je-" + name, "validUntil", FOREVER, "executionCount", 100,
        "whenFunction", "jam.request.path == '/je-" + name + "'", "doFunction", doFunction));
    for (int i = 0; i < more.length; i += 2) {
      rule.put((String) more[i], more[i + 1]);
    }
    assertTrue(value(SESSION, "pn5-jamulator/addRule", Map.of("replaceIfExists", true, "rule", rule))
        .path("success").asBoolean());
  }

  private static HttpResponse<String> jam(String name, String body) throws Exception {
    return send(body == null ? "GET" : "POST", JAMULATOR + "/je-" + name, body);
  }

  /** A request on a connection of its own, so that it may land on another worker thread. */
  private static CompletableFuture<String> alone(String name) {
    return HttpClient.newHttpClient().sendAsync(HttpRequest.newBuilder(URI.create(JAMULATOR + "/je-" + name)).build(),
        HttpResponse.BodyHandlers.ofString()).thenApply(HttpResponse::body);
  }

  private static JsonNode eventually(String route, Object body, Predicate<JsonNode> done) throws Exception {
    long deadline = System.currentTimeMillis() + 25_000;
    JsonNode answer = value(SESSION, route, body);
    while (!done.test(answer) && System.currentTimeMillis() < deadline) {
      Driver8Client.sleep(200);
      answer = value(SESSION, route, body);
    }
    return answer;
  }

  private static Map<String, String> keyAndCertificate() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    X500Name name = new X500Name("CN=jamengine");
    X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
        name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86_400_000L), name, keys.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    Base64.Encoder pem = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));
    return Map.of("key", "-----BEGIN PRIVATE KEY-----\n" + pem.encodeToString(keys.getPrivate().getEncoded())
            + "\n-----END PRIVATE KEY-----\n",
        "cert", "-----BEGIN CERTIFICATE-----\n" + pem.encodeToString(certificate.getEncoded())
            + "\n-----END CERTIFICATE-----\n",
        "der", Base64.getEncoder().encodeToString(certificate.getEncoded()));
  }

  @Test
  void ruleAnswersAndUnmatchedRequestIsLogged() throws Exception {
    rule("hello", "jam.createResponse(200, {'Content-Type':'text/plain'}, 'hi ' + jam.request.method)");
    HttpResponse<String> hello = jam("hello", null);
    assertEquals(200, hello.statusCode());
    assertEquals("hi GET", hello.body());
    assertEquals("text/plain", hello.headers().firstValue("Content-Type").orElse(""));
    rule("headers-only", "jam.createResponse(204, {'X-Je': 'kept'}, null)");
    assertEquals("kept", jam("headers-only", null).headers().firstValue("X-Je").orElse(""));

    assertEquals(404, jam("nobody-answers", null).statusCode());
    JsonNode logs = eventually("pn5-jamulator/getLogs", Map.of(),
        l -> l.findValuesAsText("path").contains("/je-nobody-answers"));
    assertTrue(logs.findValuesAsText("path").contains("/je-nobody-answers"), logs.toString());
  }

  @Test
  void ruleGlobalsCountAcrossThreadsFromInitAndFinaliseRunsOnDelete() throws Exception {
    rule("count", "jam.ruleGlobals.n++; jam.createResponse(200, null, jam.ruleGlobals.n + ' '"
            + " + Java.type('java.lang.Thread').currentThread().getName())",
        "initFunction", "jam.ruleGlobals.n = 0", "finaliseFunction", "jam.db.set(5501, 'final ' + jam.ruleGlobals.n)");
    rule("final", "jam.createResponse(200, null, jam.db.get(5501))");

    String first = alone("count").get();
    List<String> answers = Stream.concat(Stream.of(first), Stream.of(alone("count"), alone("count"))
        .map(CompletableFuture::join)).collect(Collectors.toList());
    assertEquals(Set.of("1", "2", "3"), answers.stream().map(a -> a.split(" ")[0]).collect(Collectors.toSet()));
    assertTrue(answers.stream().map(a -> a.split(" ")[1]).distinct().count() > 1, answers.toString());

    value(SESSION, "pn5-jamulator/deleteRule", Map.of("ruleName", "je-count", "ignoreMissing", true));
    assertEquals("final 3", jam("final", null).body());
  }

  @Test
  void usedUpOrExpiredRulesDoNotMatchAndAreCleanedUp() throws Exception {
    rule("twice", "jam.createResponse(200, null, 'ok')", "executionCount", 2);
    rule("expired", "jam.createResponse(200, null, 'ok')", "validUntil", System.currentTimeMillis() - 1000);
    assertEquals(200, jam("twice", null).statusCode());
    assertEquals(200, jam("twice", null).statusCode());
    assertEquals(404, jam("twice", null).statusCode());
    assertEquals(404, jam("expired", null).statusCode());

    JsonNode rules = eventually("pn5-jamulator/getRules", Map.of(), r -> !r.toString().contains("je-twice")
        && !r.toString().contains("je-expired"));
    assertFalse(rules.toString().contains("je-twice") || rules.toString().contains("je-expired"), rules.toString());
  }

  @Test
  void sendForwardsAndScheduleAnswersLater() throws Exception {
    rule("backend", "jam.createResponse(201, null, 'from backend')");
    rule("forward", "jam.send(jam.createOutboundRequest('GET', 'http', '127.0.0.1', "
        + URI.create(JAMULATOR).getPort() + ", '/je-backend', null, null, null, null), function (response) {"
        + " jam.reply(jam.createResponse(200, null, jam.request.path + ' got ' + response.status().code() + ' '"
        + " + response.content().toString(java.nio.charset.StandardCharsets.UTF_8))) })");
    rule("later", "jam.schedule(function () { jam.reply(jam.createResponse(202, null, 'later')) }, 200)");

    assertEquals("/je-forward got 201 from backend", jam("forward", null).body());
    JsonNode records = eventually("pn5-jamulator/getRule", Map.of("ruleName", "je-forward"),
        r -> r.path("logRecords").size() == 2 && r.findValues("response").stream().noneMatch(JsonNode::isNull))
        .path("logRecords");
    JsonNode out = records.path(0).path("incoming").asBoolean() ? records.path(1) : records.path(0);
    JsonNode in = records.path(0).path("incoming").asBoolean() ? records.path(0) : records.path(1);
    assertEquals("/je-forward 200", in.path("request").path("path").asText() + " " + in.path("response").path("status"));
    assertEquals("/je-backend 201 from backend", out.path("request").path("path").asText() + " "
        + out.path("response").path("status") + " " + out.path("response").path("body").asText(), records.toString());

    long start = System.currentTimeMillis();
    HttpResponse<String> later = jam("later", null);
    assertTrue(System.currentTimeMillis() - start >= 200);
    assertEquals(202, later.statusCode());
    assertEquals("later", later.body());
  }

  @Test
  void scheduledCallbackRunsAfterItsThreadGaveUpItsExecutor() throws Exception {
    rule("given-up", "jam.schedule(function () { jam.reply(jam.createResponse(200, null, 'still here')) }, 1000);"
        + " java.lang.System.setProperty('je-given-up', java.lang.Thread.currentThread().getName())");
    CompletableFuture<String> answer = alone("given-up");
    for (int i = 0; i < 100 && System.getProperty("je-given-up") == null; i++) {
      Driver8Client.sleep(50);
    }
    for (EventExecutor executor : WebDriverServer.businessLogicGroup) {
      executor.execute(() -> { // the owner lets go of its executor, and is still busy when the callback is queued to it
        JamExecutorThreadInstanceFactory.getInstance().releaseExecutor();
        if (Thread.currentThread().getName().equals(System.getProperty("je-given-up"))) {
          Driver8Client.sleep(1500);
        }
      });
    }
    assertEquals("still here", answer.get(10, TimeUnit.SECONDS));

    rule("slow", "jam.schedule(function () { jam.reply(jam.createResponse(200, null, 'slow')) }, 1000)");
    rule("send-given-up", "jam.send(jam.createOutboundRequest('GET', 'http', '127.0.0.1', " + URI.create(JAMULATOR)
        .getPort() + ", '/je-slow', null, null, null, null), function (r) { jam.reply(jam.createResponse(200, null, 'sent')) })");
    answer = alone("send-given-up");
    Driver8Client.sleep(500);
    for (EventExecutor executor : WebDriverServer.businessLogicGroup) {
      executor.submit(JamExecutorThreadInstanceFactory.getInstance()::releaseExecutor).get();
    }
    assertEquals("sent", answer.get(10, TimeUnit.SECONDS));
  }

  @Test
  void dbValuesRoundTripBetweenRulesAndAreKeptInTheDatabase() throws Exception {
    rule("db-set", "jam.db.set(5502, {o: {a: [1, {b: 'x'}]}, f: function (x) { return x * 2 }, n: null,"
            + " doc: jam.getDomFromXml('<r><v>42</v></r>'), crypto: jam.getMerlinCrypto(jam.resources.key, jam.resources.cert),"
            + " ssl: jam.getCustomSSLContext(jam.resources.key, jam.resources.cert)}); jam.createResponse(200, null, 'kept')",
        "resources", keyAndCertificate());
    rule("db-get", "var v = jam.db.get(5502); jam.createResponse(200, null, [JSON.stringify(v.o), v.f(21), v.n,"
        + " jam.selectSingleNode(v.doc, '//v', 'p', 'urn:p').getText(), v.crypto.getClass().getSimpleName(),"
        + " v.ssl.getProtocol()].join(' '))");

    assertEquals("kept", jam("db-set", null).body());
    assertEquals("{\"a\":[1,{\"b\":\"x\"}]} 42  42 Merlin TLS", jam("db-get", null).body());
    String stored = GlobalContextRepository.getInstance().findById(5502).orElseThrow().getJsonData();
    assertTrue(stored.contains("#f") && stored.contains("org.apache.wss4j.common.crypto.Merlin"), stored);
  }

  @Test
  void xmlIsReadAndSoapIsSignedWithCryptoKeptInRuleGlobals() throws Exception {
    Map<String, String> pem = keyAndCertificate();
    rule("xml", "var d = jam.getDomFromXml(jam.request.body);"
        + " jam.createResponse(200, null, jam.selectSingleNode(d, '//p:v', 'p', 'urn:je').getText())");
    rule("sign", "jam.createResponse(200, {'Content-Type': 'text/xml'},"
            + " jam.getSoapSignature(jam.request.body, jam.ruleGlobals.crypto))",
        "initFunction", "jam.ruleGlobals.crypto = jam.getMerlinCrypto(jam.resources.key, jam.resources.cert)",
        "resources", pem);

    assertEquals("hello", jam("xml", "<a xmlns:p=\"urn:je\"><p:v>hello</p:v></a>").body());
    HttpResponse<String> signed = jam("sign", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
        + "<s:Header/><s:Body><m>x</m></s:Body></s:Envelope>");
    assertEquals(200, signed.statusCode(), signed.body());
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Element security = (Element) factory.newDocumentBuilder()
        .parse(new ByteArrayInputStream(signed.body().getBytes(StandardCharsets.UTF_8))).getElementsByTagNameNS(
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security").item(0);
    assertEquals("Header", security.getParentNode().getLocalName());
    String dsig = "http://www.w3.org/2000/09/xmldsig#";
    assertEquals(1, security.getElementsByTagNameNS(dsig, "Signature").getLength());
    assertFalse(security.getElementsByTagNameNS(dsig, "SignatureValue").item(0).getTextContent().isBlank());
    assertEquals(pem.get("der"), security.getElementsByTagNameNS("*", "BinarySecurityToken").item(0).getTextContent()
        .replaceAll("\\s", ""));
  }

  @Test
  void scriptErrorsRemoveTheRuleOrAnswer500() throws Exception {
    List<String> names;
    do { // rules are tried in the order getRules lists them: the broken one must come first
      rule("broken", "jam.createResponse(500, null, 'broken')", "whenFunction", "jam.request.nothing.path == '/je-next'");
      rule("next", "jam.createResponse(200, null, 'next')");
      names = value(SESSION, "pn5-jamulator/getRules", Map.of()).findValuesAsText("name");
    } while (names.indexOf("je-next") < names.indexOf("je-broken"));
    rule("throws", "throw new Error('boom')");

    assertEquals("next", jam("next", null).body());
    assertFalse(eventually("pn5-jamulator/getRules", Map.of(), r -> !r.toString().contains("je-broken"))
        .toString().contains("je-broken"));

    assertEquals(500, jam("throws", null).statusCode());
    JsonNode records = eventually("pn5-jamulator/getRule", Map.of("ruleName", "je-throws"),
        r -> r.path("logRecords").size() > 0).path("logRecords");
    assertTrue(records.path(0).path("error").asText().contains("boom"), records.toString());
  }
}
