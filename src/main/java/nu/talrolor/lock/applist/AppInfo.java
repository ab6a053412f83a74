/*
 * Holds one listed app's uid, package name, display label and lock flag; only the lock flag can
 * change after construction, through setLocked, which AppItemView calls when its checkbox toggles.
 */
package nu.talrolor.lock.applist;

public class AppInfo {

    private int uid;
    private String packageName;
    private String label;
    private boolean locked;

    public AppInfo(int uid, String packageName, String label, boolean locked) {
        this.uid = uid;
        this.packageName = packageName;
        this.label = label;
        this.locked = locked;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
