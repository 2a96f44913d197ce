/*
 * Exposes the application Context from ContextUtils to native callers.
 */
package tvo.webrtc;

import android.content.Context;

public class ApplicationContextProvider {
    @CalledByNative
    public static Context getApplicationContext() {
        return ContextUtils.getApplicationContext();
    }
}
