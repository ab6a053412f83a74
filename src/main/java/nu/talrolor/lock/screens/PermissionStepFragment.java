/*
 * First setup step: asks the user to grant the access the lock needs and moves on once it is
 * granted. On Android Q or later, as MyService.isAndroidQOrLater reports, that access is an
 * enabled accessibility service of this app; before that it is usage-stats access checked through
 * AppOpsManager. The grant button opens the matching settings screen, and the Next button does the
 * same until hasUsageAccess is true. When the screen starts with access granted, it marks the
 * button done, shows Next, and after 1.5 seconds calls goToNextStep, which opens
 * ChooseMethodFragment and records "step1done"; onStop cancels that pending call.
 */
package nu.talrolor.lock.screens;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import nu.talrolor.lock.R;
import nu.talrolor.lock.service.CheckPermissionService;
import nu.talrolor.lock.service.MyService;

public class PermissionStepFragment extends Fragment {
    private Button grantButton;
    private FloatingActionButton fab;

    /**
     * Created in onStart on the main looper to post nextStepRunnable; null until onStart runs.
     */
    private Handler handler;

    /**
     * Check if the usage access permission already allowed.
     *
     * @param context Target context.
     * @return true if all permissions are granted.
     */
    public static boolean hasUsageAccess(Context context) {
        // Versions below Lollipop always count as granted, and so does a device without an
        // AppOpsManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (MyService.isAndroidQOrLater) {
                return isAccessibilityEnabled(context);
            } else {
                AppOpsManager appOps = (AppOpsManager) context
                        .getSystemService(Context.APP_OPS_SERVICE);
                if (appOps != null) {
                    // checkOpNoThrow reports a mode instead of throwing; only MODE_ALLOWED counts,
                    // so MODE_DEFAULT or MODE_IGNORED gives false.
                    int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                            android.os.Process.myUid(), context.getPackageName());
                    return mode == AppOpsManager.MODE_ALLOWED;
                } else
                    return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Scans enabled accessibility services of every feedback type and returns true when any
     * service id contains "nu.talrolor.lock"; a null or empty list, or no AccessibilityManager,
     * gives false.
     */
    private static boolean isAccessibilityEnabled(Context context) {
        AccessibilityManager manager = (AccessibilityManager)
                context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager != null) {
            List<AccessibilityServiceInfo> serviceInfoList =
                    manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
            if (serviceInfoList != null && serviceInfoList.size() > 0) {
                for (AccessibilityServiceInfo acc : serviceInfoList) {
                    String id = acc.getId();
                    if (id.contains("nu.talrolor.lock")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Try to open system settings for permission.
     */
    private void openPermissionSettings() {
        // On Q or later only the accessibility settings are tried, and the method returns without
        // the fallbacks below.
        if (MyService.isAndroidQOrLater) {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }

        // Falls back from usage-access settings to security settings to the main settings screen,
        // catching any failure to start each one; the toast appears before the last attempt and
        // again if that one fails too.
        try {
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            return;
        } catch (Exception e) {
        }
        try {
            startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        } catch (Exception e) {
            Toast.makeText(getContext(), "Error: Please set manually.", Toast.LENGTH_SHORT).show();
            try {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (Exception e2) {
                Toast.makeText(getContext(), "Error: Please set manually.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Go to next step.
     */
    private void goToNextStep() {
        // Replaces this screen in R.id.fragment with a new ChooseMethodFragment on the back stack,
        // then saves "step1done" in the "app" preferences; nothing happens if the fragment is
        // detached.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.right_to_left, R.anim.left_to_right, R.anim.left_to_right2, R.anim.right_to_left2)
                    .replace(R.id.fragment, new ChooseMethodFragment())
                    .addToBackStack(null).commit();
            SharedPreferences pref = activity
                    .getSharedPreferences("app", Context.MODE_PRIVATE);
            pref.edit().putBoolean("step1done", true).apply();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v;
        // Picks the accessibility layout on Q or later and the usage-access layout otherwise.
        if (MyService.isAndroidQOrLater) {
            v = inflater.inflate(R.layout.fragment_step1_acc, container, false);
        } else
            v = inflater.inflate(R.layout.fragment_step1, container, false);

        grantButton = (Button) v.findViewById(R.id.btnGoToSettings);
        grantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPermissionSettings();
            }
        });

        // Get the reference of floating action "Next" button.
        fab = (FloatingActionButton) v.findViewById(R.id.fabNext);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If usage access is still not allowed, go to settings.
                if (!hasUsageAccess(getActivity())) {
                    openPermissionSettings();
                    return;
                }
                goToNextStep();
            }
        });


        // findViewById returns null when the inflated layout lacks a view, so each image is loaded
        // only if present.
        ImageView permissionImage = (ImageView) v.findViewById(R.id.ivAllowPermission);
        if (permissionImage != null) {
            Glide.with(this).load(R.drawable.access_permission).into(permissionImage);
        }

        ImageView stepImage = (ImageView) v.findViewById(R.id.ivStep1);
        if (stepImage != null) {
            Glide.with(this).load(R.drawable.instruction_2).into(stepImage);
        }
        stepImage = (ImageView) v.findViewById(R.id.ivStep2);
        if (stepImage != null) {
            Glide.with(this).load(R.drawable.instruction_1).into(stepImage);
        }

        //start a service to check permission.
        if (!hasUsageAccess(getContext())) {
            // getActivity is null once detached, so the service start is skipped then.
            Activity activity = getActivity();
            if (activity != null) {
                activity.startService(new Intent(getActivity(), CheckPermissionService.class));
            }
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Recreated on each start; onStop removes the pending runnable from it before the next
        // start replaces it.
        handler = new Handler(Looper.getMainLooper());
        //switch to next page automatic.
        if (hasUsageAccess(getActivity())) {
            // Runs on every start while access is granted, including when the user comes back from
            // settings after granting it.
            grantButton.setText(R.string.grant_success);
            // The button and the Next button get the same colour filter to mark the granted state.
            Drawable drawable = grantButton.getBackground();
            if (drawable != null)
                drawable.setColorFilter(
                        Color.parseColor("#009688"), PorterDuff.Mode.SRC_IN
                );
            grantButton.setClickable(false);

            fab.setVisibility(View.VISIBLE);
            fab.setImageResource(R.drawable.ic_done_white_36dp);
            drawable = fab.getBackground();
            if (drawable != null)
                drawable.setColorFilter(
                        Color.parseColor("#009688"), PorterDuff.Mode.SRC_IN
                );
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.scale_0_1_500msoffset);
            // nextStepRunnable is posted for 1500 ms later; leaving the screen before then cancels
            // it in onStop.
            fab.startAnimation(animation);
            //go to step to choose security method automatically
            handler.postDelayed(nextStepRunnable, 1500);
        }
    }

    @Override
    public void onStop() {
        // Removing the pending runnable stops goToNextStep from running later. The handler is null
        // if onStart never ran.
        if (handler != null) {
            handler.removeCallbacks(nextStepRunnable);
        }
        super.onStop();
    }

    /**
     * Kept as one field instance because removeCallbacks matches the exact Runnable that was
     * posted.
     */
    private final Runnable nextStepRunnable = new Runnable() {
        @Override
        public void run() {
            goToNextStep();
        }
    };

}
