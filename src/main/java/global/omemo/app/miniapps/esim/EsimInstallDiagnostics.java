/*
 * Turns the codes reported by an eSIM installation attempt into a Diagnostic whose fields are
 * range-checked or pattern-checked, then into a Presentation holding user guidance and a compact
 * support code. Within this class, sanitize is the only place a Diagnostic is built;
 * localResolutionFailure is a shortcut for a failure to open the system setup. present runs
 * sanitize again and derives an operation and an error from the explicit fields or from the packed
 * detailedCode. It then picks one fixed guidance sentence and appends a support code built only
 * from the sanitized fields. No input text reaches the output except SM-DX codes that pass
 * sanitizeSmdxCode.
 */
package global.omemo.app.miniapps.esim;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.regex.Pattern;

/**
 * Allowlists the eSIM installation diagnostics shown in the eSIM module. The
 * allowlist prevents a malformed framework value from being inserted into
 * support UI.
 */
public final class EsimInstallDiagnostics {

    /**
     * Package-visible result code for a failure to open the system eSIM setup. present checks it
     * before any error code, and intToken writes it as "N1001" in the support code.
     */
    static final int LOCAL_RESOLUTION_ERROR = -1001;

    private static final int OPERATION_NONE = 0;
    private static final int OPERATION_SIM_SLOT = 2;
    private static final int OPERATION_SWITCH = 4;
    private static final int OPERATION_SMDX_SUBJECT_REASON_CODE = 10;
    /**
     * Upper bounds for sanitize: operation codes must fit in one byte (0-255) and error codes in
     * 24 bits, matching how present splits detailedCode.
     */
    private static final int MAX_OPERATION_CODE = 0xff;
    private static final int MAX_ERROR_CODE = 0xffffff;

    private static final int ERROR_INVALID_ACTIVATION_CODE = 10001;
    private static final int ERROR_INVALID_CONFIRMATION_CODE = 10002;
    private static final int ERROR_INCOMPATIBLE_CARRIER = 10003;
    private static final int ERROR_EUICC_INSUFFICIENT_MEMORY = 10004;
    private static final int ERROR_TIME_OUT = 10005;
    private static final int ERROR_EUICC_MISSING = 10006;
    private static final int ERROR_UNSUPPORTED_VERSION = 10007;
    private static final int ERROR_SIM_MISSING = 10008;
    private static final int ERROR_INSTALL_PROFILE = 10009;
    private static final int ERROR_DISALLOWED_BY_PPR = 10010;
    private static final int ERROR_ADDRESS_MISSING = 10011;
    private static final int ERROR_CERTIFICATE_ERROR = 10012;
    private static final int ERROR_NO_PROFILES_AVAILABLE = 10013;
    private static final int ERROR_CONNECTION_ERROR = 10014;
    private static final int ERROR_INVALID_RESPONSE = 10015;
    private static final int ERROR_OPERATION_BUSY = 10016;
    private static final int ERROR_INVALID_PORT = 10017;
    /**
     * ERROR_CARRIER_LOCKED and ERROR_INVALID_PORT are the lowest and highest of these values;
     * present uses them as the inclusive range for errors taken from detailedCode.
     */
    private static final int ERROR_CARRIER_LOCKED = 10000;

    private static final Pattern SMDX_PATTERN =
            Pattern.compile("(?:0|[1-9][0-9]?)(?:\\.(?:0|[1-9][0-9]?)){0,2}");
    /**
     * The length and per-segment limits apply on top of the pattern, so "16" or "99" matches the
     * pattern but is still rejected; "15.15.15" is exactly eight characters.
     */
    private static final int MAX_SMDX_LENGTH = 8;
    private static final int MAX_SMDX_SEGMENT = 15;

    private EsimInstallDiagnostics() {
    }

    /**
     * Returns the input unchanged when it passes and null otherwise, so a rejected code simply
     * disappears from the support string.
     */
    @Nullable
    public static String sanitizeSmdxCode(@Nullable String code) {
        if (code == null || code.length() < 1 || code.length() > MAX_SMDX_LENGTH
                || !SMDX_PATTERN.matcher(code).matches()) {
            return null;
        }
        // Each segment is checked numerically against MAX_SMDX_SEGMENT, e.g. "3.20" is rejected
        // because 20 exceeds 15.
        for (String segment : code.split("\\.", -1)) {
            try {
                int value = Integer.parseInt(segment);
                if (value < 0 || value > MAX_SMDX_SEGMENT) return null;
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return code;
    }

    /**
     * Produces a Diagnostic whose support code is "ESIM-RN1001-O0-E0-D0" and whose guidance is the
     * fixed local-resolution sentence.
     */
    @NonNull
    public static Diagnostic localResolutionFailure(long nowMillis) {
        return sanitize(LOCAL_RESOLUTION_ERROR, OPERATION_NONE, 0, 0, null, null, nowMillis);
    }

    @NonNull
    public static Diagnostic sanitize(
            int resultCode,
            int operationCode,
            int errorCode,
            int detailedCode,
            @Nullable String smdxSubjectCode,
            @Nullable String smdxReasonCode,
            long nowMillis
    ) {
        // Result and detailed codes pass through unchanged. An operation outside 0-255 or an error
        // outside 0-16777215 becomes 0 (e.g. errorCode -5 is stored as 0), and a negative
        // timestamp becomes 0.
        return new Diagnostic(
                resultCode,
                inRange(operationCode, OPERATION_NONE, MAX_OPERATION_CODE) ? operationCode : OPERATION_NONE,
                inRange(errorCode, OPERATION_NONE, MAX_ERROR_CODE) ? errorCode : OPERATION_NONE,
                detailedCode,
                sanitizeSmdxCode(smdxSubjectCode),
                sanitizeSmdxCode(smdxReasonCode),
                Math.max(0L, nowMillis)
        );
    }

    private static boolean inRange(int value, int minimum, int maximum) {
        return value >= minimum && value <= maximum;
    }

    @NonNull
    public static Presentation present(@NonNull Diagnostic diagnostic) {
        // Sanitizing again means every value in the support code has passed the same checks,
        // whichever Diagnostic is passed in.
        Diagnostic safe = sanitize(
                diagnostic.resultCode,
                diagnostic.operationCode,
                diagnostic.errorCode,
                diagnostic.detailedCode,
                diagnostic.smdxSubjectCode,
                diagnostic.smdxReasonCode,
                diagnostic.recordedAtMillis
        );
        // detailedCode packs an operation in its top byte and an error in its low 24 bits; the
        // explicit operationCode and errorCode win when non-zero. For example, 0x0200271D gives
        // operation 2 and error 10013 (ERROR_NO_PROFILES_AVAILABLE).
        int operation = diagnostic.detailedCode >>> 24 & 0xff;
        if (safe.operationCode != OPERATION_NONE) operation = safe.operationCode;
        int error = diagnostic.detailedCode & 0xffffff;
        if (safe.errorCode != OPERATION_NONE) {
            error = safe.errorCode;
        } else if (error < ERROR_CARRIER_LOCKED || error > ERROR_INVALID_PORT) {
            error = OPERATION_NONE;
        }
        String guidance;
        // A local resolution failure overrides every error and operation code.
        if (safe.resultCode == LOCAL_RESOLUTION_ERROR) {
            guidance = "Android's eSIM setup could not be opened. "
                    + "Check Android SIM settings, then return here to resolve the pending setup.";
        } else {
            // A recognised error takes precedence over the operation, so in the example above the
            // no-profiles text is shown even though operation 2 has its own guidance.
            switch (error) {
                case ERROR_CARRIER_LOCKED:
                    guidance = "This device is locked against this eSIM download. "
                            + "Contact support.";
                    break;
                case ERROR_INVALID_ACTIVATION_CODE:
                    guidance = "This activation code was not accepted. "
                            + "Contact support for a fresh eSIM.";
                    break;
                case ERROR_INVALID_CONFIRMATION_CODE:
                    guidance = "The provider requires a valid confirmation code for this eSIM. "
                            + "Contact support.";
                    break;
                case ERROR_INCOMPATIBLE_CARRIER:
                    guidance = "This eSIM is not compatible with this device. "
                            + "Contact support before trying again.";
                    break;
                case ERROR_EUICC_INSUFFICIENT_MEMORY:
                    guidance = "There is no room for another eSIM. "
                            + "Remove an unused profile in Android settings, then retry.";
                    break;
                case ERROR_TIME_OUT:
                case ERROR_CONNECTION_ERROR:
                    guidance = "Android could not reach the eSIM provider. "
                            + "Check the phone's internet connection and retry.";
                    break;
                case ERROR_EUICC_MISSING:
                case ERROR_SIM_MISSING:
                    guidance = "Android could not find a usable eSIM on this device.";
                    break;
                case ERROR_UNSUPPORTED_VERSION:
                    guidance = "This device's eSIM software is not compatible with the profile.";
                    break;
                case ERROR_INSTALL_PROFILE:
                    guidance = "The profile could not be installed. Check Android Settings > SIMs first; "
                            + "if it is absent, contact support.";
                    break;
                case ERROR_DISALLOWED_BY_PPR:
                    guidance = "The eSIM provider's policy prevented this installation. "
                            + "Contact support.";
                    break;
                case ERROR_ADDRESS_MISSING:
                    guidance = "The provider address is missing from this eSIM assignment. "
                            + "Contact support.";
                    break;
                case ERROR_CERTIFICATE_ERROR:
                    guidance = "Android could not verify the eSIM provider. Contact support.";
                    break;
                case ERROR_NO_PROFILES_AVAILABLE:
                    guidance = "This activation may already have been used or expired. "
                            + "Contact support for a fresh eSIM.";
                    break;
                case ERROR_INVALID_RESPONSE:
                    guidance = "The eSIM provider returned an invalid response. "
                            + "Wait a moment and retry.";
                    break;
                case ERROR_OPERATION_BUSY:
                    guidance = "Android's eSIM service is busy. Wait a moment and retry.";
                    break;
                case ERROR_INVALID_PORT:
                    guidance = "Android could not find an available eSIM slot. "
                            + "Check active SIMs in Settings and retry.";
                    break;
                // Unmatched errors, including 0, fall back to guidance chosen by operation.
                default:
                    guidance = guidanceForOperation(operation);
                    break;
            }
        }
        return new Presentation(guidance, buildSupportCode(safe));
    }

    @NonNull
    private static String guidanceForOperation(int operation) {
        // Operations 2 and 4 share one text; any other operation, including 0, gets the generic
        // message.
        switch (operation) {
            case OPERATION_SIM_SLOT:
            case OPERATION_SWITCH:
                return "The profile may have downloaded but could not be activated. "
                        + "Check Android Settings > SIMs before retrying.";
            case OPERATION_SMDX_SUBJECT_REASON_CODE:
                return "The eSIM provider refused this activation, often because it was already used or expired. "
                        + "Contact support.";
            default:
                return "Android could not finish the eSIM installation. "
                        + "Check Settings > SIMs, then contact support if it is absent.";
        }
    }

    /**
     * Joins the sanitized fields as ESIM-R<result>-O<operation>-E<error>-D<detail>, adding -S and
     * -Q only for SM-DX codes that survived sanitizing. For example, result 1, operation 10, error
     * 0, detail 0 and subject "8.1" give "ESIM-R1-O10-E0-D0-S8.1".
     */
    @NonNull
    private static String buildSupportCode(@NonNull Diagnostic diagnostic) {
        StringBuilder out = new StringBuilder(48);
        out.append("ESIM-R").append(intToken(diagnostic.resultCode));
        out.append("-O").append(diagnostic.operationCode);
        out.append("-E").append(diagnostic.errorCode);
        out.append("-D").append(intToken(diagnostic.detailedCode));
        if (diagnostic.smdxSubjectCode != null) {
            out.append("-S").append(diagnostic.smdxSubjectCode);
        }
        if (diagnostic.smdxReasonCode != null) {
            out.append("-Q").append(diagnostic.smdxReasonCode);
        }
        return out.toString();
    }

    /**
     * Negative values are written as N plus the magnitude so a minus sign never sits next to the
     * dash separators. Widening to long lets Integer.MIN_VALUE become "N2147483648" without
     * overflow.
     */
    @NonNull
    private static String intToken(int value) {
        return value < 0 ? "N" + (-(long) value) : Integer.toString(value);
    }

    /**
     * Holds one attempt's codes. The constructor is private, so within this class only sanitize
     * builds instances, and recordedAtMillis is the clamped nowMillis.
     */
    public static final class Diagnostic {
        public final int resultCode;
        public final int operationCode;
        public final int errorCode;
        public final int detailedCode;
        @Nullable public final String smdxSubjectCode;
        @Nullable public final String smdxReasonCode;
        public final long recordedAtMillis;

        private Diagnostic(
                int resultCode,
                int operationCode,
                int errorCode,
                int detailedCode,
                @Nullable String smdxSubjectCode,
                @Nullable String smdxReasonCode,
                long recordedAtMillis
        ) {
            this.resultCode = resultCode;
            this.operationCode = operationCode;
            this.errorCode = errorCode;
            this.detailedCode = detailedCode;
            this.smdxSubjectCode = smdxSubjectCode;
            this.smdxReasonCode = smdxReasonCode;
            this.recordedAtMillis = recordedAtMillis;
        }
    }

    /**
     * Output of present: one fixed guidance sentence from this class and the support code derived
     * from the sanitized Diagnostic.
     */
    public static final class Presentation {
        @NonNull public final String guidance;
        @NonNull public final String supportCode;

        private Presentation(@NonNull String guidance, @NonNull String supportCode) {
            this.guidance = guidance;
            this.supportCode = supportCode;
        }
    }
}
