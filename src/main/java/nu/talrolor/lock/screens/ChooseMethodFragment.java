/*
 * The setup step where the user picks a pattern or a PIN. Tapping either one starts the matching
 * activity for a result, and a RESULT_OK reply runs completeSetup. What happens next depends on
 * two flags read from the arguments. In first-time setup this step is replaced by the
 * security-question step. From recovery, the fragment either pops the back stack, or it finishes
 * the activity and broadcasts the target package. On any of these paths, step2done is then written
 * to the "app" preferences if a context is still available.
 */
package nu.talrolor.lock.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;

import nu.talrolor.lock.R;
import nu.talrolor.lock.activity.FragmentContainerActivity;
import nu.talrolor.lock.activity.MySetPatternActivity;
import nu.talrolor.lock.pinlock.PinLockActivity;

public class ChooseMethodFragment extends Fragment implements View.OnClickListener {

    private boolean mStartedFromRecovery = false;
    private boolean mFinishAfterDone = false;

    /**
     * Both flags travel in the arguments bundle so they survive the fragment being recreated; they
     * are read back in onCreate.
     */
    public static ChooseMethodFragment newInstance(boolean fromRecoveryButton, boolean finishAfterDone) {
        ChooseMethodFragment fragment = new ChooseMethodFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFromRecovery", fromRecoveryButton);
        bundle.putBoolean("isFinishAfterDone", finishAfterDone);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Picks one of three paths. Not from recovery: go to the questions step. From recovery without
     * finishAfterDone: go back. From recovery with finishAfterDone: set RESULT_OK, finish, and
     * broadcast.
     */
    private void completeSetup() {
        if (mStartedFromRecovery) {
            if (mFinishAfterDone) {
                //finish the activity and report the package that was unlocked
                Activity activity = getActivity();
                if (activity != null) {
                    activity.setResult(Activity.RESULT_OK);
                }
                // From Lollipop on, finishAndRemoveTask also takes the task out of recents; older
                // versions only finish the activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (activity != null) {
                        activity.finishAndRemoveTask();
                    }
                }else{
                    if (activity != null) {
                        activity.finish();
                    }
                }


                // Calling finish does not stop this method, so the broadcast still goes out. It is
                // sent only when the host is a FragmentContainerActivity with a non-null target
                // package, and setPackage limits delivery to this app.
                if (activity instanceof FragmentContainerActivity) {
                    FragmentContainerActivity fragmentContainerActivity = (FragmentContainerActivity) getActivity();
                    if (fragmentContainerActivity.getTargetPackage() != null) {
                        Intent done = new Intent("nu.talrolor.lock.message");
                        done.setPackage(activity.getPackageName());
                        done.putExtra("successPackageName", fragmentContainerActivity.getTargetPackage());
                        activity.sendBroadcast(done);
                    }
                }
            } else {
                //close current fragment and go back to the previous one
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    if (fragmentManager != null) {
                        // With an empty back stack nothing is popped, and the user stays on this
                        // fragment.
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            fragmentManager.popBackStack();
                        }
                    }
                }
            }

        } else {
            //close current fragment and open step 3
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // The four animations are enter, exit, pop-enter and pop-exit. addToBackStack lets
                // back return to this step from the questions step.
                activity.getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations( R.anim.right_to_left,R.anim.left_to_right,
                                R.anim.left_to_right2,R.anim.right_to_left2)
                        .replace(R.id.fragment, new SecurityQuestionFragment())
                        .addToBackStack(null)
                        .commit();
            }
        }
        // getContext() is null once the fragment is detached, and then the flag is not saved.
        Context context = getContext();
        if (context != null) {
            context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("step2done", true).apply();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // If there are no arguments, both flags stay false, which is the first-time setup
            // path.
            mStartedFromRecovery = getArguments().getBoolean("isFromRecovery", false);
            mFinishAfterDone = getArguments().getBoolean("isFinishAfterDone", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_step2, container, false);

        //set animation of pattern and pin gifs
        Glide.with(this).load(R.drawable.pattern).into((ImageView) view.findViewById(R.id.ivPatternGif));
        Glide.with(this).load(R.drawable.pin).into((ImageView) view.findViewById(R.id.ivPinGif));

        //find widgets and add onClickListener
        view.findViewById(R.id.vPattern).setOnClickListener(this);
        view.findViewById(R.id.vPin).setOnClickListener(this);

        // From recovery the step indicator is hidden and a spacer shown in its place; otherwise
        // the header is set to the choose-method text.
        if (mStartedFromRecovery) {
            view.findViewById(R.id.llStep).setVisibility(View.GONE);
            view.findViewById(R.id.vMargin).setVisibility(View.VISIBLE);
        } else {
            ((TextView) view.findViewById(R.id.tvHeader)).setText(R.string.choose_sec_method);
        }

        return view;
    }


    @Override
    public void onClick(View view) {
        // The request codes 1123 and 1124 must match the ones checked in onActivityResult.
        switch (view.getId()) {
            case R.id.vPattern:
                // start activity of set pattern
                startActivityForResult(new Intent(getActivity(), MySetPatternActivity.class), 1123);
                break;
            case R.id.vPin:
                // start activity of set pin
                startActivityForResult(new Intent(getActivity(), PinLockActivity.class), 1124);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK moves setup forward. A cancelled or other result for these two requests
        // is ignored, leaving the user on this screen. Any other request code goes to super.
        if (requestCode == 1123 || requestCode == 1124) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    completeSetup();
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
