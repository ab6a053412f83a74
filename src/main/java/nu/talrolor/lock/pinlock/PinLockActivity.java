/*
 * Runs a two-step PIN setup screen: the first entry of at least four characters is held in
 * firstPin, the field is cleared, and a second entry must match it. The Confirm button drives both
 * steps, and the keyboard's Next action either shakes the status text or clicks that button. On a
 * match the PIN is saved Base64-encoded in the "app" preferences with isPin set, and a success
 * dialog closes the screen with RESULT_OK. Leaving the foreground finishes the screen, so a
 * half-finished setup starts over.
 */
package nu.talrolor.lock.pinlock;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import nu.talrolor.lock.R;
import nu.talrolor.lock.customview.SuccessDialog;
import nu.talrolor.lock.utils.LockUtils;

public class PinLockActivity extends AppCompatActivity {

    private EditText pinInput;
    private TextView statusText, topStatusText;
    private Button confirmButton;
    /**
     * firstPin stays null until the first entry is accepted, and every listener uses that null
     * check to tell which step is active.
     */
    private String firstPin,secondPin;
    private ScrollView scrollView;

    /**
     * Scrolls to the bottom after every layout change of the scroll view; it is detached again in
     * onDestroy.
     */
    private final View.OnLayoutChangeListener scrollListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            scrollView.smoothScrollTo(0, scrollView.getHeight());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_lock);
        pinInput = findViewById(R.id.etPin);
        pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    String pin = pinInput.getText().toString();
                    // The four-character minimum only blocks the first step; in the confirm step
                    // any length goes to the button, where a mismatch is reported instead.
                    boolean invalid = pin.length()<4;
                    if (firstPin==null && invalid) {
                        statusText.startAnimation(LockUtils.shakeAnimation());
                    } else {
                        confirmButton.performClick();
                    }
                    // Consuming Next keeps focus from moving on, while other actions return false
                    // so default handling still runs.
                    return true;
                }
                return false;
            }
        });
        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int len = s.length();
                boolean invalid = len < 4;
                // Only the first step gates the button; during confirmation it stays enabled and
                // the warning keeps its last state.
                if (firstPin==null) {
                    confirmButton.setEnabled(!invalid);
                    statusText.setVisibility(invalid?View.VISIBLE:View.INVISIBLE);
                }
            }
        });
        scrollView = findViewById(R.id.svMain);
        scrollView.addOnLayoutChangeListener(scrollListener);
        statusText = findViewById(R.id.tvStatus);
        topStatusText = findViewById(R.id.tvStatusTop);
        Button btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        confirmButton = findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (firstPin==null) {
                    // firstPin must be assigned before the field is cleared below, otherwise the
                    // text watcher would see an empty first step and disable the button again.
                    firstPin = pinInput.getText().toString();
                    confirmButton.setText(R.string.pl_confirm);
                    topStatusText.setVisibility(View.VISIBLE);
                    pinInput.setText("");
                } else {
                    secondPin = pinInput.getText().toString();
                    // Comparison is exact string equality; for example "1234" then "1243" fails,
                    // clears the field and keeps firstPin, so only the confirmation is retried.
                    if (firstPin.equals(secondPin)) {
                        // The PIN is stored Base64-encoded under "pin", and isPin below flags PIN
                        // mode, which MyService reads as usePin on its next start command.
                        getSharedPreferences("app",MODE_PRIVATE)
                                .edit()
                                .putString("pin", PinEncoder.encodeBase64(firstPin))
                                .apply();
                        Dialog successDialog = new SuccessDialog(PinLockActivity.this);
                        // Cancel and dismiss both report RESULT_OK and finish, so the screen
                        // closes however the dialog goes away.
                        successDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
                        successDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
                        successDialog.show();
                        // Input is disabled so no further PIN can be typed while the dialog is
                        // shown.
                        pinInput.setEnabled(false);
                        getSharedPreferences("app",MODE_PRIVATE)
                                .edit()
                                .putBoolean("isPin", true)
                                .apply();
                        LockUtils.updateLockService(PinLockActivity.this, false, false);
                    } else {
                        topStatusText.setText(R.string.pin_not_match);
                        topStatusText.setAnimation(LockUtils.shakeAnimation());
                        pinInput.setText("");
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Detaches the layout listener that onCreate added.
        scrollView.removeOnLayoutChangeListener(scrollListener);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Finishing on stop means leaving the screen discards a pending firstPin; on Lollipop and
        // later finishAndRemoveTask also drops the task from recents.
        super.onStop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }
}
