package co.misazo.app;

import java.util.ArrayList;

/**
 * recoveryCodes is final and starts empty, so it is never null.
 */
public final class NativeModels$TwoFactorEnableResponse {
    public final ArrayList<String> recoveryCodes = new ArrayList<>();
}
