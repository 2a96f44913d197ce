package eu.pelnemex.conversations.ui;

/** Work in progress: the chat core (issue 3) gives this screen its job. */
public class QrCodeScanningActivity extends XmppActivity {

    @Override
    protected void refreshUiReal() {}

    @Override
    protected void onBackendConnected() {}

    /** Asks for the camera and scans a QR code; the result comes to {@link #onQrCodeScanned}. (Chat core completes it.) */
    protected void requestPermissionAndScanQrCode() {}

    /** Called with the text of a scanned QR code. */
    public void onQrCodeScanned(String qrCode) {}
}
