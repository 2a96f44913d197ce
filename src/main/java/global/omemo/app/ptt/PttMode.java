package global.omemo.app.ptt;

/** How the radio transmits: while the button is held, or when the microphone hears speech. */
public enum PttMode {
    HOLD(0),
    VOX(1);

    private final int id;

    PttMode(int id) {
        this.id = id;
    }

    /** The value stored in preferences. */
    public int id() {
        return id;
    }

    /** The mode stored as {@code id}; HOLD for an unknown value. */
    public static PttMode fromId(int id) {
        for (PttMode mode : values()) {
            if (mode.id == id) return mode;
        }
        return HOLD;
    }
}
