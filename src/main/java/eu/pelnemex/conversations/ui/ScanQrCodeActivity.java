package eu.pelnemex.conversations.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Scans a QR code: decodes the frames that the camera hands in until one holds a code, then returns
 * its text as the result extra {@code result}.
 */
public class ScanQrCodeActivity extends AppCompatActivity {

    /** Where frames come from; the device's camera, or a stand-in where there is none. */
    public interface Camera {
        /** The next frame, or null when there is none yet. */
        Bitmap nextFrame();
    }

    public static Camera camera;

    private static final long FRAME_INTERVAL_MS = 100;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scan = this::scanFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (camera == null) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(scan);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(scan);
        super.onPause();
    }

    private void scanFrame() {
        final Bitmap frame = camera == null ? null : camera.nextFrame();
        final String text = frame == null ? null : decode(frame);
        if (text == null) {
            handler.postDelayed(scan, FRAME_INTERVAL_MS);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("result", text));
        finish();
    }

    /** The text of the QR code in {@code frame}, or null when it holds none. */
    public static String decode(Bitmap frame) {
        final int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        try {
            final Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(frame.getWidth(), frame.getHeight(), pixels))));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
