/*
 * Collects a new lock pattern in two drawings: a first of at least four dots is held in
 * firstPattern, and the second must give the same string. A match is stored in the "app"
 * preferences with isPin false, and the lock service is started so it picks up the choice. A
 * success dialog then ends the screen with RESULT_OK, while cancel finishes with no result set.
 */
package nu.talrolor.lock.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import nu.talrolor.lock.R;
import nu.talrolor.lock.customview.SuccessDialog;
import nu.talrolor.lock.patternlock.PatternUtils;
import nu.talrolor.lock.patternlock.PatternView;
import nu.talrolor.lock.utils.LockUtils;

/**
 * Sets the pattern lock: a pattern of at least four dots, drawn twice the same.
 */
public class MySetPatternActivity extends AppCompatActivity implements PatternView.OnPatternListener {

    private TextView messageText;
    private PatternView patternView;
    /**
     * Null while the first drawing is awaited; set only by a long enough first drawing and reset
     * to null on a mismatch, so the user starts over from the first drawing.
     */
    private String firstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pattern);
        messageText = (TextView) findViewById(R.id.tvMessage);
        patternView = (PatternView) findViewById(R.id.patternView);
        patternView.setOnPatternListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> pattern) {
        // The grid is emptied right away in every branch; all feedback goes through messageText.
        patternView.clearPattern();
        String drawn = PatternUtils.patternToString(pattern);
        if (firstPattern == null) {
            // Length is checked only on the first drawing; a second drawing is judged by string
            // equality alone, so a three-dot second drawing is a mismatch, not "too short".
            if (pattern.size() < 4) {
                messageText.setText(R.string.pattern_too_short);
                messageText.startAnimation(LockUtils.shakeAnimation());
            } else {
                firstPattern = drawn;
                messageText.setText(R.string.draw_pattern_again);
            }
        } else if (firstPattern.equals(drawn)) {
            getSharedPreferences("app", MODE_PRIVATE).edit()
                    .putString("pattern", drawn)
                    .putBoolean("isPin", false)
                    .apply();
            // With stop false this starts MyService rather than stopping it, so it reloads the PIN
            // or pattern choice just written.
            LockUtils.updateLockService(this, false, false);
            SuccessDialog successDialog = new SuccessDialog(this);
            successDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The result is set only when the dialog is dismissed, so the caller sees
                    // RESULT_OK after the user closes it.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
            successDialog.show();
        } else {
            firstPattern = null;
            messageText.setText(R.string.pattern_not_match);
            messageText.startAnimation(LockUtils.shakeAnimation());
        }
    }
}
