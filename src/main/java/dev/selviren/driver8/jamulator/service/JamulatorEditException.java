/*
 * Unchecked exception that carries only a message.
 */
package dev.selviren.driver8.jamulator.service;

public class JamulatorEditException extends RuntimeException {
    public JamulatorEditException(String message) {
        super(message);
    }
}
