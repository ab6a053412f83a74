/*
 * Runs a foreground service that watches which app is in front and launches a PIN or pattern
 * overlay when a locked package appears. A Handler loop on the main thread checks every 300 ms,
 * reading the front app from accessibility broadcasts on Android Q and later, usage events from
 * Lollipop, or running tasks before that. Broadcast receivers feed it shared state: the screen
 * receiver pauses and resumes the loop, and the control receiver stops the service, skips a check
 * or records an unlocked package with an expiry. onStartCommand loads the lists and PIN mode from
 * preferences and must run before the loop can match a locked package.
 */
package nu.talrolor.lock.service;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.ads.AdActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import nu.talrolor.lock.R;
import nu.talrolor.lock.activity.FragmentContainerActivity;
import nu.talrolor.lock.activity.MainActivity;
import nu.talrolor.lock.activity.MySetPatternActivity;
import nu.talrolor.lock.activity.OverlayPatternActivity;
import nu.talrolor.lock.activity.OverlayPinActivity;
import nu.talrolor.lock.pinlock.PinLockActivity;

public class MyService extends Service {

    public static final boolean isAndroidQOrLater= Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q;

    // Context.RECEIVER_NOT_EXPORTED (API 33)
    private static final int RECEIVER_NOT_EXPORTED = 0x4;

    /**
     * Latest package and class reported by MyAccessibilityService; only read on Android Q and
     * later.
     */
    private String accPackage, accClassName;
    private Runnable monitorRunnable;
    /**
     * unlockedPackage holds the package whose lock was just passed; the loop skips it while it
     * stays in front and resets it to empty as soon as another package comes forward.
     */
    private String currentPackage = null,currentClassName=null, unlockedPackage = "";
    private Handler handler = new Handler();
    /**
     * Time of the last overlay launch; the loop requires more than 1000 ms since this before
     * launching again.
     */
    private long lastLaunchTime;
    private boolean usePin = false;
    private HashSet<String> lockedPackages,ignoredClasses;
    /**
     * Maps a package to the wall-clock time until which it stays unlocked; replaced by loadLists
     * and cleared on screen off or a clock change.
     */
    private volatile HashMap<String,Long> unlockExpiry;
    /**
     * Set by the control receiver to make the next loop run wait 1500 ms instead of checking.
     */
    private volatile boolean skipNextCheck = false;

    private final BroadcastReceiver accReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent==null) {
                return;
            }
            accPackage = intent.getStringExtra("package");
            accClassName = intent.getStringExtra("classname");
        }
    };

    private boolean screenActive = true;
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                // Screen off is confirmed through PowerManager before every timed unlock is
                // cleared and the loop is paused, so timed unlocks end when the screen turns off.
                case Intent.ACTION_SCREEN_OFF:
                    PowerManager pM = (PowerManager) getSystemService(POWER_SERVICE);
                    if (pM != null) {
                        boolean screenOff;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                            screenOff = !pM.isInteractive();
                        } else {
                            screenOff = !pM.isScreenOn();
                        }
                        if (screenOff) {
                            screenActive = false;
                            if (unlockExpiry!=null) {
                                unlockExpiry.clear();
                            }
                            if (handler != null) {
                                handler.removeCallbacks(monitorRunnable);
                            }
                        }
                    }
                    break;
                // The loop restarts with unlockedPackage cleared, so the app in front is locked
                // again; removing first keeps only one pending run.
                case Intent.ACTION_USER_PRESENT:
                    screenActive = true;
                    unlockedPackage = "";
                    if (handler!=null) {
                        handler.removeCallbacks(monitorRunnable);
                    }
                    if (handler!=null) {
                        handler.post(monitorRunnable);
                    }
                    break;
                // SCREEN_ON is only registered below Jelly Bean MR1, and it resumes the loop only
                // when no keyguard is showing; otherwise USER_PRESENT does it.
                case Intent.ACTION_SCREEN_ON:
                    KeyguardManager myKM = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                    if (myKM!=null && !myKM.isKeyguardLocked()) {
                        screenActive = true;
                        unlockedPackage = "";
                        if (handler!=null) {
                            handler.removeCallbacks(monitorRunnable);
                        }
                        if (handler!=null) {
                            handler.post(monitorRunnable);
                        }
                    }
                    break;
                // After a clock change stored expiry times no longer match the clock, so they are
                // dropped; setting lastLaunchTime to now also holds off any launch for the next
                // second.
                case Intent.ACTION_TIME_CHANGED:
                    if (unlockExpiry!=null) {
                        unlockExpiry.clear();
                    }
                    lastLaunchTime=System.currentTimeMillis();
                    break;
            }
        }
    };

    private boolean stopped = false;
    private final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent==null) {
                return;
            }
            // Three message kinds share one action: isStop ends the loop until the next start
            // command, isJustClickAds skips one check, and anything else records an unlock.
            if (intent.getBooleanExtra("isStop",false)) {
                stopped = true;
                if (handler != null) {
                    handler.removeCallbacks(monitorRunnable);
                }
                stopSelf();
            } else if (intent.getBooleanExtra("isJustClickAds",false)) {
                skipNextCheck=true;
            } else {
                // Example: successPackageName "com.example.mail" with unlockIndex 2 stores now +
                // 300000 ms, so that package can leave and return for five minutes without a new
                // prompt.
                unlockedPackage = intent.getStringExtra("successPackageName");
                if (unlockedPackage == null) {
                    unlockedPackage = "";
                }
                int index = intent.getIntExtra("unlockIndex",0);
                long delay = unlockDurationMillis(index);
                if (unlockExpiry!=null) {
                    unlockExpiry.put(unlockedPackage,System.currentTimeMillis()+delay);
                }
            }
        }
    };

    /**
     * Chooses the PIN or pattern overlay from usePin and starts it as a new task without
     * animation, passing the locked package and the class seen in front.
     */
    private void launchLockScreen(String targetPkg) {
        Intent intent;
        if (usePin) {
            intent = new Intent(MyService.this, OverlayPinActivity.class);
        } else {
            intent = new Intent(MyService.this, OverlayPatternActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Before Lollipop the overlay clears the task it lands in, except when this app itself is
        // in front.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (!currentPackage.equals("nu.talrolor.lock")) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
        }
        intent.putExtra("packageName", targetPkg);
        intent.putExtra("className", currentClassName);
        startActivity(intent);
    }

    /**
     * Rebuilds all three collections from preferences, so existing timed unlocks are lost on every
     * start command.
     */
    private void loadLists(boolean uninstall) {
        lockedPackages = new HashSet<>();
        ignoredClasses = new HashSet<>();
        unlockExpiry = new HashMap<>();
        SharedPreferences p = getSharedPreferences("app_list", MODE_PRIVATE);
        // Entry i is locked when l<i> is true and its package is p<i>; a missing count of -1 skips
        // the loop.
        int count = p.getInt("app_count", -1);
        for (int i = 0; i < count; i++) {
            if (p.getBoolean("l" + i, false)) {
                String s = p.getString("p" + i, "");
                lockedPackages.add(s);
            }
        }
        // With uninstall protection on, both package installer packages are locked too; this app's
        // own package is always locked.
        if (uninstall) {
            lockedPackages.add("com.google.android.packageinstaller");
            lockedPackages.add("com.android.packageinstaller");
        }
        lockedPackages.add("nu.talrolor.lock");
        SharedPreferences sf = getSharedPreferences("ignore_list", MODE_PRIVATE);
        int cn = sf.getInt("ignore_count", -1);
        // The overlays, setup screens and ad activity are ignored by class name, so showing them
        // never triggers another lock; entries from ignore_list are added after.
        ignoredClasses.add(OverlayPatternActivity.class.getName());
        ignoredClasses.add(OverlayPinActivity.class.getName());
        ignoredClasses.add(FragmentContainerActivity.class.getName());
        ignoredClasses.add(PinLockActivity.class.getName());
        ignoredClasses.add(MySetPatternActivity.class.getName());
        ignoredClasses.add(AdActivity.class.getName());
        for(int i=0;i<cn;++i) {
            String ic = sf.getString("ignore"+i,"");
            ignoredClasses.add(ic);
        }
    }

    private String getForegroundPackage() {
        // On Q and later the values come from the last accessibility broadcast and stay null until
        // one arrives.
        if (isAndroidQOrLater) {
            currentClassName = accClassName;
            return accPackage;
        } else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            String currentPkg = null;
            UsageStatsManager usm = (UsageStatsManager)getSystemService(USAGE_STATS_SERVICE);
            if (usm!=null) {
                long currentTime = System.currentTimeMillis();
                // Scans usage events from ten seconds back to ten seconds ahead and keeps the last
                // MOVE_TO_FOREGROUND; a new temp event is allocated after each hit because
                // getNextEvent fills the object in place and would otherwise overwrite lastEvent.
                UsageEvents ue = usm.queryEvents(currentTime-10000,currentTime+10000);
                UsageEvents.Event lastEvent=new UsageEvents.Event(), tempEvent=new UsageEvents.Event();
                while(ue.hasNextEvent()) {
                    ue.getNextEvent(tempEvent);
                    if (tempEvent.getEventType()== UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        lastEvent = tempEvent;
                        tempEvent = new UsageEvents.Event();
                    }
                }
                currentPkg = lastEvent.getPackageName();
                currentClassName = lastEvent.getClassName();
            }
            return currentPkg;
        } else {
            ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
            // Before Lollipop the top activity of the most recent running task is used.
            List<ActivityManager.RunningTaskInfo> runningTask = am.getRunningTasks(1);
            if (runningTask!=null && runningTask.size()>0) {
                ComponentName cm = runningTask.get(0).topActivity;
                currentClassName = cm.getClassName();
                return cm.getPackageName();
            }
            currentClassName=null;
            return null;
        }
    }

    @Override
    public void onCreate() {
        if (handler==null) {
            handler = new Handler();
        }
        // Each run checks once and re-posts itself, removing any pending copy first so only one
        // chain stays queued; a stop exits without re-posting.
        monitorRunnable = new Runnable() {
            @Override
            public void run() {
                if (handler==null) {
                    handler = new Handler();
                }
                if (stopped) {
                    if (handler != null) {
                        handler.removeCallbacks(this);
                    }
                    return;
                }
                if (screenActive) {
                    if (skipNextCheck) {
                        skipNextCheck=false;
                        if (handler!=null) {
                            handler.removeCallbacks(this);
                        }
                        if (handler!=null) {
                            handler.postDelayed(this, 1500);
                        }
                        return;
                    }
                    currentPackage = getForegroundPackage();
                    // Ignored classes and unknown class names are skipped before any package
                    // check; currentClassName is set as a side effect of getForegroundPackage.
                    if (currentClassName != null && (ignoredClasses == null || !ignoredClasses.contains(currentClassName))) {
                        if (currentPackage!=null && !unlockedPackage.equals(currentPackage)) {
                            unlockedPackage = "";
                            if (lockedPackages != null) {
                                if (lockedPackages.contains(currentPackage)) {
                                    Long expiry = unlockExpiry.get(currentPackage);
                                    long now = System.currentTimeMillis();
                                    // Example: with the last launch 800 ms ago nothing happens; at
                                    // 1200 ms with no expiry, or one already in the past, the
                                    // overlay is launched.
                                    if (now-lastLaunchTime>1000 && (expiry==null || (now-expiry)>0)) {
                                        lastLaunchTime = now;
                                        launchLockScreen(currentPackage);
                                    }
                                }
                            }
                        }
                    }
                }
                if (handler != null) {
                    handler.removeCallbacks(this);
                }
                if (handler != null) {
                    handler.postDelayed(this, 300);
                }
            }
        };
        if (handler!=null) {
            handler.post(monitorRunnable);
        }
        // Screen and time actions are system broadcasts registered directly, while the control and
        // accessibility actions go through registerAppReceiver.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1) {
            filter.addAction(Intent.ACTION_SCREEN_ON);
        }
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        registerReceiver(screenReceiver,filter);
        registerAppReceiver(controlReceiver,new IntentFilter("nu.talrolor.lock.message"));
        if (isAndroidQOrLater) {
            registerAppReceiver(accReceiver, new IntentFilter("nu.talrolor.lock.acc"));
        }
        // The notification and startForeground are only set up when the lock icon resource
        // resolves; the lookup returns 0 otherwise.
        int drawable = getResources().getIdentifier("ic_lock_outline_white_24dp","drawable",getPackageName());
        if (drawable != 0) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "nu.talrolor.lock.one";
                NotificationChannel channel = new NotificationChannel(channelId, "App Lock", NotificationManager.IMPORTANCE_MIN);
                channel.enableLights(false);
                channel.setShowBadge(false);
                if (nm != null) {
                    nm.createNotificationChannel(channel);
                }
            }
            Intent intent = new Intent(this, MainActivity.class);
            PendingIntent pI = PendingIntent.getActivity(this, 0, intent, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "nu.talrolor.lock.one")
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setSmallIcon(R.drawable.ic_lock_outline_white_24dp)
                    .setContentText(getString(R.string.app_running))
                    .setColor(Color.rgb(2, 136, 209))
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentIntent(pI);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                builder.setContentTitle(getString(R.string.app_name));
            }
            Notification mN = builder.build();
            // The same id is used for startForeground and notify, so both post one notification.
            mN.flags = Notification.FLAG_NO_CLEAR;
            startForeground(12321, mN);
            if (nm!=null) {
                nm.notify(12321,mN);
            }
        }
    }

    /**
     * On API 33 and later the RECEIVER_NOT_EXPORTED flag keeps the receiver private to this app.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            // Below API 33 a signature permission that only this app holds keeps other apps out.
            registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (handler!=null) {
            handler.removeCallbacks(monitorRunnable);
        }
        unregisterReceiver(controlReceiver);
        unregisterReceiver(screenReceiver);
        // The accessibility receiver is only unregistered on Q and later, matching the condition
        // it was registered under.
        if (isAndroidQOrLater) {
            unregisterReceiver(accReceiver);
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Clears a previous stop and reloads lock settings on every start; START_STICKY asks the
        // system to recreate the service after it is killed.
        stopped = false;
        SharedPreferences sf = getSharedPreferences("app", MODE_PRIVATE);
        loadLists(sf.getBoolean("lock_uninstall", true));
        usePin = sf.getBoolean("isPin", false);
        if (intent!=null) {
            // A start from MainActivity marks this app as already unlocked, so its own screens are
            // not locked right away.
            if (intent.getBooleanExtra("isCallFromMain", false)) {
                unlockedPackage = "nu.talrolor.lock";
            }
        }
        return START_STICKY;
    }

    /**
     * Maps the chosen unlock index to a duration: 1 is one minute, 2 is five minutes, 3 is
     * Long.MAX_VALUE, and any other index, including the default 0, gives one second.
     */
    private long unlockDurationMillis(int selected) {
        switch(selected) {
            case 1://1min
                return 60_000L;
            case 2://5min
                return 5*60_000L;
            case 3://always
                return Long.MAX_VALUE;
        }
        return 1000L;
    }

}
