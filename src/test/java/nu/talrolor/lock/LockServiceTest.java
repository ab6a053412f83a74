/*
 * Drives the lock service under Robolectric and checks which lock screens it starts as apps come
 * to the front. Each test begins from stored preferences in which com.example.mail is locked,
 * com.example.news is not, and the PIN method is chosen. Apps reach the front through the same
 * broadcast that the accessibility service sends, and unlocks arrive as a message broadcast. The
 * clock moves only through idle, so timed unlocks are tested by running the main looper forward.
 * Started activities are read from a queue: nextStarted removes an entry, while
 * peekNextStartedActivity leaves it for assertCoveredBy.
 */
package nu.talrolor.lock;

import static nu.talrolor.lock.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.List;

import nu.talrolor.lock.activity.MainActivity;
import nu.talrolor.lock.activity.OverlayPatternActivity;
import nu.talrolor.lock.activity.OverlayPinActivity;
import nu.talrolor.lock.service.MyAccessibilityService;
import nu.talrolor.lock.service.MyService;
import nu.talrolor.lock.utils.LockUtils;

@RunWith(RobolectricTestRunner.class)
// The service reads System.currentTimeMillis(): instrumented, it follows the test's clock.
@Config(instrumentedPackages = "nu.talrolor.lock.service")
public class LockServiceTest {

    /**
     * Kept so that tests can send the running service further start commands or check whether it
     * stopped itself.
     */
    private ServiceController<MyService> service;

    /**
     * Runs the looper 500 ms forward so that the receiver, and any lock screen it starts, have run
     * before the caller checks.
     */
    private static void comeToFront(String packageName, String className) {
        app().sendBroadcast(new Intent("nu.talrolor.lock.acc").putExtra("package", packageName).putExtra("classname", className));
        idle(500);
    }

    /** The lock screen that the service started, now in front in its turn. */
    private static void assertCoveredBy(Class<?> lockScreen) {
        // Taking the intent off the queue means the check that follows sees only what the service
        // starts once its own lock screen is in front, and that must be nothing.
        Intent lock = nextStarted();
        assertEquals(lockScreen.getName(), lock.getComponent().getClassName());
        comeToFront(app().getPackageName(), lockScreen.getName());
        assertNull(nextStarted());
    }

    /**
     * RecoveryTest sees the recovery screen broadcast this same action with successPackageName, so
     * it stands for a successful unlock of the mail app.
     */
    private static Intent unlock(int unlockIndex) {
        return new Intent("nu.talrolor.lock.message").setPackage(app().getPackageName())
                .putExtra("successPackageName", "com.example.mail").putExtra("unlockIndex", unlockIndex);
    }

    @Before
    public void startService() {
        // Entry i of the list is package "p"+i with lock flag "l"+i, and app_count says how many
        // entries to read.
        prefs("app_list").edit().putInt("app_count", 2).putString("p0", "com.example.mail").putBoolean("l0", true)
                .putString("p1", "com.example.news").putBoolean("l1", false).apply();
        prefs("app").edit().putBoolean("isPin", true).apply();
        // Flags 0, start id 1; later starts in the tests use ids 2 and 3.
        service = Robolectric.buildService(MyService.class, new Intent()).create().startCommand(0, 1);
        // The test's clock starts near zero: past the service's one second between two lock screens.
        idle(1000);
    }

    @Test
    public void aLockedAppInFrontIsCoveredUntilUnlockedForTheChosenTime() {
        comeToFront("com.example.news", "com.example.news.Main");
        assertNull(nextStarted());
        comeToFront("com.example.mail", "com.example.mail.Inbox");
        // Peeked, not taken, so that assertCoveredBy can still take the same intent.
        Intent lock = shadowOf(app()).peekNextStartedActivity();
        assertEquals("com.example.mail", lock.getStringExtra("packageName"));
        assertEquals("com.example.mail.Inbox", lock.getStringExtra("className"));
        assertCoveredBy(OverlayPinActivity.class);

        app().sendBroadcast(unlock(1));
        // Switching away and back during the unlock starts no lock screen.
        comeToFront("com.example.news", "com.example.news.Main");
        comeToFront("com.example.mail", "com.example.mail.Inbox");
        assertNull(nextStarted());
        // Since the unlock, 500 + 500 + 58,000 = 59,000 ms have passed and the app is still open;
        // at 60,500 ms it is covered without a new broadcast, so the service rechecks on its own.
        idle(58_000);
        assertNull(nextStarted());
        idle(1_500);
        assertCoveredBy(OverlayPinActivity.class);
    }

    @Test
    public void theScreenTurningOffEndsAnUnlock() {
        app().sendBroadcast(unlock(3));
        comeToFront("com.example.mail", "com.example.mail.Inbox");
        assertNull(nextStarted());
        PowerManager power = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        // The device reports itself non-interactive as well as broadcasting screen-off, as a real
        // one would.
        shadowOf(power).setIsInteractive(false);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        comeToFront("com.example.news", "com.example.news.Main");
        // Once the user is back, the mail app is covered again even though the unlock with index 3
        // had been sent.
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        comeToFront("com.example.mail", "com.example.mail.Inbox");
        assertCoveredBy(OverlayPinActivity.class);
    }

    @Test
    public void thePatternChoiceAndTheAppsOwnScreensAreKept() {
        prefs("app").edit().putBoolean("isPin", false).apply();
        // A second start with id 2 follows the preference change, and the test expects the pattern
        // choice to hold after it.
        service.startCommand(0, 2);
        comeToFront(app().getPackageName(), OverlayPinActivity.class.getName());
        assertNull(nextStarted());
        comeToFront("com.example.mail", "com.example.mail.Inbox");
        assertCoveredBy(OverlayPatternActivity.class);
    }

    /** Opens the app list with this start and hands the service the start that it sends. */
    private void openMain(Intent start) {
        MainActivity main = launch(MainActivity.class, start);
        // Robolectric only records the services that an activity starts, so the intent that
        // MainActivity sent is handed to the running service by hand.
        service.withIntent(shadowOf(main).getNextStartedService()).startCommand(0, 3);
    }

    @Test
    public void appLockIsLockedWhenOpenedFromTheLauncherButNotFromTheSetupsLastScreen() {
        // With the setup done and the permission granted, MainActivity stays open instead of
        // redirecting to the setup.
        prefs("app").edit().putBoolean("step3done", true).apply();
        grantPermission();
        openMain(launcher());
        comeToFront(app().getPackageName(), MainActivity.class.getName());
        assertEquals(app().getPackageName(), shadowOf(app()).peekNextStartedActivity().getStringExtra("packageName"));
        assertCoveredBy(OverlayPinActivity.class);

        // Passes the one second that the service keeps between two lock screens.
        idle(1000);
        // A plain explicit start, with no launcher action or category, stands for the start from
        // the setup's last screen.
        openMain(intent(MainActivity.class));
        comeToFront(app().getPackageName(), MainActivity.class.getName());
        assertNull(nextStarted());
    }

    @Test
    public void aStopMessageEndsTheWatch() {
        LockUtils.updateLockService(app(), true, false);
        // Runs what is already due on the main looper, so the service handles the message before
        // the check.
        idle(0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        comeToFront("com.example.mail", "com.example.mail.Inbox");
        assertNull(nextStarted());
    }

    @Test
    public void accessibilityServicePassesOnTheActivityInFront() {
        MyAccessibilityService accessibility = Robolectric.setupService(MyAccessibilityService.class);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(app().getPackageName());
        // The first event names a view class rather than an activity; the assertion below shows
        // that it is passed on to nobody.
        event.setClassName("android.widget.FrameLayout");
        accessibility.onAccessibilityEvent(event);
        event.setClassName(MainActivity.class.getName());
        accessibility.onAccessibilityEvent(event);
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Only one of the two events is broadcast: the one that names the activity.
        assertEquals(1, sent.size());
        assertEquals("nu.talrolor.lock.acc", sent.get(0).getAction());
        // The broadcast is limited to the app's own package.
        assertEquals(app().getPackageName(), sent.get(0).getPackage());
        assertEquals(app().getPackageName(), sent.get(0).getStringExtra("package"));
        assertEquals(MainActivity.class.getName(), sent.get(0).getStringExtra("classname"));
    }
}
