package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PixelCopyListenerTest {

    /**
     * Records what the listener passes to its one-argument callback. super(1) is that arity.
     */
    static final class Result extends Lambda<Object> implements Function1<Object, Object> {
        Object copied;

        Result() {
            super(1);
        }

        @Override
        public Object invoke(Object success) {
            copied = success;
            return null;
        }
    }

    private Bitmap copy(int status) {
        SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
        // The view and the copied bitmap are both 4x4. They are drawn into a 10x10 target at
        // offset (5, 5), so red covers pixels 5..8 on each axis.
        view.layout(0, 0, 4, 4);
        Bitmap copied = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        copied.eraseColor(Color.RED);
        Bitmap target = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        HandlerThread thread = new HandlerThread("copy");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        Result result = new Result();

        new PixelCopyListener(result, copied, new Canvas(target), handler, view, new int[]{5, 5})
                .onPixelCopyFinished(status);

        // The callback gets true only for PixelCopy.SUCCESS.
        assertEquals(status == PixelCopy.SUCCESS, result.copied);
        // sendEmptyMessage returns false once the looper has quit. So the listener has to quit the
        // handler thread after either outcome.
        assertFalse("looper stopped", handler.sendEmptyMessage(1));
        return target;
    }

    @Test
    public void successfulCopyIsDrawnAtTheViewOffset() {
        Bitmap target = copy(PixelCopy.SUCCESS);
        assertEquals(Color.RED, target.getPixel(6, 6));
        // Outside the offset area the target stays 0, which is transparent.
        assertEquals(0, target.getPixel(2, 2));
    }

    @Test
    public void failedCopyDrawsNothing() {
        Bitmap target = copy(PixelCopy.ERROR_UNKNOWN);
        assertEquals(0, target.getPixel(6, 6));
    }
}
