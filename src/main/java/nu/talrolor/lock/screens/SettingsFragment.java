/*
 * Settings screen built from R.xml.preference_screen and backed by the "app" preferences.
 * onCreatePreferences loads each switch's stored value and registers this fragment as the change
 * listener; onPreferenceChange writes the new value and can refuse it for fingerprint. Two entries
 * open other screens through onPreferenceTreeClick. An interstitial ad is requested when the view
 * is created, and showAdAndExit shows it, if loaded, before finishing the activity.
 */
package nu.talrolor.lock.screens;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import app.ads.AdHelper;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import nu.talrolor.lock.R;
import nu.talrolor.lock.utils.LockUtils;

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    /**
     * Set in onCreatePreferences, which returns early and leaves this null when there is no
     * activity; onPreferenceChange writes through it.
     */
    private SharedPreferences prefs;
    /**
     * Null until the ad loads; showAdAndExit checks it before showing.
     */
    private InterstitialAd interstitialAd;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The load callback stores the ad; a failed load leaves the field null, so exiting goes
        // straight to finish.
        AdHelper.loadAdSafely(getContext(), getString(R.string.interstitial), new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                SettingsFragment.this.interstitialAd = interstitialAd;
                super.onAdLoaded(interstitialAd);
            }
        });
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean flag;
        // Any non-Boolean value is rejected by returning false, which keeps the switch unchanged.
        if (newValue instanceof Boolean) {
            flag = (Boolean) newValue;
        } else {
            return false;
        }
        Context context;
        // Returning true accepts the change so the switch shows the new state; keys not listed
        // here are accepted without saving anything.
        switch (preference.getKey()) {
            // Saved as "lock_uninstall" and the lock service is refreshed; turning it off also
            // shows a warning dialog.
            case "uninstall":
                prefs.edit().putBoolean("lock_uninstall", flag).apply();
                LockUtils.updateLockService(getActivity(), false, false);
                if (!flag) {
                    context = getContext();
                    if (context != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.warning);
                        builder.setMessage(R.string.lock_uninstall_detail);
                        builder.setPositiveButton(R.string.ok, null);
                        builder.show();
                    }
                }
                break;

            case "fingerprint":
                // Turning fingerprint off is always accepted. Turning it on is accepted only if
                // LockUtils reports fingerprint available; otherwise an error dialog appears,
                // false is stored and the switch stays off.
                if (!flag) {
                    prefs.edit().putBoolean("use_fingerprint", false).apply();
                    return true;
                }
                if (LockUtils.isFingerprintAvailable(getContext())) {
                    prefs.edit().putBoolean("use_fingerprint", true).apply();
                    return true;
                }
                context = getContext();
                if (context != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.fingerprint_error_title);
                    builder.setMessage(R.string.fingerprint_error_detail);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.show();
                }
                prefs.edit().putBoolean("use_fingerprint", false).apply();
                return false;

            case "block_recent":
                prefs.edit().putBoolean("block_recent", flag).apply();
                break;

            case "visible_pattern":
                prefs.edit().putBoolean("visible_pattern", flag).apply();
                break;
        }
        return true;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        prefs = activity.getSharedPreferences("app", Context.MODE_PRIVATE);
        setPreferencesFromResource(R.xml.preference_screen, rootKey);

        SwitchPreferenceCompat uninstall = (SwitchPreferenceCompat) findPreference("uninstall");
        // Defaults: uninstall lock and visible pattern on, block recent off, fingerprint on when
        // available.
        uninstall.setChecked(prefs.getBoolean("lock_uninstall", true));
        uninstall.setOnPreferenceChangeListener(this);

        SwitchPreferenceCompat fingerprint = (SwitchPreferenceCompat) findPreference("fingerprint");
        boolean isUseFingerprint = prefs.getBoolean("use_fingerprint", true);
        // A stored true is overridden when fingerprint is unavailable, and the result is written
        // back so the stored value matches the switch; for example, a stored true on a device
        // without fingerprint support shows the switch off and saves false.
        if (isUseFingerprint && !LockUtils.isFingerprintAvailable(getContext())) {
            isUseFingerprint = false;
        }
        fingerprint.setChecked(isUseFingerprint);
        prefs.edit().putBoolean("use_fingerprint", isUseFingerprint).apply();
        fingerprint.setOnPreferenceChangeListener(this);

        SwitchPreferenceCompat blockRecent = (SwitchPreferenceCompat) findPreference("block_recent");
        blockRecent.setChecked(prefs.getBoolean("block_recent", false));
        blockRecent.setOnPreferenceChangeListener(this);

        SwitchPreferenceCompat visiblePattern = (SwitchPreferenceCompat) findPreference("visible_pattern");
        visiblePattern.setChecked(prefs.getBoolean("visible_pattern", true));
        visiblePattern.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        FragmentActivity activity;
        // Returning true marks the click handled; other keys go to the default handling.
        switch (preference.getKey()) {
            case "edit_question":
                activity = getActivity();
                if (activity != null) {
                    // Opens SecurityQuestionFragment.newInstance(true) with scale animations on
                    // the back stack, so Back returns to settings.
                    activity.getSupportFragmentManager().beginTransaction().setCustomAnimations(
                            R.anim.scale_0_1, R.anim.scale_1_0, R.anim.scale_0_1, R.anim.scale_1_0
                    )
                            .replace(R.id.fragment, SecurityQuestionFragment.newInstance(true))
                            .addToBackStack(null)
                            .commit();
                }
                return true;

            case "change_security":
                activity = getActivity();
                if (activity != null) {
                    // Same transition, opening ChooseMethodFragment.newInstance(true, false).
                    activity.getSupportFragmentManager().beginTransaction().setCustomAnimations(
                            R.anim.scale_0_1, R.anim.scale_1_0, R.anim.scale_0_1, R.anim.scale_1_0
                    )
                            .replace(R.id.fragment, ChooseMethodFragment.newInstance(true, false))
                            .addToBackStack(null)
                            .commit();
                }
                return true;

        }
        return super.onPreferenceTreeClick(preference);
    }

    /**
     * With a loaded ad, the activity finishes only after the ad's full-screen content is
     * dismissed; without one it finishes at once. Either path skips finishing when the fragment
     * has no activity.
     */
    public void showAdAndExit() {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });
            interstitialAd.show(getActivity());
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

}
