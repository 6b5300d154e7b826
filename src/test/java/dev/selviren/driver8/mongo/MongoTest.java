/*
 * Exercises the pn5-mongo/execute route, with `queryType` choosing the operation. Each test opens
 * a session on a database of its own, named from the run and a counter, and drops that database
 * afterwards. `send` builds the body from the type, the collection and key/value pairs, and `run`
 * asserts a 200 and unwraps "value". `find` parses each returned document, which arrives as JSON
 * text.
 */
package dev.selviren.driver8.mongo;

import static dev.selviren.driver8.Driver8Client.newSession;
import static dev.selviren.driver8.Driver8Client.route;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import dev.selviren.driver8.base.Utils;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Mongo_execute against the MongoDB stand-in of stubs/mongo, one database per test. */
class MongoTest {

  /**
   * Current milliseconds in base 36 separate the database names of different runs.
   */
  private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
  /**
   * Static because JUnit makes a new instance for each test, and the counter must keep growing
   * across them.
   */
  private static int databases;
  private String session;

  /**
   * `++databases` increments before use, so the first database ends in "_1". Opening with a wrong
   * password also takes a fresh name.
   */
  private static String open(String password) throws Exception {
    return newSession(Map.of("pn5:mongoHostname", "127.0.0.1", "pn5:mongoPort", 27017,
        "pn5:mongoDatabase", "d8mongo_" + RUN + "_" + ++databases, "pn5:mongoUsername", "d8user",
        "pn5:mongoPassword", password));
  }

  @BeforeEach
  void openSession() throws Exception {
    session = open("d8pass");
  }

  @AfterEach
  void dropDatabase() throws Exception {
    run("drop_database", null);
  }

  /** Sends queryType, collection, options "{}" unless given, then the key/value pairs. */
  private HttpResponse<String> send(String type, String collection, String... pairs) throws Exception {
    // "options" defaults to "{}". Pairs are put afterwards, so they can replace it.
    Map<String, Object> body = new HashMap<>(Map.of("queryType", type, "options", "{}"));
    if (collection != null) {
      body.put("collection", collection);
    }
    for (int i = 0; i < pairs.length; i += 2) {
      body.put(pairs[i], pairs[i + 1]);
    }
    return route(session, "pn5-mongo/execute", body);
  }

  private JsonNode run(String type, String collection, String... pairs) throws Exception {
    HttpResponse<String> response = send(type, collection, pairs);
    assertEquals(200, response.statusCode(), response.body());
    return Utils.MAPPER.readTree(response.body()).path("value");
  }

  private List<JsonNode> find(String collection, String query, String options) throws Exception {
    List<JsonNode> documents = new ArrayList<>();
    // A query answers an array of strings, each holding one document's extended JSON.
    for (JsonNode text : run("query", collection, "query", query, "options", options)) {
      documents.add(Utils.MAPPER.readTree(text.asText()));
    }
    return documents;
  }

  @Test
  void collectionsAreCreatedListedAndDroppedWithTheDatabase() throws Exception {
    // Creating a collection answers the full list of collections.
    assertEquals("[\"people\"]", run("create_collection", "people").path("collections").toString());
    run("create_collection", "pets");
    assertEquals("[\"people\",\"pets\"]", run("list_collection", null).path("collections").toString());
    JsonNode dropped = run("drop_collection", "people");
    assertTrue(dropped.path("success").asBoolean());
    assertEquals("[\"pets\"]", dropped.path("collections").toString());
    run("drop_database", null);
    // Dropping the database leaves no collections.
    assertEquals("[]", run("list_collection", null).path("collections").toString());
  }

  @Test
  void insertAnswersIdsAndQueryHonoursLimitSkipSortAndProjection() throws Exception {
    JsonNode one = run("insert", "people", "insert", "[{\"name\":\"ann\",\"age\":30,\"town\":\"x\"}]");
    assertTrue(one.path("acknowledged").asBoolean());
    JsonNode many = run("insert", "people", "insert", "[{\"name\":\"bob\",\"age\":25,\"town\":\"x\","
        + "\"born\":{\"$date\":\"2024-01-02T03:04:05.000Z\"}},{\"name\":\"cy\",\"age\":30,\"town\":\"y\"}]");
    assertEquals(2, many.path("insertedIds").size());
    List<JsonNode> all = find("people", "{}", "{}");
    assertEquals(3, all.size());
    // With no sort, documents come back in insertion order. The answered ids are the `$oid` values
    // of `_id`.
    assertEquals(one.path("insertedIds").path(0).asText(), all.get(0).path("_id").path("$oid").asText());
    assertEquals(many.path("insertedIds").path(1).asText(), all.get(2).path("_id").path("$oid").asText());

    List<JsonNode> dated = find("people", "{\"born\": {\"$type\": \"date\"}}", "{}");
    // The `$date` object is stored as a BSON date, so the `$type` date query finds it, and a zero
    // fraction is left out of the text.
    assertEquals("2024-01-02T03:04:05Z", dated.get(0).path("born").asText());

    List<JsonNode> page = find("people", "{}",
        "{limit=2, skip=1, sort={age: -1, name: -1}, projection={name: 1, _id: 0}}");
    assertEquals("[{\"name\":\"ann\"}, {\"name\":\"bob\"}]", page.toString());
  }

  @Test
  void insertStoresIsoDatesOfAnyOffsetFormAndInArraysAsDates() throws Exception {
    // The `$date` values use "Z", "+01:00" with a half second, and "+0100", and also appear inside
    // an array and inside an array of subdocuments.
    run("insert", "moments", "insert", "[{\"k\":1,\"at\":{\"$date\":\"2024-01-02T03:04:05Z\"}},"
        + "{\"k\":2,\"at\":{\"$date\":\"2024-01-02T04:04:05.5+01:00\"}},{\"k\":4,\"at\":{\"$date\":\"2024-01-02T04:04:05.000+0100\"}},"
        + "{\"k\":3,\"at\":[{\"$date\":\"2024-01-02T03:04:05.000Z\"}],\"log\":[{\"at\":{\"$date\":\"2024-01-02T03:04:05.000Z\"}}]}]");
    List<JsonNode> dated = find("moments", "{\"at\": {\"$type\": \"date\"}}", "{sort={k: 1}}");
    // All four rows count as dates, including k 3, whose date sits inside an array.
    assertEquals(4, dated.size());
    assertEquals(1, find("moments", "{\"log.at\": {\"$type\": \"date\"}}", "{}").size());
    assertEquals("2024-01-02T03:04:05Z", dated.get(0).path("at").asText());
    // The "+01:00" time comes back one hour earlier in UTC, keeping its nonzero fraction.
    assertEquals("2024-01-02T03:04:05.5Z", dated.get(1).path("at").asText());
    assertEquals("2024-01-02T03:04:05Z", dated.get(3).path("at").asText());
    // A `$date` that does not parse is a 400, and nothing is stored, as the count of 4 confirms.
    assertEquals(400, send("insert", "moments", "insert", "[{\"at\":{\"$date\":\"soon\"}}]").statusCode());
    assertEquals(4, find("moments", "{}", "{}").size());
  }

  @Test
  void updateAndDeleteAnswerCountsThatTheNextQueryConfirms() throws Exception {
    run("insert", "stock", "insert", "[{\"k\":1,\"n\":1},{\"k\":2,\"n\":1},{\"k\":3,\"n\":2}]");
    String bump = "{\"$set\": {\"n\": 2}}";
    // `updateMany` false changes only the first of the two documents with n 1.
    JsonNode one = run("update", "stock", "filter", "{\"n\": 1}", "update", bump, "updateMany", "false");
    assertEquals(1, one.path("matchedCount").asInt());
    assertEquals(1, one.path("modifiedCount").asInt());
    JsonNode all = run("update", "stock", "filter", "{}", "update", bump, "updateMany", "true");
    assertEquals(3, all.path("matchedCount").asInt());
    // All three documents match, but only the one still at 1 is modified.
    assertEquals(1, all.path("modifiedCount").asInt());
    assertEquals(3, find("stock", "{\"n\": 2}", "{}").size());
    // No document has k 9, so the upsert inserts one, and `upsertedId` is its `$oid`.
    JsonNode upsert = run("update", "stock", "filter", "{\"k\": 9}", "update", bump, "updateMany", "false",
        "options", "{upsert=true}");
    assertEquals(find("stock", "{\"k\": 9}", "{}").get(0).path("_id").path("$oid").asText(),
        upsert.path("upsertedId").asText());

    // All four documents now have n 2. Deleting one leaves three for the `deleteMany`.
    assertEquals(1, run("delete", "stock", "delete", "{\"n\": 2}", "deleteMany", "false").path("deletedCount").asInt());
    assertEquals(3, run("delete", "stock", "delete", "{\"n\": 2}", "deleteMany", "true").path("deletedCount").asInt());
    assertEquals(0, find("stock", "{}", "{}").size());
  }

  @Test
  void insertAndUpsertAnswerStringAndNumberIdsAsTheDocumentsHoldThem() throws Exception {
    // Ids are answered as strings, so the number 7 becomes "7".
    assertEquals("[\"a\",\"7\"]", run("insert", "keyed", "insert", "[{\"_id\":\"a\"},{\"_id\":7}]")
        .path("insertedIds").toString());
    assertEquals("[\"b\"]", run("insert", "keyed", "insert", "[{\"_id\":\"b\"}]").path("insertedIds").toString());
    String set = "{\"$set\": {\"n\": 1}}";
    // Upserted ids follow the same rule: a string stays as it is, and the number 8 is answered as
    // "8".
    assertEquals("c", run("update", "keyed", "filter", "{\"_id\": \"c\"}", "update", set, "updateMany", "false",
        "options", "{upsert=true}").path("upsertedId").asText());
    assertEquals("8", run("update", "keyed", "filter", "{\"_id\": 8}", "update", set, "updateMany", "false",
        "options", "{upsert=true}").path("upsertedId").asText());
  }

  @Test
  void aggregateAnswersTheGroupedDocuments() throws Exception {
    run("insert", "sales", "insert", "[{\"k\":\"a\",\"n\":1},{\"k\":\"a\",\"n\":2},{\"k\":\"b\",\"n\":5},{\"k\":\"c\",\"n\":0}]");
    // `$match` drops c (n 0). Grouping sums a to 1 + 2 = 3 and b to 5, and the sort puts a first.
    JsonNode grouped = run("aggregate", "sales", "aggregate", "[{\"$match\":{\"n\":{\"$gt\":0}}},"
        + "{\"$group\":{\"_id\":\"$k\",\"total\":{\"$sum\":\"$n\"}}},{\"$sort\":{\"_id\":1}}]");
    // Each grouped document is answered as a string, in a format with spaces after colons and
    // commas.
    assertEquals("[\"{\\\"_id\\\": \\\"a\\\", \\\"total\\\": 3}\",\"{\\\"_id\\\": \\\"b\\\", \\\"total\\\": 5}\"]",
        grouped.toString());
  }

  @Test
  void createIndexAnswersItsNameAndDropIndexRemovesIt() throws Exception {
    run("create_collection", "indexed");
    // Without a name option, the index is named from its field and direction.
    assertEquals("k_1", run("create_index", "indexed", "newIndex", "{\"k\": 1}").path("index").asText());
    assertEquals("by_n", run("create_index", "indexed", "newIndex", "{\"n\": -1}",
        "options", "{unique=true, name=by_n}").path("index").asText());
    assertTrue(run("drop_index", "indexed", "indexName", "by_n").path("success").asBoolean());
    // Dropping the same index again is a 400 whose body names IndexNotFound.
    HttpResponse<String> again = send("drop_index", "indexed", "indexName", "by_n");
    assertEquals(400, again.statusCode());
    assertTrue(again.body().contains("IndexNotFound"), again.body());
  }

  @Test
  void missingCollectionAndWrongPasswordAreErrors() throws Exception {
    // A null collection leaves the key out of the body.
    HttpResponse<String> noCollection = send("query", null, "query", "{}");
    assertEquals(400, noCollection.statusCode());
    assertTrue(noCollection.body().contains("collection must not be null"), noCollection.body());

    // Authentication fails on the first command, which is answered with a 400.
    HttpResponse<String> wrong = route(open("wrong"), "pn5-mongo/execute", Map.of("queryType", "list_collection", "options", "{}"));
    assertEquals(400, wrong.statusCode());
    assertTrue(wrong.body().contains("Exception authenticating"), wrong.body());
  }
}
