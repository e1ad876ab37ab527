package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' FullScreenContentCallback under its shrunk name. */
public abstract class k {
    public void a() {
    }

    public void b(a_2 error) {
    }

    public void d() {
    }
}
