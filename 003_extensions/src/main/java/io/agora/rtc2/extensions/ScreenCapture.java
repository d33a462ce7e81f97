/*
 * Captures the device screen through a MediaProjection into a virtual display whose Surface wraps
 * a TimerSurfaceTextureHelper texture, and hands each resulting frame to a VideoSink. The
 * constructor fixes the requested size, falling back to the full screen and clamping to the
 * physical display; startCaptureMaybeAsync then creates the virtual display and starts listening,
 * and onFrame delivers frames either as received or as texture copies, depending on the frame
 * rate. Size and configuration changes go through getVirtualDisplaySize, which keeps the requested
 * pixel area but uses the display's aspect ratio; the display is then resized or recreated on the
 * helper's handler thread. stopCaptureAndBlockUntilStopped tears the display down on that thread
 * and waits for it, and dispose then releases the helper, after which the methods that check for
 * it return early.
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
public class ScreenCapture implements VideoSink, MediaProjectionMgr.IScreenCapture, TimerSurfaceTextureHelper.DisplayInvalidListerner {
    private static final String TAG = "ScreenCapture";
    private static final String SCREEN_CAPTURER_THREAD_NAME = "ScreenCapturerThread";
    /**
     * Flags passed to every createVirtualDisplay call made by this class.
     */
    private static final int DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
            | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION;
    /**
     * Dpi used when creating or resizing the virtual display while densityDpi is still 0, for
     * example when the display metrics could not be read.
     */
    private static final int VIRTUAL_DISPLAY_DPI = 400;
    /**
     * Frame-rate threshold for the copy path in onFrame: at this rate or above each frame is
     * copied before delivery, below it frames are forwarded as received.
     */
    private static final int FLOOR_OF_FRAME_COPY = 15;

    /**
     * Requested capture size; getVirtualDisplaySize may swap the two to match the display's
     * orientation, and the constructor and changeCaptureFormat may reset them to widthPixel x
     * heightPixel.
     */
    private volatile int widthParameters;                                               //config params
    private volatile int heightParameters;
    /**
     * Physical display size from real metrics; in screen-dp mode changeConfigurationAsync may
     * store it transposed so it agrees with the dp orientation.
     */
    private volatile int widthPixel;                                                    //dispaly 物理像素
    private volatile int heightPixel;

    /**
     * Raw metrics from the last read, compared in changeConfigurationAsync to detect a size change
     * when screen-dp mode is off.
     */
    private volatile int lastWidthPixel;
    private volatile int lastHeightPixel;
    /**
     * Holds a getOrientation result, true for rotation 0 or 180; updated by changeCaptureFormat
     * and read here only for logging.
     */
    private volatile boolean lastOrientation;                                           //dispaly 横屏竖屏状态

    @Nullable
    private TimerSurfaceTextureHelper surfaceTextureHelper;
    @Nullable
    private VirtualDisplay virtualDisplay;
    @NonNull
    private final MediaProjection mediaProjection;
    /**
     * Opened on the handler thread once the display is released, so
     * stopCaptureAndBlockUntilStopped can wait for teardown; it is never closed again, so a second
     * wait returns at once.
     */
    private final ConditionVariable waitForDeviceClosedConditionVariable = new ConditionVariable();
    private int frameRate;
    private boolean isScreenDp;
    @Nullable
    private VideoSink videoListener;
    /**
     * Compared with a fresh getVirtualDisplaySize result in changeCaptureFormat, so the display is
     * only touched when the derived size changes.
     */
    private int virtualDisplayWidth; //分辨率调整之后，虚拟设备的的分辨率Width
    private int virtualDisplayHeight;//分辨率调整之后，虚拟设备的的分辨率Height
    private int densityDpi;
    /**
     * When true, devices on API 34 or later still release and recreate the virtual display on a
     * size change instead of resizing it.
     */
    private boolean restartVirtualDisplay;

    /**
     * Constructs a new Screen Capturer.
     *
     * @param mediaProjection MediaProjection that is already initialized. MediaProjection
     *                        is used for creating a VirtualDisplay.
     */
    public ScreenCapture(int width, int height, int frameRate, boolean enableTextureCopy, boolean isScreenDP,
                         boolean restartVirtualDisplay,
                         @NonNull MediaProjection mediaProjection, @Nullable VideoSink videoSink) {
        // A non-positive width or height makes the full screen size, system bars included, the
        // request.
        if (width > 0 && height > 0) {
            this.widthParameters = width;
            this.heightParameters = height;
        } else {   //如果width和height都小于等于0，则默认使用显示屏的分辨率
            int[] size = getScreenSizeInlcudingTopBottomBar(MediaProjectionMgr.getContext());
            this.widthParameters = size[0];
            this.heightParameters = size[1];
        }

        this.mediaProjection = mediaProjection;
        this.videoListener = videoSink;
        this.restartVirtualDisplay = restartVirtualDisplay;
        lastOrientation = this.getOrientation();
        this.frameRate = frameRate;
        this.isScreenDp = isScreenDP;
        //这里使用OpenGL相关的Context
        this.surfaceTextureHelper = TimerSurfaceTextureHelper.create(SCREEN_CAPTURER_THREAD_NAME,
                enableTextureCopy, EglBaseProvider.instance().getLocalEglBaseContext());
        this.surfaceTextureHelper.setFrameRate(this.frameRate);
        Logging.w(TAG, "ScreenCapture width: " + widthParameters + ", height: " + heightParameters
                + ", frame rate:" + frameRate + ", enable frameCopy: " + enableTextureCopy() +
                ", smoothCapture: " + enableTextureCopy + " , isScreenDp: " + isScreenDP);

        // Must run after the size fallback and before the clamp, since it fills widthPixel and
        // heightPixel; if the window service or default display is missing they stay 0 and the
        // clamp below reduces the request to 0x0.
        initDisplayMetrics();
        // Clamp the requested size to the physical display size.
        if (widthParameters * heightParameters > widthPixel * heightPixel) {
            widthParameters = widthPixel;
            heightParameters = heightPixel;
            Logging.w(TAG, "ScreenCapture warring, " + width + "x" + height + " size unsupported.");
        }
    }

    /**
     * Reads the default display's real metrics into the current and last pixel fields and
     * densityDpi; with no service or display it returns without changing them.
     */
    private void initDisplayMetrics() {
        WindowManager wm = (WindowManager) MediaProjectionMgr.getContext().
                getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (null == wm) {
            return;
        }
        Display display = wm.getDefaultDisplay();
        if (null == display) {
            return;
        }
        display.getRealMetrics(metrics);

        lastWidthPixel = widthPixel = metrics.widthPixels;
        lastHeightPixel = heightPixel = metrics.heightPixels;
        densityDpi = metrics.densityDpi;
        Logging.d(TAG, "initDisplayMetrics widthPixel: " + widthPixel + " , heightPixel: " + heightPixel
                + " , oritation:" + ((lastOrientation) ? "landscape" : "portrait") + " , densityDpi: " + densityDpi);
    }

    /**
     * Returns {width, height} of the default display in pixels for its current rotation, using the
     * real size on API 17+ so system bars are counted.
     */
    @SuppressLint("ObsoleteSdkInt")
    static int[] getScreenSizeInlcudingTopBottomBar(Context context) {
        int x, y;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Android 3.2及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point screenSize = new Point();

            // Android 4.2及以上版本，调用getRealSize方法获取分辨率，即屏幕的真实分辨率
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(screenSize);
                x = screenSize.x;
                y = screenSize.y;
            } else {
                // Android 3.2-Android 4.1，调用getSize方法获取分辨率，不包括虚拟按键
                display.getSize(screenSize);
                x = screenSize.x;
                y = screenSize.y;
            }
        } else {
            // 低于 Android 3.2
            x = display.getWidth();
            y = display.getHeight();
        }

        return new int[]{x, y};
    }

    /**
     * Rotation constant of the default display via DisplayManager, or 0 when the service or
     * display is unavailable.
     */
    private int getRotationByDM() {
        DisplayManager dm = (DisplayManager) MediaProjectionMgr.getContext().
                getSystemService(Context.DISPLAY_SERVICE);

        if (null == dm) {
            return 0;
        }

        Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
        if (null == display) {
            return 0;
        }

        return display.getRotation();
    }

    /**
     * Same as getRotationByDM but through WindowManager, also returning 0 when the service or
     * display is unavailable.
     */
    private int getRotationByWM() {
        WindowManager wm = (WindowManager) MediaProjectionMgr.getContext().
                getSystemService(Context.WINDOW_SERVICE);

        if (null == wm) {
            return 0;
        }

        Display display = wm.getDefaultDisplay();
        if (null == display) {
            return 0;
        }

        return display.getRotation();
    }

    /**
     * Returns true for a rotation of 0 or 180 degrees and false for 90 or 270; on API 17+
     * DisplayManager is asked first and WindowManager only for a negative result, and unknown
     * values count as rotation 0.
     */
    private boolean getOrientation() {
        int rotation;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rotation = getRotationByDM();
            if (rotation < 0) {
                rotation = getRotationByWM();
            }
        } else {
            rotation = getRotationByWM();
        }

        int orientation;
        switch (rotation) {
            case Surface.ROTATION_90:
                orientation = 90;
                break;
            case Surface.ROTATION_180:
                orientation = 180;
                break;
            case Surface.ROTATION_270:
                orientation = 270;
                break;
            case Surface.ROTATION_0:
            default:
                orientation = 0;
                break;
        }
        return orientation == 0 || orientation == 180;
    }

    /**
     * Returns false if the helper is gone, the projection refused the display or listening failed;
     * in the last case the display and its Surface are released so a later start begins from
     * scratch.
     */
    @Override
    public boolean startCaptureMaybeAsync() {
        MediaProjectionSource.logD(TAG, "startCaptureMaybeAsync()");
        if (null == surfaceTextureHelper) {
            return false;
        }
        // The derived size must be stored before createVirtualDisplay, which reads
        // virtualDisplayWidth and virtualDisplayHeight.
        int[] size = getVirtualDisplaySize();
        this.virtualDisplayWidth = size[0];
        this.virtualDisplayHeight = size[1];
        createVirtualDisplay();
        if (null == this.virtualDisplay) {
            return false;
        }
        try {
            this.surfaceTextureHelper.startListening(this);
            this.surfaceTextureHelper.setDisplayInvalidListerner(this);
            return true;
        } catch (IllegalStateException exception) {
            this.virtualDisplay.release();
            this.virtualDisplay.getSurface().release();
            this.virtualDisplay = null;
            Logging.e(TAG, "startListening: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Besides the helper's rate, this switches onFrame between direct delivery and texture copies,
     * because enableTextureCopy compares this rate with FLOOR_OF_FRAME_COPY.
     */
    @Override
    public void changeCaptureFrameRate(int frameRate) {
        Logging.d(TAG, "changeCaptureFrameRate frameRate: " + frameRate + ", enable frameCopy: " + enableTextureCopy());
        if (null == this.surfaceTextureHelper) {
            return;
        }
        this.frameRate = frameRate;
        this.surfaceTextureHelper.setFrameRate(this.frameRate);
    }

    /**
     * Ignores non-positive or unchanged sizes, then runs changeCaptureFormat on the helper's
     * handler thread with the orientation read on that thread.
     */
    @Override
    public void changeCaptureFormatAsync(int width, int height) {
        Logging.d(TAG, "changeCaptureFormatAsync width: " + width + ", height: " + height);
        if (width <= 0 || height <= 0) {
            return;
        }

        if (width == this.widthParameters && height == this.heightParameters) {
            return;
        }

        if (null == surfaceTextureHelper) {
            return;
        }

        this.surfaceTextureHelper.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the handler thread because a change queued earlier may already
                // have applied this size.
                if (width == ScreenCapture.this.widthParameters && height == ScreenCapture.this.heightParameters) {
                    return;
                }
                ScreenCapture.this.changeCaptureFormat(width, height, getOrientation());
            }
        });
    }

    /**
     * On each configuration change, re-reads real metrics and density; when the physical size
     * counts as changed, queues changeCaptureFormat with the current request so the virtual
     * display follows the new aspect. The last metrics are updated in every case.
     */
    @Override
    public void changeConfigurationAsync(@NonNull Configuration newConfig) {
        if (null == this.surfaceTextureHelper) {
            return;
        }
        boolean orientation = getOrientation();
        Logging.d(TAG, "onConfigurationChanged oritation: " + orientation +
                " lastOritation: " + lastOrientation +
                " screenWidthDp: " + newConfig.screenWidthDp + " screenHeightDp: " + newConfig.screenHeightDp);

        WindowManager wm = (WindowManager) MediaProjectionMgr.getContext().
                getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (null != wm) {
            Display display = wm.getDefaultDisplay();
            if (null != display) {
                display.getRealMetrics(metrics);
            }
        }
        // If the window service or display is unavailable the metrics stay zeroed, so densityDpi
        // becomes 0 and VIRTUAL_DISPLAY_DPI is used at the next create or resize.
        this.densityDpi = metrics.densityDpi;

        // In screen-dp mode a change is queued whenever both dp sizes are nonzero, even with
        // unchanged pixels, and the dp orientation wins: 800x400 dp with metrics 1080x2340 stores
        // widthPixel 2340 and heightPixel 1080.
        if (this.isScreenDp) {
            // Align the physical pixel orientation with the orientation reported in dp.
            if (newConfig.screenWidthDp != 0 && newConfig.screenHeightDp != 0) {
                int w = metrics.widthPixels;
                int h = metrics.heightPixels;
                boolean transposed = ((newConfig.screenWidthDp > newConfig.screenHeightDp) && (w < h))
                        || ((newConfig.screenWidthDp < newConfig.screenHeightDp) && (w > h));
                if (transposed) {
                    // XOR swap exchanges w and h without a temporary variable.
                    w ^= h;
                    h ^= w;
                    w ^= h;
                    Logging.d(TAG, "changeCaptureFormat, swap pixel by screenDp: " + w + " x " + h);
                }

                this.widthPixel = w;
                this.heightPixel = h;
                this.surfaceTextureHelper.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ScreenCapture.this.changeCaptureFormat(widthParameters, heightParameters, orientation);
                    }
                });
            }
        } else if (metrics.widthPixels != lastWidthPixel || metrics.heightPixels != lastHeightPixel) {
            this.widthPixel = metrics.widthPixels;
            this.heightPixel = metrics.heightPixels;
            Logging.d(TAG, "changeCaptureFormat, swap pixel by metrics: " + widthPixel + " x " + heightPixel);

            this.surfaceTextureHelper.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    ScreenCapture.this.changeCaptureFormat(widthParameters, heightParameters, orientation);
                }
            });
        }

        lastWidthPixel = metrics.widthPixels;
        lastHeightPixel = metrics.heightPixels;
    }

    /**
     * Stops listening and releases the display and its Surface on the helper's handler thread,
     * ahead of queued work, while the caller blocks on the condition variable; clearing
     * videoListener afterwards makes onFrame drop late frames. The helper stays alive until
     * dispose.
     */
    @Override
    public void stopCaptureAndBlockUntilStopped() {
        MediaProjectionSource.logD(TAG, "stopCaptureAndBlockUntilStopped");
        if (surfaceTextureHelper == null) {
            return;
        }
        ThreadUtils.invokeAtFrontUninterruptibly(surfaceTextureHelper.getHandler(), new Runnable() {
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
        });
        waitForDeviceClosedConditionVariable.block();
        this.videoListener = null;
    }

    /**
     * The texture size is set first so the SurfaceTexture buffers match the display's pixels, and
     * the display draws into a new Surface wrapping that SurfaceTexture. A RuntimeException from
     * the projection leaves virtualDisplay null, which callers check.
     */
    private void createVirtualDisplay() {
        if (null == surfaceTextureHelper) {
            return;
        }

        surfaceTextureHelper.setTextureSize(virtualDisplayWidth, virtualDisplayHeight);

        //编程方式创建 VirtualDisplay
        try {
            int virtualDisplayDpi = this.densityDpi;
            if (0 == virtualDisplayDpi) {
                virtualDisplayDpi = VIRTUAL_DISPLAY_DPI;
            }
            this.virtualDisplay = mediaProjection.createVirtualDisplay("WebRTC_ScreenCapture", virtualDisplayWidth, virtualDisplayHeight,
                    virtualDisplayDpi, DISPLAY_FLAGS, new Surface(surfaceTextureHelper.getSurfaceTexture()),
                    null, null /* handler */);
        } catch (RuntimeException e) {
            this.virtualDisplay = null;
            Logging.e(TAG, "Invalid media projection: " + e.getMessage());
        }
    }

    /**
     * Runs on the handler thread when posted by the async methods. A request with a larger area
     * than the physical display resets the request to the display size and returns; otherwise the
     * request is stored even before capture starts, so startCaptureMaybeAsync later uses it. The
     * display changes only if the derived size differs from the current one.
     */
    synchronized void changeCaptureFormat(int width, int height, boolean orientation) {
        Logging.d(TAG, "changeCaptureFormat, " + width + " x " + height
                + " orientation: " + orientation);

        if (width * height > widthPixel * heightPixel) {
            widthParameters = widthPixel;
            heightParameters = heightPixel;
            Logging.d(TAG, "changeCaptureFormat failure, " + width + "x" + height + " size unsupported.");
            return;
        }
        widthParameters = width;
        heightParameters = height;
        lastOrientation = orientation;
        if (null == virtualDisplay) {
            return;
        }
        if (null == surfaceTextureHelper) {
            return;
        }

        int[] size = getVirtualDisplaySize();
        if ((virtualDisplayWidth == size[0]) && (virtualDisplayHeight == size[1])) {
            return;
        }
        virtualDisplayWidth = size[0];
        virtualDisplayHeight = size[1];

        ThreadUtils.invokeAtFrontUninterruptibly(surfaceTextureHelper.getHandler(), new Runnable() {
            @Override
            public void run() {
                // On API 34+ resize the existing virtual display unless a restart is requested;
                // otherwise release it and create a new one.
                try {
                    // Resizing keeps the same display and Surface, so only the texture size has to
                    // follow; the other branch releases both and builds a new display at the new
                    // size.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !shouldRestartVirtualDisplay()) {
                        Logging.d(TAG, "VirtualDisplay resize, " + virtualDisplayWidth + " x "
                                + virtualDisplayHeight + " , orientation: " + lastOrientation
                                + " , densityDpi: " + ScreenCapture.this.densityDpi);
                        virtualDisplay.resize(virtualDisplayWidth, virtualDisplayHeight,
                                0 == ScreenCapture.this.densityDpi ? VIRTUAL_DISPLAY_DPI : ScreenCapture.this.densityDpi);
                        surfaceTextureHelper.setTextureSize(virtualDisplayWidth, virtualDisplayHeight);
                    } else {
                        Logging.d(TAG, "createVirtualDisplay, " + virtualDisplayWidth + " x "
                                + virtualDisplayHeight + " , orientation: " + lastOrientation
                                + " , densityDpi: " + ScreenCapture.this.densityDpi);
                        virtualDisplay.release();
                        virtualDisplay.getSurface().release();
                        createVirtualDisplay();
                    }
                } catch (RuntimeException e) {
                    Logging.e(TAG, "virtualDisplay resize error: " + e.getMessage());
                }
            }
        });
    }

    private boolean shouldRestartVirtualDisplay() {
        return this.restartVirtualDisplay;
    }

    /**
     * Returns a size with the requested pixel area but the display's aspect ratio, each side
     * rounded up to a multiple of 4; as a side effect it swaps the stored request to match the
     * display orientation.
     */
    private int[] getVirtualDisplaySize() {
        // Swap the configured width and height so that their orientation matches
        // the orientation of the physical display.
        if ((widthPixel > heightPixel && widthParameters < heightParameters)
                || (widthPixel < heightPixel && widthParameters > heightParameters)) {
            widthParameters ^= heightParameters;
            heightParameters ^= widthParameters;
            widthParameters ^= heightParameters;
        }

        //虚拟屏绘制的分辨率（单位：pixel）是和手机物理分辨率等比例存在的
        int target_product = widthParameters * heightParameters;
        double source_fraction = (double) widthPixel / heightPixel;
        // Round each dimension up to a multiple of 4.
        int w = ((int) Math.sqrt(target_product * source_fraction) + 0x3) >> 2 << 2;
        int h = ((int) Math.sqrt(target_product / source_fraction) + 0x3) >> 2 << 2;
        return new int[]{w, h};
    }

    /**
     * For example, 15 or 30 fps returns true and 10 fps returns false.
     */
    private boolean enableTextureCopy() {
        return frameRate >= FLOOR_OF_FRAME_COPY;
    }

    /**
     * Call after stopCaptureAndBlockUntilStopped, which returns early without releasing the
     * display once the helper is null.
     */
    @Override
    public void dispose() {
        if (null != surfaceTextureHelper) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
    }

    /**
     * In copy mode each frame is copied through the helper; a failed copy or one with a zero side
     * is dropped, and a kept copy gets the source frame's rotation and timestamp.
     */
    @Override
    public void onFrame(VideoFrame frame) {
        if (null == videoListener) {
            return;
        }

        if (!enableTextureCopy()) {
            videoListener.onFrame(frame);
        }
        else{
            VideoFrame.TextureBuffer textureCopy = null;
            if (null != surfaceTextureHelper) {
                textureCopy = surfaceTextureHelper.textureCopy((VideoFrame.TextureBuffer) frame.getBuffer());
            }

            if (null == textureCopy) {
                //TextureBuffer备份失败
                Logging.w(TAG, "Dropped texture buffer.");
                return;
            } else {
                //不把尺寸非法的VideoFrame传递给外部
                if (textureCopy.getWidth() == 0 || textureCopy.getHeight() == 0) {
                    Logging.w(TAG, "Dropped texture buffer. ");
                    return;
                }

                final VideoFrame frameCopy = new VideoFrame(textureCopy, frame.getRotation(),
                        frame.getTimestampNs());
                videoListener.onFrame(frameCopy);
                // The copy is released right after the listener returns, so a listener that keeps
                // the frame must retain it; the incoming frame is not released here.
                frameCopy.release();
            }
        }
    }

    /**
     * Called by the helper when the display becomes invalid; rebuilds the virtual display at the
     * current virtualDisplayWidth x virtualDisplayHeight on the handler thread, and does nothing
     * if capture never started or the helper was disposed.
     */
    @Override
    public void onDisplayInvalid() {
        if (virtualDisplay == null) {
            return;
        }
        if (null == surfaceTextureHelper) {
            return;
        }
        ThreadUtils.invokeAtFrontUninterruptibly(surfaceTextureHelper.getHandler(), new Runnable() {
            @Override
            public void run() {
                virtualDisplay.release();
                virtualDisplay.getSurface().release();
                createVirtualDisplay();
            }
        });
    }
}
