/*
 * Holds one shared SecureRandom and fills caller byte arrays from it.
 */
package co.misazo.app;

import java.security.SecureRandom;

public abstract class CryptoRandom {
  public static final SecureRandom RANDOM = new SecureRandom();

  public static void fill(byte[] bytes) {
    RANDOM.nextBytes(bytes);
  }
}
