/*
 * Drives the PIN and pattern setup screens through their views and checks what reaches the "app"
 * preferences, the lock service start and the activity result. The pattern tests pass dot indices
 * in row-major order on the 3 by 3 grid, index = row * 3 + column, as the expected string
 * "2,0;1,1;0,2;1,2;2,2;" for 6, 4, 2, 5, 8 shows.
 */
package nu.talrolor.lock;

import static nu.talrolor.lock.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nu.talrolor.lock.activity.MySetPatternActivity;
import nu.talrolor.lock.patternlock.PatternView;
import nu.talrolor.lock.pinlock.PinEncoder;
import nu.talrolor.lock.pinlock.PinLockActivity;
import nu.talrolor.lock.service.MyService;

@RunWith(RobolectricTestRunner.class)
public class LockMethodTest {

    /**
     * Sets the whole PIN and presses confirm, the same path for a first entry and for its repeat.
     */
    private static void enter(PinLockActivity screen, String pin) {
        ((EditText) screen.findViewById(R.id.etPin)).setText(pin);
        screen.findViewById(R.id.btnConfirm).performClick();
    }

    @Test
    public void settingAPinRefusesAMismatchAndStoresAMatch() {
        PinLockActivity screen = launch(PinLockActivity.class, intent(PinLockActivity.class));
        EditText pin = screen.findViewById(R.id.etPin);
        pin.setText("12");
        // With only two digits entered, confirm stays disabled.
        assertFalse(screen.findViewById(R.id.btnConfirm).isEnabled());
        enter(screen, "1234");
        // A mismatching second entry shows pin_not_match, empties the field and stores nothing.
        enter(screen, "4321");
        assertEquals(screen.getString(R.string.pin_not_match), ((TextView) screen.findViewById(R.id.tvStatusTop)).getText().toString());
        assertEquals("", pin.getText().toString());
        assertFalse(prefs("app").contains("pin"));

        // One more entry of 1234 is enough to store it, so after a mismatch the PIN screen keeps
        // the first PIN, unlike the pattern screen, which starts over.
        enter(screen, "1234");
        // The stored value is compared with PinEncoder's encoding of the digits, not with the
        // digits themselves.
        assertEquals(PinEncoder.encodeBase64("1234"), prefs("app").getString("pin", null));
        assertTrue(prefs("app").getBoolean("isPin", false));
        assertEquals(MyService.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
        clickOk();
        // The result and the finish are checked only after the success dialog's OK has been
        // clicked.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void settingAPatternRefusesOneTooShortAndAMismatchAndStoresAMatch() {
        MySetPatternActivity screen = launch(MySetPatternActivity.class, intent(MySetPatternActivity.class));
        PatternView view = screen.findViewById(R.id.patternView);
        TextView message = screen.findViewById(R.id.tvMessage);
        // Three dots fail the four-dot minimum; 0, 1, 2, 5 then becomes the first pattern; 0, 1,
        // 2, 4 differs in its last dot and resets to the first drawing.
        draw(view, 0, 1, 2);
        assertEquals(screen.getString(R.string.pattern_too_short), message.getText().toString());
        draw(view, 0, 1, 2, 5);
        assertEquals(screen.getString(R.string.draw_pattern_again), message.getText().toString());
        draw(view, 0, 1, 2, 4);
        assertEquals(screen.getString(R.string.pattern_not_match), message.getText().toString());
        assertFalse(prefs("app").contains("pattern"));

        // isPin is set true first, so the assertion below shows that a stored pattern switches it
        // back to false.
        prefs("app").edit().putBoolean("isPin", true).apply();
        draw(view, 6, 4, 2, 5, 8);
        draw(view, 6, 4, 2, 5, 8);
        assertEquals("2,0;1,1;0,2;1,2;2,2;", prefs("app").getString("pattern", null));
        assertFalse(prefs("app").getBoolean("isPin", true));
        clickOk();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aDotJoinsOnceAndADrawingStartsAfresh() {
        MySetPatternActivity screen = launch(MySetPatternActivity.class, intent(MySetPatternActivity.class));
        PatternView view = screen.findViewById(R.id.patternView);
        // Returning to dots 0 and 1 adds nothing, so this drawing has only three dots and is too
        // short.
        draw(view, 0, 1, 0, 1, 2);
        assertEquals(screen.getString(R.string.pattern_too_short), ((TextView) screen.findViewById(R.id.tvMessage)).getText().toString());
        // The repeated 4 is ignored, so this drawing equals 3, 4, 5, 8, and the next one matches
        // it.
        draw(view, 3, 4, 5, 4, 8);
        draw(view, 3, 4, 5, 8);
        assertEquals("1,0;1,1;1,2;2,2;", prefs("app").getString("pattern", null));
    }

    @Test
    public void cancelLeavesWithNoResult() {
        MySetPatternActivity screen = launch(MySetPatternActivity.class, intent(MySetPatternActivity.class));
        screen.findViewById(R.id.btnCancel).performClick();
        assertTrue(screen.isFinishing());
        // Cancel runs no setResult, so the result stays at the Activity default, RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
