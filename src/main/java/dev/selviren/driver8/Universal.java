/*
 * Picks a set of Driver8Initialiser modules by a mode name taken from the first command-line
 * argument and hands them to a new Driver8, which registers their routes and then runs the server.
 * A static table maps each lowercase mode name to a supplier, so the initialiser objects are only
 * built for the chosen mode. The JVM default timezone is set to UTC before Driver8 is created and
 * started.
 */
package dev.selviren.driver8;

import dev.selviren.driver8.base.Driver8;
import dev.selviren.driver8.base.Driver8Initialiser;
import dev.selviren.driver8.http.HttpDriver8;
import dev.selviren.driver8.jamulator.JamulatorDriver8;
import dev.selviren.driver8.kafka.KafkaDriver8;
import dev.selviren.driver8.mongo.MongoDriver8;
import dev.selviren.driver8.samba.SambaDriver8;
import dev.selviren.driver8.sftp.SftpDriver8;
import dev.selviren.driver8.sql.SqlDriver8;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Supplier;

import org.tinylog.Logger;

public class Universal {

    // Map of mode names to their corresponding supplier functions
    private static final Map<String, Supplier<Driver8Initialiser[]>> MODE_SUPPLIERS = new HashMap<>();

    static {
        // Register all available modes
        MODE_SUPPLIERS.put("default", () -> new Driver8Initialiser[]{
            new KafkaDriver8(),
            new SambaDriver8(),
            new SqlDriver8(),
            new MongoDriver8(),
            new SftpDriver8(),
            new HttpDriver8(),
            new JamulatorDriver8()
        });


        // "jamulator-only" runs just the JamulatorDriver8 module, while "stateless-only" below
        // runs every module of "default" except it.
        MODE_SUPPLIERS.put("jamulator-only", () -> new Driver8Initialiser[]{
            new JamulatorDriver8()
        });

        MODE_SUPPLIERS.put("stateless-only", () -> new Driver8Initialiser[]{
            new KafkaDriver8(),
            new SambaDriver8(),
            new SqlDriver8(),
            new MongoDriver8(),
            new SftpDriver8(),
            new HttpDriver8()
        });
    }

    /**
     * With no argument the mode is "default"; any further arguments are not read.
     */
    public static void main (String[] args){
        Driver8.setLogLevel();
        // Get mode from command line argument, default to "default"
        String mode = args.length > 0 ? args[0] : "default";
        
        // Validate mode
        if (!MODE_SUPPLIERS.containsKey(mode.toLowerCase())) {
            // Matching ignores case because the argument is lowercased, so "Default" is accepted,
            // but the log lines print the argument as typed; an unknown mode lists the registered
            // keys and exits with status 1.
            Logger.error("Error: Unknown mode '" + mode + "'");
            Logger.error("Available modes: " + MODE_SUPPLIERS.keySet());
            System.exit(1);
            return;
        }

        Logger.info("Running mode '" + mode + "'");
        
        // Get the Driver8Initialiser array for the requested mode
        Driver8Initialiser[] driver8Initialisers = MODE_SUPPLIERS.get(mode.toLowerCase()).get();

        // Set before the Driver8 is constructed, so everything from startup onward that reads the
        // default timezone sees UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Driver8 driver8 = new Driver8();
        driver8.startup(driver8Initialisers);
    }

}
