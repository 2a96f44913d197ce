/*
 * Declares an empty class with no fields or methods.
 */
package eu.pelnemex.conversations.utils;

public class WakeLockHelper {}
