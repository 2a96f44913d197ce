package eu.pelnemex.conversations;

/** App-wide constants. */
public final class Config {

    /** The tag of the app's log lines. */
    public static final String LOGTAG = "silento";

    private Config() {}
}
