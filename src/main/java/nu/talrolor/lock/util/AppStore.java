package nu.talrolor.lock.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nu.talrolor.lock.applist.AppInfo;

/**
 * The app-wide list of launchable apps that the app list shows by position. Its order is the one of
 * the "p"+i and "l"+i keys in the "app_list" preferences that MyService reads.
 */
public class AppStore {

    private static final AppStore instance = new AppStore();

    private List<AppInfo> apps = new ArrayList<>();

    public static AppStore getInstance() {
        return instance;
    }

    public List<AppInfo> getApps() {
        return apps;
    }

    /**
     * Lists the launchable apps but this one, sorted by label, keeps each app's locked flag by package
     * name and writes the list back in its new order.
     */
    public void load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("app_list", Context.MODE_PRIVATE);
        Set<String> locked = new HashSet<>();
        for (int i = 0; i < prefs.getInt("app_count", 0); i++) {
            if (prefs.getBoolean("l" + i, false)) {
                locked.add(prefs.getString("p" + i, ""));
            }
        }
        PackageManager pm = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Set<String> seen = new HashSet<>();
        seen.add(context.getPackageName());
        List<AppInfo> list = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            String pkg = info.activityInfo.packageName;
            if (seen.add(pkg)) {
                list.add(new AppInfo(info.activityInfo.applicationInfo.uid, pkg,
                        info.loadLabel(pm).toString(), locked.contains(pkg)));
            }
        }
        Collections.sort(list, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                return a.getLabel().compareToIgnoreCase(b.getLabel());
            }
        });
        SharedPreferences.Editor editor = prefs.edit().putInt("app_count", list.size());
        for (int i = 0; i < list.size(); i++) {
            editor.putString("p" + i, list.get(i).getPackageName()).putBoolean("l" + i, list.get(i).isLocked());
        }
        editor.apply();
        apps = list;
    }
}
