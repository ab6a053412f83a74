// Stand-in for Glide's RequestBuilder: a resource id or Drawable model is shown; a null model shows
// the options' placeholder.
package com.bumptech.glide;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.BaseRequestOptions;

public class RequestBuilder {

    private final Object model;
    private Drawable placeholder;

    RequestBuilder(Object model) {
        this.model = model;
    }

    public RequestBuilder apply(BaseRequestOptions<?> options) {
        placeholder = options.placeholderDrawable;
        return this;
    }

    public void into(ImageView view) {
        if (model instanceof Integer) {
            view.setImageResource((Integer) model);
        } else if (model instanceof Drawable) {
            view.setImageDrawable((Drawable) model);
        } else {
            view.setImageDrawable(placeholder);
        }
    }
}
