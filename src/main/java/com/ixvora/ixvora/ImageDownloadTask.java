package com.ixvora.ixvora;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.ixvora.ixvora.callbacks.BitmapCallback;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at the given url off the main thread and hands it to the callback; a
 * failed download calls nothing.
 */
public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
    private final BitmapCallback callback;

    public ImageDownloadTask(BitmapCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first url is read; any others are ignored.
        try (InputStream in = new URL(urls[0]).openStream()) {
            // decodeStream gives null for data that is no image, and the callback never sees it.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            IxvoRaSdk.log("ImageDownload", "Image download failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            // Runs on the main thread, so the callback may touch views.
            callback.onBitmapLoaded(bitmap);
        }
    }
}
