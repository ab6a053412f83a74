/*
 * Shows a PIN lock screen over an app whose package and class names arrive as intent extras. The
 * typed PIN is encoded with PinEncoder and compared with the stored "pin" value on every text
 * change through pinWatcher and again on the keyboard's Done action, which also reports a wrong
 * PIN. A fingerprint scan can unlock too. Each success goes through sendUnlockBroadcast(), which
 * reports the package and the chosen spinner position and then closes the screen with
 * finishLock(). A banner ad loads in onCreate() and shows only while the activity is resumed, and
 * adClicked, reset in onStart(), tells onPause() whether to pull this task back when recent apps
 * are blocked.
 */
package nu.talrolor.lock.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ads.AdHelper;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Calendar;
import java.util.List;

import nu.talrolor.lock.R;
import nu.talrolor.lock.pinlock.PinEncoder;
import nu.talrolor.lock.utils.LockUtils;

public class OverlayPinActivity extends AppCompatActivity {

    /**
     * Spinner position read from and saved to "unlockIndex" and sent with each unlock; picking
     * position 1 sends unlockIndex=1.
     */
    private int      unlockIndex;
    private boolean adClicked = false;
    private String   lockedPackageName;
    private String   lockedClassName;
    /**
     * Encoded PIN read once in onCreate(). It is null when none is stored, and since
     * String.equals(null) is false, no typed PIN then matches.
     */
    private String   correctPin;
    /**
     * Held so finishLock() and onStop() can cancel the scan started in startFingerprint().
     */
    private CancellationSignal cancellationSignal;
    private EditText pinInput;
    private ImageView appIconView;
    private TextView wrongPinText;
    private AdView   adView;

    //true between onResume() and onPause()
    private boolean      isResumed = false;
    private SharedPreferences preferences;

    private void finishLock(boolean needSwitchTask) {

        // Hides the soft keyboard first, using the focused view's window token, so it does not
        // stay up after the lock screen closes.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        // Cancels a pending fingerprint scan, so it cannot unlock a second time.
        if(cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        // On API 21 and up this finishes and drops the task from recents; older systems fall back
        // to finish() and an optional task switch.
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
                // Checks at most the three most recent tasks and brings forward the one whose top
                // activity's class equals lockedClassName; a null class name matches none.
                List<ActivityManager.RunningTaskInfo> taskInfoList = mActivityManager.getRunningTasks(3);
                for (ActivityManager.RunningTaskInfo task : taskInfoList) {
                    // An exception from one entry is swallowed, so the remaining tasks are still
                    // checked.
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
     * Checks the PIN after every edit, so a correct PIN unlocks as soon as its last character is
     * typed, with no Done press; it is added in onStart() and removed in onStop(), so it is never
     * attached twice.
     */
    private final TextWatcher pinWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Encodes the whole current text each time; typing 1, 2, 3, 4 makes four checks,
            // against "1", "12", "123" and "1234".
            String inputPin = PinEncoder.encodeBase64(pinInput.getText().toString());
            if (inputPin.equals(correctPin)) {
                sendUnlockBroadcast();
            }
        }
    };

    private void startFingerprint() {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(this);
        if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
            ImageView ivFingerprint = (ImageView) findViewById(R.id.ivFingerprint);
            ivFingerprint.setColorFilter(Color.GRAY);
            ivFingerprint.setVisibility(View.VISIBLE);

            // A fresh signal is made for each scan; finishLock() and onStop() cancel it.
            cancellationSignal = new CancellationSignal();
            // No crypto object, flags or handler are passed; only success is handled, so a failed
            // scan leaves the PIN field as the way in.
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
        if(lockedPackageName != null && lockedPackageName.equals("nu.talrolor.lock")){
            return;
        }
        if(LockUtils.isAdFree(preferences)){
            return;
        }

        //Close the other tasks of this app before loading the ad

        ActivityManager mActivityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        // getAppTasks() exists from API 21 only; older systems skip the cleanup and still load the
        // ad.
        if (mActivityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            List<ActivityManager.AppTask> appTaskList = mActivityManager.getAppTasks();
            for (ActivityManager.AppTask appTask : appTaskList) {
                try{
                // Finishes every other task of this app whose base intent targets nu.talrolor.lock
                // and keeps the current task id; a task whose info throws is skipped.
                if(appTask
                        .getTaskInfo().baseIntent
                        .getComponent()
                        .getPackageName().equals("nu.talrolor.lock")
                        && appTask.getTaskInfo().id != getTaskId()){

                    appTask.finishAndRemoveTask();
                }}catch(Exception e){/*ignore*/}
            }
        }

        // The banner's visibility is not changed here; onAdLoaded() shows it only if the activity
        // is resumed.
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

        // With no package name, the dim level and the icon stay as they were.
        if(lockedPackageName == null){
            return;
        }

        // For example, nu.talrolor.lock itself gets a light 0.2 dim, and every other package gets
        // a full 1.0.
        if(lockedPackageName.equals("nu.talrolor.lock"))
            getWindow().setDimAmount(0.2F);
        else
            getWindow().setDimAmount(1.0F);

        try {
            //Load application icon
              RequestOptions iconOptions = new RequestOptions();
              // The locked app's icon becomes the placeholder for a null Glide load into
              // appIconView, which onCreate() looks up before calling this; an unknown package is
              // only logged.
              iconOptions.placeholder(getPackageManager().getApplicationIcon(lockedPackageName));
              Glide.with(this)
                    .load(null)
                    .apply(iconOptions)
                    .into(appIconView);

        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

    }


    private void sendUnlockBroadcast() {

        // The intent is limited to this app's package and carries the unlocked package and the
        // current spinner position; the screen then closes with a task switch on older systems.
        Intent intent = new Intent("nu.talrolor.lock.message");
        intent.setPackage(getPackageName());
        intent.putExtra("successPackageName", lockedPackageName);
        intent.putExtra("unlockIndex", unlockIndex);
        sendBroadcast(intent);
        finishLock(true);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // A finger lifted inside the ad's visible area sends an "isJustClickAds" broadcast and
        // sets adClicked, so onPause() leaves the task alone; the event still goes on to the ad.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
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
        setContentView(R.layout.activity_overlay_pin);
        preferences = getSharedPreferences("app", Context.MODE_PRIVATE);
        // Stored values are read once per creation, so a PIN changed elsewhere is seen only by a
        // new instance.
        correctPin = preferences.getString("pin", null);
        unlockIndex = preferences.getInt("unlockIndex", 0);
        // Looked up before handleIntent() runs below, which loads the icon into this view.
        appIconView = (ImageView)findViewById(R.id.ivAppIcon);
        wrongPinText = (TextView)findViewById(R.id.tvWrongPIN);
        final Button btnForgot = (Button) findViewById(R.id.btnForgotPassword);
        // Adds the underline flag to the existing paint flags instead of replacing them.
        btnForgot.setPaintFlags(btnForgot.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent forgotPatternIntent = new Intent(OverlayPinActivity.this, FragmentContainerActivity.class);
                forgotPatternIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                // CLEAR_TASK is added unless the locked package is nu.talrolor.lock itself; the
                // locked app's names go to the "forgot" fragment, and finishLock(false) skips the
                // task switch.
                if(!lockedPackageName.equals("nu.talrolor.lock")){
                    forgotPatternIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                forgotPatternIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                forgotPatternIntent.putExtra("fragment", "forgot");
                forgotPatternIntent.putExtra("className", lockedClassName);
                forgotPatternIntent.putExtra("packageName", lockedPackageName);
                startActivity(forgotPatternIntent);
                overridePendingTransition(0,0);
                finishLock(false);
            }
        });

        pinInput = (EditText) findViewById(R.id.etPin);
        pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled; other actions return false, so the default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String inputPin = PinEncoder.encodeBase64(pinInput.getText().toString());
                    if (inputPin.equals(correctPin)) {
                        sendUnlockBroadcast();
                        return true;
                    }

                    //show wrong pin
                    wrongPinText.setVisibility(View.VISIBLE);
                    // Shakes the wrong-PIN message and hides it again once the animation ends.
                    Animation anim = LockUtils.shakeAnimation();
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            wrongPinText.setVisibility(View.INVISIBLE);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    wrongPinText.startAnimation(anim);

                    // Clears the field for a new try; returning true tells the editor the action
                    // was handled.
                    pinInput.setText("");
                    return true;
                }
                return false;
            }
        });


        Spinner spUnlockTime = findViewById(R.id.spUnlockTime);
        // Restores the saved choice; each later pick is saved at once and used by the next unlock
        // broadcast.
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

        Intent intent = getIntent();
        if (intent != null) {
            handleIntent(intent);
        }
        MobileAds.initialize(this);

        adView = (AdView) findViewById(R.id.ad_view);
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // A load while paused leaves the ad hidden; a load while resumed also stores the
                // current hour as "last_hour", for example 9 at 09:45.
                if (isResumed) {
                    adView.setVisibility(View.VISIBLE);
                    Calendar rightNow = Calendar.getInstance();
                    int currentHour = rightNow.get(Calendar.HOUR_OF_DAY);
                    preferences.edit().putInt("last_hour", currentHour).apply();
                }
            }

            @Override
            public void onAdOpened() {
                // Marks the ad as opened before anything else, so the following onPause() does not
                // pull the task back; the open is then recorded and the banner hidden.
                adClicked = true;
                super.onAdOpened();
                LockUtils.recordAdOpened(OverlayPinActivity.this);
                if(adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }
        });

        // Called after the listener and preferences are set, since the load reports to the
        // listener and the ad-free check reads preferences.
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
        // This task is moved back to the front only when the ad was not tapped and "block_recent"
        // is on; that setting is off by default.
        if(!adClicked && preferences.getBoolean("block_recent", false)) {
            mActivityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
            if(mActivityManager != null) {
                mActivityManager.moveTaskToFront(getTaskId(), 0);
            }
        }
    }

    @Override
    protected void onResume() {
        isResumed = true;
        super.onResume();
        // Each return to the screen starts with an empty, focused PIN field.
        if(pinInput != null){
            pinInput.setText("");
            pinInput.requestFocus();
        }

    }

    @Override
    protected void onStart() {

        // Cleared on every start, so an earlier ad tap does not keep onPause() from refocusing the
        // task.
        adClicked = false;
        super.onStart();
        // A scan starts only when "use_fingerprint" is on and LockUtils reports support.
        if (preferences.getBoolean("use_fingerprint", false) && LockUtils.isFingerprintAvailable(this)) {
            startFingerprint();
        }
        // Paired with the removal in onStop(), so each visible period has exactly one watcher.
        pinInput.addTextChangedListener(pinWatcher);

    }

    @Override
    protected void onStop() {
        // Ends the scan while the screen is hidden; onStart() begins a new one.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        pinInput.removeTextChangedListener(pinWatcher);
        super.onStop();
    }

    /**
     * Back is swallowed, so the screen cannot be left without unlocking.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }
}
