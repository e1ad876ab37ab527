package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' AdRequest under its shrunk name. */
public class f_2 extends AdRequest {
    public static class a_2 extends AdRequest.Builder {
        public f_2 c() {
            return new f_2();
        }
    }
}
