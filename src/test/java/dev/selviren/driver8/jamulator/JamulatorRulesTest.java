/*
 * Checks the rule routes of the jamulator server through one shared session: `addRule`, `getRule`,
 * `getRules`, `ruleState`, `deleteRule` and `getLogs`. Rules are added over the session, then
 * plain GET requests go straight to the JAMULATOR base to see which rule answers. Some tests read
 * or write the rule, log and global-context repositories directly, to check what is stored. Every
 * rule lives in the one session, so each test uses its own "jamrules-" names. Log records and
 * stored state can appear after the answer, so `await` and `logsOf` poll for up to about five
 * seconds.
 */
package dev.selviren.driver8.jamulator;

import static dev.selviren.driver8.Driver8Client.JAMULATOR;
import static dev.selviren.driver8.Driver8Client.json;
import static dev.selviren.driver8.Driver8Client.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import dev.selviren.driver8.Driver8Client;
import dev.selviren.driver8.jamulator.persistance.entity.JamulatorRule;
import dev.selviren.driver8.jamulator.persistance.entity.SerializedLog;
import dev.selviren.driver8.jamulator.persistance.repository.GlobalContextRepository;
import dev.selviren.driver8.jamulator.persistance.repository.LogsRepository;
import dev.selviren.driver8.jamulator.persistance.repository.RuleRepository;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JamulatorRulesTest {

  /**
   * Text after the last colon of JAMULATOR, so a base ending in ":8081" gives "8081". This assumes
   * the base ends with its port. The value is used to forward requests back to the same server and
   * as the numeric key for `jam.db`.
   */
  private static final String JAM_PORT = JAMULATOR.substring(JAMULATOR.lastIndexOf(':') + 1);
  /**
   * Opened once for the class, so rules added by one test stay visible to the others.
   */
  private static String session;

  @BeforeAll
  static void openSession() throws Exception {
    session = Driver8Client.newSession(Map.of());
  }

  /**
   * Answers the raw response so that tests can check the status code of refused calls.
   */
  private static HttpResponse<String> post(String route, Map<String, Object> body) throws Exception {
    return Driver8Client.route(session, "pn5-jamulator/" + route, body);
  }

  /**
   * `path` gives a missing node rather than null, so an absent "success" reads as false.
   */
  private static JsonNode call(String route, Map<String, Object> body) throws Exception {
    return json(post(route, body)).path("value");
  }

  /**
   * The rule is valid for one hour and for 100 executions. Its `whenFunction` matches only the
   * path "/" + name, so each rule answers just its own path.
   */
  private static JsonNode addRule(String name, String doFunction, boolean replaceIfExists) throws Exception {
    Map<String, Object> rule = new HashMap<>(Map.of("name", name, "validUntil", System.currentTimeMillis() + 3_600_000,
        "executionCount", 100, "whenFunction", "jam.request.path == '/" + name + "'", "doFunction", doFunction,
        "enabled", true));
    return call("addRule", Map.of("rule", rule, "replaceIfExists", replaceIfExists));
  }

  /**
   * The body is pasted into a single-quoted script literal, so it must not contain a quote. This
   * helper always replaces an existing rule.
   */
  private static JsonNode answering(String name, String body) throws Exception {
    return addRule(name, "jam.createResponse(200, null, '" + body + "')", true);
  }

  private static HttpResponse<String> jam(String path) throws Exception {
    return send("GET", JAMULATOR + path, null);
  }

  /**
   * Answers null when no rule has that name, which is different from false for a disabled rule.
   * The delete test relies on that difference.
   */
  private static Boolean active(String name) throws Exception {
    for (JsonNode rule : call("getRules", Map.of())) {
      if (rule.path("name").asText().equals(name)) {
        return rule.path("active").asBoolean();
      }
    }
    return null;
  }

  private static JsonNode ruleState(String name, String action, boolean ignoreMissing) throws Exception {
    return call("ruleState", Map.of("ruleName", name, "ruleAction", action, "ignoreMissing", ignoreMissing));
  }

  /**
   * Checks the condition up to 50 times, 100 ms apart, then asserts it once more, so a condition
   * that stays false fails the test.
   */
  private static void await(BooleanSupplier condition) {
    for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
      Driver8Client.sleep(100);
    }
    assertTrue(condition.getAsBoolean());
  }

  /**
   * Polls until at least `count` records exist, but answers whatever is there after the last try.
   * Callers therefore assert the size themselves.
   */
  private static JsonNode logsOf(String name, int count) throws Exception {
    for (int i = 0; i < 50 && call("getRule", Map.of("ruleName", name)).path("logRecords").size() < count; i++) {
      Driver8Client.sleep(100);
    }
    return call("getRule", Map.of("ruleName", name)).path("logRecords");
  }

  @Test
  void addRuleRefusesAnExistingNameUnlessReplacing() throws Exception {
    // A first add without replacing succeeds. The refused second add leaves the first doFunction
    // answering.
    assertTrue(addRule("jamrules-add", "jam.createResponse(200, null, 'first')", false).path("success").asBoolean());
    JsonNode refused = addRule("jamrules-add", "jam.createResponse(200, null, 'second')", false);
    assertFalse(refused.path("success").asBoolean());
    assertEquals("A rule with name jamrules-add is already active", refused.path("message").asText());
    assertEquals("first", jam("/jamrules-add").body());

    assertTrue(addRule("jamrules-add", "jam.createResponse(200, null, 'second')", true).path("success").asBoolean());
    assertEquals("second", jam("/jamrules-add").body());
  }

  @Test
  void getRuleShowsAnsweredAndForwardedRequestsInItsLogs() throws Exception {
    answering("jamrules-other", "other-body");
    // The rule sends an outbound GET back to this server's /jamrules-other and replies "fwd" from
    // the callback. One incoming request therefore gives jamrules-fwd two log records: the
    // incoming one and the outbound one.
    addRule("jamrules-fwd", "jam.send(jam.createOutboundRequest('GET', 'http', '127.0.0.1', " + JAM_PORT
        + ", '/jamrules-other', null, null, null, null), function (r) { jam.reply(jam.createResponse(200, null, 'fwd')) })",
        true);
    assertEquals("fwd", jam("/jamrules-fwd").body());
    assertEquals(Boolean.TRUE, active("jamrules-fwd"));

    JsonNode logs = logsOf("jamrules-fwd", 2);
    assertEquals(2, logs.size());
    // the forwarded request's log got its response later, by a merge that must keep the stored request
    JsonNode forwarded = logs.get(0).path("incoming").asBoolean() ? logs.get(1) : logs.get(0);
    assertFalse(forwarded.path("incoming").asBoolean());
    assertEquals("/jamrules-other", forwarded.path("request").path("path").asText());
    assertEquals("other-body", forwarded.path("response").path("body").asText());
    // The rule that answered the forwarded request also logs it under its own name.
    assertEquals("other-body", logsOf("jamrules-other", 1).get(0).path("response").path("body").asText());

    // An unknown rule is an HTTP 400, not a 200 with success false.
    HttpResponse<String> unknown = post("getRule", Map.of("ruleName", "jamrules-none"));
    assertEquals(400, unknown.statusCode());
    assertTrue(json(unknown).path("value").path("message").asText().contains("jamrules-none not found"));
  }

  @Test
  void ruleStateMovesTheRuleOutOfAndBackIntoMatching() throws Exception {
    answering("jamrules-state", "on");
    assertTrue(ruleState("jamrules-state", "disable", false).path("success").asBoolean());
    assertEquals(Boolean.FALSE, active("jamrules-state"));
    // With the rule disabled, no rule matches the path, so the server answers 404.
    assertEquals(404, jam("/jamrules-state").statusCode());

    assertTrue(ruleState("jamrules-state", "enable", false).path("success").asBoolean());
    assertEquals(Boolean.TRUE, active("jamrules-state"));
    assertEquals("on", jam("/jamrules-state").body());

    // An unknown action is refused with a 400 that lists the supported actions.
    HttpResponse<String> wrong = post("ruleState",
        Map.of("ruleName", "jamrules-state", "ruleAction", "toggle", "ignoreMissing", false));
    assertEquals(400, wrong.statusCode());
    assertTrue(wrong.body().contains("Supported actions are [enable, disable]"));
    // A missing rule fails unless `ignoreMissing` is true. Leaving the key out behaves like false
    // and answers "No rule found".
    assertFalse(ruleState("jamrules-missing", "enable", false).path("success").asBoolean());
    assertTrue(ruleState("jamrules-missing", "enable", true).path("success").asBoolean());
    assertEquals("No rule found",
        call("ruleState", Map.of("ruleName", "jamrules-missing", "ruleAction", "enable")).path("message").asText());
  }

  @Test
  void deleteRuleRemovesTheRuleAndItsLogs() throws Exception {
    answering("jamrules-delete", "here");
    assertEquals("here", jam("/jamrules-delete").body());
    // Waits for a log record first, so the later empty log list shows that deleting also removed
    // the logs.
    assertEquals(1, logsOf("jamrules-delete", 1).size());

    assertTrue(call("deleteRule", Map.of("ruleName", "jamrules-delete", "ignoreMissing", false)).path("success").asBoolean());
    // Null means the rule is gone from `getRules` entirely, not merely disabled.
    assertEquals(null, active("jamrules-delete"));
    assertEquals(404, jam("/jamrules-delete").statusCode());
    // Deleting again fails unless `ignoreMissing` is true.
    assertFalse(call("deleteRule", Map.of("ruleName", "jamrules-delete", "ignoreMissing", false)).path("success").asBoolean());
    assertTrue(call("deleteRule", Map.of("ruleName", "jamrules-delete", "ignoreMissing", true)).path("success").asBoolean());

    answering("jamrules-delete", "again");
    // A rule re-added under the same name starts with no log records.
    assertEquals(0, call("getRule", Map.of("ruleName", "jamrules-delete")).path("logRecords").size());
  }

  @Test
  void savingANewRuleUnderAStoredNameReplacesIt() {
    // Saves straight through the repository, bypassing HTTP. A `whenFunction` of "false" keeps
    // these rules from matching any request.
    for (String doFunction : List.of("'first'", "'second'")) {
      JamulatorRule rule = new JamulatorRule();
      rule.setName("jamrules-saved");
      rule.setWhenFunction("false");
      rule.setDoFunction(doFunction);
      RuleRepository.getInstance().saveNew(rule);
    }
    // Only one stored rule keeps the name, and it holds the second doFunction.
    assertEquals(List.of("'second'"), RuleRepository.getInstance().getEnabledRules().stream()
        .filter(r -> r.getName().equals("jamrules-saved")).map(JamulatorRule::getDoFunction).toList());
  }

  @Test
  void getLogsListsTheUnmatchedRequestsOfTheLastTwoDays() throws Exception {
    // A random path keeps logs from earlier runs out of the check.
    String path = "/jamrules-unmatched-" + UUID.randomUUID();
    byte[] oldRequest = ("{\"method\":\"GET\",\"path\":\"" + path + "-old\"}").getBytes(StandardCharsets.UTF_8);
    long threeDaysAgo = System.currentTimeMillis() - 3 * 86_400_000L;
    // A log dated three days back is stored directly, so the two-day window of `getLogs` must
    // leave it out.
    LogsRepository.getInstance().save(new SerializedLog(UUID.randomUUID(), true, threeDaysAgo, null, null, oldRequest, null));
    answering("jamrules-matched", "matched");
    // This request is matched by a rule, so its log must not appear among the unmatched ones.
    jam("/jamrules-matched");
    assertEquals(404, jam(path).statusCode());

    // The unmatched request's log can be stored after the 404, so this polls for it.
    await(() -> logPaths().contains(path));
    assertFalse(logPaths().contains(path + "-old"));
    assertFalse(logPaths().contains("/jamrules-matched"));
  }

  /**
   * Wraps checked exceptions because a `BooleanSupplier` cannot throw them. `findValuesAsText`
   * gathers every "path" field anywhere in the answer.
   */
  private static List<String> logPaths() {
    try {
      return call("getLogs", Map.of()).findValuesAsText("path");
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  void rulesAndTheirGlobalsAreKeptWhereARestartReadsThem() throws Exception {
    // Each request adds one to `ruleGlobals.n`, stores "v" + n in `jam.db` under the port number,
    // and answers "n=" + n. Three requests give n=1, 2 and 3.
    addRule("jamrules-count", "jam.ruleGlobals.n = (jam.ruleGlobals.n || 0) + 1;"
        + " jam.db.set(" + JAM_PORT + ", 'v' + jam.ruleGlobals.n); jam.createResponse(200, null, 'n=' + jam.ruleGlobals.n)", true);
    answering("jamrules-off", "off");
    // The disabled rule must still be stored, under the disabled rules.
    ruleState("jamrules-off", "disable", false);
    for (int i = 1; i <= 3; i++) {
      assertEquals("n=" + i, jam("/jamrules-count").body());
    }

    // what initializeRulesCache loads at start
    await(() -> {
      JamulatorRule rule = RuleRepository.getInstance().getEnabledRules().stream()
          .filter(r -> r.getName().equals("jamrules-count")).findFirst().orElseThrow();
      // 100 executions minus 3 requests leaves 97. Spaces are stripped so that "n": 3 matches
      // however the globals JSON is spaced.
      return rule.remainingCount() == 97 && String.valueOf(rule.getRuleGlobals()).replace(" ", "").contains("\"n\":3");
    });
    assertTrue(RuleRepository.getInstance().getDisabledRules().stream().anyMatch(r -> r.getName().equals("jamrules-off")));
    // After the third request the stored value is the JSON string "v3".
    assertEquals("\"v3\"", GlobalContextRepository.getInstance().findById(Integer.valueOf(JAM_PORT)).orElseThrow().getJsonData());
  }
}
