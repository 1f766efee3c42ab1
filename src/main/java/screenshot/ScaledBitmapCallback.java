/*
 * Receives a captured bitmap and routes it to the occlusion manager's finishing step. When the
 * manager's animation flag is on, it computes a scale that fits the bitmap's height (landscape) or
 * width (portrait) to the target size. It then prepares a fill paint and a canvas on the bitmap
 * and runs MaskRectsLambda to scale it. Otherwise the bitmap goes on unscaled.
 */
package screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

import events.RedactionEvents;

import kotlin.collections.EmptyList;

import redaction.Redaction;
import redaction.SolidRedaction;

import util.PositionUtils;

public final class ScaledBitmapCallback implements BitmapCallback {
   public final OcclusionManager occlusionManager;
   public final Activity activity;
   public final BitmapCallback callback;
   public final boolean landscape;
   public final ArrayList baseRects;
   public final String tagName;
   public final CaptureConfig frameConfig;
   public final Integer targetSize;

   public ScaledBitmapCallback(OcclusionManager occlusionManager, Activity activity, BitmapCallback callback, boolean landscape, ArrayList baseRects, String tagName, CaptureConfig frameConfig, Integer targetSize) {
      this.occlusionManager = occlusionManager;
      this.activity = activity;
      this.callback = callback;
      this.landscape = landscape;
      this.baseRects = baseRects;
      this.tagName = tagName;
      this.frameConfig = frameConfig;
      this.targetSize = targetSize;
   }

   @Override
   public final void onBitmapReady(Bitmap bitmap) {
      // A null bitmap is dropped without calling finishOcclusion, so nothing is passed on.
      if (bitmap != null) {
         if (this.occlusionManager.animationEnabled) {
            int size = this.targetSize;
            float sizeValue;
            int dimension;
            if (PositionUtils.isLandscape(this.activity)) {
               sizeValue = size;
               dimension = bitmap.getHeight();
            } else {
               sizeValue = size;
               dimension = bitmap.getWidth();
            }

            // Example: a target of 540 and a portrait bitmap 1080 wide give a scale of 0.5; float
            // division keeps the fraction.
            float scale = sizeValue / dimension;
            Paint paint = new Paint();
            paint.setColor(-65536);
            paint.setStyle(Paint.Style.FILL);
            // The canvas draws straight into the captured bitmap, so any masks land on the image
            // that is scaled next.
            Canvas canvas = new Canvas(bitmap);
            Redaction redaction = this.occlusionManager.redactionManager.getRedaction(this.tagName);
            if (redaction instanceof SolidRedaction) {
               // A solid redaction for the tag is reported as an event before masking.
               RedactionEvents.onSolidRedaction(redaction);
            }

            MaskRectsLambda maskRects = new MaskRectsLambda(this.occlusionManager, bitmap, scale, this.activity, this.callback, this.landscape, this.baseRects, this.tagName, this.frameConfig, canvas, paint);
            // Called with an empty list, so no rects are padded or drawn, and the call only scales
            // the bitmap and finishes occlusion.
            maskRects.invoke(EmptyList.INSTANCE);
         } else {
            this.occlusionManager.finishOcclusion(this.activity, bitmap, this.callback, this.frameConfig, this.tagName, this.baseRects, this.landscape);
         }
      }
   }
}
