package app.ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Ad requests for the lock screens and the settings.
 */
public class AdHelper {

    public static AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Loads an interstitial; a missing context or a failing load leaves the callback uncalled.
     */
    public static void loadAdSafely(Context context, String adUnitId, InterstitialAdLoadCallback callback) {
        if (context == null) {
            return;
        }
        try {
            InterstitialAd.load(context, adUnitId, buildAdRequest(), callback);
        } catch (Exception e) {
            // no ad
        }
    }
}
