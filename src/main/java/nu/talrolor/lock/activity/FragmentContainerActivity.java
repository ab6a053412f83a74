/*
 * Shows one screen fragment in a single container, picked by the "fragment" extra, and lets the
 * recovery screen read which locked app it is for. Back on the settings screen is handed to that
 * fragment instead of the default back handling.
 */
package nu.talrolor.lock.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import nu.talrolor.lock.R;
import nu.talrolor.lock.screens.ChooseMethodFragment;
import nu.talrolor.lock.screens.ForgotPasswordFragment;
import nu.talrolor.lock.screens.PermissionStepFragment;
import nu.talrolor.lock.screens.SecurityQuestionFragment;
import nu.talrolor.lock.screens.SettingsFragment;
import nu.talrolor.lock.screens.WelcomeFragment;

/**
 * Hosts the setup, recovery and settings screens. The "fragment" extra names the first one.
 */
public class FragmentContainerActivity extends AppCompatActivity {

    /**
     * These keys are shared with MainActivity, which sends METHOD or QUESTIONS to resume setup and
     * SETTINGS from its settings button; "step1" and "forgot" are written as literals below.
     */
    static final String METHOD = "method";
    static final String QUESTIONS = "questions";
    static final String SETTINGS = "settings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // A null or unknown name matches no branch, so a launch with no extra shows
        // WelcomeFragment.
        String name = getIntent().getStringExtra("fragment");
        Fragment fragment;
        if ("step1".equals(name)) {
            fragment = new PermissionStepFragment();
        } else if ("forgot".equals(name)) {
            fragment = new ForgotPasswordFragment();
        } else if (METHOD.equals(name)) {
            fragment = new ChooseMethodFragment();
        } else if (QUESTIONS.equals(name)) {
            fragment = new SecurityQuestionFragment();
        } else if (SETTINGS.equals(name)) {
            fragment = new SettingsFragment();
        } else {
            fragment = new WelcomeFragment();
        }
        // replace leaves exactly one fragment in R.id.fragment, and onBackPressed finds the
        // current screen by that id.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commit();
    }

    /**
     * The locked app that a recovery unlocks, or null.
     */
    public String getTargetPackage() {
        return getIntent().getStringExtra("packageName");
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        // On settings the default back is skipped, so leaving that screen with back depends on
        // showAdAndExit.
        if (fragment instanceof SettingsFragment) {
            ((SettingsFragment) fragment).showAdAndExit();
        } else {
            super.onBackPressed();
        }
    }
}
