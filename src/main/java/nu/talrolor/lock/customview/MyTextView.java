/*
 * A text view that only passes its context and attributes to AppCompatTextView; init is an empty
 * hook called after construction.
 */
package nu.talrolor.lock.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MyTextView extends AppCompatTextView {

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
    }

}
