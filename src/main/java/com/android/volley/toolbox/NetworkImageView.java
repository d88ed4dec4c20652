package com.android.volley.toolbox;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader.ImageContainer;

/**
 * Handles fetching an image from a URL as well as the life-cycle of the
 * associated request.
 */
public class NetworkImageView extends ImageView {

    /**
     * The URL of the network image to load
     */
    private String url;

    /**
     * Resource ID of the image to be used as a placeholder until the network
     * image is loaded.
     */
    int defaultImageResId;

    int errorImageResId;
    /**
     * Local copy of the ImageLoader.
     */
    private ImageLoader imageLoader;

    /**
     * Current ImageContainer. (either in-flight or finished)
     */
    private ImageContainer imageContainer;

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Sets the URL of the image to show and the ImageLoader that fetches it.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        this.url = url;
        this.imageLoader = imageLoader;
        // Only stores the values and asks for a layout pass; the request itself is made in
        // onLayout.
        requestLayout();
    }

    private void setDefaultImage() {
        if (defaultImageResId != 0) {
            setImageResource(defaultImageResId);
        } else {
            // With no placeholder the view is cleared rather than left showing the previous
            // bitmap.
            setImageBitmap(null);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (imageContainer != null) {
            // If the view was bound to an image request, cancel it and clear
            // out the image from the view.
            imageContainer.cancelRequest();
            setImageBitmap(null);
            // also clear out the container so we can reload the image if
            // necessary.
            imageContainer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = getWidth();
        int height = getHeight();
        ScaleType scaleType = getScaleType();
        LayoutParams layoutParams = getLayoutParams();
        boolean wrapWidth = false, wrapHeight = false;
        if (layoutParams != null) {
            wrapWidth = layoutParams.width == LayoutParams.WRAP_CONTENT;
            wrapHeight = layoutParams.height == LayoutParams.WRAP_CONTENT;
        }

        // A view with no size yet skips loading until it is laid out, unless both sides wrap
        // content, since then zero size is expected and the load runs without a size cap.
        if (width == 0 && height == 0 && !(wrapWidth && wrapHeight)) {
            return;
        }

        // A null or empty URL cancels any pending request and shows the placeholder.
        if (TextUtils.isEmpty(url)) {
            if (imageContainer != null) {
                imageContainer.cancelRequest();
                imageContainer = null;
            }
            setDefaultImage();
            return;
        }

        // if there was an old request in this view, check if it needs to be canceled.
        if (imageContainer != null && imageContainer.getRequestUrl() != null) {
            // A repeat layout pass for the same URL keeps the current container, so layout does
            // not restart the request.
            if (imageContainer.getRequestUrl().equals(url)) {
                // if the request is from the same URL, return.
                return;
            } else {
                // if there is a pre-existing request, cancel it if it's fetching a different URL.
                imageContainer.cancelRequest();
                // The placeholder shows while the new URL loads, instead of the image from the old
                // URL.
                setDefaultImage();
            }
        }

        // The pre-existing content of this view didn't match the current URL.
        // Load the new image from the network.
        // Calculate the max image width / height to use while ignoring WRAP_CONTENT dimens.
        if (wrapWidth)
            width = 0;
        if (wrapHeight)
            height = 0;
        // The loader must be set by this point: a non-empty URL with a null loader throws
        // NullPointerException here.
        ImageContainer newContainer = imageLoader.get(url,
                new NetworkImageListener(this), width, height, scaleType);
        // update the ImageContainer to be the new bitmap container.
        imageContainer = newContainer;
    }

}
