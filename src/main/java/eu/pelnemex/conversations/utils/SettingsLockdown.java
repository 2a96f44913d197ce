/*
 * A class with no members whose private constructor prevents instances.
 */
package eu.pelnemex.conversations.utils;

public final class SettingsLockdown {
    private SettingsLockdown() {
    }

}
