/*
 * Single-method callback through which a finished capture bitmap is delivered.
 */
package screenshot;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapReady(Bitmap bitmap);
}
