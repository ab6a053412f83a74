// Stand-in for androidx.appcompat.app.AppCompatActivity (AndroidX is not served as a Maven jar).
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
