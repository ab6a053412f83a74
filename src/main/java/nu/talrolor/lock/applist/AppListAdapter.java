/*
 * Builds list rows from the app list held by AppStore, reusing AppItemView instances the list
 * recycles and alternating row background colours.
 */
package nu.talrolor.lock.applist;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import nu.talrolor.lock.util.AppStore;

public class AppListAdapter extends BaseAdapter {

    private Context context;
    private PackageManager packageManager;

    public AppListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, giving zero rows.
        return AppStore.getInstance().getApps() != null ? AppStore.getInstance().getApps().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the AppInfo; callers look the app up in AppStore.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AppItemView item;
        if (convertView != null) {
            item = (AppItemView) convertView;
        } else {
            item = new AppItemView(context);
        }
        AppInfo ai = AppStore.getInstance().getApps().get(position);
        // Fetched on first use and kept for later rows.
        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }
        // Position is set before setIsLock because the checkbox listener, which setIsLock can
        // trigger, uses it as the list index and preference key.
        item.setPosition(position);
        item.loadIcon(packageManager, ai.getPackageName());
        item.setAppName(ai.getLabel());
        item.setIsLock(ai.isLocked());

        // Set Background color for the row in odd and even positions
        if (position % 2 == 0) {
            item.setBackgroundColor(Color.rgb(250, 250, 250));
        } else {
            item.setBackgroundColor(Color.WHITE);
        }
        return item;
    }
}
