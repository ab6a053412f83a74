// Stand-in for Glide's RequestManager.
package com.bumptech.glide;

public class RequestManager {

    public RequestBuilder load(Object model) {
        return new RequestBuilder(model);
    }
}
