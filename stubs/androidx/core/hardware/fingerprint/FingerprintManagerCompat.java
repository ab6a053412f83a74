// Stand-in for androidx.core.hardware.fingerprint.FingerprintManagerCompat over the framework's
// FingerprintManager: no hardware where that service is missing or below API 23.
package androidx.core.hardware.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.os.CancellationSignal;

public class FingerprintManagerCompat {

    private final FingerprintManager manager;

    private FingerprintManagerCompat(Context context) {
        manager = Build.VERSION.SDK_INT >= 23 ? context.getSystemService(FingerprintManager.class) : null;
    }

    public static FingerprintManagerCompat from(Context context) {
        return new FingerprintManagerCompat(context);
    }

    public boolean isHardwareDetected() {
        return manager != null && manager.isHardwareDetected();
    }

    public boolean hasEnrolledFingerprints() {
        return manager != null && manager.hasEnrolledFingerprints();
    }

    public void authenticate(FingerprintManager.CryptoObject crypto, int flags, CancellationSignal cancel,
                             final AuthenticationCallback callback, Handler handler) {
        if (manager == null) {
            return;
        }
        manager.authenticate(crypto, (android.os.CancellationSignal) cancel.getCancellationSignalObject(), flags,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        callback.onAuthenticationSucceeded(new AuthenticationResult());
                    }
                }, handler);
    }

    public abstract static class AuthenticationCallback {
        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }
    }

    public static final class AuthenticationResult {
    }
}
