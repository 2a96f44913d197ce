package co.misazo.app;

/**
 * Immutable holder for a single activation token string.
 */
public final class KeymailZeroTouch$Provisioned {
  public final String activationToken;

  public KeymailZeroTouch$Provisioned(String activationToken) {
    this.activationToken = activationToken;
  }
}
