package eu.pelnemex.conversations.utils;

import global.omemo.app.account.AccountInfoActivity;

/** Where the accounts are managed. */
public final class AccountUtils {

    /** The screen that lists the accounts, adds and removes them; null where none is built in. */
    public static final Class<?> MANAGE_ACCOUNT_ACTIVITY = AccountInfoActivity.class;

    private AccountUtils() {}
}
