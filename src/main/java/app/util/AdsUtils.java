/*
 * Builds Google Mobile Ads requests, either as a fresh builder or as an already built default
 * request.
 */
package app.util;

import com.google.android.gms.ads.AdRequest;

public class AdsUtils {

    public static AdRequest.Builder newBuilder() {
        return new AdRequest.Builder();
    }

    public static AdRequest buildAdRequest() {
        return newBuilder().build();
    }
}
