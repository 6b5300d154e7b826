package dev.selviren.driver8.sql;

import static dev.selviren.driver8.Driver8Client.json;
import static dev.selviren.driver8.Driver8Client.newSession;
import static dev.selviren.driver8.Driver8Client.route;
import static dev.selviren.driver8.Driver8Client.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Tests the pn5-sql/execute route end to end through Driver8Client helpers against an in-memory H2
 * database: each test opens a session, sends SQL, and checks the JSON answer. Statements report an
 * affectedCount, a SELECT answers a body of num_rows, columns and rows with time values in fixed
 * text formats, and failures come back as an error message or a 400 status.
 */
class SqlTest {

  /**
   * DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive after its last connection closes, so a
   * table created by one execute call is still there for the next; since every test shares this
   * database name, each creates a differently named table.
   */
  private static final Map<String, Object> H2 = Map.of("pn5:sqlUrl", "jdbc:h2:mem:sqltest;DB_CLOSE_DELAY=-1");

  private static JsonNode execute(String sessionId, String query) throws Exception {
    return value(sessionId, "pn5-sql/execute", Map.of("query", query));
  }

  @Test
  void statementsAnswerTheirUpdateCounts() throws Exception {
    String session = newSession(H2);
    // CREATE reports 0 rows, the two-row INSERT reports 2, and the UPDATE matches only id 2, so 1.
    assertEquals(0, execute(session, "CREATE TABLE counted (id INT, name VARCHAR(20))").path("affectedCount").asInt());
    assertEquals(2, execute(session, "INSERT INTO counted VALUES (1, 'a'), (2, 'b')").path("affectedCount").asInt());
    assertEquals(1, execute(session, "UPDATE counted SET name = 'c' WHERE id = 2").path("affectedCount").asInt());
  }

  @Test
  void selectAnswersColumnsRowsAndTimeAndArrayValuesInTheirFormats() throws Exception {
    String session = newSession(H2);
    execute(session, "CREATE TABLE timed (id INT, d DATE, t TIME(3), ts TIMESTAMP)");
    execute(session, "INSERT INTO timed VALUES (7, DATE '2024-03-05', TIME '13:14:15.123', TIMESTAMP '2024-03-05 13:14:15.123456')");

    JsonNode body = execute(session, "SELECT id AS ident, d, t, ts FROM timed").path("body");
    assertEquals(1, body.path("num_rows").asInt());
    // H2 upper-cases unquoted identifiers, so the alias ident comes back as IDENT.
    assertEquals("[\"IDENT\",\"D\",\"T\",\"TS\"]", body.path("columns").toString());
    JsonNode row = body.path("rows").path(0);
    assertEquals(7, row.path(0).asInt());
    // A DATE is answered as midnight UTC with seven fractional digits.
    assertEquals("2024-03-05T00:00:00.0000000Z", row.path(1).asText());
    // TIME(3) keeps the milliseconds .123, padded to seven digits as .1230000.
    assertEquals("13:14:15.1230000", row.path(2).asText());
    assertEquals("2024-03-05T13:14:15.1234560Z", row.path(3).asText());
    // An SQL array becomes a nested JSON array inside the row.
    assertEquals("[[1,10]]", execute(session, "SELECT ARRAY[1, 10] AS pair").path("body").path("rows").path(0).toString());
  }

  @Test
  void badSqlAndMissingSettingsAreErrors() throws Exception {
    // route gives the raw response, and the error's message sits under its value field.
    JsonNode error = json(route(newSession(H2), "pn5-sql/execute", Map.of("query", "SELEC nothing"))).path("value");
    assertTrue(error.path("message").asText().contains("Syntax error"), error.toString());

    // A session without pn5:sqlUrl is refused with 400, and the body names the missing setting.
    HttpResponse<String> noUrl = route(newSession(Map.of()), "pn5-sql/execute", Map.of("query", "SELECT 1"));
    assertEquals(400, noUrl.statusCode());
    assertTrue(noUrl.body().contains("pn5:sqlUrl"));
  }
}
