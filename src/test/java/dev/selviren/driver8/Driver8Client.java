package dev.selviren.driver8;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import dev.selviren.driver8.base.Utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

/**
 * Starts the program once in the test JVM, as Universal starts it, on its ports (D8_PORT, JAM_PORT: 4444, 4488
 * when not set), with its mails going to an SMTP server of the tests (D8_SMTP_PORT); then talks to it over HTTP.
 */
public final class Driver8Client {

  /**
   * D8_PORT, JAM_PORT and D8_SMTP_PORT move the ports when set, for example when the defaults are
   * taken.
   */
  public static final String REST = "http://127.0.0.1:" + port("D8_PORT", 4444);
  public static final String JAMULATOR = "http://127.0.0.1:" + port("JAM_PORT", 4488);
  public static final String JSON = "application/json; charset=utf-8";

  public static final GreenMail SMTP = new GreenMail(new ServerSetup(port("D8_SMTP_PORT", 3025), "127.0.0.1", "smtp"));

  static {
    // Runs once per JVM. SMTP starts before the program so that its startup mail is received.
    SMTP.start();
    // an anonymous class, not a lambda: a lambda would wait for this class to finish initialising
    Thread server = new Thread(new Runnable() {
      @Override
      public void run() {
        Universal.main(new String[]{"default"});
      }
    }, "test-server");
    // A daemon thread, so the JVM can end after the tests while main still runs.
    server.setDaemon(true);
    server.start();
    // Polls every 200 ms for up to 60 seconds, until both the REST and Jamulator ports answer.
    long deadline = System.currentTimeMillis() + 60_000;
    while (!answers(REST + "/status") || !answers(JAMULATOR + "/")) {
      if (System.currentTimeMillis() > deadline) {
        throw new IllegalStateException("Driver8 did not start");
      }
      sleep(200);
    }
  }

  private Driver8Client() {
  }

  private static int port(String environmentVariableName, int defaultPort) {
    return Integer.parseInt(System.getenv().getOrDefault(environmentVariableName, String.valueOf(defaultPort)));
  }

  /**
   * Any HTTP answer counts, even 400 or 404; only an exception means the server is not up.
   */
  private static boolean answers(String url) {
    try {
      send("GET", url, null);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Sends a request with a JSON body (when not null) and answers the raw response. */
  public static HttpResponse<String> send(String method, String url, Object body, String... headers) throws Exception {
    HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60));
    // headers are name-value pairs. When any are given, no Content-Type is added, so callers set
    // it themselves.
    if (headers.length > 0) {
      builder.headers(headers);
    }
    // A String body is sent as it is; any other object is sent as its JSON.
    HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
        : HttpRequest.BodyPublishers.ofString(body instanceof String text ? text : Utils.toJsonString(body));
    if (body != null && headers.length == 0) {
      builder.header("Content-Type", JSON);
    }
    // a client per request: the REST server closes each connection after its answer without saying so
    return HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
        .send(builder.method(method, publisher).build(), HttpResponse.BodyHandlers.ofString());
  }

  public static JsonNode json(HttpResponse<String> response) throws Exception {
    return Utils.MAPPER.readTree(response.body());
  }

  /** Opens a WebDriver session with these capabilities and answers its id. */
  public static String newSession(Map<String, Object> capabilities) throws Exception {
    HttpResponse<String> response = send("POST", REST + "/session",
        Map.of("capabilities", Map.of("firstMatch", java.util.List.of(capabilities))));
    // asText gives "" when the answer holds no sessionId.
    return json(response).path("value").path("sessionId").asText();
  }

  /** POSTs the body to a session route and answers the whole response. */
  public static HttpResponse<String> route(String sessionId, String route, Object body) throws Exception {
    return send("POST", REST + "/session/" + sessionId + "/" + route, body);
  }

  /** POSTs the body to a session route and answers the "value" of its JSON answer. */
  public static JsonNode value(String sessionId, String route, Object body) throws Exception {
    return json(route(sessionId, route, body)).path("value");
  }
}
