// Stand-in for androidx.preference.Preference (AndroidX is not served as a Maven jar): one row of a
// PreferenceFragmentCompat, read from the preference XML.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

public class Preference {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    final String key;
    final CharSequence title;
    final CharSequence summary;
    OnPreferenceChangeListener changeListener;

    public Preference(Context context, AttributeSet attrs) {
        key = attrs.getAttributeValue(ANDROID, "key");
        title = text(context, attrs, "title");
        summary = text(context, attrs, "summary");
    }

    private static CharSequence text(Context context, AttributeSet attrs, String name) {
        int id = attrs.getAttributeResourceValue(ANDROID, name, 0);
        return id != 0 ? context.getText(id) : attrs.getAttributeValue(ANDROID, name);
    }

    public String getKey() {
        return key;
    }

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        changeListener = listener;
    }

    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }
}
