package dev.selviren.driver8.samba;

import static dev.selviren.driver8.Driver8Client.REST;
import static dev.selviren.driver8.Driver8Client.json;
import static dev.selviren.driver8.Driver8Client.newSession;
import static dev.selviren.driver8.Driver8Client.route;
import static dev.selviren.driver8.Driver8Client.send;
import static dev.selviren.driver8.Driver8Client.value;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Against Debian's smbd started by scripts/hosts.sh; each run works in a folder of its own in the share. */
class SambaTest {

  /**
   * Tests copy this into a `HashMap` to change or drop one entry.
   */
  private static final Map<String, Object> CAPS = Map.of("pn5:sambaHostname", "127.0.0.1", "pn5:sambaPort", 1445,
      "pn5:sambaShare", "d8share", "pn5:sambaUsername", "d8user", "pn5:sambaPassword", "d8pass");
  private static final String DIR = "d8-samba-test-" + UUID.randomUUID();
  private static String session;

  @BeforeAll
  static void openSessionAndFolder() throws Exception {
    session = newSession(CAPS);
    assertEquals(200, call("create_folder", Map.of("folder", DIR)).statusCode());
  }

  @AfterAll
  static void removeFolderAndSession() throws Exception {
    // The recursive flag goes as the string "true", the form the route is given throughout.
    call("delete_folder", Map.of("pathToFolder", DIR, "recursive", "true"));
    delete(session);
  }

  private static HttpResponse<String> call(String route, Map<String, Object> body) throws Exception {
    return route(session, "samba/" + route, body);
  }

  private static void delete(String sessionId) throws Exception {
    assertEquals(200, send("DELETE", REST + "/session/" + sessionId, null).statusCode());
  }

  private static JsonNode ok(String route, Map<String, Object> body) throws Exception {
    HttpResponse<String> response = call(route, body);
    assertEquals(200, response.statusCode(), response.body());
    return json(response).path("value");
  }

  private static JsonNode write(String name, byte[] content) throws Exception {
    // File content travels Base64-encoded in the "file" key.
    return ok("write_file", Map.of("fileName", name, "file", Base64.getEncoder().encodeToString(content)));
  }

  private static List<String> names(String folder) throws Exception {
    List<String> names = new ArrayList<>();
    ok("list_files", Map.of("pathToFolder", folder)).path("filesAndFolders").forEach(e -> names.add(e.path("name").asText()));
    return names;
  }

  /** Times come as ISO dates with an offset, near now. */
  private static void assertTimes(JsonNode entry) {
    for (String key : List.of("creationTime", "modificationTime", "lastAccessTime", "lastWriteTime")) {
      OffsetDateTime time = OffsetDateTime.parse(entry.path(key).asText());
      // The absolute difference from now must be under five minutes, so times slightly ahead also
      // pass.
      assertTrue(Duration.between(time.toInstant(), OffsetDateTime.now().toInstant()).abs().toMinutes() < 5, key + " " + time);
    }
  }

  private static String error(HttpResponse<String> response) throws Exception {
    assertEquals(400, response.statusCode(), response.body());
    return json(response).path("value").path("message").asText();
  }

  @Test
  void writtenFileIsReadBackWithTheSameBytes() throws Exception {
    // These bytes include values above 0x7f, so any text conversion on the way would break the
    // exact comparison.
    byte[] content = {0, 1, (byte) 0xff, 'h', 'i', (byte) 0xc3, (byte) 0xa9};
    JsonNode written = write(DIR + "/w.bin", content);
    // The answered name is a backslash path from the share root, with a leading backslash.
    assertEquals("\\" + DIR + "\\w.bin", written.path("name").asText());
    assertEquals(content.length, written.path("size").asLong());
    assertTimes(written);

    JsonNode read = ok("read_file", Map.of("pathToFile", DIR + "/w.bin"));
    assertArrayEquals(content, Base64.getDecoder().decode(read.path("fileContent").asText()));
    assertEquals(written.path("name"), read.path("name"));
    assertTimes(read);
  }

  @Test
  void listFilesAnswersTheFolderEntries() throws Exception {
    String folder = DIR + "/list";
    ok("create_folder", Map.of("folder", folder));
    write(folder + "/one.txt", "1".getBytes());
    write(folder + "/three.txt", "333".getBytes());
    ok("create_folder", Map.of("folder", folder + "/sub"));

    Map<String, JsonNode> entries = new HashMap<>();
    ok("list_files", Map.of("pathToFolder", folder)).path("filesAndFolders").forEach(e -> entries.put(e.path("name").asText(), e));
    // Equality with exactly these three names means any extra entries, such as dot entries, would
    // fail the test.
    assertEquals(Set.of("one.txt", "three.txt", "sub"), entries.keySet());
    assertEquals(1, entries.get("one.txt").path("size").asLong());
    assertEquals(3, entries.get("three.txt").path("size").asLong());
    entries.values().forEach(SambaTest::assertTimes);
  }

  @Test
  void fileIsMovedIntoACreatedFolder() throws Exception {
    JsonNode folder = ok("create_folder", Map.of("folder", DIR + "/moved"));
    assertEquals("\\" + DIR + "\\moved", folder.path("name").asText());
    assertTrue(names(DIR).contains("moved"));
    write(DIR + "/m.txt", "move me".getBytes());

    JsonNode moved = ok("move_file", Map.of("oldFile", DIR + "/m.txt", "newFile", DIR + "/moved/n.txt"));
    assertEquals("\\" + DIR + "\\moved\\n.txt", moved.path("name").asText());
    // "move me" is 7 bytes.
    assertEquals(7, moved.path("size").asLong());
    assertEquals(List.of("n.txt"), names(DIR + "/moved"));
    // The old path is gone after the move.
    assertTrue(error(call("read_file", Map.of("pathToFile", DIR + "/m.txt"))).contains("STATUS_OBJECT_NAME_NOT_FOUND"));
  }

  @Test
  void filesAndFoldersAreDeletedAndANonEmptyFolderOnlyRecursively() throws Exception {
    String folder = DIR + "/del";
    ok("create_folder", Map.of("folder", folder));
    write(folder + "/gone.txt", "x".getBytes());
    write(folder + "/kept.txt", "y".getBytes());
    ok("delete_file", Map.of("pathToFile", folder + "/gone.txt"));
    assertEquals(List.of("kept.txt"), names(folder));

    // Without the recursive flag, a non-empty folder is refused and its content stays.
    assertTrue(error(call("delete_folder", Map.of("pathToFolder", folder))).contains("STATUS_DIRECTORY_NOT_EMPTY"));
    assertEquals(List.of("kept.txt"), names(folder));
    ok("delete_folder", Map.of("pathToFolder", folder, "recursive", "true"));
    assertFalse(names(DIR).contains("del"));
  }

  @Test
  void errorsNameTheMissingFileKeyOrCapability() throws Exception {
    assertTrue(error(call("read_file", Map.of("pathToFile", DIR + "/none.txt"))).contains("STATUS_OBJECT_NAME_NOT_FOUND"));
    // A read with no path key is refused with this exact message.
    assertEquals("Driver internal error, path to file must be specified in the payload under the key 'pathToFile'",
        error(call("read_file", Map.of())));

    Map<String, Object> caps = new HashMap<>(CAPS);
    caps.remove("pn5:sambaShare");
    String broken = newSession(caps);
    // The missing share capability is reported on the first route call, not when the session
    // opens.
    assertTrue(error(route(broken, "samba/list_files", Map.of("pathToFolder", DIR))).contains("pn5:sambaShare"));
    delete(broken);
  }

  @Test
  void deletingTheSessionAndAFailedLoginCloseTheSmbConnection() throws Exception {
    // A baseline, because other sessions, including the shared one, may already hold connections.
    long before = smbConnections();
    Map<String, Object> caps = new HashMap<>(CAPS);
    caps.put("pn5:sambaPassword", "wrong");
    String refused = newSession(caps);
    assertTrue(error(route(refused, "samba/list_files", Map.of("pathToFolder", DIR))).contains("STATUS_LOGON_FAILURE"));
    // A failed login must not leave a connection open.
    assertEquals(before, smbConnections());
    delete(refused);

    String other = newSession(CAPS);
    assertEquals(200, route(other, "samba/list_files", Map.of("pathToFolder", DIR)).statusCode());
    // One successful call leaves exactly one more connection open, until the session is deleted.
    assertEquals(before + 1, smbConnections());
    delete(other);
    assertEquals(before, smbConnections());
  }

  /** Established TCP connections of this JVM (where the server runs) to port 1445 (hex 05A5). */
  private static long smbConnections() throws IOException {
    Set<String> sockets = new HashSet<>();
    // Reads the link targets of this process's open descriptors, which take the form
    // "socket:[inode]" for sockets.
    try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
      fds.forEach(fd -> {
        try {
          sockets.add(Files.readSymbolicLink(fd).toString());
        } catch (IOException e) {
          // closed meanwhile
        }
      });
    }
    long count = 0;
    for (String table : List.of("/proc/self/net/tcp", "/proc/self/net/tcp6")) {
      // After the header line, field 2 is the remote address and port, field 3 is the state (01 is
      // established), and field 9 is the socket inode, matched against this process's own sockets.
      count += Files.readAllLines(Path.of(table)).stream().skip(1).map(line -> line.trim().split("\\s+"))
          .filter(f -> f[2].endsWith(":05A5") && f[3].equals("01") && sockets.contains("socket:[" + f[9] + "]")).count();
    }
    return count;
  }
}
