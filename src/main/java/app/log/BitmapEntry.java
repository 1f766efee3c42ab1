/*
 * Pairs a Bitmap with an integer index in an immutable holder whose constructor takes the index
 * first.
 */
package app.log;

import android.graphics.Bitmap;

public final class BitmapEntry {
    public final Bitmap bitmap;
    public final int index;

    public BitmapEntry(int index, Bitmap bitmap) {
        this.bitmap = bitmap;
        this.index = index;
    }
}
