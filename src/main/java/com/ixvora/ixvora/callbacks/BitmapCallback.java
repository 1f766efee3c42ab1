package com.ixvora.ixvora.callbacks;

import android.graphics.Bitmap;

/**
 * Receives a bitmap that ImageDownloadTask downloaded.
 */
public interface BitmapCallback {
    /**
     * Called on the main thread, only with a non-null bitmap.
     */
    void onBitmapLoaded(Bitmap bitmap);
}
