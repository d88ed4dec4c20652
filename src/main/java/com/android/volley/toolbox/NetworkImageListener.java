/*
 * Fills a NetworkImageView from an ImageLoader reply: a delivered bitmap is shown, and otherwise
 * the view's default or error resource is used. A resource id of zero means that none was set, so
 * the view is left unchanged.
 */
package com.android.volley.toolbox;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;

/**
 * Puts the image that the ImageLoader delivers into its NetworkImageView.
 */
final class NetworkImageListener implements ImageLoader.ImageListener {

    final NetworkImageView view;

    NetworkImageListener(NetworkImageView view) {
        this.view = view;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (view.errorImageResId != 0) {
            view.setImageResource(view.errorImageResId);
        }
    }

    @Override
    public void onResponse(ImageContainer response, boolean isImmediate) {
        // A reply with no bitmap yet, such as a load still in flight, shows the default image
        // instead.
        if (response.getBitmap() != null) {
            view.setImageBitmap(response.getBitmap());
        } else if (view.defaultImageResId != 0) {
            view.setImageResource(view.defaultImageResId);
        }
    }
}
