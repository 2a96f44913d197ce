package eu.pelnemex.conversations;

import android.app.Application;

import global.omemo.app.brand.BrandPalette;
import global.omemo.app.lock.AppLockGuard;

/** The app's process start: loads the brand palette before the first screen. */
public class Conversations extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        BrandPalette.init(this);
        AppLockGuard.attach(this);
    }
}
