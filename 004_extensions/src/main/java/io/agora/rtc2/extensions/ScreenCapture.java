/*
 * Mirrors the default display through a MediaProjection into a virtual display that draws onto a
 * surface texture, whose helper thread emits frames at a set rate into onFrame, which passes them
 * to the sink given at construction. The constructor fixes the requested size, falling back to the
 * full screen and capping it at the screen's pixel count. Starting computes a screen-shaped size
 * and builds the display. Size and configuration changes are posted to the helper's thread, where
 * changeCaptureFormat resizes or rebuilds the display. Stopping runs there too while the caller
 * blocks on a condition variable; dispose then frees the helper.
 */
package io.agora.rtc2.extensions;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.ConditionVariable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.agora.base.VideoFrame;
import io.agora.base.internal.Logging;
import io.agora.base.internal.ThreadUtils;
import io.agora.base.internal.video.TimerSurfaceTextureHelper;
import io.agora.base.internal.video.VideoSink;
import io.agora.rtc2.gl.EglBaseProvider;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCapture implements VideoSink, MediaProjectionMgr.IScreenCapture {

  private static final String TAG = "ScreenCapture";
  private static final String SCREEN_CAPTURER_THREAD_NAME = "ScreenCapturerThread";
  private static final int DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION;
  /**
   * Used when the real density is unknown.
   */
  private static final int VIRTUAL_DISPLAY_DPI = 400;

  /**
   * Owns the capture thread and surface texture. It is null after dispose, which turns every
   * method that checks it into a no-op.
   */
  @Nullable
  private TimerSurfaceTextureHelper surfaceTextureHelper;
  /**
   * Null until start succeeds, and again after stop or a failed rebuild. changeCaptureFormat uses
   * null to mean the capturer is stopped.
   */
  @Nullable
  private VirtualDisplay virtualDisplay;
  @NonNull
  private final MediaProjection mediaProjection;
  /**
   * Opened on the helper thread once the display is released, so stopCaptureAndBlockUntilStopped
   * can wait for teardown to finish.
   */
  private final ConditionVariable waitForDeviceClosedConditionVariable =
      new ConditionVariable();
  @Nullable
  private VideoSink videoListener;
  /**
   * Size the virtual display was last built or resized with. changeCaptureFormat compares against
   * it to skip no-op resizes.
   */
  private int virtualDisplayWidth;
  private int virtualDisplayHeight;
  /**
   * Requested capture size. It can be clamped to the screen size and is swapped by
   * getVirtualDisplaySize to match the screen's orientation.
   */
  private volatile int widthParameters;
  private volatile int heightParameters;
  /**
   * Real pixel size of the default display, read at construction and refreshed in
   * changeConfigurationAsync. It bounds the capture area and sets the aspect ratio.
   */
  private volatile int widthPixel;
  private volatile int heightPixel;
  private int densityDpi;

  /**
   * On API 34 and above, forces a release-and-recreate instead of an in-place resize.
   */
  private boolean restartVirtualDisplay;

  private boolean enableFrameCopy;
  /**
   * True when the rotation was 0 or 180 degrees at the last accepted format change.
   */
  private volatile boolean lastOrientation;

  public ScreenCapture(int width, int height, int frameRate, boolean enableTextureCopy, boolean enableTextureBuffer, boolean restartVirtualDisplay,
                @NonNull MediaProjection mediaProjection, @Nullable VideoSink videoSink){

    // A zero or negative width or height requests the full screen, including the system bars.
    if (width > 0 && height > 0) {
      this.widthParameters = width;
      this.heightParameters = height;
    } else {
      int[] wh = getScreenSizeInlcudingTopBottomBar(MediaProjectionMgr.getContext());
      this.widthParameters = wh[0];
      this.heightParameters = wh[1];
    }

    this.mediaProjection = mediaProjection;
    videoListener = videoSink;
    this.lastOrientation = getOrientation();

    this.enableFrameCopy = enableTextureCopy;
    this.restartVirtualDisplay = restartVirtualDisplay;

    // The helper thread created here later runs every posted format change and the stop teardown.
    surfaceTextureHelper = TimerSurfaceTextureHelper.create(SCREEN_CAPTURER_THREAD_NAME, enableTextureBuffer, EglBaseProvider.instance().getLocalEglBaseContext());
    surfaceTextureHelper.setFrameRate(frameRate);
    Logging.d(TAG, "ScreenCapture width: " + widthParameters + ", height: " + heightParameters + ", frame rate:" + frameRate + ", enable frameCopy: " + enableTextureCopy() + ", restartVirtualDisplay: " + restartVirtualDisplay);

    // Metrics must be read before the clamp below, because the clamp compares against widthPixel
    // and heightPixel.
    initDisplayMetrics();

    // Only areas are compared, so 1920x1080 on a 1080x2400 screen passes, since 2,073,600 is under
    // 2,592,000. Orientation is reconciled later in getVirtualDisplaySize.
    if (widthParameters * heightParameters > widthPixel * heightPixel) {
      widthParameters = widthPixel;
      heightParameters = heightPixel;
      Logging.w(TAG, "ScreenCapture warring, " + width + "x" + height + " size unsupported.");
    }
  }

  /**
   * Fills widthPixel, heightPixel and densityDpi from the real metrics of the default display. If
   * the window manager or display is unavailable, the fields are left unchanged.
   */
  private void initDisplayMetrics() {
    WindowManager windowManager =
        (WindowManager) MediaProjectionMgr.getContext().getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    if (null == windowManager) {
      return;
    }

    Display defaultDisplay = windowManager.getDefaultDisplay();
    if (null == defaultDisplay) {
      return;
    }

    defaultDisplay.getRealMetrics(metrics);

    widthPixel = metrics.widthPixels;
    heightPixel = metrics.heightPixels;
    densityDpi = metrics.densityDpi;
    Logging.d(TAG, "initDisplayMetrics widthPixel: " + widthPixel
        + " , heightPixel: " + heightPixel + " , oritation: " + (lastOrientation? "landscape":"portrait")
            + " , densityDpi: " + densityDpi);
  }

  @SuppressLint("ObsoleteSdkInt")
  static int[] getScreenSizeInlcudingTopBottomBar(Context context) {
    int realWidth = 0, realHeight = 0;
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      Point size = new Point();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        display.getRealSize(size);
        realWidth = size.x;
        realHeight = size.y;
      } else {
        display.getSize(size);
        realWidth = size.x;
        realHeight = size.y;
      }
    } else {
      realWidth = display.getWidth();
      realHeight = display.getHeight();
    }
    return new int[] {realWidth, realHeight};
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  @SuppressLint("InlinedApi")
  private int getRotationByDM() {
    DisplayManager dm = (DisplayManager) MediaProjectionMgr.getContext().getSystemService(Context.DISPLAY_SERVICE);
    if (null == dm) {
      return 0;
    }

    Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
    if (null == display) {
      return 0;
    }

    return display.getRotation();
  }
  
  @SuppressWarnings("deprecation")
  private int getRotationByWM() {
    WindowManager windowManager = (WindowManager)MediaProjectionMgr.getContext().getSystemService(Context.WINDOW_SERVICE);
    if (null == windowManager) {
      return 0;
    }

    Display display = windowManager.getDefaultDisplay();
    if (null == display) {
      return 0;
    }
    return display.getRotation();
  }
  
  // true when the display rotation is 0 or 180 degrees
  private boolean getOrientation() {
    int rotation = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      rotation = getRotationByDM();
      // Falls back to the window manager only when the display manager yields a negative rotation.
      if (rotation < Surface.ROTATION_0) {
        rotation = getRotationByWM();
      }
    } else {
      rotation = getRotationByWM();
    }

    int degrees = 0;
    switch (rotation) {
    case Surface.ROTATION_90:
        degrees = 90;
        break;
    case Surface.ROTATION_180:
        degrees = 180;
        break;
    case Surface.ROTATION_270:
        degrees = 270;
        break;
    // Any unrecognised rotation value is treated as 0 degrees, so it counts as true.
    case Surface.ROTATION_0:
    default:
        degrees = 0;
        break;
    }
    
    return (degrees == 0) || (degrees == 180);
  }
  
  /********************************************************************************/
  /********************************************************************************/
  /***********************IScreenCapture INTERFACE START **************************/
  /********************************************************************************/
  /********************************************************************************/
  // Creates the virtual display and starts listening for frames from the surface texture.
  @Override
  public boolean startCaptureMaybeAsync() {
    MediaProjectionSource.logD(TAG, "startCaptureMaybeAsync()");

    if (surfaceTextureHelper == null) {
      return false;
    }
    // Sizing can swap widthParameters and heightParameters. The chosen size is stored before
    // creation because createVirtualDisplay reads these fields.
    int[] displaySize = getVirtualDisplaySize();
    virtualDisplayWidth = displaySize[0];
    virtualDisplayHeight = displaySize[1];
    createVirtualDisplay();
    if (virtualDisplay == null) {
      return false;
    }

    // Listening starts only after the display exists, so frames reach onFrame only while a display
    // is producing them.
    surfaceTextureHelper.startListening(this);

    return true;
  }

  @Override
  public void changeCaptureFrameRate(int frameRate) {
    Logging.d(TAG, "changeCaptureFrameRate frameRate: " + frameRate + ", enable frameCopy: " + enableTextureCopy());
    if (surfaceTextureHelper == null) {
      return;
    }
    surfaceTextureHelper.setFrameRate(frameRate);
  }

  @Override
  public void changeCaptureFormatAsync(int width, int height) {
    Logging.d(TAG, "changeCaptureFormatAsync width: " + width + ", height: " + height);
    if (width <= 0 || height <= 0) {
      return;
    }

    // This check avoids posting a task for an unchanged size. It is repeated on the helper thread
    // because the parameters may change before the task runs.
    if (width == widthParameters && height == heightParameters) {
      return;
    }
 
    if (surfaceTextureHelper == null) {
      return;
    }

    surfaceTextureHelper.getHandler().post(new Runnable() {
      @Override public void run() {
        if (width == widthParameters && height == heightParameters) {
          return;
        }
        // Orientation is read when the task runs, not when it is posted.
        changeCaptureFormat(width, height, getOrientation());
      }
    });

  }

  @Override
  public void changeConfigurationAsync(@NonNull final Configuration cfg) {
    if (surfaceTextureHelper == null) {
      return;
    }

    // Orientation is sampled on the calling thread and carried into the posted task unchanged.
    final boolean orientation = getOrientation();
    Logging.d(TAG, "onConfigurationChanged oritation: " + orientation + " lastOritation: " + lastOrientation
              + " screenWidthDp: " + cfg.screenWidthDp + " screenHeightDp: " + cfg.screenHeightDp);

    WindowManager windowManager =
        (WindowManager) MediaProjectionMgr.getContext().getSystemService(Context.WINDOW_SERVICE);
    // If metrics cannot be read, its fields keep their default zeros. densityDpi then becomes 0,
    // which later selects VIRTUAL_DISPLAY_DPI.
    DisplayMetrics metrics = new DisplayMetrics();
    if (null != windowManager) {
      Display defaultDisplay = windowManager.getDefaultDisplay();
      if (null != defaultDisplay) {
        defaultDisplay.getRealMetrics(metrics);
      }
    }
    this.densityDpi = metrics.densityDpi;

      // A rotation swaps the real width and height, for example 1080x2400 becoming 2400x1080.
      // Reapplying the current parameters then lets getVirtualDisplaySize swap them to match,
      // giving a new display size.
      if (metrics.widthPixels != widthPixel 
               || metrics.heightPixels != heightPixel) {
        this.widthPixel = metrics.widthPixels;
        this.heightPixel = metrics.heightPixels;
        Logging.d(TAG, "changeCaptureFormat, swap pixel by metrics: " + widthPixel + " x " + heightPixel);
        surfaceTextureHelper.getHandler().post(new Runnable() {
          @Override public void run() {
            changeCaptureFormat(widthParameters, heightParameters, orientation);
          }
        });
        
    }
  }
  
  // Stops listening for frames, releases the virtual display and blocks until this is done.
  @SuppressLint("WrongConstant")
  @Override
  public void stopCaptureAndBlockUntilStopped() {
    MediaProjectionSource.logD(TAG, "stopCaptureAndBlockUntilStopped");
    if (surfaceTextureHelper == null) {
      return;
    }
    // The teardown is queued at the front of the helper's queue, so it runs before any pending
    // format changes. Listening stops before the display is released.
    ThreadUtils.invokeAtFrontUninterruptibly(
        surfaceTextureHelper.getHandler(), new Runnable() {
          @Override
          public void run() {
            surfaceTextureHelper.stopListening();
            if (virtualDisplay != null) {
              virtualDisplay.release();
              virtualDisplay.getSurface().release();
              virtualDisplay = null;
            }
            waitForDeviceClosedConditionVariable.open();
          }
        }
    );
    // The caller waits here until the teardown task has opened the condition variable.
    waitForDeviceClosedConditionVariable.block();
    // Clearing the sink afterwards makes onFrame drop any frame that still arrives.
    videoListener = null;
  }

  /********************************************************************************/
  /********************************************************************************/
  /***********************IScreenCapture INTERFACE END ****************************/
  /********************************************************************************/
  /********************************************************************************/

  private void createVirtualDisplay() {
    if (surfaceTextureHelper == null) {
      return;
    }
    // Match the surface texture buffer size to the virtual display size.
    surfaceTextureHelper.setTextureSize(virtualDisplayWidth, virtualDisplayHeight);

    try {
      int dpi = (densityDpi == 0 ? VIRTUAL_DISPLAY_DPI : densityDpi);
      // Each creation wraps the same surface texture in a new Surface. No callback or handler is
      // passed.
      virtualDisplay = mediaProjection.createVirtualDisplay(
          "WebRTC_ScreenCapture", virtualDisplayWidth, virtualDisplayHeight, dpi,
          DISPLAY_FLAGS, new Surface(surfaceTextureHelper.getSurfaceTexture()), null, null);
    } catch (RuntimeException e) {
      // We get a RuntimeException (most likely a SecurityException) when the MediaProjection token
      // is not valid.
      virtualDisplay = null;
      // startCaptureMaybeAsync then returns false, with virtualDisplay left null.
      Logging.e(TAG, "Invalid media projection: " + e.getMessage());
    }
  }

  /**
   * Validates and stores the new parameters. It then resizes or rebuilds the display synchronously
   * on the helper thread, and only if the computed display size actually changed.
   */
  synchronized void changeCaptureFormat(int width, int height, boolean orientation) {
    Logging.d(TAG, "changeCaptureFormat, " +  width + " x " + height + " orientation: " + orientation);
    // An oversized request snaps the parameters to the screen size and returns without touching
    // the display or lastOrientation. The new size takes effect at the next start or format
    // change.
    if (width * height > widthPixel * heightPixel) {
      widthParameters = widthPixel;
      heightParameters = heightPixel;
      Logging.d(TAG, "changeCaptureFormat failure, " + width + "x" + height + " size unsupported.");
      return;
    }
    widthParameters = width;
    heightParameters = height;
    lastOrientation = orientation;

    if (virtualDisplay == null) {
      // Capturer is stopped, the virtual display will be resized when it's started.
      return;
    }
    if (surfaceTextureHelper == null) {
      return;
    }

    // Sizing may swap the parameters before the result is compared. Equal sizes, such as a request
    // with the same area and aspect as before, change nothing.
    int[] displaySize = getVirtualDisplaySize();
    if (virtualDisplayWidth == displaySize[0] && virtualDisplayHeight == displaySize[1]) {
      return;
    }
    virtualDisplayWidth = displaySize[0];
    virtualDisplayHeight = displaySize[1];

    ThreadUtils.invokeAtFrontUninterruptibly(surfaceTextureHelper.getHandler(), new Runnable() {
      @TargetApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      @Override
      public void run() {
        try{
          // From API 34 the display is resized in place unless restartVirtualDisplay was
          // requested; otherwise it is released and rebuilt.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !shouldRestartVirtualDisplay()) {
            Logging.d(TAG, "VirtualDisplay resize, " +  virtualDisplayWidth + " x " + virtualDisplayHeight
                    + " , orientation: " + lastOrientation + " , densityDpi: " + densityDpi);
            // The in-place resize applies the same DPI fallback as creation. The texture size is
            // updated after the display, to match the display size.
            virtualDisplay.resize(virtualDisplayWidth, virtualDisplayHeight,
                densityDpi == 0 ? VIRTUAL_DISPLAY_DPI : densityDpi);
            surfaceTextureHelper.setTextureSize(virtualDisplayWidth, virtualDisplayHeight);
          }
          else {
            Logging.d(TAG, "createVirtualDisplay, " +  virtualDisplayWidth + " x " + virtualDisplayHeight
                    + " , orientation: " + lastOrientation + " , densityDpi: " + densityDpi);
            // Rebuilding goes through createVirtualDisplay, which also resets the texture size. If
            // creation throws, virtualDisplay stays null and later format changes return early.
            virtualDisplay.release();
            virtualDisplay.getSurface().release();
            createVirtualDisplay();
          }
        }catch (RuntimeException e) {
          Logging.e(TAG, "virtualDisplay resize error: " + e.getMessage());
        }

      }
    });
  }

  @TargetApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
  private boolean shouldRestartVirtualDisplay() {
    return restartVirtualDisplay;
  }

  /**
   * Returns a screen-shaped size whose area is close to the requested area, with both sides
   * rounded up to a multiple of 4. Requested 720x1280 on a 1080x2400 screen gives area 921,600 and
   * ratio 0.45. sqrt(414,720) is 643, rounded up to 644; sqrt(2,048,000) is 1431, rounded up to
   * 1432; so the result is 644x1432.
   */
  private int[] getVirtualDisplaySize() {
    //横竖屏不一致，将 widthParameters heightParameters 处理成一致
    if((widthPixel > heightPixel && widthParameters < heightParameters)
           || (widthPixel < heightPixel && widthParameters > heightParameters)
     ) {
      final int temp = widthParameters;
      widthParameters = heightParameters;
      heightParameters = temp;
    }

    final int target_product = widthParameters * heightParameters;
    final double source_fraction = (double)widthPixel / heightPixel;
    // Adding 3 and clearing the two low bits rounds up to the next multiple of 4, for example 643
    // becomes 644 and 644 stays 644.
    final int w = ((int)Math.sqrt(target_product * source_fraction) + 3 ) >> 2 << 2;
    final int h = ((int)Math.sqrt(target_product / source_fraction) + 3 ) >> 2 << 2;

    return new int[] {w, h };
  }

  private boolean enableTextureCopy() {
    return enableFrameCopy;
  }

  @Override
  public void dispose() {
    // After this, starting returns false, and in copy mode every frame is dropped.
    if (surfaceTextureHelper != null) {
      surfaceTextureHelper.dispose();
      surfaceTextureHelper = null;
    }
  }

  @Override
  public void onFrame(VideoFrame frame) {
    if (videoListener == null) {
      return;
    }

    // Without copying, the incoming frame is forwarded as is. With copying, the buffer is treated
    // as a texture buffer and duplicated through the helper.
    if (!enableTextureCopy()) {
      videoListener.onFrame(frame);
    } else {
      VideoFrame.TextureBuffer textureBuffer = null;
      if (surfaceTextureHelper != null) {
        textureBuffer = surfaceTextureHelper.textureCopy((VideoFrame.TextureBuffer)frame.getBuffer());
      }
      if (null == textureBuffer) {
        Logging.w(TAG, "Dropped texture buffer.");
        return;
      }
      // A copy with zero width or height is discarded rather than sent to the sink.
      if(textureBuffer.getWidth() == 0
        || textureBuffer.getHeight() == 0) {
        Logging.w(TAG, "Dropped texture buffer. ");
        return;
      }
      // The copy keeps the source frame's rotation and timestamp. This class releases its wrapper
      // as soon as the sink call returns.
      VideoFrame captureFrame = new VideoFrame(textureBuffer, frame.getRotation(), frame.getTimestampNs());
      videoListener.onFrame(captureFrame);
      captureFrame.release();
    }

  }

}
