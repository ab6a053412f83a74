/*
 * Walks the first-run setup, in which MainActivity sends the user to FragmentContainerActivity
 * until step1done, step2done and step3done are set in the "app" preferences. Step one needs the
 * accessibility permission, step two picks a method, and step three stores the security questions.
 * Screens that Robolectric only records as started are launched by hand from the intents that were
 * sent, and results are handed back with receiveResult. CheckPermissionService is tested on its
 * own by running the main looper forward and granting the permission partway through.
 */
package nu.talrolor.lock;

import static nu.talrolor.lock.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import nu.talrolor.lock.activity.FragmentContainerActivity;
import nu.talrolor.lock.activity.MainActivity;
import nu.talrolor.lock.pinlock.PinLockActivity;
import nu.talrolor.lock.service.CheckPermissionService;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @Test
    public void freshInstallGoesThroughTheSetupToTheAppList() {
        MainActivity first = launch(MainActivity.class, launcher());
        // On a fresh install MainActivity closes and starts the setup host, which nextStarted then
        // takes.
        assertTrue(first.isFinishing());
        FragmentContainerActivity host = launch(FragmentContainerActivity.class, nextStarted());
        // The permission is granted before Next, so the first step passes at once.
        grantPermission();
        host.findViewById(R.id.fabNext).performClick();
        assertTrue(prefs("app").getBoolean("step1done", false));

        host.findViewById(R.id.vPin).performClick();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        PinLockActivity pin = launch(PinLockActivity.class, request.intent);
        // The same PIN is entered twice, once to choose it and once to confirm it.
        for (int i = 0; i < 2; i++) {
            ((EditText) pin.findViewById(R.id.etPin)).setText("2580");
            pin.findViewById(R.id.btnConfirm).performClick();
        }
        // Only after the dialog's OK does the PIN screen report RESULT_OK.
        clickOk();
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        // The host receives the result by hand, as the PIN screen ran separately.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(prefs("app").getBoolean("step2done", false));

        ((EditText) host.findViewById(R.id.etAnswer1)).setText("Rex");
        ((EditText) host.findViewById(R.id.etAnswer2)).setText("Oslo");
        host.findViewById(R.id.btnConfirm).performClick();
        clickOk();
        assertTrue(prefs("app").getBoolean("step3done", false));
        // With the questions stored, the host closes and starts MainActivity, which now stays open
        // and shows the app list.
        assertTrue(host.isFinishing());

        MainActivity main = launch(MainActivity.class, nextStarted());
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.lvApps));
    }

    @Test
    public void setupGoesOnAtTheFirstStepNotDone() {
        prefs("app").edit().putBoolean("step1done", true).apply();
        launch(MainActivity.class, intent(MainActivity.class));
        // With only step one done, the setup resumes at the method choice.
        assertNotNull(launch(FragmentContainerActivity.class, nextStarted()).findViewById(R.id.vPattern));

        prefs("app").edit().putBoolean("step2done", true).apply();
        launch(MainActivity.class, intent(MainActivity.class));
        // With step two done as well, it resumes at the questions.
        assertNotNull(launch(FragmentContainerActivity.class, nextStarted()).findViewById(R.id.spQuestion1));
    }

    @Test
    public void withoutThePermissionTheWelcomeLeadsToThePermissionStep() {
        FragmentContainerActivity host = launch(FragmentContainerActivity.class, intent(FragmentContainerActivity.class));
        host.findViewById(R.id.fabNext).performClick();
        assertNotNull(host.findViewById(R.id.btnGoToSettings));
        assertFalse(prefs("app").getBoolean("step1done", false));
        // Without the permission, step one stays undone, the host shows a way to the settings, and
        // CheckPermissionService is started.
        assertEquals(CheckPermissionService.class.getName(),
                shadowOf(host).getNextStartedService().getComponent().getClassName());

        grantPermission();
        host.findViewById(R.id.fabNext).performClick();
        assertNotNull(host.findViewById(R.id.vPin));
        assertTrue(prefs("app").getBoolean("step1done", false));
    }

    @Test
    public void mainScreenWithoutThePermissionOpensItsSettingsAndWaitsForIt() {
        prefs("app").edit().putBoolean("step3done", true).apply();
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        assertFalse(main.isFinishing());
        // Setup is done but the permission is missing: MainActivity stays open and opens the
        // accessibility settings.
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
        Intent waiting = null;
        // Several services may have been started, so the queue is drained and the last
        // CheckPermissionService start is kept.
        for (Intent started; (started = shadowOf(main).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(CheckPermissionService.class.getName())) {
                waiting = started;
            }
        }
        assertTrue(waiting.getBooleanExtra("callfrommain", false));
    }

    @Test
    public void checkPermissionServiceBringsBackTheScreenThatAskedOnceGranted() {
        Robolectric.buildService(CheckPermissionService.class, new Intent().putExtra("callfrommain", true))
                .create().startCommand(0, 1);
        // For 3 s without the permission, nothing is started.
        idle(3000);
        assertNull(nextStarted());
        grantPermission();
        idle(600);
        // Within 600 ms of the grant, with no other trigger, the service brings back MainActivity
        // because callfrommain was set.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Without callfrommain, and with the permission still granted from above, the service
        // opens step one of the setup with noaddfragment set.
        Robolectric.buildService(CheckPermissionService.class, new Intent()).create().startCommand(0, 2);
        idle(1000);
        Intent step = nextStarted();
        assertEquals(FragmentContainerActivity.class.getName(), step.getComponent().getClassName());
        assertEquals("step1", step.getStringExtra("fragment"));
        assertTrue(step.getBooleanExtra("noaddfragment", false));
        // The setup was closed meanwhile: the screen that opens goes on with the setup.
        FragmentContainerActivity host = launch(FragmentContainerActivity.class, step);
        idle(1500);
        assertNotNull(host.findViewById(R.id.vPin));
    }
}
