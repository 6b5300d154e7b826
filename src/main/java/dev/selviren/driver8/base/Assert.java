/*
 * Static guard checks that throw IllegalArgumentException carrying the caller's message when a
 * condition fails and return silently otherwise.
 */
package dev.selviren.driver8.base;

import java.util.Collection;
import java.util.regex.Pattern;

public class Assert {

    public static void assertNotNull(String message, Object object) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * The whole haystack must match the pattern (matches, not find), and the pattern is compiled
     * on every call.
     */
    public static void assertRegexp(String message, String haystack, String pattern) {
        if (!Pattern.compile(pattern).matcher(haystack).matches())
            throw new IllegalArgumentException(message);
    }

    /**
     * Both bounds are inclusive: with lower 1 and upper 10, the values 1 and 10 pass while 0 and
     * 11 throw.
     */
    public static void assertRange(String message, int asserted, int lower, int upper) {
        if (asserted < lower || asserted > upper)
            throw new IllegalArgumentException(message);
    }

    public static void assertRange(String message, long asserted, long lower, long upper) {
        if (asserted < lower || asserted > upper)
            throw new IllegalArgumentException(message);
    }

    /**
     * Zero is accepted; only values below zero throw.
     */
    public static void assertPositive(String message, long asserted) {
        if (asserted < 0)
            throw new IllegalArgumentException(message);
    }
    
    public static void assertTrue(String message, boolean condition) {
        if (!condition)
            throw new IllegalArgumentException(message);
    }

    /**
     * Membership uses the collection's own contains, so equality follows that collection's rules.
     */
    public static <T> void assertContains(String message, T needle, Collection<T> haystack) {
        if (!haystack.contains(needle)){
            throw new IllegalArgumentException(message);
        }
    }
}
