/*
 * Shows a pattern lock screen over an app whose package and class names arrive as intent extras,
 * and lets the user in by the stored pattern or, when enabled, a fingerprint. Both ways end in
 * sendUnlockBroadcast(), which sends a broadcast limited to this app with the locked package and
 * the chosen spinner position, and then closes the screen through finishLock(). Settings live in
 * the "app" SharedPreferences, which are opened by whichever method needs them first. A banner ad
 * loads in onCreate() and is shown only while the activity is resumed. adClicked, reset in
 * onStart(), tells onPause() whether to pull this task back to the front when recent apps are
 * blocked.
 */
package nu.talrolor.lock.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;


import app.ads.AdHelper;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Calendar;
import java.util.List;

import nu.talrolor.lock.R;
import nu.talrolor.lock.patternlock.BasePatternActivity;
import nu.talrolor.lock.patternlock.PatternUtils;
import nu.talrolor.lock.patternlock.PatternView;
import nu.talrolor.lock.utils.LockUtils;

public class OverlayPatternActivity extends BasePatternActivity {

    /**
     * Spinner position read from and saved to the "unlockIndex" preference, and sent with each
     * unlock; picking position 2 sends unlockIndex=2.
     */
    private int         unlockIndex;
    private String      lockedPackageName;
    private String      lockedClassName;
    /**
     * Held so finishLock() and onStop() can cancel the scan started in startFingerprint(); it
     * stays null until a scan has been started.
     */
    private CancellationSignal cancellationSignal;
    private AdView      adView;
    private boolean adClicked   = false;    //set when the user clicks or opens the ad
    private boolean isResumed   = false;    //true between onResume() and onPause()
    private SharedPreferences preferences;
    /**
     * Read from "pattern_size" in onCreate(); onStart() passes it to setPatternSize() only when it
     * differs from 3.
     */
    private int patternSize = 3;

    /**
     * Cancels a running fingerprint scan (if any) and closes the lock screen.
     * @param needSwitchTask on old devices, whether the task of the locked activity is brought back to the front
     */
    private void finishLock(boolean needSwitchTask) {
        // Stops a pending fingerprint scan first, so its callback cannot fire a second unlock
        // after the screen is gone.
        if(cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        // finishAndRemoveTask() needs API 21 and also drops this task from recents; older systems
        // fall back to finish() plus an optional task switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();  //version 5.0 and up
        }
        else {
            returnToTargetTask(needSwitchTask);
        }
    }

    /**
     * Closes this screen and, if needed, moves the task whose top activity is the
     * locked activity back to the front.
     */
    private void returnToTargetTask(boolean needSwitchTask) {
        finish();
        if(needSwitchTask) {
            ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (mActivityManager != null) {
                // Looks at no more than the three most recent tasks; a task is brought forward
                // only when its top activity's class equals lockedClassName, so a null class name
                // moves nothing.
                List<ActivityManager.RunningTaskInfo> taskInfoList = mActivityManager.getRunningTasks(3);
                for (ActivityManager.RunningTaskInfo task : taskInfoList) {
                    // Each task is checked on its own: an exception from one entry is swallowed
                    // and the loop goes on.
                    try {
                        if (task.topActivity.getClassName().equals(lockedClassName)) {
                            mActivityManager.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_WITH_HOME);
                        }
                    }
                    catch (Exception ignored){}
                }

            }
        }
    }

    /**
     * Scans the fingerprint when the hardware is present and a fingerprint is enrolled,
     * and calls sendUnlockBroadcast() after a successful scan
     */
    private void startFingerprint() {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(this);
        if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
            ImageView ivFingerprint = (ImageView) findViewById(R.id.ivFingerprint);
            ivFingerprint.setColorFilter(Color.GRAY);
            ivFingerprint.setVisibility(View.VISIBLE);
            cancellationSignal = new CancellationSignal();
            // Passes no crypto object, no flags and no handler; only success is handled, so a
            // failed scan leaves the pattern as the way in.
            fingerprintManager.authenticate(null, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                    sendUnlockBroadcast();
                }
            }, null);
        }
    }

    /**
     * Loads the ad, unless the locked package is this app itself
     * or ads are turned off for the user.
     * @param adView AdView Object or null. This method will do nothing if the adView parameter is null
     * */
    private void hideAdAndCloseTasks(AdView adView) {
        if(adView == null){
            return;
        }
        if(lockedPackageName != null && lockedPackageName.equals("nu.talrolor.lock")){ return;}
        if(LockUtils.isAdFree(preferences)){
            return;
        }

        //Close the other tasks of this app before loading the ad

        adView.setVisibility(View.INVISIBLE);
        // getAppTasks() exists only from API 21, so older systems skip the cleanup but still load
        // the ad.
        ActivityManager mActivityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        if (mActivityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            List<ActivityManager.AppTask> appTaskList = mActivityManager.getAppTasks();
            for (ActivityManager.AppTask appTask : appTaskList) {
                try {
                // Finishes every other task of this app whose base intent targets nu.talrolor.lock
                // and keeps the current task id; a task that throws while its info is read is
                // skipped.
                if(appTask
                        .getTaskInfo()
                        .baseIntent
                        .getComponent()
                        .getPackageName()
                        .equals("nu.talrolor.lock")
                            && appTask.getTaskInfo().id != getTaskId()){
                    appTask.finishAndRemoveTask();
                }}catch(Exception e){/*ignore*/}
            }
        }

        //Load the ad
        adView.loadAd(AdHelper.buildAdRequest());
    }

    private void handleIntent(Intent intent) {

        // Both branches overwrite the fields, and missing extras also give null, so names from an
        // earlier intent never survive.
        if(intent != null){
            lockedPackageName = intent.getStringExtra("packageName");
            lockedClassName   = intent.getStringExtra("className");
        }else{
            lockedPackageName = null;
            lockedClassName   = null;
        }
        // Without a package name, the dim level and the icon are left unchanged.
        if(lockedPackageName == null){ return; }
        // For example, locking nu.talrolor.lock itself dims the background to 0.2, and any other
        // package dims it to a full 1.0.
        if(lockedPackageName.equals("nu.talrolor.lock"))
            getWindow().setDimAmount(0.2F);
        else
            getWindow().setDimAmount(1.0F);

        try {
            //Load application icon
              RequestOptions iconOptions = new RequestOptions();
              // The locked app's icon is given to Glide as the placeholder for a null load into
              // appIconView; a package that cannot be found throws NameNotFoundException, which is
              // only logged.
              iconOptions.placeholder(getPackageManager().getApplicationIcon(lockedPackageName));
              Glide.with(this)
                    .load(null)
                    .apply(iconOptions)
                    .into(appIconView);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }


    private void sendUnlockBroadcast() {

        // setPackage keeps the broadcast inside this app; the screen then closes with a task
        // switch on older systems.
        Intent intent = new Intent("nu.talrolor.lock.message");
        intent.setPackage(getPackageName());
        intent.putExtra("successPackageName", lockedPackageName);
        intent.putExtra("unlockIndex", unlockIndex);
        sendBroadcast(intent);
        finishLock(true);

    }

    @Override
    protected boolean checkPattern(List<PatternView.Cell> pattern) {
        // A null pattern fails without touching preferences.
        if(pattern == null) return false;
        // Compares the string form of the drawn pattern with the stored "pattern" value, which
        // falls back to "?" when none is stored; a match unlocks before true is returned to the
        // base class.
        String correctPattern = preferences.getString("pattern", "?");
        boolean success = TextUtils.equals(PatternUtils.patternToString(pattern), correctPattern);
        if(success){
            sendUnlockBroadcast();
        }
        return success;

    }

    @Override
    protected boolean isPatternHidden() {
        // Opens preferences itself rather than relying on onCreate() having set them; with no
        // stored "visible_pattern" the pattern is shown.
        if(preferences == null) { preferences = getSharedPreferences("app", Context.MODE_PRIVATE); }
        return !preferences.getBoolean("visible_pattern", true);
    }

    @Override
    protected void onForgotPattern() {

        Intent forgotPatternIntent = new Intent(this, FragmentContainerActivity.class);
        forgotPatternIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // CLEAR_TASK is added unless the locked package is nu.talrolor.lock itself.
        if(!lockedPackageName.equals("nu.talrolor.lock")){
            forgotPatternIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        forgotPatternIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        forgotPatternIntent.putExtra("fragment", "forgot");
        // Passes the locked app's class and package names along with the "forgot" fragment name.
        forgotPatternIntent.putExtra("className", lockedClassName);
        forgotPatternIntent.putExtra("packageName", lockedPackageName);
        startActivity(forgotPatternIntent);
        overridePendingTransition(0,0);
        // false because the forgot screen is starting, so on older systems no task is brought back
        // to the front.
        finishLock(false);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // On finger-up inside the ad's visible area, this sends an "isJustClickAds" broadcast and
        // sets adClicked so onPause() does not pull the task back; the event is still passed on so
        // the ad gets the tap.
        if(ev.getAction() == MotionEvent.ACTION_UP){
            if (adView != null && adView.isShown()) {
                Rect rect = new Rect();
                if (adView.getGlobalVisibleRect(rect) && rect.contains((int) ev.getX(), (int) ev.getY())) {
                    Intent intent = new Intent("nu.talrolor.lock.message");
                    intent.setPackage(getPackageName());
                    intent.putExtra("isJustClickAds", true);
                    sendBroadcast(intent);
                    adClicked = true;
                }
            }
        }

        return super.dispatchTouchEvent(ev);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Taps outside the window do not finish the lock screen.
        setFinishOnTouchOutside(false);
        super.onCreate(savedInstanceState);



        Intent intent = getIntent();
        if (intent != null) {
            handleIntent(intent);
        }
        if(preferences == null) { preferences = getSharedPreferences("app", Context.MODE_PRIVATE); }
        // Read here, ahead of onStart(), which applies any size other than 3.
        patternSize = preferences.getInt("pattern_size", 3);
        unlockIndex = preferences.getInt("unlockIndex", 0);

        Spinner spUnlockTime = findViewById(R.id.spUnlockTime);
        // Restores the saved choice; each later pick is written back at once and used by the next
        // unlock broadcast.
        spUnlockTime.setSelection(unlockIndex);
        spUnlockTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                unlockIndex = position;
                preferences.edit().putInt("unlockIndex", unlockIndex).apply();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        MobileAds.initialize(this);

        adView = (AdView) findViewById(R.id.ad_view);
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // An ad that loads while the activity is paused stays invisible; a load while
                // resumed also stores the current hour as "last_hour", for example 14 at 14:30.
                if (isResumed) {
                    adView.setVisibility(View.VISIBLE);
                    Calendar rightNow = Calendar.getInstance();
                    int currentHour = rightNow.get(Calendar.HOUR_OF_DAY);
                    preferences.edit().putInt("last_hour", currentHour).apply();
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // Marks the ad as opened so the coming onPause() leaves the task alone, records it
                // through LockUtils and hides the banner.
                adClicked = true;
                LockUtils.recordAdOpened(OverlayPatternActivity.this);
                if(adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }
        });
        // Runs after the listener is set, so the load reports to it, and after preferences are
        // opened, which the ad-free check reads.
        hideAdAndCloseTasks(adView);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Hides the current ad, then re-reads the extras so this same instance locks the newly
        // named app.
        if(adView != null){
            adView.setVisibility(View.GONE);
        }
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {

        isResumed = false;
        super.onPause();
        overridePendingTransition(0,0);
        //Unless the user went to the ad, bring this task back to the front when recent apps are blocked
        ActivityManager mActivityManager;
        // adClicked is false unless the ad was tapped or opened since onStart(), so leaving for
        // the ad is not undone.
        if(!adClicked){
            if(preferences == null) { preferences = getSharedPreferences("app", Context.MODE_PRIVATE); }
            // With "block_recent" off, which is the default, pausing has no further effect.
            if(!preferences.getBoolean("block_recent", false)){
                return;
            }

            mActivityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
            // Moving the task needs the REORDER_TASKS permission; without it nothing happens.
            if(mActivityManager != null
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.REORDER_TASKS) == PackageManager.PERMISSION_GRANTED) {
                mActivityManager.moveTaskToFront(getTaskId(), 0);
            }
        }

    }

    @Override
    protected void onResume() {

        // Flag read by onAdLoaded() to decide whether a loaded ad may be shown.
        isResumed = true;
        super.onResume();

    }

    @Override
    protected void onStart() {

        // Cleared on every start, so an ad tap from an earlier visit does not stop onPause() from
        // refocusing the task.
        adClicked = false;
        super.onStart();
        if(patternSize != 3) {
        	setPatternSize(patternSize);
        }
        if(preferences == null) { preferences = getSharedPreferences("app", Context.MODE_PRIVATE); }
        // A scan starts on each start only when "use_fingerprint" is on and LockUtils reports
        // fingerprint support.
        if(preferences.getBoolean("use_fingerprint", false) && LockUtils.isFingerprintAvailable(this)) {
            startFingerprint();
        }

    }

    @Override
    protected void onStop() {

        // Ends the scan while the screen is not visible; onStart() starts a fresh one.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        super.onStop();

    }

    /**
     * Back is swallowed, so the lock screen cannot be dismissed without unlocking.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }
}
