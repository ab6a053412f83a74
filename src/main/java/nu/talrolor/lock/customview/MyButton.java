package nu.talrolor.lock.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.f;

/**
 * App button type with a hook left empty.
 */
public class MyButton extends f {

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
    }
}
