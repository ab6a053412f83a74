/*
 * A button that only passes its context and attributes to AppCompatButton; init is an empty hook
 * called after construction.
 */
package nu.talrolor.lock.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class MyButton extends AppCompatButton {

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
    }
}
