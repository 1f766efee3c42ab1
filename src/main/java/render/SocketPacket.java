/*
 * Collects many small interface implementations in one class, plus two static helpers; the variant
 * field is read only by toString. The metadata getters report UNKNOWN or null. Other members
 * supply a fixed scheduler configuration, profile installer logging, a one-time profile load, and
 * a socket pair linked by neighbouring descriptor numbers. Surface snapshots start in
 * drawSurfaceSnapshot, which posts a SurfaceCaptureTask on a new HandlerThread. postSnapshot
 * either posts a PixelCopyTask to the view or quits the handler's looper and reports false.
 * imageToBitmap turns postview ImageData into a Bitmap rotated upright.
 */
package render;

import app.calendar.ResamplerHelper;
import app.calendar.TimeSource;
import app.capture.PixelCopyTask;
import app.capture.SurfaceCaptureTask;
import compat.SocketEndpoint;
import compat.SocketOptions;
import compat.SocketPair;
import compat.SocketProvider;

import callback.ResultCallback;

import camera.ConvertedImage;
import camera.ImageCapture;
import camera.ImageConversionException;
import camera.ImageSource;
import camera.ImageUtils;
import camera.ImageWrapper;
import camera.Preview;
import camera.UseCase;

import usecase.CameraSource;
import usecase.UseCaseType;

import installer.InstallerCallback;

import config.ConfigProvider;

import snapshot.ProfileOperations;

import audio.AudioMixer;
import audio.AudioSink;

import scheduling.ConfigFlag;
import scheduling.PriorityConfig;
import scheduling.SchedulerConfig;

import profile.ProfileState;

import functions.BooleanCallback;
import functions.SuspendFunctionRef;

import metadata.CaptureMetadata;
import metadata.ExposureState;
import metadata.FocusState;
import metadata.SensorData;
import metadata.SessionConfig;
import metadata.TorchState;

import intrinsics.Intrinsics;

import bitmaps.BitmapConverter;

import video.UseCaseUtils;

import postview.ImageData;

import registry.Registration;

import sharing.StreamSharing;

import descriptor.SocketHelper;

import detection.ViewCandidate;

import drawing.RenderUtils;

import channel.SocketFd;
import channel.SocketSetupException;

import transport.Priority;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.camera.core.ImageProcessingUtil;

import com.google.android.gms.internal.measurement.L1_2;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Each interface method behaves the same whatever the variant; only toString branches on it.
 */
public class SocketPacket implements
    SocketProvider,
    ConfigProvider,
    ProfileOperations,
    CameraSource,
    InstallerCallback,
    AudioMixer,
    AudioSink,
    CaptureMetadata,
    TimeSource {

  // Selects which of the shared behaviours this instance stands for.
  public final int variant;

  public SocketPacket(int variant) {
    this.variant = variant;
  }

  /**
   * Reduces the list to one copy of the candidate whose bounds are strictly wider and strictly
   * taller than the best so far. For example, bounds of 100x50 and then 80x200 leave a copy of the
   * first, since 80 is not above 100.
   */
  public static void selectLargestRect(ArrayList<ViewCandidate> candidates) {
    Rect rect = new Rect();
    Iterator<ViewCandidate> iterator = candidates.iterator();
    ViewCandidate largest = null;
    while (iterator.hasNext()) {
      ViewCandidate candidate = iterator.next();
      Rect bounds = candidate.bounds;
      // The search starts from an empty 0x0 rect, so a candidate with zero width or height can
      // never be picked.
      if (rect.width() < bounds.width() && rect.height() < bounds.height()) {
        rect = new Rect(bounds);
        largest = new ViewCandidate(candidate.view, candidate.bounds, candidate.extra);
      }
    }
    // An empty list, or one with no candidate larger than 0x0, is left untouched.
    if (largest != null) {
      candidates.clear();
      candidates.add(largest);
    }
  }

  public static UseCaseType toUseCaseType(UseCase useCase) {
    Intrinsics.e(useCase, "<this>");
    // The checks run in order (Preview, ImageCapture, video capture, StreamSharing), and the first
    // match decides; anything else maps to UNDEFINED.
    return useCase instanceof Preview ? UseCaseType.PREVIEW :
        (useCase instanceof ImageCapture ? UseCaseType.IMAGE_CAPTURE :
            (UseCaseUtils.isVideoCapture(useCase) ? UseCaseType.VIDEO_CAPTURE :
                (useCase instanceof StreamSharing ? UseCaseType.STREAM_SHARING : UseCaseType.UNDEFINED)));
  }

  @Override
  public TorchState getTorchState() {
    return TorchState.UNKNOWN;
  }

  @Override
  public void release() {
  }

  @Override
  public boolean accepts(SessionConfig sessionConfig) {
    return false;
  }

  @Override
  public long nowMillis() {
    // Milliseconds since boot, including time spent in deep sleep, so the value does not jump when
    // wall-clock time changes.
    return SystemClock.elapsedRealtime();
  }

  @Override
  public SensorData getSensorData() {
    return SensorData.UNKNOWN;
  }

  @Override
  public int mapIndex(int index) {
    return index;
  }

  /**
   * Codes 6, 7 and 8 are logged at error level with data cast to Throwable, so for those codes
   * data must be a Throwable or null. Code 9 and unknown codes log an empty message at debug
   * level. For example, code 7 logs "RESULT_IO_EXCEPTION" as an error.
   */
  @Override
  public void logResult(int code, Serializable data) {
    String message;
    switch (code) {
      case 1:
        message = "RESULT_INSTALL_SUCCESS";
        break;
      case 2:
        message = "RESULT_ALREADY_INSTALLED";
        break;
      case 3:
        message = "RESULT_UNSUPPORTED_ART_VERSION";
        break;
      case 4:
        message = "RESULT_NOT_WRITABLE";
        break;
      case 5:
        message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
        break;
      case 6:
        message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
        break;
      case 7:
        message = "RESULT_IO_EXCEPTION";
        break;
      case 8:
        message = "RESULT_PARSE_EXCEPTION";
        break;
      case 9:
      default:
        message = "";
        break;
      case 10:
        message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
        break;
      case 11:
        message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
        break;
    }
    if (code == 6 || code == 7 || code == 8) {
      Log.e("ProfileInstaller", message, (Throwable) data);
    } else {
      Log.d("ProfileInstaller", message);
    }
  }

  @Override
  public Object get() {
    // Builds a SchedulerConfig from three PriorityConfig entries. DEFAULT gets 30000 and 86400000,
    // HIGHEST gets 1000 and 86400000, both with no flags. VERY_LOW gets 86400000 twice with
    // DEVICE_IDLE.
    ResamplerHelper resamplerHelper = new ResamplerHelper(0);
    HashMap configs = new HashMap();
    Priority defaultPriority = Priority.DEFAULT;
    Set defaultFlags = Collections.emptySet();
    // These null checks test freshly built sets, so the NullPointerException branches at the end
    // are reached only if those calls return null.
    if (defaultFlags != null) {
      configs.put(defaultPriority, new PriorityConfig(30000L, 86400000L, defaultFlags));
      Priority highestPriority = Priority.HIGHEST;
      Set highestFlags = Collections.emptySet();
      if (highestFlags != null) {
        configs.put(highestPriority, new PriorityConfig(1000L, 86400000L, highestFlags));
        Priority veryLowPriority = Priority.VERY_LOW;
        Set veryLowFlags = Collections.emptySet();
        if (veryLowFlags != null) {
          Set idleFlags = Collections.unmodifiableSet(new HashSet(Arrays.asList(ConfigFlag.DEVICE_IDLE)));
          if (idleFlags != null) {
            configs.put(veryLowPriority, new PriorityConfig(86400000L, 86400000L, idleFlags));
            // If Priority declares any constant not put above, the key count falls short and
            // IllegalStateException is thrown instead of returning a config.
            if (configs.keySet().size() >= Priority.values().length) {
              new HashMap();
              return new SchedulerConfig(resamplerHelper, configs);
            }
            throw new IllegalStateException("Not all priorities have been configured");
          }
          throw new NullPointerException("Null flags");
        }
        throw new NullPointerException("Null flags");
      }
      throw new NullPointerException("Null flags");
    }
    throw new NullPointerException("Null flags");
  }

  @Override
  public int getVersion() {
    return 1;
  }

  /**
   * Builds two socket pairs and returns the one holding the even descriptor number, with its peer
   * set to the other. For example, if the first gets 7, the second gets 6 and is returned with the
   * first as its peer.
   */
  @Override
  public SocketEndpoint openChannel(int i) throws SocketSetupException {
    SocketPair first = new SocketPair();
    SocketPair second = new SocketPair();
    try {
      SocketFd fd = SocketHelper.createFd(0);
      first.socket.setFileDescriptor(fd);
      int fdNumber = first.getFdNumber();
      // The partner descriptor is the neighbouring number; the even one is returned.
      boolean even = fdNumber % 2 == 0;
      SocketFd peerFd = SocketHelper.createFd(even ? fdNumber + 1 : fdNumber - 1);
      second.socket.setFileDescriptor(peerFd);
      if (even) {
        first.peer = second;
        return first;
      }
      second.peer = first;
      return second;
    } catch (IOException e) {
      // On IOException both pairs go to L1_2.i before the exception is rethrown, so a half-built
      // pair is not simply dropped.
      L1_2.i(first);
      L1_2.i(second);
      throw e;
    }
  }

  @Override
  public long getTimeout() {
    return -1L;
  }

  @Override
  public void clear() {
  }

  /**
   * Copies every remaining input sample into output and advances both positions. Output needs at
   * least input.remaining() free slots, or put throws BufferOverflowException.
   */
  @Override
  public void mix(ShortBuffer input, ShortBuffer output) {
    output.put(input);
  }

  @Override
  public void load() {
    // stateLock is held for the whole method, so two callers cannot both see loaded as false and
    // both record a time. Only the first call stores loadTime, and later calls return at the
    // check.
    synchronized (ProfileState.stateLock) {
      Object lock = ProfileState.loadLock;
      synchronized (lock) {
        if (ProfileState.loaded) {
          return;
        }
      }
      long currentTime = ProfileState.currentTime();
      synchronized (lock) {
        SystemClock.elapsedRealtime();
        ProfileState.loadTime = currentTime;
        ProfileState.loaded = true;
      }
    }
  }

  @Override
  public void onCompressedProfile() {
    Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
  }

  public void postSnapshot(BooleanCallback booleanCallback, Bitmap bitmap, Canvas canvas, Handler handler, SurfaceView surfaceView, int[] location) {
    // On an invalid surface the copy is never posted. The failure is reported, the handler's
    // looper is quit, and the callback receives false so the caller still gets an answer.
    if (isSurfaceValid(surfaceView)) {
      surfaceView.post(new PixelCopyTask(booleanCallback, bitmap, canvas, handler, surfaceView, location));
      return;
    }
    RenderUtils.reportFailure(this);
    handler.getLooper().quitSafely();
    booleanCallback.invoke(Boolean.FALSE);
  }

  public void drawSurfaceSnapshot(SurfaceView view, Canvas canvas, ResultCallback resultCallback) {
    Intrinsics.e(view, "view");
    Intrinsics.e(canvas, "canvas");
    // The view's screen position is captured now and passed to the task along with a bitmap the
    // size of the view. A zero width or height makes Bitmap.createBitmap throw.
    int[] location = new int[2];
    view.getLocationOnScreen(location);
    Bitmap bitmap = Bitmap.createBitmap(
        view.getWidth(), view.getHeight(),
        Bitmap.Config.ARGB_8888
    );
    // The capture work runs on its own looper thread, which each failure path ends with
    // quitSafely.
    HandlerThread handlerThread = new HandlerThread("SurfaceSnapshotDrawer-PixelCopy");
    handlerThread.start();
    Handler handler = new Handler(handlerThread.getLooper());
    try {
      handler.post(new SurfaceCaptureTask(this, view, bitmap, canvas, location, handler, resultCallback, 0));
    } catch (Exception e) {
      RenderUtils.reportFailure(this);
      e.getMessage();
      handler.getLooper().quitSafely();
      resultCallback.invoke(Boolean.FALSE);
    }
  }

  /**
   * Returns true only for a non-null holder whose surface is non-null and valid. Any exception
   * counts as invalid after it is reported.
   */
  public boolean isSurfaceValid(SurfaceView surfaceView) {
    try {
      SurfaceHolder holder = surfaceView.getHolder();
      if (holder == null) {
        return false;
      }
      Surface surface = holder.getSurface();
      return surface != null && surface.isValid();
    } catch (Exception e) {
      RenderUtils.reportFailure(this);
      e.getMessage();
      return false;
    }
  }

  /**
   * Both arguments are ignored; the instance is fixed to variant 6.
   */
  public SocketPacket(SuspendFunctionRef suspendFunctionRef, BooleanCallback booleanCallback) {
    this.variant = 6;
  }

  public SocketPacket(View view, int variant) {
    this.variant = variant;
  }

  /**
   * The options are ignored. A Registration is created with this instance but not kept in any
   * field.
   */
  public SocketPacket(SocketOptions socketOptions) {
    this.variant = 28;
    new Registration(this);
  }

  /**
   * Format 35 (ImageFormat.YUV_420_888) is converted to RGB through an image reader. Formats 256
   * and 4101 are decoded as JPEG, and any other format throws IllegalArgumentException, which
   * passes through the catch below unchanged.
   */
  public Object imageToBitmap(Object obj) throws Exception {
    ImageData imageData = (ImageData) obj;
    int format = imageData.format;
    ImageWrapper imageWrapper = null;
    Object source = imageData.image;
    int rotation = imageData.rotation;
    Bitmap bitmap;
    try {
      try {
        if (format == 35) {
          ImageSource image = (ImageSource) source;
          // At 90 or 270 degrees the reader's width and height are swapped to fit the rotated
          // result. For example, a 640x480 image at 90 degrees gets a 480x640 reader and a direct
          // buffer of 640*480*4 = 1,228,800 bytes, four per pixel.
          boolean rotated = rotation % 180 != 0;
          imageWrapper = new ImageWrapper(
              ImageUtils.newImageReader(
                  rotated ? image.getHeight() : image.getWidth(),
                  rotated ? image.getWidth() : image.getHeight(), 1, 2
              ));
          ConvertedImage convertedImage = ImageProcessingUtil.d(image, imageWrapper, ByteBuffer.allocateDirect(image.getWidth() * image.getHeight() * 4), rotation, false);
          // The source image is closed before the null check, so it is released whether or not
          // conversion gives an image; the catch below closes it when conversion throws.
          image.close();
          if (convertedImage == null) {
            throw new ImageConversionException("Can't covert YUV to RGB", null);
          }
          // The converted image is closed once its pixels are in the bitmap; the reader wrapper is
          // closed later in finally.
          bitmap = BitmapConverter.convert(convertedImage);
          convertedImage.close();
        } else if (format == 256 || format == 4101) {
          ImageSource jpegImage = (ImageSource) source;
          Bitmap decoded = BitmapConverter.convert(jpegImage);
          jpegImage.close();
          Matrix matrix = new Matrix();
          // The JPEG is decoded unrotated, so rotation is applied here through a matrix, with
          // filtering on for angles that are not right angles.
          matrix.postRotate(rotation);
          bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        } else {
          throw new IllegalArgumentException("Invalid postview image format : " + format);
        }
      } catch (UnsupportedOperationException e) {
        ((ImageSource) source).close();
        throw new ImageConversionException("Can't convert " + (format == 35 ? "YUV" : "JPEG") + " to bitmap", e);
      }
    } finally {
      // Only the YUV path creates a wrapper, so it stays null for JPEG and for failures before it
      // is created.
      if (imageWrapper != null) {
        imageWrapper.close();
      }
    }
    return bitmap;
  }

  @Override
  public ExposureState getExposureState() {
    return ExposureState.UNKNOWN;
  }

  @Override
  public String toString() {
    // Variant 10 returns fixed metadata text; every other variant falls back to Object's
    // class-and-hash form.
    switch (this.variant) {
      case 10:
        return "Metadata{mIsReversedHorizontal=false, mIsReversedVertical=false, mLocation=null}";
      default:
        return super.toString();
    }
  }

  @Override
  public FocusState getFocusState() {
    return FocusState.UNKNOWN;
  }

  /**
   * There is no capture result to report, so callers get null rather than an empty result.
   */
  @Override
  public CaptureResult getCaptureResult() {
    return null;
  }
}
