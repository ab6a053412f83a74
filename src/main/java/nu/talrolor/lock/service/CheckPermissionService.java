/*
 * Polls, after a one-second start delay and then every half second, until PermissionStepFragment
 * reports usage access, then opens either MainActivity or FragmentContainerActivity on its step1
 * fragment and stops itself. The choice depends on the callfrommain extra read in onStartCommand,
 * which runs before the first delayed check.
 */
package nu.talrolor.lock.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import nu.talrolor.lock.activity.FragmentContainerActivity;
import nu.talrolor.lock.activity.MainActivity;
import nu.talrolor.lock.screens.PermissionStepFragment;

// service to wait until permission is given

public class CheckPermissionService extends Service {

    private Handler handler;
    private Runnable checkRunnable;
    private boolean fromMain=false;

    @Override
    public void onCreate() {
        handler = new Handler();
        checkRunnable = new Runnable() {
            @Override
            public void run() {
                if (PermissionStepFragment.hasUsageAccess(CheckPermissionService.this)) {
                    Intent intent;
                    if (fromMain) {
                        intent = new Intent(CheckPermissionService.this, MainActivity.class);
                    } else {
                        intent = new Intent(CheckPermissionService.this, FragmentContainerActivity.class);
                        intent.putExtra("fragment", "step1");
                        intent.putExtra("noaddfragment",true);
                    }
                    // Starting an activity from a service context can throw without
                    // FLAG_ACTIVITY_NEW_TASK, so the first attempt runs without it and the retry
                    // adds it.
                    try {
                        startActivity(intent);
                    } catch (Exception ex) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    stopSelf();
                } else {
                    handler.postDelayed(checkRunnable,500);
                }
            }
        };
        handler.postDelayed(checkRunnable,1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            fromMain = intent.getBooleanExtra("callfrommain",false);
        }
        // Not sticky: if the process is killed the polling is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes the pending check so the runnable does not re-post itself after the service is
        // gone.
        handler.removeCallbacks(checkRunnable);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
