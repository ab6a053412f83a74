/*
 * Lets the user regain access by answering two stored security questions. onCreateView shows the
 * questions saved as "q1" and "q2" in the "app" preferences; the Confirm button or the keyboard's
 * Done action runs checkAnswers, which compares both fields with "a1" and "a2". A match hides the
 * keyboard and shows a success dialog whose dismissal replaces this screen with
 * ChooseMethodFragment.newInstance(true, true). A mismatch shows a red error that shakes and then
 * hides itself.
 */
package nu.talrolor.lock.screens;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import nu.talrolor.lock.R;
import nu.talrolor.lock.customview.SuccessDialog;
import nu.talrolor.lock.utils.LockUtils;

public class ForgotPasswordFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {

    private EditText answerOneField;
    private EditText answerTwoField;
    private TextView statusText;

    /**
     * Set in onCreateView only when a context is available; checkAnswers reads it.
     */
    private SharedPreferences prefs;

    /**
     * Needs the focused view's window token, so it does nothing when no view has focus.
     */
    private void hideKeyboard() {
        Activity activity = getActivity();
        if (activity != null) {
            View focus = activity.getCurrentFocus();
            if (focus != null) {
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
            }
        }
    }

    private void openNextScreen() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Added to the back stack, so Back returns to this screen.
            activity.getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.right_to_left, R.anim.left_to_right, R.anim.left_to_right2, R.anim.right_to_left2)
                    .replace(R.id.fragment, ChooseMethodFragment.newInstance(true, true))
                    .addToBackStack(null).commit();
        }
    }

    private void checkAnswers() {
        // The comparison is exact and case-sensitive: a stored "Paris" matches neither "paris" nor
        // "Paris ". With no stored answer the default is null, and equals(null) is false, so the
        // check fails.
        String a1 = prefs.getString("a1", null);
        String a2 = prefs.getString("a2", null);
        if (answerOneField.getText().toString().equals(a1) && answerTwoField.getText().toString().equals(a2)) {
            hideKeyboard();
            final SuccessDialog successDialog = new SuccessDialog(getContext());
            successDialog.setMessage(getString(R.string.your_answer_correct));
            successDialog.setButtonText(getString(R.string.next));
            // The next screen opens on any dismissal of the dialog, not only on its button.
            successDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    openNextScreen();
                }
            });
            successDialog.show();
        } else {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.wrong_answer);
            statusText.setTextColor(Color.RED);

            Animation animation = LockUtils.shakeAnimation();
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hides the error once the shake ends, ready for the next attempt.
                    statusText.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            statusText.startAnimation(animation);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        View next = v.findViewById(R.id.btnConfirm);
        next.setOnClickListener(this);

        if (context != null) {
            prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
            TextView quest = (TextView) v.findViewById(R.id.tvQuestion1);
            // Missing questions show as empty text.
            quest.setText(prefs.getString("q1", ""));
            quest = (TextView) v.findViewById(R.id.tvQuestion2);
            quest.setText(prefs.getString("q2", ""));
        }
        answerOneField = (EditText) v.findViewById(R.id.etAnswer1);
        answerOneField.setOnEditorActionListener(this);

        answerTwoField = (EditText) v.findViewById(R.id.etAnswer2);
        answerTwoField.setOnEditorActionListener(this);

        statusText = (TextView) v.findViewById(R.id.tvStatus);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if (activity != null) {
            // Passing 0 for both animations turns off the activity's pending transition animation.
            activity.overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Hides any keyboard left open when the screen becomes visible.
        hideKeyboard();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:
                checkAnswers();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        switch (actionId) {
            // Only the Done action checks answers; other actions return false so the system
            // handles them.
            case EditorInfo.IME_ACTION_DONE:
                checkAnswers();
                handled = true;
                break;
        }
        return handled;
    }

}
