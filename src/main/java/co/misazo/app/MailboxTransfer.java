package co.misazo.app;

import java.util.regex.Pattern;

public abstract class MailboxTransfer {
  public static final Pattern YEAR_PATTERN = Pattern.compile("\\b\\d{4}\\b");

  /**
   * Null gives empty. CR and LF become spaces, keeping the value on one header line.
   */
  public static String safeHeader(String value) {
    return (value == null ? "" : value).replace('\r', ' ').replace('\n', ' ').trim();
  }
}
