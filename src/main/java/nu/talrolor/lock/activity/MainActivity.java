package nu.talrolor.lock.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import nu.talrolor.lock.R;
import nu.talrolor.lock.applist.AppListAdapter;
import nu.talrolor.lock.screens.PermissionStepFragment;
import nu.talrolor.lock.service.CheckPermissionService;
import nu.talrolor.lock.service.MyService;
import nu.talrolor.lock.util.AppStore;
import nu.talrolor.lock.utils.LockUtils;

/**
 * The launcher: the setup until it is done, then the list of apps to lock.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);
        if (!prefs.getBoolean("step3done", false)) {
            // Setup goes on at the first step not done.
            Intent setup = new Intent(this, FragmentContainerActivity.class);
            if (prefs.getBoolean("step2done", false)) {
                setup.putExtra("fragment", FragmentContainerActivity.QUESTIONS);
            } else if (prefs.getBoolean("step1done", false)) {
                setup.putExtra("fragment", FragmentContainerActivity.METHOD);
            }
            startActivity(setup);
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        AppStore.getInstance().load(this);
        ((ListView) findViewById(R.id.lvApps)).setAdapter(new AppListAdapter(this));
        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settings = new Intent(MainActivity.this, FragmentContainerActivity.class);
                settings.putExtra("fragment", FragmentContainerActivity.SETTINGS);
                startActivity(settings);
            }
        });
        // Only a start from inside the app's task (the setup's last screen) spares App Lock its own lock.
        LockUtils.updateLockService(this, false, (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0);
        if (!PermissionStepFragment.hasUsageAccess(this)) {
            // The service brings this screen back once the permission is granted.
            startActivity(new Intent(MyService.isAndroidQOrLater
                    ? Settings.ACTION_ACCESSIBILITY_SETTINGS : Settings.ACTION_USAGE_ACCESS_SETTINGS));
            startService(new Intent(this, CheckPermissionService.class).putExtra("callfrommain", true));
        }
    }
}
