package co.misazo.app;

import java.util.ArrayList;

/**
 * Strings start empty rather than null, and to starts as an empty list.
 */
public final class MailboxTransfer$ParsedMail {
    public String from = "";
    public final ArrayList < String > to = new ArrayList < > ();
    public String subject = "";
    public String date = "";
    public String body = "";
}
