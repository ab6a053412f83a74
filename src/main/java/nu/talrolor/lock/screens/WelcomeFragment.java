/*
 * The first setup screen. Its next button opens the permission step, or goes straight to method
 * choice when usage access is already granted; in that case step1done is also recorded in the
 * "app" preferences.
 */
package nu.talrolor.lock.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import nu.talrolor.lock.R;

public class WelcomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fabNext);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The permission step is the default. Usage access is checked at click time, so a
                // user who grants it and comes back skips straight to choosing a method.
                Fragment fragment = new PermissionStepFragment();
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    if (PermissionStepFragment.hasUsageAccess(getActivity())) {
                        fragment = new ChooseMethodFragment();
                        activity.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("step1done", true).apply();
                    }

                    //close current fragment and open the next setup step
                    activity.getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations( R.anim.right_to_left,R.anim.left_to_right,
                                    R.anim.left_to_right2,R.anim.right_to_left2)
                            .replace(R.id.fragment, fragment)
                            .addToBackStack(null)
                            .commit();
                }
            }
        });
        return view;
    }


}
