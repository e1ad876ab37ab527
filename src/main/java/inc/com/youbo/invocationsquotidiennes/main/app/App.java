/*
 * Holds process-wide state for the app. It keeps the Application instance and a CacheProxy built
 * on the first getProxy call. At startup it applies the saved night-mode setting from the default
 * shared preferences.
 */
package inc.com.youbo.invocationsquotidiennes.main.app;

import android.app.Activity;
import android.app.Application;

import androidx.preference.PreferenceManager;

import app.util.AppHelper;
import app.util.InterstitialAdManager;
import inc.com.youbo.invocationsquotidiennes.pro.R;
import local.proxy.CacheProxy;

public class App extends Application {
    /**
     * Null until onCreate runs.
     */
    private static App instance;
    private static CacheProxy proxy;

    public static App getInstance() {
        return instance;
    }

    /** The audio streaming proxy, made on first use. */
    public static CacheProxy getProxy() {
        if (proxy == null) proxy = new CacheProxy();
        return proxy;
    }

    /**
     * Delegates to the interstitial manager built for the given activity, which schedules its next
     * ad load.
     */
    public static void initializeAds(Activity activity) {
        InterstitialAdManager.getInstance(activity).scheduleReload();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppHelper.applyNightModePreference(getString(R.string.key_night_mode_global),
                PreferenceManager.getDefaultSharedPreferences(this));
    }
}
