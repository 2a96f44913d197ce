/*
 * Holds a bookmark's values in an immutable Bookmark subclass, made through a Builder that refuses
 * to build until address, account and the auto-join flag are set. The constructor stores the given
 * values, then computes four derived values (full address, avatar colour, display name, tags) by
 * calling the superclass implementations through an InitShim, and caches them in final fields.
 * While the shim exists, the public getters for those four values go through it, so derived
 * computations that ask for each other get cached results and a cycle fails fast. Once the
 * constructor drops the shim, the getters return the cached fields. Equality, hashing and the text
 * form cover both stored and derived values.
 */
package im.conversations.android.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.xmpp.Jid;

import im.conversations.android.xmpp.model.bookmark2.Extensions;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

public final class ImmutableBookmark extends Bookmark {

    /**
     * Build stages of one derived value in InitShim: not started (0), being computed (-1), done
     * (1); meeting -1 again means the computation has reached itself.
     */
    private static final byte STAGE_INITIALIZING = -1;
    private static final byte STAGE_UNINITIALIZED = 0;
    private static final byte STAGE_INITIALIZED = 1;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * One bit per required attribute: 0x1 address, 0x2 account, 0x4 isAutoJoin; each setter
         * clears its bit, and build() accepts only when all three are clear (0).
         */
        private long initBits = 0x7;

        private Jid address;
        private Account account;
        private boolean isAutoJoin;
        private String name;
        private String nick;
        private String password;
        private Extensions extensions;

        private Builder() {}

        /**
         * Setters return nothing, so calls cannot be chained; a null address throws
         * NullPointerException before the bit is cleared, so it stays set.
         */
        public final void address(final Jid address) {
            this.address = Preconditions.checkNotNull(address, "address");
            this.initBits &= ~0x1L;
        }

        public final void account(final Account account) {
            this.account = Preconditions.checkNotNull(account, "account");
            this.initBits &= ~0x2L;
        }

        /**
         * A primitive flag cannot be null, so the bit is the only way to tell an explicit false
         * from never set.
         */
        public final void isAutoJoin(final boolean isAutoJoin) {
            this.isAutoJoin = isAutoJoin;
            this.initBits &= ~0x4L;
        }

        /**
         * Optional values (nick, password, extensions, name) are copied only when non-null, so a
         * null in the instance keeps whatever the builder already held; the required three go
         * through their setters and clear their bits. A null address or account throws after the
         * earlier fields have been written, leaving the builder partly updated.
         */
        public final void from(final Bookmark instance) {
            Preconditions.checkNotNull(instance, "instance");
            final String nick = instance.getNick();
            if (nick != null) {
                this.nick = nick;
            }
            final String password = instance.getPassword();
            if (password != null) {
                this.password = password;
            }
            final Extensions extensions = instance.getExtensions();
            if (extensions != null) {
                this.extensions = extensions;
            }
            this.address(instance.getAddress());
            this.isAutoJoin(instance.isAutoJoin());
            final String name = instance.getName();
            if (name != null) {
                this.name = name;
            }
            this.account(instance.getAccount());
        }

        /**
         * Fails with IllegalStateException naming each unset required attribute; the optional
         * attributes may stay null.
         */
        public ImmutableBookmark build() {
            if (this.initBits != 0) {
                throw new IllegalStateException(formatRequiredAttributesMessage());
            }
            return new ImmutableBookmark(
                    this.address,
                    this.account,
                    this.isAutoJoin,
                    this.name,
                    this.nick,
                    this.password,
                    this.extensions);
        }

        /**
         * Example: with only address set, initBits is 0x6, so the message lists [account,
         * isAutoJoin].
         */
        private String formatRequiredAttributesMessage() {
            final List<String> attributes = new ArrayList<>();
            if ((this.initBits & 0x1) != 0) {
                attributes.add("address");
            }
            if ((this.initBits & 0x2) != 0) {
                attributes.add("account");
            }
            if ((this.initBits & 0x4) != 0) {
                attributes.add("isAutoJoin");
            }
            return "Cannot build Bookmark, some of required attributes are not set " + attributes;
        }
    }

    private final Jid address;
    private final Account account;
    private final boolean isAutoJoin;
    private final String name;
    private final String nick;
    private final String password;
    private final Extensions extensions;

    /**
     * Derived values computed once in the constructor through InitShim; transient, so default
     * serialization leaves them out.
     */
    private final transient Jid fullAddress;
    private final transient int avatarBackgroundColor;
    private final transient String displayName;
    private final transient List tags;

    public ImmutableBookmark(
            final Jid address,
            final Account account,
            final boolean isAutoJoin,
            final String name,
            final String nick,
            final String password,
            final Extensions extensions) {
        // Stored attributes are assigned first so they are already set if the superclass
        // computations below read them.
        this.address = address;
        this.account = account;
        this.isAutoJoin = isAutoJoin;
        this.name = name;
        this.nick = nick;
        this.password = password;
        this.extensions = extensions;
        // Order matters only for caching: a later value whose computation asks for an earlier one
        // gets the shim's cached result. No stored attribute is checked for null here; only the
        // three object-valued derived results are.
        this.fullAddress = initShim.getFullAddress();
        this.avatarBackgroundColor = initShim.getAvatarBackgroundColor();
        this.displayName = initShim.getDisplayName();
        this.tags = initShim.getTags();
        // Dropping the shim switches the public getters from the shim to the final fields, and the
        // shim with its stage bytes becomes unreachable.
        this.initShim = null;
    }

    /**
     * Field initializers run before the constructor body, so the shim already exists when the
     * constructor calls it.
     */
    private transient volatile ImmutableBookmark.InitShim initShim = new InitShim();

    // Computes the derived attributes once during construction and detects initializer cycles
    private final class InitShim {
        private byte fullAddressBuildStage = STAGE_UNINITIALIZED;
        private Jid fullAddress;

        /**
         * Returns the cached value after the first call; a re-entrant call while the superclass
         * computation is still running finds STAGE_INITIALIZING and throws. A null result throws
         * NullPointerException and leaves the stage at STAGE_INITIALIZING.
         */
        Jid getFullAddress() {
            if (fullAddressBuildStage == STAGE_INITIALIZING) {
                throw new IllegalStateException(formatInitCycleMessage());
            }
            if (fullAddressBuildStage == STAGE_UNINITIALIZED) {
                fullAddressBuildStage = STAGE_INITIALIZING;
                this.fullAddress = Preconditions.checkNotNull(ImmutableBookmark.super.getFullAddress(), "fullAddress");
                fullAddressBuildStage = STAGE_INITIALIZED;
            }
            return this.fullAddress;
        }

        private byte avatarBackgroundColorBuildStage = STAGE_UNINITIALIZED;
        private int avatarBackgroundColor;

        /**
         * Same staging as getFullAddress, but with no null check since the colour is a primitive
         * int.
         */
        int getAvatarBackgroundColor() {
            if (avatarBackgroundColorBuildStage == STAGE_INITIALIZING) {
                throw new IllegalStateException(formatInitCycleMessage());
            }
            if (avatarBackgroundColorBuildStage == STAGE_UNINITIALIZED) {
                avatarBackgroundColorBuildStage = STAGE_INITIALIZING;
                this.avatarBackgroundColor = ImmutableBookmark.super.getAvatarBackgroundColor();
                avatarBackgroundColorBuildStage = STAGE_INITIALIZED;
            }
            return this.avatarBackgroundColor;
        }

        private byte displayNameBuildStage = STAGE_UNINITIALIZED;
        private String displayName;

        String getDisplayName() {
            if (displayNameBuildStage == STAGE_INITIALIZING) {
                throw new IllegalStateException(formatInitCycleMessage());
            }
            if (displayNameBuildStage == STAGE_UNINITIALIZED) {
                displayNameBuildStage = STAGE_INITIALIZING;
                this.displayName = Preconditions.checkNotNull(ImmutableBookmark.super.getDisplayName(), "displayName");
                displayNameBuildStage = STAGE_INITIALIZED;
            }
            return this.displayName;
        }

        private byte tagsBuildStage = STAGE_UNINITIALIZED;
        private List tags;

        /**
         * The list is cached exactly as the superclass returns it; no copy is made here.
         */
        List getTags() {
            if (tagsBuildStage == STAGE_INITIALIZING) {
                throw new IllegalStateException(formatInitCycleMessage());
            }
            if (tagsBuildStage == STAGE_UNINITIALIZED) {
                tagsBuildStage = STAGE_INITIALIZING;
                this.tags = Preconditions.checkNotNull(ImmutableBookmark.super.getTags(), "tags");
                tagsBuildStage = STAGE_INITIALIZED;
            }
            return this.tags;
        }

        /**
         * Lists every value currently mid-computation; e.g. if computing fullAddress calls
         * getDisplayName, which calls getFullAddress, the message names [fullAddress,
         * displayName].
         */
        private String formatInitCycleMessage() {
            final List<String> attributes = new ArrayList<>();
            if (fullAddressBuildStage == STAGE_INITIALIZING) {
                attributes.add("fullAddress");
            }
            if (avatarBackgroundColorBuildStage == STAGE_INITIALIZING) {
                attributes.add("avatarBackgroundColor");
            }
            if (displayNameBuildStage == STAGE_INITIALIZING) {
                attributes.add("displayName");
            }
            if (tagsBuildStage == STAGE_INITIALIZING) {
                attributes.add("tags");
            }
            return "Cannot build Bookmark, attribute initializers form cycle " + attributes;
        }
    }

    @Override
    public Jid getAddress() {
        return this.address;
    }

    @Override
    public Account getAccount() {
        return this.account;
    }

    @Override
    public boolean isAutoJoin() {
        return this.isAutoJoin;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getNick() {
        return this.nick;
    }

    @Override
    public String getPassword() {
        return this.password;
    }

    @Override
    public Extensions getExtensions() {
        return this.extensions;
    }

    @Override
    public Jid getFullAddress() {
        // Reading the volatile field once into a local keeps the null check and the call on the
        // same reference.
        final InitShim initShim = this.initShim;
        return initShim != null ? initShim.getFullAddress() : this.fullAddress;
    }

    @Override
    public int getAvatarBackgroundColor() {
        final InitShim initShim = this.initShim;
        return initShim != null ? initShim.getAvatarBackgroundColor() : this.avatarBackgroundColor;
    }

    @Override
    public String getDisplayName() {
        final InitShim initShim = this.initShim;
        return initShim != null ? initShim.getDisplayName() : this.displayName;
    }

    @Override
    public List getTags() {
        final InitShim initShim = this.initShim;
        return initShim != null ? initShim.getTags() : this.tags;
    }

    @Override
    public final boolean equals(final Object another) {
        if (this == another) {
            return true;
        }
        return another instanceof ImmutableBookmark && equalTo((ImmutableBookmark) another);
    }

    /**
     * The four optional attributes use null-tolerant Objects.equals; the others are dereferenced
     * directly and must be non-null. Accounts count as equal when their uuid fields are equal.
     */
    private boolean equalTo(final ImmutableBookmark another) {
        return this.address.equals(another.address)
                && this.account.uuid.equals(another.account.uuid)
                && this.fullAddress.equals(another.fullAddress)
                && this.isAutoJoin == another.isAutoJoin
                && Objects.equals(this.name, another.name)
                && Objects.equals(this.nick, another.nick)
                && Objects.equals(this.password, another.password)
                && Objects.equals(this.extensions, another.extensions)
                && this.avatarBackgroundColor == another.avatarBackgroundColor
                && this.displayName.equals(another.displayName)
                && this.tags.equals(another.tags);
    }

    @Override
    public final int hashCode() {
        // Each step computes h = 33*h + part (h plus h shifted left by 5), starting from 5381,
        // with int overflow wrapping; e.g. the first step gives 177573 plus the address hash.
        // Objects.hash of a single value is 31 plus its hash, or 31 for null.
        int h = 5381;
        h += (h << 5) + this.address.hashCode();
        h += (h << 5) + this.account.hashCode();
        h += (h << 5) + this.fullAddress.hashCode();
        h += (h << 5) + Boolean.hashCode(this.isAutoJoin);
        h += (h << 5) + Objects.hash(this.name);
        h += (h << 5) + Objects.hash(this.nick);
        h += (h << 5) + Objects.hash(this.password);
        h += (h << 5) + Objects.hash(this.extensions);
        h += (h << 5) + this.avatarBackgroundColor;
        h += (h << 5) + this.displayName.hashCode();
        h += (h << 5) + this.tags.hashCode();
        return h;
    }

    @Override
    public final String toString() {
        // Labelled Bookmark; omitNullValues drops null optional attributes from the text, while a
        // set password is included as is.
        return MoreObjects.toStringHelper("Bookmark")
                .omitNullValues()
                .add("address", this.address)
                .add("account", this.account)
                .add("fullAddress", this.fullAddress)
                .add("isAutoJoin", this.isAutoJoin)
                .add("name", this.name)
                .add("nick", this.nick)
                .add("password", this.password)
                .add("extensions", this.extensions)
                .add("avatarBackgroundColor", this.avatarBackgroundColor)
                .add("displayName", this.displayName)
                .add("tags", this.tags)
                .toString();
    }
}
