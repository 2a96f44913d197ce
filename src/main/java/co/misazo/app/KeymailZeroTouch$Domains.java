package co.misazo.app;

import java.util.ArrayList;

/**
 * Holder object. The domains list is stored as passed, not copied.
 */
public final class KeymailZeroTouch$Domains {
  public final String defaultDomain;
  public final String suggestedLocalpart;
  public final ArrayList domains;

  public KeymailZeroTouch$Domains(String defaultDomain, String suggestedLocalpart, ArrayList domains) {
    this.defaultDomain = defaultDomain; this.suggestedLocalpart = suggestedLocalpart; this.domains = domains;
  }
}
