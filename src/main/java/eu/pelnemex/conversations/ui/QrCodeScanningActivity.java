package eu.pelnemex.conversations.ui;

import androidx.activity.result.ActivityResultLauncher;

import eu.pelnemex.conversations.ui.activity.result.ScanQrCode;

/** Base of the screens that scan QR codes: the scanner's text comes to {@link #onQrCodeScanned}. */
public abstract class QrCodeScanningActivity extends XmppActivity {

    private final ActivityResultLauncher<Void> scanner =
            registerForActivityResult(new ScanQrCode(), text -> {
                if (text != null) onQrCodeScanned(text);
            });

    /** Opens the scanner, which asks for the camera. */
    protected void requestPermissionAndScanQrCode() {
        scanner.launch(null);
    }

    /** Called with the text of a scanned QR code. */
    public abstract void onQrCodeScanned(String qrCode);
}
