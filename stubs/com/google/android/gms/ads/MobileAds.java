// Plain stand-in for the mobile ads SDK (not served): there is no ad service, so this does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }
}
