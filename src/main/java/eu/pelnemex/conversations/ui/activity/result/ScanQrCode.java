package eu.pelnemex.conversations.ui.activity.result;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import eu.pelnemex.conversations.ui.ScanQrCodeActivity;

/** Scans a QR code with {@link ScanQrCodeActivity}; the result is its text, or null when cancelled. */
public class ScanQrCode extends ActivityResultContract<Void, String> {

    @Override
    public Intent createIntent(Context context, Void input) {
        return new Intent(context, ScanQrCodeActivity.class);
    }

    @Override
    public String parseResult(int resultCode, Intent intent) {
        return resultCode == Activity.RESULT_OK && intent != null ? intent.getStringExtra("result") : null;
    }
}
