// Stand-in for Glide (not served as a Maven jar): images are shown at once, with no cache.
package com.bumptech.glide;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

public class Glide {

    public static RequestManager with(Activity activity) {
        return new RequestManager();
    }

    public static RequestManager with(Fragment fragment) {
        return new RequestManager();
    }

    public static RequestManager with(View view) {
        return new RequestManager();
    }
}
