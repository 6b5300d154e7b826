/*
 * Exercises the pn5-kafka routes of sessions whose capabilities name the broker at KAFKA, and
 * checks broker-side facts with a Kafka `Admin` client. Most tests create their own
 * three-partition topic with a random name through `newTopic` and delete it at the end. `write`
 * and `read` build request bodies from optional pairs. `read` reduces each answered message to its
 * value, so filter results compare as plain lists.
 */
package dev.selviren.driver8.kafka;

import static dev.selviren.driver8.Driver8Client.REST;
import static dev.selviren.driver8.Driver8Client.json;
import static dev.selviren.driver8.Driver8Client.newSession;
import static dev.selviren.driver8.Driver8Client.route;
import static dev.selviren.driver8.Driver8Client.send;
import static dev.selviren.driver8.Driver8Client.sleep;
import static dev.selviren.driver8.Driver8Client.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import org.apache.kafka.clients.admin.Admin;
import org.junit.jupiter.api.Test;

/** The /pn5-kafka routes against the real broker of scripts/hosts.sh. */
class KafkaTest {

  /**
   * Used both as the session capability and as the bootstrap servers of the `Admin` clients.
   */
  private static final String KAFKA = "127.0.0.1:9092";

  /**
   * Extra capabilities come as name/value pairs. An odd count throws
   * `ArrayIndexOutOfBoundsException`, and a pair can override pn5:kafkaUrl.
   */
  private static String session(String... extraCapabilities) throws Exception {
    Map<String, Object> capabilities = new HashMap<>(Map.of("pn5:kafkaUrl", KAFKA));
    for (int i = 0; i < extraCapabilities.length; i += 2) {
      capabilities.put(extraCapabilities[i], extraCapabilities[i + 1]);
    }
    return newSession(capabilities);
  }

  private static String newTopic(String sessionId) throws Exception {
    // The first eight characters of a random UUID keep topics of repeated runs apart. The topic is
    // created with 3 partitions.
    String topic = "d8kafka-" + UUID.randomUUID().toString().substring(0, 8);
    assertEquals(200, route(sessionId, "pn5-kafka/create", Map.of("topic", topic, "numPartitions", 3)).statusCode());
    return topic;
  }

  /**
   * When `partitionId` is null, the key is left out, so the server picks the partition.
   */
  private static JsonNode write(String sessionId, String topic, String key, String message, Integer partitionId) throws Exception {
    Map<String, Object> body = new HashMap<>(Map.of("topic", topic, "key", key, "message", message));
    if (partitionId != null) {
      body.put("partitionId", partitionId);
    }
    // Without a pause, consecutive writes could share a timestamp. The time-order and date-range
    // checks rely on distinct ones.
    sleep(5); // distinct timestamps
    return value(sessionId, "pn5-kafka/write", body);
  }

  /** Reads with the filter and answers the values of the messages, in the order answered. */
  private static List<String> read(String sessionId, String topic, Object... filter) throws Exception {
    Map<String, Object> body = new HashMap<>(Map.of("topic", topic));
    // Filter entries alternate between a key, cast to `String`, and its value.
    for (int i = 0; i < filter.length; i += 2) {
      body.put((String) filter[i], filter[i + 1]);
    }
    List<String> values = new ArrayList<>();
    value(sessionId, "pn5-kafka/read", body).forEach(message -> values.add(message.path("value").asText()));
    return values;
  }

  private static String error(HttpResponse<String> response) throws Exception {
    assertEquals(400, response.statusCode());
    return json(response).path("value").path("message").asText();
  }

  @Test
  void createListsTheTopicWithThreePartitionsAndDeleteRemovesIt() throws Exception {
    String sessionId = session();
    String topic = newTopic(sessionId);
    // Matching the quoted name keeps a topic whose name merely contains this one from counting.
    assertTrue(value(sessionId, "pn5-kafka/list", Map.of()).toString().contains("\"" + topic + "\""));
    try (Admin admin = Admin.create(Map.of("bootstrap.servers", KAFKA))) {
      assertEquals(3, admin.describeTopics(List.of(topic)).allTopicNames().get().get(topic).partitions().size());
    }

    assertEquals(200, route(sessionId, "pn5-kafka/delete", Map.of("topic", topic)).statusCode());
    assertFalse(value(sessionId, "pn5-kafka/list", Map.of()).toString().contains("\"" + topic + "\""));
  }

  @Test
  void writeAnswersWhereItLandedAndReadAnswersTheMessagesInTimeOrder() throws Exception {
    String sessionId = session();
    String topic = newTopic(sessionId);
    long before = System.currentTimeMillis();
    for (int i = 1; i <= 3; i++) {
      JsonNode written = write(sessionId, topic, "key" + i, "message" + i, null);
      assertEquals(topic, written.path("topic").asText());
      // `asInt(-1)` makes a missing partition fail. Partitions range from 0 to 2.
      assertTrue(written.path("partition").asInt(-1) >= 0 && written.path("partition").asInt() < 3, written.toString());
      assertTrue(written.path("offset").asLong(-1) >= 0, written.toString());
      assertTrue(written.path("timestamp").asLong() >= before, written.toString());
    }

    // Without a filter, messages come back in write order across all partitions.
    JsonNode messages = value(sessionId, "pn5-kafka/read", Map.of("topic", topic));
    assertEquals(3, messages.size(), messages.toString());
    for (int i = 0; i < 3; i++) {
      assertEquals("key" + (i + 1), messages.get(i).path("key").asText());
      assertEquals("message" + (i + 1), messages.get(i).path("value").asText());
    }
    route(sessionId, "pn5-kafka/delete", Map.of("topic", topic));
  }

  @Test
  void eachReadFilterKeepsJustItsMessagesReadAfterReadOnOneSession() throws Exception {
    String sessionId = session();
    String topic = newTopic(sessionId);
    int[] partitions = {0, 1, 2, 0, 1, 1}; // m1..m6: partition 0 holds m1 m4, 1 holds m2 m5 m6, 2 holds m3
    long[] timestamps = new long[partitions.length];
    for (int i = 0; i < partitions.length; i++) {
      // Keeps the broker timestamp of each write for the date filter below.
      timestamps[i] = write(sessionId, topic, "k" + (i + 1), "m" + (i + 1), partitions[i]).path("timestamp").asLong();
    }
    List<String> all = List.of("m1", "m2", "m3", "m4", "m5", "m6");

    assertEquals(all, read(sessionId, topic));
    // Offset 1 keeps exactly the message at offset 1 of each partition: m4 in partition 0 and m5
    // in partition 1. Partition 2 has none.
    assertEquals(List.of("m4", "m5"), read(sessionId, topic, "offset", 1));
    assertEquals(List.of("m2", "m5", "m6"), read(sessionId, topic, "partition", 1));
    // The answer is m6, the newest write.
    assertEquals(List.of("m6"), read(sessionId, topic, "tailOffsets", 1));
    // Both ends are inclusive: the range from the timestamp of m3 to that of m5 keeps m3, m4 and
    // m5.
    assertEquals(List.of("m3", "m4", "m5"), read(sessionId, topic, "dateStart", timestamps[2], "dateEnd", timestamps[4]));
    assertEquals(2, read(sessionId, topic, "maxCount", 2).size());
    // Earlier reads on the same session consumed nothing, so an unfiltered read still answers all
    // six.
    assertEquals(all, read(sessionId, topic));

    // A session with a consumer group id must answer the same messages.
    String groupSessionId = session("pn5:kafkaGroupId", "d8kafka-group-" + UUID.randomUUID());
    assertEquals(all, read(groupSessionId, topic));
    assertEquals(List.of("m5", "m6"), read(groupSessionId, topic, "tailOffsets", 2));
    send("DELETE", REST + "/session/" + groupSessionId, null);

    // a fresh consumer: the partitions with nothing from the start date on must not fill the count with older messages
    for (int partition = 0; partition < 3; partition++) {
      long start = write(sessionId, topic, "k", "new" + partition, partition).path("timestamp").asLong();
      // Each read uses a new session, so its consumer has no earlier position. `maxCount` 1 must
      // give only the new message of that partition.
      assertEquals(List.of("new" + partition), read(session(), topic, "dateStart", start, "maxCount", 1));
    }
    route(sessionId, "pn5-kafka/delete", Map.of("topic", topic));
  }

  @Test
  void crc32HashPicksThePartitionAndAnUnknownAlgorithmIsRefused() throws Exception {
    String sessionId = session("pn5:kafkaHashAlgorithm", "crc32");
    String topic = newTopic(sessionId);
    for (String key : List.of("alpha", "beta", "gamma", "delta", "epsilon", "zeta")) {
      CRC32 crc32 = new CRC32();
      crc32.update(key.getBytes(StandardCharsets.UTF_8));
      // `CRC32.getValue` is an unsigned 32-bit value held in a long, so `% 3` gives a partition
      // from 0 to 2.
      assertEquals(crc32.getValue() % 3, write(sessionId, topic, key, "x", null).path("partition").asLong(), key);
    }
    route(sessionId, "pn5-kafka/delete", Map.of("topic", topic));

    // The unsupported algorithm is refused on the first route call, not when the session opens.
    // The message names the value and both supported algorithms.
    String refused = error(route(session("pn5:kafkaHashAlgorithm", "sha1"), "pn5-kafka/list", Map.of()));
    assertTrue(refused.contains("sha1") && refused.contains("'murmur2'") && refused.contains("'crc32'"), refused);
  }

  @Test
  void capabilityAndPayloadErrorsAndDeletingTheSessionClosesTheClients() throws Exception {
    // A session without pn5:kafkaUrl fails its first call with a message naming that capability.
    assertTrue(error(route(newSession(Map.of("a", 1)), "pn5-kafka/list", Map.of())).contains("pn5:kafkaUrl"));
    // The old "kafka:url" key is refused with a pointer to the current name.
    assertTrue(error(route(newSession(Map.of("kafka:url", KAFKA)), "pn5-kafka/list", Map.of()))
        .contains("\"kafka:url\" capability is deprecated. Please use \"pn5:kafkaUrl\""));
    String group = "d8kafka-group-" + UUID.randomUUID();
    String sessionId = session("pn5:kafkaGroupId", group);
    // A read without a topic is refused, and the message names the missing key.
    assertTrue(error(route(sessionId, "pn5-kafka/read", Map.of("partition", 0))).contains("'topic'"));

    String topic = newTopic(sessionId);
    write(sessionId, topic, "k", "m", null);
    assertEquals(List.of("m"), read(sessionId, topic));
    try (Admin admin = Admin.create(Map.of("bootstrap.servers", KAFKA))) {
      // After one read, the session's consumer is the group's only member.
      assertEquals(1, admin.describeConsumerGroups(List.of(group)).all().get().get(group).members().size());
      assertEquals(200, send("DELETE", REST + "/session/" + sessionId, null).statusCode());
      // a closed consumer leaves its group at once; an open one would stay a member for its session timeout
      assertEquals(0, admin.describeConsumerGroups(List.of(group)).all().get().get(group).members().size());
      // The session is gone, so the topic is removed through `Admin` instead.
      admin.deleteTopics(List.of(topic)).all().get();
    }
  }
}
