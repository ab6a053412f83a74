// Stand-in for androidx.preference.PreferenceFragmentCompat: reads the Preference and
// SwitchPreferenceCompat elements of a preference XML and shows them as a list of rows, each tagged
// with its key; a switch row asks the change listener before it takes the new value.
package androidx.preference;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public abstract class PreferenceFragmentCompat extends Fragment {

    private final List<Preference> preferences = new ArrayList<>();

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState, null);
    }

    public void setPreferencesFromResource(int preferencesResId, String rootKey) {
        preferences.clear();
        try (XmlResourceParser parser = getResources().getXml(preferencesResId)) {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().endsWith("SwitchPreferenceCompat")) {
                    preferences.add(new SwitchPreferenceCompat(getContext(), Xml.asAttributeSet(parser)));
                } else if (parser.getName().endsWith("Preference")) {
                    preferences.add(new Preference(getContext(), Xml.asAttributeSet(parser)));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read preferences", e);
        }
    }

    public Preference findPreference(CharSequence key) {
        for (Preference preference : preferences) {
            if (key.equals(preference.getKey())) {
                return preference;
            }
        }
        return null;
    }

    public boolean onPreferenceTreeClick(Preference preference) {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        for (final Preference preference : preferences) {
            final TextView row = preference instanceof SwitchPreferenceCompat
                    ? new Switch(getContext()) : new TextView(getContext());
            row.setText(preference.summary == null ? preference.title : preference.title + "\n" + preference.summary);
            row.setTextAppearance(android.R.style.TextAppearance_Material_Body1);
            row.setPadding(32, 32, 32, 32);
            row.setTag(preference.getKey());
            showState(preference, row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (preference instanceof SwitchPreferenceCompat) {
                        SwitchPreferenceCompat switchPreference = (SwitchPreferenceCompat) preference;
                        boolean newValue = !switchPreference.isChecked();
                        if (preference.changeListener == null
                                || preference.changeListener.onPreferenceChange(preference, newValue)) {
                            switchPreference.setChecked(newValue);
                        }
                        showState(preference, row);
                    }
                    onPreferenceTreeClick(preference);
                }
            });
            list.addView(row);
        }
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(list);
        return scrollView;
    }

    private static void showState(Preference preference, TextView row) {
        if (preference instanceof SwitchPreferenceCompat) {
            ((Switch) row).setChecked(((SwitchPreferenceCompat) preference).isChecked());
        }
    }
}
