/*
 * Forwards foreground activity changes seen in accessibility events to MyService as a broadcast
 * limited to this app's package, carrying package and class names. Only class names that
 * PackageManager resolves to an activity are sent, and any exception or error while handling an
 * event is dropped.
 */
package nu.talrolor.lock.service;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.accessibility.AccessibilityEvent;

public class MyAccessibilityService extends AccessibilityService {

    /**
     * Returns false when getActivityInfo throws NameNotFoundException, which is what happens for
     * event class names that are not activities of that package.
     */
    private boolean isActivityExisting(ComponentName cm) {
        try {
            getPackageManager().getActivityInfo(cm,0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            if (event.getPackageName()!=null && event.getClassName()!=null) {
                String pkg = event.getPackageName().toString();
                String className = event.getClassName().toString();
                if (isActivityExisting(new ComponentName(pkg,className))) {
                    Intent intent = new Intent("nu.talrolor.lock.acc");
                    intent.setPackage(getPackageName());
                    intent.putExtra("package", pkg);
                    intent.putExtra("classname",className);
                    sendBroadcast(intent);
                }
            }
        } catch (Exception | Error ex) {
            // ignore
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
    }

    @Override
    public void onInterrupt() {

    }

}
