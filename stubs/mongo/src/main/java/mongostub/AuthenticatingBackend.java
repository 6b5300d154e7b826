/*
 * Test stand-in for a MongoDB server (mongo-java-server plus SCRAM login), used by Driver8's tests only;
 * not a part of the product.
 *
 * This file: mongo-java-server's in-memory backend with the saslStart / saslContinue commands added, and
 * every other command refused on a connection that has not logged in (except the handshake ones).
 */
package mongostub;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import de.bwaldvogel.mongo.backend.QueryResult;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.wire.message.MongoQuery;
import io.netty.channel.Channel;

final class AuthenticatingBackend extends MemoryBackend {

    /** The user is defined in this database, as the driver's createCredential(user, "admin", ...) expects. */
    static final String AUTH_DB = "admin";

    private static final int CONVERSATION_ID = 1;

    /**
     * Commands (lower case) a connection may run before it has logged in. The driver's monitoring
     * connections never log in and send getLastError to learn their connection id.
     */
    private static final Set<String> OPEN_COMMANDS = Set.of(
        "hello", "ismaster", "ping", "buildinfo", "whatsmyuri", "getlasterror", "saslstart", "saslcontinue");

    private final Map<Scram.Mechanism, Scram.Credential> credentials = new ConcurrentHashMap<>();
    private final Map<Channel, Scram.Conversation> conversations = new ConcurrentHashMap<>();
    private final Set<Channel> loggedIn = ConcurrentHashMap.newKeySet();

    AuthenticatingBackend(String user, String password) {
        // Holds a single user, with keys for both mechanisms. A MongoDB server can hold many users
        // across databases.
        for (Scram.Mechanism m : Scram.Mechanism.values()) {
            credentials.put(m, new Scram.Credential(m, user, password));
        }
    }

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        String name = command.toLowerCase(Locale.ROOT);
        if (name.equals("saslstart")) {
            return saslStart(channel, databaseName, query);
        }
        if (name.equals("saslcontinue")) {
            return saslContinue(channel, query);
        }
        if (!OPEN_COMMANDS.contains(name) && !loggedIn.contains(channel)) {
            throw new MongoServerError(13, "Unauthorized", "command " + command + " requires authentication");
        }
        return super.handleCommand(channel, databaseName, command, query);
    }

    @Override
    public QueryResult handleQuery(MongoQuery query) {
        if (!loggedIn.contains(query.getChannel())) {
            throw new MongoServerError(13, "Unauthorized", "query requires authentication");
        }
        return super.handleQuery(query);
    }

    @Override
    public void handleClose(Channel channel) {
        conversations.remove(channel);
        loggedIn.remove(channel);
        super.handleClose(channel);
    }

    private Document saslStart(Channel channel, String databaseName, Document query) {
        conversations.remove(channel);
        Object mechanismName = query.get("mechanism");
        Scram.Mechanism mechanism = Scram.Mechanism.byWireName(String.valueOf(mechanismName));
        if (mechanism == null) {
            throw new MongoServerError(334, "MechanismUnavailable",
                "Received authentication for mechanism " + mechanismName + " which is unknown or not enabled");
        }
        // Only admin is accepted as the authentication database here. A MongoDB server lets users
        // authenticate against whichever database defines them.
        if (!AUTH_DB.equals(databaseName)) {
            throw authenticationFailed();
        }
        Scram.Conversation conversation = new Scram.Conversation(credentials.get(mechanism));
        byte[] serverFirst;
        try {
            serverFirst = conversation.start(payload(query));
        } catch (Scram.AuthenticationFailed e) {
            throw authenticationFailed();
        }
        conversations.put(channel, conversation);
        return reply(false, serverFirst);
    }

    private Document saslContinue(Channel channel, Document query) {
        Object id = query.get("conversationId");
        Scram.Conversation conversation = conversations.remove(channel);
        if (conversation == null || !(id instanceof Number) || ((Number) id).intValue() != CONVERSATION_ID) {
            throw new MongoServerError(17, "ProtocolError", "No SASL session state found");
        }
        byte[] serverFinal;
        try {
            serverFinal = conversation.finish(payload(query));
        } catch (Scram.AuthenticationFailed e) {
            throw authenticationFailed();
        }
        loggedIn.add(channel);
        // Answers done true together with the server-final message. A MongoDB server without
        // skipEmptyExchange answers done false here and finishes after one more empty
        // saslContinue.
        return reply(true, serverFinal);
    }

    private static byte[] payload(Document query) {
        Object payload = query.get("payload");
        if (payload instanceof BinData) {
            return ((BinData) payload).getData();
        }
        if (payload instanceof String) {
            return ((String) payload).getBytes(StandardCharsets.UTF_8);
        }
        throw new MongoServerError(2, "BadValue", "payload must be binary data");
    }

    private static Document reply(boolean done, byte[] payload) {
        Document response = new Document();
        response.put("conversationId", CONVERSATION_ID);
        response.put("done", done);
        response.put("payload", new BinData(payload));
        response.put("ok", 1.0);
        return response;
    }

    private static MongoServerError authenticationFailed() {
        return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
    }
}
