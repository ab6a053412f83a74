package nu.talrolor.lock.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import nu.talrolor.lock.service.MyService;

/**
 * Helpers shared by the screens: the lock service, the error shake, fingerprint, keyboard and ads.
 */
public class LockUtils {

    private static final long AD_FREE_MILLIS = 60 * 60_000L;

    /**
     * Stops MyService through its control broadcast, or starts it so that it reloads the locked
     * apps and the PIN or pattern choice.
     */
    public static void updateLockService(Context context, boolean stop, boolean fromMain) {
        if (stop) {
            Intent intent = new Intent("nu.talrolor.lock.message");
            intent.setPackage(context.getPackageName());
            intent.putExtra("isStop", true);
            context.sendBroadcast(intent);
        } else {
            Intent intent = new Intent(context, MyService.class);
            intent.putExtra("isCallFromMain", fromMain);
            context.startService(intent);
        }
    }

    /**
     * A new short sideways shake each call, so that listeners set on one do not reach the next.
     */
    public static Animation shakeAnimation() {
        Animation shake = new TranslateAnimation(0, 20, 0, 0);
        shake.setDuration(500);
        shake.setInterpolator(new CycleInterpolator(4));
        return shake;
    }

    public static boolean isFingerprintAvailable(Context context) {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        return manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * A user who opened an ad sees none on the lock screens for the next hour.
     */
    public static void recordAdOpened(Context context) {
        context.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putLong("ad_opened", System.currentTimeMillis()).apply();
    }

    public static boolean isAdFree(SharedPreferences preferences) {
        return System.currentTimeMillis() - preferences.getLong("ad_opened", 0) < AD_FREE_MILLIS;
    }
}
