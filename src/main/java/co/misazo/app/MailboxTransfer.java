/*
 * Groups small helpers and value types for moving mail: a header sanitizer, an immutable
 * ImportItem and a mutable ParsedMail whose fields start empty.
 */
package co.misazo.app;

import java.util.ArrayList;
import java.util.regex.Pattern;

public abstract class MailboxTransfer {
  /**
   * Matches any standalone run of four digits.
   */
  public static final Pattern YEAR_PATTERN = Pattern.compile("\\b\\d{4}\\b");

  public static String safeHeader(String value) {
    // CR and LF become spaces, so the value stays on one header line; null gives an empty string.
    return (value == null ? "" : value).replace('\r', ' ').replace('\n', ' ').trim();
  }

  public static final class ImportItem {
    public final String rawMime;
    public final String from;
    public final ArrayList < String > to;
    public final String subject;
    public final String date;

    public ImportItem(String rawMime, String from, ArrayList < String > to, String subject, String date) {
      this.rawMime = rawMime;
      this.from = from;
      this.to = to;
      this.subject = subject;
      this.date = date;
    }
  }

  public static final class ParsedMail {
    /**
     * Fields start as empty strings, so readers need no null checks.
     */
    public String from = "";
    public final ArrayList < String > to = new ArrayList < > ();
    public String subject = "";
    public String date = "";
    public String body = "";
  }
}
