package androidx.work.impl.utils;

import android.app.Application;
import android.net.NetworkRequest;
import android.util.Log;

import androidx.work.Logger$LogcatLogger;

/**
 * Builds platform network requests and reads the process name; each result passes a non-null check
 * before it is returned.
 */
public abstract class Api28Impl {
    public static NetworkRequestCompat createNetworkRequestCompat$work_runtime_release(int[] capabilities, int[] transports) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        for (int capability : capabilities) {
            // An unsupported capability throws IllegalArgumentException; it is logged and skipped
            // so the remaining capabilities still apply.
            try {
                builder.addCapability(capability);
            } catch (IllegalArgumentException e) {
                Logger$LogcatLogger logger = Logger$LogcatLogger.get();
                // Level 5 is Log.WARN, so the warning appears only when logging is at warn or
                // finer.
                if (logger.mLoggingLevel <= 5) {
                    Log.w(NetworkRequestCompat.TAG, "Ignoring adding capability '" + capability + "'", e);
                }
            }
        }
        // Drop the builder's default capabilities unless they were requested explicitly
        for (int defaultCapability : EnqueueUtilsKt.defaultCapabilities) {
            boolean requested = false;
            for (int capability : capabilities) {
                if (defaultCapability == capability) {
                    requested = true;
                }
            }
            if (!requested) {
                try {
                    builder.removeCapability(defaultCapability);
                } catch (IllegalArgumentException e) {
                    Logger$LogcatLogger logger = Logger$LogcatLogger.get();
                    if (logger.mLoggingLevel <= 5) {
                        Log.w(NetworkRequestCompat.TAG, "Ignoring removing default capability '" + defaultCapability + "'", e);
                    }
                }
            }
        }
        // Transport types are not guarded, so an invalid one throws out of this method.
        for (int transport : transports) {
            builder.addTransportType(transport);
        }
        NetworkRequest request = builder.build();
        // getClass() serves as a null check and throws NullPointerException on null.
        request.getClass();
        return new NetworkRequestCompat(request);
    }

    public static boolean hasCapability$work_runtime_release(NetworkRequest networkRequest, int i) {
        networkRequest.getClass();
        return networkRequest.hasCapability(i);
    }

    public static boolean hasTransport$work_runtime_release(NetworkRequest networkRequest, int i) {
        networkRequest.getClass();
        return networkRequest.hasTransport(i);
    }

    public static String getProcessName() {
        String processName = Application.getProcessName();
        // Throws NullPointerException rather than returning a null name.
        processName.getClass();
        return processName;
    }
}
