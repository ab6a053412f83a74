/*
 * Builds the shared pattern lock screen and leaves three decisions to subclasses: whether a drawn
 * pattern unlocks, whether the line is hidden, and what forgetting does. A wrong pattern is shown
 * in red with a message, then cleared after one second by a runnable posted on the view.
 */
package nu.talrolor.lock.patternlock;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import nu.talrolor.lock.R;

/**
 * A lock screen that asks for a pattern: subclasses decide in checkPattern whether it unlocks.
 */
public abstract class BasePatternActivity extends AppCompatActivity {

    protected ImageView appIconView;
    protected TextView messageText;
    protected PatternView patternView;

    /**
     * Kept in a field so the same instance can be removed before each new check.
     */
    private final Runnable clearWrongPattern = new Runnable() {
        @Override
        public void run() {
            patternView.clearPattern();
            messageText.setText(R.string.draw_pattern);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern_lock);
        appIconView = (ImageView) findViewById(R.id.ivAppIcon);
        messageText = (TextView) findViewById(R.id.tvMessage);
        patternView = (PatternView) findViewById(R.id.patternView);
        // isPatternHidden is called from this onCreate, so a subclass must be able to answer
        // before any of its own onCreate code that runs after super.
        patternView.setInStealthMode(isPatternHidden());
        patternView.setOnPatternListener(new PatternView.OnPatternListener() {
            @Override
            public void onPatternDetected(List<PatternView.Cell> pattern) {
                // Cancels a reset still pending from an earlier wrong pattern, which would
                // otherwise clear a newer wrong one in less than a second.
                patternView.removeCallbacks(clearWrongPattern);
                if (checkPattern(pattern)) {
                    // On success only the grid is cleared; any unlocking or finishing is up to
                    // checkPattern.
                    patternView.clearPattern();
                } else {
                    patternView.setWrong();
                    messageText.setText(R.string.wrong_pattern);
                    patternView.postDelayed(clearWrongPattern, 1000);
                }
            }
        });
        findViewById(R.id.btnForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForgotPattern();
            }
        });
    }

    protected abstract boolean checkPattern(List<PatternView.Cell> pattern);

    protected abstract boolean isPatternHidden();

    protected abstract void onForgotPattern();

    /**
     * Resizing goes through PatternView.setPatternSize, which also clears any pattern drawn.
     */
    protected void setPatternSize(int patternSize) {
        patternView.setPatternSize(patternSize);
    }
}
