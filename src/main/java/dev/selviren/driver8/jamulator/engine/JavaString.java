package dev.selviren.driver8.jamulator.engine;

/**
 * Bound as the constant JavaString in every JavaScript context of the Jamulator.
 */
public final class JavaString {
}
