package co.misazo.app;

import java.util.ArrayList;

/** The mail API's value types, one nested class each. */
public final class NativeModels {

    /**
     * Mutable holder. createdAt is kept as a string and not parsed.
     */
    public static final class Alias {
        public String id;
        public String address;
        public String domain;
        public boolean catchAll;
        public boolean hasKey;
        public String createdAt;
    }

    /**
     * canCatchAll stays false until a value is assigned.
     */
    public static final class AliasDomain {
        public String domain;
        public boolean canCatchAll;
    }

    /**
     * Armored key text is held as strings. Nothing here decrypts or checks it.
     */
    public static final class AliasKey {
        public String publicKeyArmored;
        public String address;
        public String encryptedPrivateKeyArmored;
    }

    /**
     * All fields are plain strings, trust and pinnedAt included, and none are validated.
     */
    public static final class Contact {
        public String contactAddress;
        public String name;
        public String fingerprint;
        public String trust;
        public String pinnedAt;
        public String source;
    }

    /**
     * Mutable holder. blob is a string that is not interpreted here.
     */
    public static final class DraftBlob {
        public String id;
        public String subject;
        public String blob;
    }

    /**
     * Mutable holder. updatedAt stays a string and is not parsed here.
     */
    public static final class DraftSummary {
        public String id;
        public String subject;
        public String updatedAt;
    }

    /**
     * field, action and actionValue are free strings with no check here.
     */
    public static final class Filter {
        public String id;
        public String field;
        public String contains;
        public String action;
        public String actionValue;
    }

    /**
     * color is stored as a raw string. No format check happens here.
     */
    public static final class Label {
        public String id;
        public String name;
        public String color;
    }

    /**
     * Mutable holder of id and name, both null until assigned.
     */
    public static final class MailFolder {
        public String id;
        public String name;
    }

    /**
     * The to, cc and labelIds lists are final and start empty, so they are never null. Callers add to
     * them.
     */
    public static final class MessageEnvelope {
        public String id;
        public String direction;
        public String from;
        public final ArrayList<String> to = new ArrayList<>();
        public final ArrayList<String> cc = new ArrayList<>();
        public String subject;
        public String date;
        public final ArrayList<String> labelIds = new ArrayList<>();
        public boolean seen;
        public boolean starred;
        public String folderId;
        public String state;
        public String expiresAt;
    }

    /**
     * Immutable. size is passed in separately and not derived from dataBase64 here.
     */
    public static final class MimeAttachment {
        public final String filename;
        public final String mimeType;
        public final String dataBase64;
        public final long size;

        public MimeAttachment(String filename, String mimeType, String dataBase64, long size) {
          this.filename = filename;
          this.mimeType = mimeType;
          this.dataBase64 = dataBase64;
          this.size = size;
        }
    }

    /**
     * Mutable holder. link and delivery stay null until assigned.
     */
    public static final class OutsideMessageResponse {
        public String link;
        public String delivery;
    }

    /**
     * to is final and starts empty. sendAt is kept as a string.
     */
    public static final class ScheduledMessage {
        public String id;
        public final ArrayList<String> to = new ArrayList<>();
        public String subject;
        public String createdAt;
        public String sendAt;
    }

    /**
     * recoveryCodes is final and starts empty, so it is never null.
     */
    public static final class TwoFactorEnableResponse {
        public final ArrayList<String> recoveryCodes = new ArrayList<>();
    }

    /**
     * Mutable holder. otpauthUrl and secret stay null until assigned.
     */
    public static final class TwoFactorSetup {
        public String otpauthUrl;
        public String secret;
    }

    /**
     * enabled stays false until a value is assigned.
     */
    public static final class TwoFactorStatus {
        public boolean enabled;
    }

    /**
     * Byte counts are longs so values beyond 2 GiB don't overflow.
     */
    public static final class Usage {
        public String plan;
        public long usedBytes;
        public long quotaBytes;
    }

    /**
     * Mutable holder. The boolean starts false and the strings start null.
     */
    public static final class UserSettings {
        public String displayName;
        public String signature;
        public boolean autoResponderEnabled;
        public String autoResponderSubject;
        public String autoResponderMessage;
    }
}
