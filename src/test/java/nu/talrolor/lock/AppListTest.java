/*
 * Checks with Robolectric that the app list, built by AppStore from launchable activities, is
 * sorted by label, and that toggling a row writes its lock flag to the "app_list" preferences at
 * that row's position. Two fake launchable apps are registered before each test. The second test
 * checks that a reload carries each lock by package name and drops entries for packages no longer
 * installed.
 */
package nu.talrolor.lock;

import static nu.talrolor.lock.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nu.talrolor.lock.activity.MainActivity;
import nu.talrolor.lock.applist.AppInfo;
import nu.talrolor.lock.service.MyService;
import nu.talrolor.lock.util.AppStore;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    private static void install(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    @Before
    public void installApps() {
        // The labels "Zebra" and lowercase "mail" test the case-blind sort: mail lands at index 0
        // and Zebra at 1.
        install("com.example.zebra", "Zebra");
        install("com.example.mail", "mail");
    }

    @Test
    public void rowsShowTheInstalledAppsAndTappingANameLocksIt() {
        prefs("app").edit().putBoolean("step3done", true).apply();
        grantPermission();
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        // The first service started is MainActivity's start of MyService, marked isCallFromMain
        // true.
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(MyService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("isCallFromMain", false));

        ListView list = main.findViewById(R.id.lvApps);
        assertEquals(2, list.getCount());
        TextView name = list.getChildAt(1).findViewById(R.id.tvAppName);
        assertEquals("Zebra", name.getText().toString());
        // Tapping the name toggles the lock: the flag lands under l1 and p1 because Zebra is at
        // position 1, and the service is started again, now with isCallFromMain false.
        name.performClick();
        assertTrue(prefs("app_list").getBoolean("l1", false));
        assertEquals("com.example.zebra", prefs("app_list").getString("p1", null));
        assertTrue(AppStore.getInstance().getApps().get(1).isLocked());
        assertFalse(shadowOf(main).getNextStartedService().getBooleanExtra("isCallFromMain", true));

        // A second tap on the same name turns the flag back off.
        name.performClick();
        assertFalse(prefs("app_list").getBoolean("l1", true));
    }

    @Test
    public void reloadingKeepsEachLockByPackageInTheNewOrder() {
        // Stored state: zebra locked at 0 and an uninstalled package locked at 1. After load, mail
        // takes position 0 unlocked, zebra moves to 1 still locked, and the uninstalled entry is
        // dropped, so app_count is 2 because two apps are installed.
        prefs("app_list").edit().putInt("app_count", 2)
                .putString("p0", "com.example.zebra").putBoolean("l0", true)
                .putString("p1", "com.example.gone").putBoolean("l1", true).apply();
        AppStore.getInstance().load(app());
        AppInfo first = AppStore.getInstance().getApps().get(0);
        assertEquals("com.example.mail", first.getPackageName());
        assertFalse(first.isLocked());
        assertTrue(AppStore.getInstance().getApps().get(1).isLocked());
        assertEquals(2, prefs("app_list").getInt("app_count", 0));
        assertEquals("com.example.zebra", prefs("app_list").getString("p1", null));
        assertTrue(prefs("app_list").getBoolean("l1", false));
        assertFalse(prefs("app_list").getBoolean("l0", true));
    }
}
