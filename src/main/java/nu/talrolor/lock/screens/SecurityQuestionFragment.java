/*
 * The security-question setup step. Two spinners offer lists of questions, and two fields take the
 * answers. When confirm is pressed with both answers non-empty, q1, a1, q2 and a2 are saved to the
 * "app" preferences. In first-time setup it then sets step3done and shows a success dialog; when
 * that dialog is dismissed, MainActivity starts and the host activity finishes. Opened from
 * recovery, it fills in the saved questions and answers, and after saving it just pops the back
 * stack. The prefs field is set in onCreateView and read by the confirm handler and by
 * showSuccessAndFinish.
 */
package nu.talrolor.lock.screens;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import nu.talrolor.lock.R;
import nu.talrolor.lock.activity.MainActivity;
import nu.talrolor.lock.customview.AlternatingRowAdapter;
import nu.talrolor.lock.customview.SuccessDialog;
import nu.talrolor.lock.utils.LockUtils;

public class SecurityQuestionFragment extends Fragment {

    /**
     * Assigned in onCreateView. The confirm handler, showSuccessAndFinish and the recovery prefill
     * all read it without a check, so it must be set before any of them run.
     */
    private SharedPreferences prefs;
    private EditText answer1Edit, answer2Edit;
    private Button confirmButton;
    private View headerView;

    private boolean fromRecovery = false;

    public static SecurityQuestionFragment newInstance(boolean startFromRecovery) {
        SecurityQuestionFragment fragment = new SecurityQuestionFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("isFromRecovery", startFromRecovery);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Matches by substring with contains and does not stop at the first match, so the last item
     * containing the text is selected. For example, saved text "pet" with items "Your first pet"
     * and "Your pet's name" selects index 1.
     */
    private void selectSpinnerItem(AppCompatSpinner spinner, String item) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).toString().contains(item)) {
                spinner.setSelection(i);
            }
        }
    }

    private void showSuccessAndFinish() {
        // The recovery path only goes back; step3done is written only on the first-time path
        // below.
        if (fromRecovery) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                }
            }
        } else {
            //show successDialog
            SuccessDialog dialog = new SuccessDialog(getContext());

            // The message view is hidden, so only the header text shows.
            dialog.setMessage(" ");
            dialog.setMessageVisible(false);
            dialog.setHeader(getString(R.string.setup_successfully));

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    //start mainActivity on dialog dismiss
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });

            // The flag is saved before the dialog appears, so it is recorded even if the dialog is
            // never dismissed.
            prefs.edit().putBoolean("step3done", true).apply();
            dialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fromRecovery = getArguments().getBoolean("isFromRecovery");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        if (context != null) {
            prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        }

        View view = inflater.inflate(R.layout.fragment_step3_new, container, false);
        final AppCompatSpinner question1Spinner = (AppCompatSpinner) view.findViewById(R.id.spQuestion1);
        // Each spinner gets its own adapter. addAll stores the array that AlternatingRowAdapter
        // uses to draw its drop-down rows.
        AlternatingRowAdapter spinnerArrayAdapter = new AlternatingRowAdapter(getContext(),
                R.layout.spinner_item);
        String[] items = getResources().getStringArray(R.array.list_questions1);
        spinnerArrayAdapter.addAll(items);
        question1Spinner.setAdapter(spinnerArrayAdapter);

        final AppCompatSpinner question2Spinner = (AppCompatSpinner) view.findViewById(R.id.spQuestion2);
        spinnerArrayAdapter = new AlternatingRowAdapter(getContext(),
                R.layout.spinner_item);
        items = getResources().getStringArray(R.array.list_questions2);
        spinnerArrayAdapter.addAll(items);
        question2Spinner.setAdapter(spinnerArrayAdapter);

        headerView = view.findViewById(R.id.tvHeader);

        answer1Edit = (EditText) view.findViewById(R.id.etAnswer1);
        answer1Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // The hint is hidden while focused and restored in a neutral grey when focus
                    // leaves, which clears any earlier red error hint.
                    answer1Edit.setHintTextColor(Color.TRANSPARENT);
                    answer1Edit.setHint("");
                } else {
                    answer1Edit.setHintTextColor(Color.GRAY);
                    answer1Edit.setHint(R.string.please_answer_question);
                }
            }
        });

        answer2Edit = (EditText) view.findViewById(R.id.etAnswer2);
        answer2Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Same hint handling as the first answer field.
                    answer2Edit.setHintTextColor(Color.TRANSPARENT);
                    answer2Edit.setHint("");
                } else {
                    answer2Edit.setHintTextColor(Color.GRAY);
                    answer2Edit.setHint(R.string.please_answer_question);
                }
            }
        });
        // Pressing Done on the keyboard in the second field runs the confirm handler and consumes
        // the action; other actions fall through. confirmButton is assigned further down, but it
        // is set before this listener can fire.
        answer2Edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    confirmButton.performClick();
                    return true;
                }
                return false;
            }
        });

        confirmButton = (Button) view.findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    LockUtils.hideKeyboard(activity);
                }
                //check if user has entered answer to both questions
                String ans = answer1Edit.getText().toString();
                if (ans.length() > 0) {
                    ans = answer2Edit.getText().toString();
                    if (ans.length() > 0) {

                        //save questions and answers in pref and show success dialog
                        prefs.edit().putString("q1", question1Spinner.getSelectedItem().toString())
                                .putString("a1", answer1Edit.getText().toString())
                                .putString("q2", question2Spinner.getSelectedItem().toString())
                                .putString("a2", answer2Edit.getText().toString())
                                .apply();
                        showSuccessAndFinish();
                    }else{
                        // A half-transparent red hint marks the empty field. Focus moves to the
                        // header first, so the hint shows and the field's focus change doesn't
                        // turn it grey.
                        headerView.requestFocus();
                        answer2Edit.setHintTextColor(Color.argb(128,255,0,0));
                        answer2Edit.setHint(R.string.please_answer_question);
                    }
                } else {
                    headerView.requestFocus();
                    // Same error marking as for the second field, applied to the first.
                    answer1Edit.setHintTextColor(Color.argb(128,255,0,0));
                    answer1Edit.setHint(R.string.please_answer_question);
                }
            }
        });
        // From recovery the step indicator is hidden and the saved values are filled in, so the
        // user edits the existing answers rather than starting blank.
        if (fromRecovery) {
            view.findViewById(R.id.llStep).setVisibility(View.GONE);

            selectSpinnerItem(question1Spinner, prefs.getString("q1", ""));
            selectSpinnerItem(question2Spinner, prefs.getString("q2", ""));
            answer1Edit.setText(prefs.getString("a1", ""));
            answer2Edit.setText(prefs.getString("a2", ""));
        }
        return view;
    }

}
