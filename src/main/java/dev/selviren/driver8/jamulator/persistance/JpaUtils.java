/*
 * Builds one process-wide JPA EntityManagerFactory for the "jamulator-persistance" unit when the
 * class is first loaded, hands out new EntityManagers from it, and closes it on shutdown.
 * getEntityManager works only after that static setup has succeeded.
 */
package dev.selviren.driver8.jamulator.persistance;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.tinylog.Logger;

public class JpaUtils {

    private static final String PERSISTENCE_UNIT_NAME = "jamulator-persistance";
    private static EntityManagerFactory entityManagerFactory;

    static {
        try {
            Properties properties = new Properties();
            // Values from persistence.properties on the classpath are passed as overrides to the
            // persistence unit; without the file, the unit's own settings are used.
            try (InputStream input = JpaUtils.class.getClassLoader().getResourceAsStream("persistence.properties")) {
                if (input == null) {
                    Logger.warn("persistence.properties file not found in classpath, using default configuration");
                    entityManagerFactory =
                            Persistence.createEntityManagerFactory(PERSISTENCE_UNIT_NAME);
                }
                else {
                    properties.load(input);
                    entityManagerFactory =
                            Persistence.createEntityManagerFactory(PERSISTENCE_UNIT_NAME, properties);
                }
            }
        } catch (IOException ex) {
           // A read failure is rethrown unchecked from the static block, so loading the class
           // fails.
           throw new RuntimeException(ex);
        }
    }

    public static EntityManager getEntityManager() {
        // Each call opens a new EntityManager, which the caller has to close.
        return entityManagerFactory.createEntityManager();
    }

    public static void shutdown() {
        if (entityManagerFactory != null && entityManagerFactory.isOpen()) {
            entityManagerFactory.close();
        }
    }
}
