/*
 * Exercises the overlay lock screens for a locked app: a wrong PIN or pattern, an unlock with the
 * right one, fingerprint unlock, the hidden-pattern setting, the forgot button, and when the ad
 * shows and counts as a click. An unlock is recognised by the last broadcast on the app's
 * "nu.talrolor.lock.message" action, which carries the unlocked package and the chosen unlock time
 * index.
 */
package nu.talrolor.lock;

import static nu.talrolor.lock.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.Arrays;
import java.util.List;

import nu.talrolor.lock.activity.FragmentContainerActivity;
import nu.talrolor.lock.activity.OverlayPatternActivity;
import nu.talrolor.lock.activity.OverlayPinActivity;
import nu.talrolor.lock.patternlock.PatternUtils;
import nu.talrolor.lock.patternlock.PatternView;
import nu.talrolor.lock.pinlock.PinEncoder;

@RunWith(RobolectricTestRunner.class)
// LockUtils reads System.currentTimeMillis(): instrumented, it follows the test's clock.
@Config(instrumentedPackages = "nu.talrolor.lock.utils")
public class LockScreenTest {

    /**
     * Opens a lock screen with the packageName extra and a className of packageName + ".Main".
     */
    private static <T extends Activity> T lock(Class<T> screen, String packageName) {
        return launch(screen, intent(screen).putExtra("packageName", packageName).putExtra("className", packageName + ".Main"));
    }

    private static void assertUnlocked(Activity screen, String packageName, int unlockIndex) {
        assertTrue(screen.isFinishing());
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Only the last broadcast is checked, so earlier ones sent in the same test do not count.
        Intent unlock = sent.get(sent.size() - 1);
        assertEquals("nu.talrolor.lock.message", unlock.getAction());
        assertEquals(packageName, unlock.getStringExtra("successPackageName"));
        assertEquals(unlockIndex, unlock.getIntExtra("unlockIndex", -1));
    }

    @Test
    public void pinScreenRefusesAWrongPinAndUnlocksWithTheRightOneForTheChosenTime() {
        // The PIN is stored in the same encoded form that the PIN setup screen writes.
        prefs("app").edit().putString("pin", PinEncoder.encodeBase64("1234")).apply();
        OverlayPinActivity screen = lock(OverlayPinActivity.class, "com.example.mail");
        EditText pin = screen.findViewById(R.id.etPin);
        pin.setText("1111");
        // The editor's done action submits the wrong PIN: the screen stays open, shows tvWrongPIN
        // and empties the field.
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvWrongPIN).getVisibility());
        assertEquals("", pin.getText().toString());
        assertFalse(screen.isFinishing());

        ((Spinner) screen.findViewById(R.id.spUnlockTime)).setSelection(2);
        // Once idle, selection 2 has been stored as unlockIndex.
        idle(0);
        assertEquals(2, prefs("app").getInt("unlockIndex", 0));
        // No confirm is sent here: setting the right PIN alone unlocks, with the chosen index 2 in
        // the broadcast.
        pin.setText("1234");
        assertUnlocked(screen, "com.example.mail", 2);
    }

    @Test
    public void aFingerprintUnlocksOnlyWhenTurnedOn() {
        ShadowFingerprintManager fingerprints = enrollFingerprint();
        // With a fingerprint enrolled but use_fingerprint not set, the fingerprint icon stays
        // gone.
        assertEquals(View.GONE, lock(OverlayPinActivity.class, "com.example.mail").findViewById(R.id.ivFingerprint).getVisibility());

        prefs("app").edit().putBoolean("use_fingerprint", true).apply();
        OverlayPinActivity screen = lock(OverlayPinActivity.class, "com.example.mail");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivFingerprint).getVisibility());
        // A successful scan unlocks with unlockIndex 0, since this test stores no index.
        fingerprints.authenticationSucceeds();
        assertUnlocked(screen, "com.example.mail", 0);
    }

    @Test
    public void patternScreenRefusesAWrongPatternAndUnlocksWithTheRightOne() {
        // The stored pattern is the top row plus the dot below its right end, drawn as indices 0,
        // 1, 2, 5; unlockIndex 1 is preset to check that it reaches the broadcast.
        prefs("app").edit().putInt("unlockIndex", 1).putString("pattern", PatternUtils.patternToString(Arrays.asList(
                new PatternView.Cell(0, 0), new PatternView.Cell(0, 1), new PatternView.Cell(0, 2), new PatternView.Cell(1, 2)))).apply();
        OverlayPatternActivity screen = lock(OverlayPatternActivity.class, "com.example.mail");
        PatternView view = screen.findViewById(R.id.patternView);
        TextView message = screen.findViewById(R.id.tvMessage);
        // No visible_pattern value is set, so the line is visible.
        assertFalse(view.isInStealthMode());
        // 0, 1, 2, 4 ends on the centre dot instead, so it is wrong.
        draw(view, 0, 1, 2, 4);
        assertTrue(view.isWrong());
        assertEquals(screen.getString(R.string.wrong_pattern), message.getText().toString());
        assertFalse(screen.isFinishing());
        // After one second, the reset posted by BasePatternActivity has cleared the red state and
        // restored the prompt.
        idle(1000);
        assertFalse(view.isWrong());
        assertEquals(screen.getString(R.string.draw_pattern), message.getText().toString());

        draw(view, 0, 1, 2, 5);
        assertUnlocked(screen, "com.example.mail", 1);
    }

    @Test
    public void theHiddenPatternSettingHidesTheLine() {
        prefs("app").edit().putBoolean("visible_pattern", false).apply();
        PatternView view = lock(OverlayPatternActivity.class, "com.example.mail").findViewById(R.id.patternView);
        assertTrue(view.isInStealthMode());
    }

    @Test
    public void forgotOpensTheRecoveryForTheLockedApp() {
        OverlayPatternActivity screen = lock(OverlayPatternActivity.class, "com.example.mail");
        screen.findViewById(R.id.btnForgotPassword).performClick();
        // The recovery screen is FragmentContainerActivity with "forgot", and its getTargetPackage
        // reads back this packageName extra.
        Intent recovery = nextStarted();
        assertEquals(FragmentContainerActivity.class.getName(), recovery.getComponent().getClassName());
        assertEquals("forgot", recovery.getStringExtra("fragment"));
        assertEquals("com.example.mail", recovery.getStringExtra("packageName"));
        assertTrue(screen.isFinishing());
    }

    /** Lifts a finger at (x, y) of the window: does the screen take it for a tap on the ad? */
    private static boolean tapIsAdClick(Activity screen, float x, float y) {
        // Clearing first means that any broadcast read below comes from this tap alone.
        shadowOf(app()).clearBroadcastIntents();
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP, with no down before it, is what the screen judges by.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Only the first broadcast after the tap is read, for its isJustClickAds flag.
        return !sent.isEmpty() && sent.get(0).getBooleanExtra("isJustClickAds", false);
    }

    @Test
    public void onlyATapOnTheAdCountsAsAnAdClick() {
        // With a clock under 3,600,000 ms, now minus the default ad_opened of 0 would be under an
        // hour, so LockUtils.isAdFree would be true; a date-sized clock avoids that.
        SystemClock.setCurrentTimeMillis(1_797_000_000_000L);
        OverlayPinActivity screen = lock(OverlayPinActivity.class, "com.example.mail");
        idle(0);
        View ad = screen.findViewById(R.id.ad_view);
        int[] at = new int[2];
        ad.getLocationInWindow(at);
        // A point near the window's top-left corner must not count, while the ad's centre in
        // window coordinates must.
        assertFalse(tapIsAdClick(screen, 20, 20));
        assertTrue(tapIsAdClick(screen, at[0] + ad.getWidth() / 2f, at[1] + ad.getHeight() / 2f));
    }

    @Test
    public void theAdShowsForAnotherAppsLockButNotForThisAppsNorWithinAnHourOfOpeningOne() {
        // The test's wall clock starts near zero: set it to a date, as on a device.
        long now = 1_797_000_000_000L;
        SystemClock.setCurrentTimeMillis(now);
        View ad = lock(OverlayPinActivity.class, "com.example.mail").findViewById(R.id.ad_view);
        idle(0);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The lock on this app's own package shows no ad.
        View own = lock(OverlayPatternActivity.class, app().getPackageName()).findViewById(R.id.ad_view);
        idle(0);
        assertNotEquals(View.VISIBLE, own.getVisibility());

        ad.performClick();
        // A clicked ad hides at once.
        assertEquals(View.GONE, ad.getVisibility());
        // The 59 and 61 minute checks bracket LockUtils's hour: 59 * 60,000 = 3,540,000 ms is
        // under AD_FREE_MILLIS of 3,600,000, and 3,660,000 is over it.
        SystemClock.setCurrentTimeMillis(now + 59 * 60_000L);
        View next = lock(OverlayPatternActivity.class, "com.example.mail").findViewById(R.id.ad_view);
        idle(0);
        assertNotEquals(View.VISIBLE, next.getVisibility());
        SystemClock.setCurrentTimeMillis(now + 61 * 60_000L);
        next = lock(OverlayPatternActivity.class, "com.example.mail").findViewById(R.id.ad_view);
        idle(0);
        assertEquals(View.VISIBLE, next.getVisibility());
    }
}
