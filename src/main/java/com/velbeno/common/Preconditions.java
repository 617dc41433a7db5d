package com.velbeno.common;

import java.security.SecureRandom;

/**
 * Generates identifiers.
 */
public class Preconditions {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Returns a random 64-bit id. */
    public static long generateId() {
        return RANDOM.nextLong();
    }
}
