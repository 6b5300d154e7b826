/*
 * Boots the server: it reads the log level and port from the environment, then registers its own
 * WebDriver session routes with the shared RestRouter, followed by those of each supplied
 * initialiser. It then mails a start-up notice, installs a shutdown hook that mails again, starts
 * a WatchDog and finally runs the WebDriverServer. Driver8 is itself an initialiser, which is how
 * its routes go in before the modules' routes.
 */
package dev.selviren.driver8.base;

import dev.selviren.driver8.base.bootstrap.EmailSender;
import dev.selviren.driver8.base.bootstrap.WatchDog;
import dev.selviren.driver8.base.bootstrap.WebDriverServer;
import dev.selviren.driver8.base.rest.RestRouter;
import dev.selviren.driver8.base.webdriver.handlers.Session_create;
import dev.selviren.driver8.base.webdriver.handlers.Session_delete;
import dev.selviren.driver8.base.webdriver.handlers.Session_status;

import jakarta.mail.MessagingException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;

import org.tinylog.Logger;
import org.tinylog.configuration.Configuration;

public class Driver8 implements Driver8Initialiser {
    /**
     * Filled by configurePort during startup; stays 0 until then.
     */
    private int port;

    public static void main(String[] args) {
        Driver8 mySelf = new Driver8();
        // Standalone start with no extra modules, so only the session routes are registered.
        mySelf.startup(null);
    }

    /**
     * Order matters: the log level is set before most logging, the port before the server, and
     * every route before printRoutes and the server start; a null array means only the base
     * routes.
     */
    public void startup(Driver8Initialiser[] driver8Initialisers) {
        setLogLevel();
        configurePort();
        initialise();

        if (driver8Initialisers != null) {
            Arrays.stream(driver8Initialisers).forEach(Driver8Initialiser::initialise);
        }

        RestRouter.getInstance().printRoutes();

        // The hook mails the operator and then calls halt(0), which ends the JVM at once without
        // waiting for other hooks; a mail failure is only logged.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                EmailSender.getInstance().send("operator@mail.example", "DriverEight shutting down", "Shutting down on " + new Date(System.currentTimeMillis()));
            } catch (MessagingException exception) {
                Logger.error(exception);
            }
            Logger.info("Shutting down");
            Runtime.getRuntime().halt(0);
        }, "hook"));

        // A failed start-up mail is logged and startup carries on.
        try {
            EmailSender.getInstance().send("operator@mail.example", "DriverEight starting up", "Starting up on " + new Date(System.currentTimeMillis()));
        } catch (MessagingException exception) {
            Logger.error(exception);
        }

        Logger.info("Starting WatchDog");

        // A WatchDog failure is logged but does not stop the server from starting.
        try {
            WatchDog watchDog = new WatchDog();
            watchDog.start();
        }
        catch(Exception e){
            Logger.error("Error when starting WatchDog: " + e.getMessage() + "\n" + Utils.stackTraceToString(e));
        }


        Logger.info("Starting server on port {}", port);

        // run is the last step of startup; if it throws, the error and stack trace are logged and
        // startup returns.
        try {
            WebDriverServer webDriverServer = new WebDriverServer(port);
            webDriverServer.run();
        }
        catch(Exception e){
            Logger.error("Error when starting server: " + e.getMessage() + "\n" + Utils.stackTraceToString(e));
        }


    }

    private void configurePort() {
        port = Utils.getConfiguration(Z_StaticConfig.PORT_COMMAND_ENV_NAME, Z_StaticConfig.DEFAULT_PORT_COMMAND);
    }

    /**
     * Only error, info, debug or trace, in any case, are accepted and stored lowercase as the
     * system property tinylog.writer.level; an unset or other value leaves the configured
     * writer.level.
     */
    public static void setLogLevel() {
         String logLevel = System.getenv("LOG_LEVEL");

        if (logLevel != null && (logLevel.equalsIgnoreCase("error") ||
                                 logLevel.equalsIgnoreCase("info") ||
                                 logLevel.equalsIgnoreCase("debug") ||
                                 logLevel.equalsIgnoreCase("trace"))) {
            System.setProperty("tinylog.writer.level", logLevel.toLowerCase());
            Logger.info("Setting log level to " + logLevel.toLowerCase());
        } else {
            Logger.info("Leaving log level to the default level " + Configuration.get("writer.level"));
        }
    }

    @Override
    public void initialise() {
        Logger.info("Registering " + this.getClass().getSimpleName() + " routes");

        RestRouter.getInstance()
                .registerHandler(Session_create.class)
                .registerHandler(Session_delete.class)
                .registerHandler(Session_status.class)
        ;

        Logger.info("Driver8 Version: " + readVersion());
    }

    /**
     * Returns the first line of version.txt from the context class loader, or "unknown" when the
     * resource is absent or reading it throws an IOException.
     */
    private String readVersion() {
        String result = "unknown";
        try {
            ClassLoader classloader = Thread.currentThread().getContextClassLoader();
            InputStream is = classloader.getResourceAsStream("version.txt");

            if (is != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                    result = reader.readLine();
                }
            }
        } catch (IOException ignore) {
        }
        return result;
    }

}
