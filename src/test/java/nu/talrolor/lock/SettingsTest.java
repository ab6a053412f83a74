/*
 * Tests the settings screen, which a fresh FragmentContainerActivity hosts before each test. Each
 * row is found by its preference key, set as the view's tag through row; it is clicked, and then
 * its Switch state, the value written to the "app" preferences, and any service or dialog started
 * are checked. The defaults checked are: uninstall and visible_pattern on, and fingerprint and
 * block_recent off. A last test checks the DownloadingDialog on its own.
 */
package nu.talrolor.lock;

import static nu.talrolor.lock.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import nu.talrolor.lock.activity.FragmentContainerActivity;
import nu.talrolor.lock.customview.DownloadingDialog;
import nu.talrolor.lock.service.MyService;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private FragmentContainerActivity host;

    @Before
    public void openSettings() {
        host = launch(FragmentContainerActivity.class, intent(FragmentContainerActivity.class).putExtra("fragment", "settings"));
    }

    /**
     * Only switch rows can be read this way; any other row type fails the cast.
     */
    private boolean checked(String key) {
        return ((Switch) row(host, key)).isChecked();
    }

    @Test
    public void eachSwitchWritesItsPreference() {
        assertTrue(checked("uninstall"));
        // The "uninstall" row writes the "lock_uninstall" key, starts MyService, and shows an
        // alert dialog.
        row(host, "uninstall").performClick();
        assertFalse(checked("uninstall"));
        assertFalse(prefs("app").getBoolean("lock_uninstall", true));
        assertEquals(MyService.class.getName(), shadowOf(host).getNextStartedService().getComponent().getClassName());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        row(host, "block_recent").performClick();
        assertTrue(prefs("app").getBoolean("block_recent", false));
        row(host, "visible_pattern").performClick();
        assertFalse(prefs("app").getBoolean("visible_pattern", true));
        assertFalse(checked("visible_pattern"));
    }

    @Test
    public void fingerprintWithoutHardwareStaysOffAndSaysWhy() {
        assertFalse(checked("fingerprint"));
        row(host, "fingerprint").performClick();
        assertFalse(checked("fingerprint"));
        // Read with a default of true, the false result proves that a false value was written, not
        // just left absent.
        assertFalse(prefs("app").getBoolean("use_fingerprint", true));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.getString(R.string.fingerprint_error_title), shadowOf(dialog).getTitle().toString());

        // With sensor hardware and one enrolled fingerprint, the same click now turns the option
        // on.
        enrollFingerprint();
        row(host, "fingerprint").performClick();
        assertTrue(checked("fingerprint"));
        assertTrue(prefs("app").getBoolean("use_fingerprint", false));
    }

    @Test
    public void changeMethodOpensItsScreenAndBackLeavesTheSettings() {
        row(host, "change_security").performClick();
        assertEquals(View.GONE, host.findViewById(R.id.llStep).getVisibility());
        // The method screen opened inside the same host, so the first back only returns to the
        // settings and the second closes the host.
        host.onBackPressed();
        assertNull(host.findViewById(R.id.vPin));
        assertFalse(host.isFinishing());
        host.onBackPressed();
        assertTrue(host.isFinishing());
    }

    @Test
    public void downloadingDialogShowsThePercentAndClosesOnCancelOnly() {
        DownloadingDialog dialog = new DownloadingDialog(host);
        dialog.show();
        dialog.setProgress(42);
        assertEquals("42%", ((TextView) dialog.findViewById(R.id.tvPercent)).getText().toString());
        // Back leaves the dialog showing; only the cancel button closes it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancelling opens no other dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
