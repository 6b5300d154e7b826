/*
 * Exercises the running server end to end with Driver8Client: status, session creation and
 * deletion, routing of unknown paths and methods, and the WebSocket handshake. Other tests check
 * log masking and effects of start-up, namely the operator mail, the watchdog thread and the
 * logging bridge, and the last starts a separate JVM.
 */
package dev.selviren.driver8;

import static dev.selviren.driver8.Driver8Client.REST;
import static dev.selviren.driver8.Driver8Client.json;
import static dev.selviren.driver8.Driver8Client.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import dev.selviren.driver8.util.ConsoleUtils;

import io.netty.handler.codec.http.DefaultHttpHeaders;

import jakarta.mail.internet.MimeMessage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jboss.logging.Logger;
import org.junit.jupiter.api.Test;

class BaseTest {

  @Test
  void statusAnswersReady() throws Exception {
    JsonNode status = json(send("GET", REST + "/status", null));
    assertTrue(status.path("ready").asBoolean());
    assertEquals("ready", status.path("message").asText());
  }

  @Test
  void sessionIsCreatedFromFirstMatchOrDesiredCapabilitiesAndDeletedOnce() throws Exception {
    // The desiredCapabilities form is echoed back under value.capabilities.
    JsonNode created = json(send("POST", REST + "/session", Map.of("desiredCapabilities", Map.of("a", 1)))).path("value");
    assertEquals(1, created.path("capabilities").path("a").asInt());
    String sessionId = Driver8Client.newSession(Map.of("b", "two"));
    // alwaysMatch combined with one empty firstMatch entry still yields c=3 in the answer.
    JsonNode merged = json(send("POST", REST + "/session", Map.of("capabilities",
        Map.of("alwaysMatch", Map.of("c", 3), "firstMatch", List.of(Map.of()))))).path("value");
    assertEquals(3, merged.path("capabilities").path("c").asInt());

    assertEquals(200, send("DELETE", REST + "/session/" + sessionId, null).statusCode());
    // The session is gone after the first delete, so the second gets 404.
    assertEquals(404, send("DELETE", REST + "/session/" + sessionId, null).statusCode());
  }

  @Test
  void routingAnswersUnknownPathsHeadAndOptions() throws Exception {
    HttpResponse<String> unknown = send("GET", REST + "/nowhere", null);
    assertEquals(400, unknown.statusCode());
    assertTrue(unknown.body().contains("No handler found matching path"));
    assertEquals(200, send("HEAD", REST + "/status", null).statusCode());
    assertEquals(200, send("OPTIONS", REST + "/status", null).statusCode());
    // The same body is refused with 400 when sent as text/csv and accepted as application/json.
    assertEquals(400, send("POST", REST + "/session", "{}", "Content-Type", "text/csv").statusCode());
    assertEquals(200, send("POST", REST + "/session", "{}", "Content-Type", "application/json").statusCode());
  }

  @Test
  void webSocketUpgradeCompletesTheHandshake() throws Exception {
    // replace turns http into ws, and https into wss, so the socket follows REST's scheme.
    WebSocket webSocket = HttpClient.newHttpClient().newWebSocketBuilder()
        .buildAsync(URI.create(REST.replace("http", "ws") + "/ws"), new WebSocket.Listener() {})
        .get(10, TimeUnit.SECONDS);
    webSocket.sendText("hello", true).get(10, TimeUnit.SECONDS);
    webSocket.abort();
  }

  @Test
  void credentialHeadersAreMaskedInTheLogs() {
    // The Authorization and Cookie values must not appear in the output, while an ordinary header
    // prints as name: value.
    String logged = ConsoleUtils.forConsole(new DefaultHttpHeaders().add("Authorization", "Basic c2VjcmV0")
        .add("Cookie", "sid=abc").add("Accept", "text/plain"));
    assertFalse(logged.contains("c2VjcmV0") || logged.contains("sid=abc"), logged);
    assertTrue(logged.contains("Accept: text/plain"), logged);
  }

  @Test
  void startUpMailReachesTheOperator() throws Exception {
    MimeMessage[] mails = Driver8Client.SMTP.getReceivedMessages();
    assertTrue(Arrays.stream(mails).anyMatch(mail -> subjectOf(mail).equals("DriverEight starting up")));
  }

  @Test
  void watchDogRunsBesideTheServer() {
    assertTrue(Thread.getAllStackTraces().keySet().stream()
        .anyMatch(thread -> thread.getName().equals("wd") && thread.isAlive()));
  }

  @Test
  void hibernateLogsThroughTheProgramsLogger() {
    // JBoss Logging picks its backend at runtime; a logger class whose simple name starts with
    // Slf4j shows that it chose SLF4J.
    assertTrue(Logger.getLogger(BaseTest.class).getClass().getSimpleName().startsWith("Slf4j"));
  }

  /**
   * getSubject throws a checked exception, which the anyMatch lambda cannot, so the exception is
   * wrapped in an unchecked one.
   */
  private static String subjectOf(MimeMessage mail) {
    try {
      return mail.getSubject();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  void unknownModeListsTheModesAndExits1() throws Exception {
    // Starts a new JVM with this process's java command, falling back to java, and the test
    // classpath, running Universal with an unknown mode.
    Process process = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
        "-cp", System.getProperty("java.class.path"), Universal.class.getName(), "nosuchmode")
        .redirectErrorStream(true).start();
    // The output is read to its end before waiting, so a full pipe cannot stall the child; its
    // error output is merged into the same stream.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    assertEquals(1, process.exitValue());
    assertTrue(output.contains("Available modes"), output);
  }
}
