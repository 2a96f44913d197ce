/*
 * Holds one shared SecureRandom instance; the private constructor prevents instantiation.
 */
package eu.pelnemex.conversations.utils;

import java.security.SecureRandom;

public final class Random {
    private Random() {
    }

    public final static SecureRandom SECURE_RANDOM = new SecureRandom();
}
