/*
 * An edit field that only passes its context and attributes to AppCompatEditText; init is an empty
 * hook called after construction.
 */
package nu.talrolor.lock.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class MyEditText extends AppCompatEditText {

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    private void init() {
    }
}
