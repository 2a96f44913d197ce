package global.omemo.app.miniapps.notes;

import java.util.ArrayList;
import java.util.List;

/**
 * A minimal checklist model stored inside {@link Note#body}.
 *
 * <p>The checklist is persisted as plain text, one item per line, using the
 * prefixes:</p>
 * <pre>
 * [x] Buy milk
 * [ ] Walk the dog
 * </pre>
 *
 * <p>A note is identified as a checklist by {@link Note#contentType}; its body
 * is just this text format.</p>
 */
public final class Checklist {

    private static final String UNCHECKED_PREFIX = "[ ] ";
    private static final String CHECKED_PREFIX = "[x] ";

    /** One checklist entry. */
    public static final class Item {
        public boolean checked;
        public String text;

        public Item(final boolean checked, final String text) {
            this.checked = checked;
            this.text = text == null ? "" : text;
        }

        public Item() {
            this.text = "";
        }
    }

    private Checklist() {
        // Utility class.
    }

    /**
     * Parse a stored body into a mutable list of items. An empty final line
     * is dropped; unknown prefixes are kept as unchecked items so no text is
     * ever lost. A {@code null}/empty body yields an empty list.
     */
    public static List<Item> parse(final String body) {
        final List<Item> items = new ArrayList<>();
        if (body == null || body.isEmpty()) {
            return items;
        }
        // The limit of -1 keeps trailing empty segments, so blank lines inside the body survive as
        // blank items. Only the final segment is dropped. For example, "a\n\nb\n" splits into four
        // segments and parses to three items: a, a blank item, and b.
        final String[] lines = body.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            final String line = lines[i];
            // Skip the artificial empty final segment produced by a trailing \n.
            if (i == lines.length - 1 && line.isEmpty()) {
                continue;
            }
            items.add(parseLine(line));
        }
        return items;
    }

    private static Item parseLine(final String line) {
        if (line.length() >= CHECKED_PREFIX.length()) {
            final String head = line.substring(0, CHECKED_PREFIX.length());
            // The checked prefix is matched ignoring case, so "[X] " also reads as checked. The
            // unchecked prefix must match "[ ] " exactly.
            if (head.equalsIgnoreCase(CHECKED_PREFIX)) {
                return new Item(true, line.substring(CHECKED_PREFIX.length()));
            }
            if (head.equals(UNCHECKED_PREFIX)) {
                return new Item(false, line.substring(UNCHECKED_PREFIX.length()));
            }
        }
        // Lines shorter than a prefix, or with an unknown head, are kept whole as unchecked text.
        return new Item(false, line);
    }

    /** Serialise items back to the stored body format. Empty lines are skipped. */
    public static String serialize(final List<Item> items) {
        if (items == null || items.isEmpty()) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        for (final Item item : items) {
            // Items are trimmed and blank ones dropped, so a parse-then-serialise round trip loses
            // blank items and surrounding whitespace.
            final String text = item == null || item.text == null ? "" : item.text.trim();
            if (text.isEmpty()) {
                continue;
            }
            // A separator goes only between items, so there is never a trailing newline.
            if (sb.length() > 0) {
                sb.append('\n');
            }
            // Embedded newlines become spaces so each item stays on one stored line.
            sb.append(item.checked ? CHECKED_PREFIX : UNCHECKED_PREFIX).append(text.replace('\n', ' '));
        }
        return sb.toString();
    }

    /** Number of non-blank items. */
    public static int total(final String body) {
        int count = 0;
        for (final Item item : parse(body)) {
            if (item.text != null && !item.text.trim().isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /** Number of checked non-blank items. */
    public static int checkedCount(final String body) {
        int count = 0;
        for (final Item item : parse(body)) {
            if (item.checked && item.text != null && !item.text.trim().isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /** True when there is no meaningful checklist content (every item blank). */
    public static boolean isEmpty(final String body) {
        for (final Item item : parse(body)) {
            if (item.text != null && !item.text.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
