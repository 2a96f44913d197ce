package co.misazo.app;

import java.util.ArrayList;

/**
 * Fields are final, but the to list is stored as passed and stays mutable.
 */
public final class MailboxTransfer$ImportItem {
    public final String rawMime;
    public final String from;
    public final ArrayList < String > to;
    public final String subject;
    public final String date;

    public MailboxTransfer$ImportItem(String rawMime, String from, ArrayList < String > to, String subject, String date) {
      this.rawMime = rawMime;
      this.from = from;
      this.to = to;
      this.subject = subject;
      this.date = date;
    }
}
