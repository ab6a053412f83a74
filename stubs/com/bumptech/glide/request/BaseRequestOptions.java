// Stand-in for Glide's BaseRequestOptions: only the placeholder.
package com.bumptech.glide.request;

import android.graphics.drawable.Drawable;

public abstract class BaseRequestOptions<T extends BaseRequestOptions<T>> {

    public Drawable placeholderDrawable;

    @SuppressWarnings("unchecked")
    public T placeholder(Drawable drawable) {
        // Unlike Glide, never clones or lock-checks first.
        placeholderDrawable = drawable;
        return (T) this;
    }
}
