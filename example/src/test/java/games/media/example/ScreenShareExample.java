package games.media.example;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import games.media.stubs.ProjectionConsent;
import games.media.stubs.Screen;
import io.agora.base.VideoFrame;
import io.agora.base.internal.BuildConfig;
import io.agora.mediaplayer.IMediaPlayerSnapshotCallback;
import io.agora.rtc2.extensions.MediaProjectionMgr;
import io.agora.rtc2.extensions.ScreenCapture;
import io.agora.rtc2.video.FishCorrectionParams;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app using every part, with Robolectric as its Android host and the system's stand-ins from
 * stubs: it shares the screen, takes a media player snapshot and builds fisheye parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenShareExample implements IMediaPlayerSnapshotCallback {
    private Application app;

    @Test
    public void run() {
        // 360x800 dp at xxhdpi's factor of 3 gives a 1080x2400 pixel screen.
        RuntimeEnvironment.setQualifiers("w360dp-h800dp-xxhdpi");
        app = RuntimeEnvironment.getApplication();
        MediaProjectionMgr.setContext(app);
        MediaProjection projection = ProjectionConsent.grant(app);
        // An empty callback is registered before the capture is built, because Android 14 and
        // later refuse a virtual display from a projection without one.
        projection.registerCallback(new MediaProjection.Callback() {
        }, new Handler(Looper.getMainLooper()));

        ScreenCapture capture = new ScreenCapture(1280, 720, 15, false, false, false, projection, frame -> {
            VideoFrame.TextureBuffer buffer = (VideoFrame.TextureBuffer) frame.getBuffer();
            System.out.println("  frame " + buffer.getWidth() + "x" + buffer.getHeight() + ", rotation "
                    + frame.getRotation() + ", " + buffer.getType() + " texture");
        });
        // The boolean result is ignored here; ScreenCaptureTest asserts it.
        capture.startCaptureMaybeAsync();
        printDisplay("started 1280x720 at 15 fps");
        for (int i = 0; i < 2; i++) {
            Screen.drawFrame(capture);
            // After each drawn frame, 100 ms of still screen pass while the capture thread's
            // timers run.
            Screen.stayStill(capture, 100);
        }
        printDisplay("two frames drawn");
        capture.changeCaptureFormatAsync(640, 360);
        // Zero ms still idles the capture thread's looper, which runs the tasks the async call
        // queued without advancing the clock.
        Screen.stayStill(capture, 0);
        printDisplay("format changed to 640x360");
        // Appending land swaps the screen to 2400x1080 pixels, and the new configuration is handed
        // to the capture by the next call.
        RuntimeEnvironment.setQualifiers("+land");
        capture.changeConfigurationAsync(app.getResources().getConfiguration());
        Screen.stayStill(capture, 0);
        printDisplay("rotated to landscape");
        capture.stopCaptureAndBlockUntilStopped();
        capture.dispose();
        printDisplay("stopped");

        // The native player's part: it hands the app a snapshot.
        Bitmap snapshot = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        // Color.rgb sets full alpha, so pixel (0,0) prints as ff3366cc.
        snapshot.eraseColor(Color.rgb(0x33, 0x66, 0xcc));
        onSnapshot(snapshot);

        print("fisheye default", new FishCorrectionParams());
        print("fisheye custom", new FishCorrectionParams(0.5f, 0.5f, 2f, 20f, 20f, 0.5f,
                new float[]{1f, 0.1f, -1f, 2f, -3f}));
        System.out.println("so_list: " + BuildConfig.so_list);
    }

    @Override
    public void onSnapshot(Bitmap bitmap) {
        System.out.println("snapshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", pixel (0,0) #"
                + Integer.toHexString(bitmap.getPixel(0, 0)));
    }

    /**
     * Reads the last listed display. With only the default display present, its size is read but
     * printed as "none"; otherwise the size printed is the virtual display's.
     */
    private void printDisplay(String step) {
        Display[] displays = app.getSystemService(DisplayManager.class).getDisplays();
        Point size = new Point();
        displays[displays.length - 1].getRealSize(size);
        System.out.println(step + ": virtual display "
                + (displays.length == 1 ? "none" : size.x + "x" + size.y));
    }

    private static void print(String name, FishCorrectionParams p) {
        System.out.println(name + ": center " + p._x_center + "," + p._y_center + ", scale " + p._scale_factor
                + ", focal " + p._focal_length + ", pol focal " + p._pol_focal_length + ", split height "
                + p._split_height + ", ss " + Arrays.toString(p._ss));
    }
}
