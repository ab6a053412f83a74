/*
 * Renders one row of the app list: an icon, a name and a lock checkbox inflated from
 * app_list_item. AppListAdapter fills a row through setPosition, loadIcon, setAppName and
 * setIsLock. The checkbox listener then uses the stored position to save the state in the
 * "app_list" preferences and to update the matching AppInfo in AppStore.
 */
package nu.talrolor.lock.applist;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import nu.talrolor.lock.R;
import nu.talrolor.lock.util.AppStore;
import nu.talrolor.lock.utils.LockUtils;

public class AppItemView extends LinearLayout {

    private Context context;
    private ImageView iconView;
    private TextView nameView;
    /**
     * Index into AppStore's app list and suffix of the preference key; the checkbox listener reads
     * it, so it must hold the row's position before the box changes.
     */
    private int position = AbsListView.INVALID_POSITION;

    private AppCompatCheckBox lockBox;

    public AppItemView(Context context) {
        super(context);
        this.context = context;
        inflateLayout();
        bindViews();
    }

    private void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.app_list_item, this);
        }
    }

    private void bindViews() {
        iconView = (ImageView) findViewById(R.id.ivAppIcon);
        nameView = (TextView) findViewById(R.id.tvAppName);
        // Tapping the name clicks the checkbox, which toggles it and runs the same listener as a
        // direct tap.
        nameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                lockBox.performClick();
            }
        });

        lockBox = (AppCompatCheckBox) findViewById(R.id.tbLock);
        lockBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // A tag marks a programmatic change made by setIsLock
                if (compoundButton.getTag() == null) {
                    // Only user toggles refresh the lock service; a programmatic change just
                    // clears the tag so the next user toggle counts as one.
                    LockUtils.updateLockService(context, false, false);
                } else {
                    compoundButton.setTag(null);
                }
                // The key is "l" plus the position, so row 3 is saved as "l3".
                context.getSharedPreferences("app_list", Context.MODE_PRIVATE)
                        .edit().putBoolean("l" + position, b).apply();
                AppStore.getInstance().getApps().get(position).setLocked(b);
            }
        });
    }

    public void loadIcon(PackageManager packageManager, String packageName) {
        try {
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(packageManager.getApplicationIcon(packageName));
            // A null model makes Glide show the placeholder, which here is the app's own icon.
            Glide.with(this).load(null).apply(requestOptions).into(iconView);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            iconView.setImageDrawable(packageManager.getDefaultActivityIcon());
        }
    }

    public void setAppName(String label) {
        nameView.setText(label);
    }

    public void setIsLock(boolean flag) {
        // Equal values are skipped because setChecked with the current value fires no listener, so
        // a tag set here would stay and hide the next user toggle from the lock-service update.
        if (lockBox.isChecked() != flag) {
            lockBox.setTag(true);
            lockBox.setChecked(flag);
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
