/*
 * Composites each eligible window from a candidate list onto an already-captured frame bitmap,
 * covers sensitive regions with filled rectangles, then passes the result to the occlusion
 * manager's display step. Each window's root view is rendered into its own bitmap. Sensitive
 * children are found through the camera helper, and rects cached on the manager are used when none
 * are found now. The manager's two rect caches and its per-window counters persist across calls,
 * so one frame's findings shape how later frames are masked.
 */
package screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.camera.CameraHelper;

import kotlin.collections.EmptyList;

import util.PositionUtils;

import views.ViewCandidate;
import views.ViewRecord;

public final class OcclusionHandler {
   public final OcclusionManager occlusionManager;
   public final ArrayList windowInfos;
   public final CaptureConfig frameConfig;
   public final String tagName;
   public final Activity activity;
   public final BitmapCallback callback;

   public OcclusionHandler(OcclusionManager occlusionManager, ArrayList windowInfos, CaptureConfig frameConfig, String tagName, Activity activity, BitmapCallback callback) {
      this.occlusionManager = occlusionManager;
      this.windowInfos = windowInfos;
      this.frameConfig = frameConfig;
      this.tagName = tagName;
      this.activity = activity;
      this.callback = callback;
   }

   public final void processBitmap(Bitmap newOccludedBitmap) {
      OcclusionManager manager = this.occlusionManager;
      // Looked up once and passed to both sensitive-view scanners below.
      boolean hasRedaction = manager.redactionManager.findRedaction(this.tagName) != null;

      for (ViewCandidate candidate : (ArrayList<ViewCandidate>) this.windowInfos) {
         WindowManager.LayoutParams layoutParams = candidate.layoutParams;
         View view = candidate.view;
         int type = layoutParams.type;
         // Windows with layout type 0 or 1 are left out, and only other window types are drawn
         // over the frame.
         if (type == 0 || type == 1) {
            continue;
         }

         // A failure on one window is swallowed so the remaining windows are still composited.
         try {
            Rect viewRect = new Rect(0, 0, view.getWidth(), view.getHeight());
            // A zero-width or zero-height view would make createBitmap below throw, so such
            // windows are skipped.
            if (viewRect.width() <= 0) {
               continue;
            }

            if (viewRect.height() <= 0) {
               continue;
            }

            ArrayList sensitiveRects = new ArrayList<>();
            int[] windowLocation = new int[2];
            view.getLocationInWindow(windowLocation);
            List maskRects = EmptyList.INSTANCE;
            if (view instanceof ViewGroup) {
               Iterator iterator = ((ArrayList) CameraHelper.collectSensitiveViews((ViewGroup) view, null, maskRects, false, hasRedaction).results).iterator();

               while (iterator.hasNext()) {
                  View child = (View) ((ViewRecord) iterator.next()).viewRef.get();
                  // Children that are detached, hidden, or inside a hidden ancestor are not
                  // masked.
                  if (child == null || child.getVisibility() != View.VISIBLE || !child.isShown()) {
                     continue;
                  }

                  // Position of the sensitive child relative to the window root view
                  int[] childLocation = new int[2];
                  child.getLocationInWindow(childLocation);
                  int left = childLocation[0] - windowLocation[0];
                  int top = childLocation[1] - windowLocation[1];
                  Rect childRect = new Rect(left, top, left + child.getWidth(), child.getHeight() + top);
                  // Example: a window at (0,100) and a child at (20,150) sized 200x40 give
                  // (20,50,220,90); intersect clips it to the view and drops it if it lies wholly
                  // outside.
                  if (childRect.intersect(viewRect)) {
                     sensitiveRects.add(childRect);
                  }
               }
            } else if (!((ArrayList) CameraHelper.collectSensitiveTextView(view, null, maskRects, hasRedaction).results).isEmpty()) {
               // A non-group view that the scanner flags is masked as a whole.
               Rect fullRect = new Rect(0, 0, view.getWidth(), view.getHeight());
               if (fullRect.intersect(viewRect)) {
                  sensitiveRects.add(fullRect);
               }
            }

            int identityHashCode = System.identityHashCode(view);
            // The identity hash finds the same view instance again, and the class-and-type key
            // lets a recreated view of the same kind reuse its rects.
            String key = view.getClass().getName() + ":type=" + candidate.layoutParams.type;
            HashMap rectCache = manager.rectCache;
            List cachedRects = (List) rectCache.get(identityHashCode);
            HashMap rectCacheByKey = manager.rectCacheByKey;
            if (cachedRects == null) {
               cachedRects = (List) rectCacheByKey.get(key);
            }

            // Cached rects are only a fallback and are replaced below whenever this pass found
            // any.
            if (cachedRects != null) {
               maskRects = cachedRects;
            }

            boolean empty = sensitiveRects.isEmpty();
            HashMap counts = manager.counts;
            if (empty && maskRects.isEmpty()) {
               // Nothing to mask: skip the view while its countdown is still running
               int remaining = ((Number) counts.getOrDefault(key, 1)).intValue();
               // A new key starts at 1, so it is skipped on the first frame (its count becomes 0)
               // and drawn unmasked from the next frame on.
               if (remaining > 0) {
                  counts.put(key, remaining - 1);
                  continue;
               }
            } else {
               // Finding rects, now or in the cache, clears the countdown so the window is drawn
               // at once.
               counts.put(key, 0);
            }

            Bitmap viewBitmap = Bitmap.createBitmap(viewRect.width(), viewRect.height(), Bitmap.Config.ARGB_8888);
            Canvas viewCanvas = new Canvas(viewBitmap);

            try {
               // Drawing errors are ignored, so whatever rendered before the failure is still
               // composited.
               view.draw(viewCanvas);
            } catch (Throwable ignored) {
            }

            if (!empty) {
               maskRects = sensitiveRects;
            }

            if (!maskRects.isEmpty()) {
               Paint paint = new Paint();
               paint.setColor(-65536);
               paint.setAntiAlias(true);
               paint.setStyle(Paint.Style.FILL);

               for (Rect maskRect : (List<Rect>) maskRects) {
                  viewCanvas.drawRect(maskRect, paint);
               }
            }

            Rect bounds = candidate.bounds;
            int boundsLeft = bounds.left;
            int boundsTop = bounds.top;
            Canvas targetCanvas = new Canvas(newOccludedBitmap);
            float scale = this.frameConfig.scale;
            // Translating in frame pixels and then scaling maps view coordinates onto the scaled
            // frame; for example, bounds top 100 at scale 0.5 places the view at y=50, drawn at
            // half size.
            targetCanvas.translate(boundsLeft * scale, boundsTop * scale);
            targetCanvas.scale(scale, scale);
            targetCanvas.drawBitmap(viewBitmap, 0.0F, 0.0F, null);
            if (!sensitiveRects.isEmpty()) {
               // Only fresh findings update the caches, and both maps share one copy kept apart
               // from the working list.
               ArrayList rectsCopy = new ArrayList<>(sensitiveRects);
               rectCache.put(identityHashCode, rectsCopy);
               rectCacheByKey.put(key, rectsCopy);
            }
         } catch (Throwable ignored) {
         }
      }

      boolean landscape = PositionUtils.isLandscape(this.activity);
      manager.showOcclusion(this.activity, newOccludedBitmap, this.callback, this.frameConfig, this.tagName, this.windowInfos, landscape);
   }
}
