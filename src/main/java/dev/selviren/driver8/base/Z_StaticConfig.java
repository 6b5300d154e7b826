package dev.selviren.driver8.base;

public class Z_StaticConfig {

    // please update all related files when changing the default port
    public static final int DEFAULT_PORT_COMMAND = 4444;
    /**
     * Can be overridden with JAM_PORT.
     */
    public static final int DEFAULT_PORT_EMULATOR = 4488;
    
    /**
     * Read once in Driver8.startup. It overrides DEFAULT_PORT_COMMAND.
     */
    public static final String PORT_COMMAND_ENV_NAME = "D8_PORT";
    public static final String PORT_EMULATOR_ENV_NAME = "JAM_PORT";

    public static final String SMTP_HOST_ENV_NAME = "D8_SMTP_HOST";
    public static final String SMTP_PORT_ENV_NAME = "D8_SMTP_PORT";
    public static final String DEFAULT_SMTP_HOST = "localhost";
    public static final int DEFAULT_SMTP_PORT = 25;
    // connect, read and write timeout of the SMTP client in ms
    public static final int SMTP_TIMEOUT = 5000;

    /**
     * Equals 15,000.
     */
    public static final long WATCH_DOG_INTERVAL = 1000 * 15;

    // Maximum allowed idle state of 15 min
    public static final int IDLE_STATE_TIMEOUT = 15 * 60;

}
