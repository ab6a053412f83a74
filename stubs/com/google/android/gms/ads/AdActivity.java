// Plain stand-in for the mobile ads SDK's AdActivity: an empty activity.
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
