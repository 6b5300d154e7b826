/*
 * Test stand-in for a MongoDB server (mongo-java-server plus SCRAM login), used by Driver8's tests only;
 * not a part of the product.
 *
 * This file: the main class. Configured by environment variables MONGO_STUB_HOST (127.0.0.1),
 * MONGO_STUB_PORT (27017), MONGO_STUB_USER (d8user) and MONGO_STUB_PASSWORD (d8pass); the user is
 * defined in the "admin" database. Data lives in memory only and is gone when the process ends.
 * Runs until killed.
 */
package mongostub;

import java.util.concurrent.CountDownLatch;

import de.bwaldvogel.mongo.MongoServer;

public final class MongoStub {

    private MongoStub() {
    }

    public static void main(String[] args) throws InterruptedException {
        // slf4j-simple: only warnings and errors from mongo-java-server unless asked otherwise with -D.
        if (System.getProperty("org.slf4j.simpleLogger.defaultLogLevel") == null) {
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        }
        String host = env("MONGO_STUB_HOST", "127.0.0.1");
        int port = Integer.parseInt(env("MONGO_STUB_PORT", "27017"));
        String user = env("MONGO_STUB_USER", "d8user");
        String password = env("MONGO_STUB_PASSWORD", "d8pass");

        MongoServer server = new MongoServer(new AuthenticatingBackend(user, password));
        try {
            server.bind(host, port);
        } catch (Exception e) { // netty rethrows a checked BindException undeclared
            // Netty's threads would keep the JVM alive: leave for sure.
            System.err.println("Mongo stub cannot listen on " + host + ":" + port + ": " + e);
            System.exit(1);
        }
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.shutdownNow();
            stopped.countDown();
        }, "mongo-stub-shutdown"));
        System.out.println("Mongo stub listening on " + host + ":" + port);
        System.out.flush();
        stopped.await();
    }

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? fallback : value;
    }
}
