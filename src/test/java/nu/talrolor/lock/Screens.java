package nu.talrolor.lock;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;
import java.util.Collections;

import nu.talrolor.lock.activity.MainActivity;
import nu.talrolor.lock.patternlock.PatternView;
import nu.talrolor.lock.service.MyAccessibilityService;

/** What the tests do as a user or as the system would. */
final class Screens {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static Intent intent(Class<?> screen) {
        return new Intent(app(), screen);
    }

    /** The start that the launcher gives App Lock. */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), MainActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The settings row of a preference key. */
    static View row(Activity host, String key) {
        return host.getWindow().getDecorView().findViewWithTag(key);
    }

    /** Closes the dialog in front with its OK button, as the user does. */
    static void clickOk() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        idle(0);
    }

    /** Turns the app's accessibility service on, the permission that the setup asks for. */
    static void grantPermission() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setComponentName(new ComponentName(app(), MyAccessibilityService.class));
        shadowOf((AccessibilityManager) app().getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
    }

    /** Gives the device a fingerprint sensor with one fingerprint enrolled. */
    static ShadowFingerprintManager enrollFingerprint() {
        ShadowFingerprintManager fingerprints = Shadow.extract(app().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        return fingerprints;
    }

    /** Draws through the dots of a 3 by 3 grid, numbered 0 to 8 row by row, and lifts the finger. */
    static void draw(PatternView view, int... dots) {
        long now = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i < dots.length; i++) {
            x = (dots[i] % 3 + 0.5f) * view.getWidth() / 3;
            y = (dots[i] / 3 + 0.5f) * view.getHeight() / 3;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
