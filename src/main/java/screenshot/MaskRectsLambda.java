/*
 * Masks rectangles on a captured bitmap, then scales it and hands it to the occlusion manager's
 * finishing step. All inputs are captured at construction, so invoke only needs the list of
 * rectangles. Each rectangle is padded and filled on the stored canvas with the stored paint, and
 * the canvas must target the same bitmap for the masks to show in the scaled copy.
 */
package screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class MaskRectsLambda extends Lambda implements Function1 {
   public final OcclusionManager occlusionManager;
   public final Bitmap bitmap;
   public final float scale;
   public final Activity activity;
   public final BitmapCallback callback;
   public final boolean landscape;
   public final ArrayList baseRects;
   public final String tagName;
   public final CaptureConfig frameConfig;
   public final Canvas canvas;
   public final Paint paint;

   public MaskRectsLambda(OcclusionManager occlusionManager, Bitmap bitmap, float scale, Activity activity, BitmapCallback callback, boolean landscape, ArrayList baseRects, String tagName, CaptureConfig frameConfig, Canvas canvas, Paint paint) {
      super(1);
      this.occlusionManager = occlusionManager;
      this.bitmap = bitmap;
      this.scale = scale;
      this.activity = activity;
      this.callback = callback;
      this.landscape = landscape;
      this.baseRects = baseRects;
      this.tagName = tagName;
      this.frameConfig = frameConfig;
      this.canvas = canvas;
      this.paint = paint;
   }

   @Override
   public final Object invoke(Object rectsObject) {
      List<Rect> rects = (List<Rect>) rectsObject;

      // Grow each rect a little before masking it
      for (Rect rect : rects) {
         // Padding changes the caller's rects in place, by 24 px on each side horizontally and 8
         // px vertically, so (100,200,300,250) becomes (76,192,324,258).
         rect.left -= 24;
         rect.top -= 8;
         rect.right += 24;
         rect.bottom += 8;
         this.canvas.drawRect(rect, this.paint);
      }

      Bitmap source = this.bitmap;
      float height = source.getHeight();
      // Scaling runs after masking, so the masks shrink with the image; for example, 1080x2400 at
      // scale 0.5 gives 540x1200, with filtering off.
      Bitmap scaledBitmap = Bitmap.createScaledBitmap(source, (int) (source.getWidth() * this.scale), (int) (height * this.scale), false);
      this.occlusionManager.finishOcclusion(this.activity, scaledBitmap, this.callback, this.frameConfig, this.tagName, this.baseRects, this.landscape);
      return Unit.INSTANCE;
   }
}
