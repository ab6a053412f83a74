// Stand-in for androidx.core.os.CancellationSignal, over the framework's.
package androidx.core.os;

public final class CancellationSignal {

    private final android.os.CancellationSignal signal = new android.os.CancellationSignal();

    public void cancel() {
        signal.cancel();
    }

    public Object getCancellationSignalObject() {
        return signal;
    }
}
