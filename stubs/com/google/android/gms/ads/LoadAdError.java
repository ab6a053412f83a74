// Plain stand-in for the mobile ads SDK's LoadAdError.
package com.google.android.gms.ads;

public class LoadAdError {
}
