package app.util;

import com.google.android.gms.ads.f_2;

public class AdsUtils {

    public static f_2.a_2 newBuilder() {
        return new f_2.a_2();
    }

    public static f_2 buildAdRequest() {
        return newBuilder().c();
    }
}
