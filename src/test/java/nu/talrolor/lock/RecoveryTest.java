/*
 * Tests the security question screens, which FragmentContainerActivity hosts according to its
 * "fragment" extra: "questions" during setup, "settings" for editing, and "forgot" for recovery.
 * Answers go into two fields and are submitted with one click through answer. The outcome is read
 * back from the "app" preferences (q1, a1, q2, a2, step3done) or from the views. In recovery,
 * correct answers lead to a choice of new method, and a successful result closes the host and
 * broadcasts the unlock for the package it was opened for.
 */
package nu.talrolor.lock;

import static nu.talrolor.lock.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import nu.talrolor.lock.activity.FragmentContainerActivity;
import nu.talrolor.lock.activity.MySetPatternActivity;

@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {

    /**
     * Fills both fields before the single click, so each call submits the pair together.
     */
    private static void answer(Activity host, String first, String second) {
        ((EditText) host.findViewById(R.id.etAnswer1)).setText(first);
        ((EditText) host.findViewById(R.id.etAnswer2)).setText(second);
        host.findViewById(R.id.btnConfirm).performClick();
    }

    @Test
    public void securityQuestionsRefuseAnEmptyAnswerAndStoreBoth() {
        FragmentContainerActivity host = launch(FragmentContainerActivity.class,
                intent(FragmentContainerActivity.class).putExtra("fragment", "questions"));
        ((Spinner) host.findViewById(R.id.spQuestion2)).setSelection(2);
        EditText answer1 = host.findViewById(R.id.etAnswer1), answer2 = host.findViewById(R.id.etAnswer2);
        // The focus passes from the first field to the second, and the first field's hint colour
        // must then not be transparent.
        answer1.requestFocus();
        answer2.requestFocus();
        assertNotEquals(Color.TRANSPARENT, answer1.getCurrentHintTextColor());
        // An empty answer that has the focus is marked red once the focus has left it.
        answer(host, "Rex", "");
        // Nothing is stored while either answer is empty.
        assertFalse(prefs("app").contains("a1"));
        assertFalse(answer2.hasFocus());
        // After the click the empty field has lost its focus and shows its hint in red at alpha
        // 128 of 255, with the please-answer text.
        assertEquals(Color.argb(128, 255, 0, 0), answer2.getCurrentHintTextColor());
        assertEquals(host.getString(R.string.please_answer_question), answer2.getHint().toString());
        answer1.requestFocus();
        answer(host, "", "Volvo");
        assertFalse(prefs("app").contains("a1"));
        assertEquals(Color.argb(128, 255, 0, 0), answer1.getCurrentHintTextColor());

        answer(host, "Rex", "Volvo");
        String[] second = host.getResources().getStringArray(R.array.list_questions2);
        // The question texts are stored, not their positions in the lists.
        assertEquals(host.getResources().getStringArray(R.array.list_questions1)[0], prefs("app").getString("q1", null));
        assertEquals("Rex", prefs("app").getString("a1", null));
        assertEquals(second[2], prefs("app").getString("q2", null));
        assertEquals("Volvo", prefs("app").getString("a2", null));
        assertTrue(prefs("app").getBoolean("step3done", false));
    }

    @Test
    public void editingFromTheSettingsFillsInTheSavedOnesAndReturns() {
        String[] first = app().getResources().getStringArray(R.array.list_questions1);
        // q2 is stored as an empty string, yet the saved answers are still filled in and the first
        // spinner goes back to position 3.
        prefs("app").edit().putString("q1", first[3]).putString("a1", "Dune")
                .putString("q2", "").putString("a2", "Pizza").apply();
        FragmentContainerActivity host = launch(FragmentContainerActivity.class,
                intent(FragmentContainerActivity.class).putExtra("fragment", "settings"));
        row(host, "edit_question").performClick();
        assertEquals(3, ((Spinner) host.findViewById(R.id.spQuestion1)).getSelectedItemPosition());
        assertEquals("Dune", ((EditText) host.findViewById(R.id.etAnswer1)).getText().toString());
        assertEquals("Pizza", ((EditText) host.findViewById(R.id.etAnswer2)).getText().toString());
        // Opened from the settings, the screen hides llStep.
        assertEquals(View.GONE, host.findViewById(R.id.llStep).getVisibility());

        answer(host, "Arrakis", "Pasta");
        assertEquals("Arrakis", prefs("app").getString("a1", null));
        assertNotNull(row(host, "uninstall"));
        // Saving from the settings returns to the settings list and leaves step3done unset, unlike
        // saving during setup.
        assertFalse(prefs("app").getBoolean("step3done", false));
    }

    @Test
    public void rightAnswersLeadToANewMethodThenUnlockTheLockedApp() {
        prefs("app").edit().putString("q1", "Pet?").putString("a1", "Rex")
                .putString("q2", "City?").putString("a2", "Oslo").apply();
        FragmentContainerActivity host = launch(FragmentContainerActivity.class, intent(FragmentContainerActivity.class)
                .putExtra("fragment", "forgot").putExtra("packageName", "com.example.mail"));
        assertEquals("Pet?", ((TextView) host.findViewById(R.id.tvQuestion1)).getText().toString());
        // "oslo" against the stored "Oslo" fails, so the comparison is case-sensitive; the status
        // text shows, and the method choice is not offered.
        answer(host, "Rex", "oslo");
        TextView status = host.findViewById(R.id.tvStatus);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(host.getString(R.string.wrong_answer), status.getText().toString());
        assertNull(host.findViewById(R.id.vPattern));

        answer(host, "Rex", "Oslo");
        // Closes the dialog shown after the correct answers, which then reveals the method choice
        // with llStep hidden.
        clickOk();
        assertEquals(View.GONE, host.findViewById(R.id.llStep).getVisibility());
        host.findViewById(R.id.vPattern).performClick();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MySetPatternActivity.class.getName(), request.intent.getComponent().getClassName());
        // Cancelling the pattern screen keeps the host open so that the user can pick again.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(host.isFinishing());

        host.findViewById(R.id.vPin).performClick();
        request = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(host.isFinishing());
        // Other broadcasts may come first, so the last one is the unlock.
        Intent unlock = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals("nu.talrolor.lock.message", unlock.getAction());
        assertEquals("com.example.mail", unlock.getStringExtra("successPackageName"));
    }

    @Test
    public void withNoStoredAnswersNothingPasses() {
        FragmentContainerActivity host = launch(FragmentContainerActivity.class,
                intent(FragmentContainerActivity.class).putExtra("fragment", "forgot"));
        // With nothing stored, two empty answers are still rejected.
        answer(host, "", "");
        assertEquals(View.VISIBLE, host.findViewById(R.id.tvStatus).getVisibility());
    }
}
