// Stand-in for androidx.fragment.app.FragmentManager: shows one fragment in its container at a time,
// with a back stack of the fragments it replaced.
package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import java.util.ArrayDeque;
import java.util.Deque;

public class FragmentManager {

    static final int CREATED = 0, STARTED = 1, RESUMED = 2;

    private final FragmentActivity host;
    private final Deque<Fragment> backStack = new ArrayDeque<>();
    private Fragment current;
    private int containerId;
    private int state = CREATED;

    FragmentManager(FragmentActivity host) {
        this.host = host;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public int getBackStackEntryCount() {
        return backStack.size();
    }

    public Fragment findFragmentById(int id) {
        return id == containerId ? current : null;
    }

    public void popBackStack() {
        if (!backStack.isEmpty()) {
            removeCurrent();
            show(backStack.pop(), 0);
        }
    }

    void replace(int containerId, Fragment fragment, int enterAnimation, boolean addToBackStack) {
        Fragment old = removeCurrent();
        if (addToBackStack && old != null) {
            backStack.push(old);
        }
        this.containerId = containerId;
        fragment.host = host;
        fragment.onCreate(null);
        show(fragment, enterAnimation);
    }

    void moveTo(int newState) {
        if (current != null) {
            if (state < STARTED && newState >= STARTED) {
                current.onStart();
            }
            if (state < RESUMED && newState == RESUMED) {
                current.onResume();
            }
            if (state >= STARTED && newState < STARTED) {
                current.onStop();
            }
        }
        state = newState;
    }

    private Fragment removeCurrent() {
        Fragment old = current;
        if (old != null) {
            if (state >= STARTED) {
                old.onStop();
            }
            ((ViewGroup) host.findViewById(containerId)).removeView(old.view);
            old.view = null;
            current = null;
        }
        return old;
    }

    private void show(Fragment fragment, int enterAnimation) {
        ViewGroup container = host.findViewById(containerId);
        View view = fragment.onCreateView(host.getLayoutInflater(), container, null);
        fragment.view = view;
        current = fragment;
        if (view != null) {
            container.addView(view);
            if (enterAnimation != 0) {
                view.startAnimation(AnimationUtils.loadAnimation(host, enterAnimation));
            }
        }
        int target = state;
        state = CREATED;
        moveTo(target);
    }
}
