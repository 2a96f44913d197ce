package global.omemo.app.miniapps.esim;

import java.util.List;
import java.util.Locale;

/**
 * Pure eSIM profile status rules.
 */
public final class EsimProfileRules {

    private EsimProfileRules() {}

    public static String normalizeProvider(String provider) {
        if (provider == null) return null;
        String trimmed = provider.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    public static boolean isTerminalStatus(String status) {
        if (status == null) return false;
        String s = status.trim().toLowerCase(Locale.ROOT);
        // Matching is by substring and case-insensitive, so for example "terminat" covers
        // "terminated" and "cancel" covers "cancelled".
        return s.contains("expired") || s.contains("depleted")
                || s.contains("terminat") || s.contains("cancel")
                || s.contains("revoked") || s.contains("refunded");
    }

    public static boolean isInstalledStatus(String status) {
        return status != null && "installed".equalsIgnoreCase(status.trim());
    }

    /**
     * This is the terminal list without "depleted": a depleted profile is terminal but is not
     * offered for removal.
     */
    public static boolean isRemovalEligibleStatus(String status) {
        if (status == null) return false;
        String s = status.trim().toLowerCase(Locale.ROOT);
        return s.contains("expired") || s.contains("terminat")
                || s.contains("cancel") || s.contains("revoked")
                || s.contains("refunded");
    }

    /**
     * Profiles not yet installed are installable. Installed profiles
     * only when marked reusable.
     */
    public static boolean canInstallAgain(EsimHub.Activation activation) {
        // Only an exact "installed" status, after trimming and ignoring case, blocks a reinstall.
        // Any other status, including null, allows it.
        return activation != null
                && (!isInstalledStatus(activation.status) || activation.reusable);
    }

    /**
     * When the live device state was checked, it decides; otherwise the
     * activation status does.
     */
    public static boolean canInstallOnThisDevice(String activationStatus,
            boolean installableOnDevice, boolean deviceChecked) {
        if (deviceChecked) return installableOnDevice;
        return !isInstalledStatus(activationStatus);
    }

    /** Removal is offered only to the owner and for removal-eligible statuses. */
    public static boolean canOfferRemoval(boolean ownedByThisBuyer,
            String status) {
        return ownedByThisBuyer && isRemovalEligibleStatus(status);
    }

    /**
     * Selects the current activation.
     *
     * <p>A row is taken when the server marked exactly one row current.
     * Otherwise the single row whose subscription key and ICCID both match
     * the summary is taken; none or several matches give null.
     */
    public static EsimHub.Activation selectCurrent(
            EsimHub.Summary summary, List<EsimHub.Activation> activations) {
        if (activations == null || activations.isEmpty()) return null;
        EsimHub.Activation marked = null;
        int markedCount = 0;
        for (EsimHub.Activation activation : activations) {
            if (activation != null && activation.current) {
                marked = activation;
                markedCount++;
            }
        }
        // If zero rows or several rows are marked current, the marks are ignored and identity
        // matching decides.
        if (markedCount == 1) return marked;

        if (summary == null) return null;
        String subscriptionKey = identity(summary.subscriptionKey);
        String iccid = identity(summary.iccid);
        // Blank identifiers count as missing, so a summary without both keys selects nothing.
        if (subscriptionKey == null || iccid == null) return null;
        EsimHub.Activation matched = null;
        for (EsimHub.Activation activation : activations) {
            if (activation == null
                    || !subscriptionKey.equals(identity(activation.subscriptionKey))
                    || !iccid.equals(identity(activation.iccid))) continue;
            // A second matching row makes the choice ambiguous, so the result is null.
            if (matched != null) return null;
            matched = activation;
        }
        return matched;
    }

    private static String identity(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
